/*
 * Builds SessionDetailViewModel objects from a KelvinDao provider and a SavedStateHandle provider.
 * get() fetches both, in that order, and forwards them to newInstance, which calls the
 * constructor. create() builds the factory statically. Each get() yields a new view model.
 */
package uk.co.beltebex.kelvin.ui.log;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.kelvin.data.db.KelvinDao;

public final class SessionDetailViewModel_Factory implements Factory<SessionDetailViewModel> {
  private final Provider<KelvinDao> daoProvider;

  /**
   * Each view model receives whatever handle this provider returns at that call, so the saved
   * state it sees depends on the binding behind the provider.
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  public SessionDetailViewModel_Factory(Provider<KelvinDao> daoProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.daoProvider = daoProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public SessionDetailViewModel get() {
    return newInstance(daoProvider.get(), savedStateProvider.get());
  }

  public static SessionDetailViewModel_Factory create(Provider<KelvinDao> daoProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new SessionDetailViewModel_Factory(daoProvider, savedStateProvider);
  }

  /**
   * A caller that already holds a DAO and a handle can build the view model here directly, without
   * providers.
   */
  public static SessionDetailViewModel newInstance(KelvinDao dao, SavedStateHandle savedState) {
    return new SessionDetailViewModel(dao, savedState);
  }
}
