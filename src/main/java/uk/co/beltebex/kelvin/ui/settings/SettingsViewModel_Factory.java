/*
 * Builds SettingsViewModel objects from a NodeRepository provider and a kotlinx.serialization Json
 * provider. get() fetches the repository first, then the Json, and forwards both to newInstance,
 * which calls the constructor. create() builds the factory statically. Nothing is cached, so every
 * get() makes a new view model.
 */
package uk.co.beltebex.kelvin.ui.settings;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import uk.co.beltebex.kelvin.data.NodeRepository;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<NodeRepository> repositoryProvider;

  /**
   * The Json configuration used by the view model is whatever the provider's binding supplies.
   */
  private final Provider<Json> jsonProvider;

  public SettingsViewModel_Factory(Provider<NodeRepository> repositoryProvider,
      Provider<Json> jsonProvider) {
    this.repositoryProvider = repositoryProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public SettingsViewModel get() {
    return newInstance(repositoryProvider.get(), jsonProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<NodeRepository> repositoryProvider,
      Provider<Json> jsonProvider) {
    return new SettingsViewModel_Factory(repositoryProvider, jsonProvider);
  }

  /**
   * Passes both arguments straight to the constructor, with no checks here.
   */
  public static SettingsViewModel newInstance(NodeRepository repository, Json json) {
    return new SettingsViewModel(repository, json);
  }
}
