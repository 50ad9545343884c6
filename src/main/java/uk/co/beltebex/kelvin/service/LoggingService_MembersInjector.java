/*
 * Fills the repository field of a LoggingService that already exists. injectMembers asks the
 * provider for a NodeRepository on each call and passes it to the static injectRepository, which
 * writes the field directly.
 */
package uk.co.beltebex.kelvin.service;

import dagger.MembersInjector;

import javax.inject.Provider;

import uk.co.beltebex.kelvin.data.NodeRepository;

public final class LoggingService_MembersInjector implements MembersInjector<LoggingService> {
  private final Provider<NodeRepository> repositoryProvider;

  public LoggingService_MembersInjector(Provider<NodeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<LoggingService> create(
      Provider<NodeRepository> repositoryProvider) {
    return new LoggingService_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(LoggingService instance) {
    // A new get() runs on every injection, so whether services share one repository depends on how
    // the provider is scoped.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(LoggingService instance, NodeRepository repository) {
    // Because this class writes the field directly, the field cannot be private; the value is
    // stored as given, with no null check here.
    instance.repository = repository;
  }
}
