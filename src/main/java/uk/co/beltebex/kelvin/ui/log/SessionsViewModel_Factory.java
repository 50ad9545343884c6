/*
 * Builds SessionsViewModel objects from a Context provider and a KelvinDao provider. get() fetches
 * the context first, then the DAO, and passes both to newInstance, which calls the constructor.
 * create() builds the factory statically. Each get() returns a new instance.
 */
package uk.co.beltebex.kelvin.ui.log;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.kelvin.data.db.KelvinDao;

public final class SessionsViewModel_Factory implements Factory<SessionsViewModel> {
  /**
   * The Context is passed on unchanged; which Context it is depends on the binding that backs this
   * provider.
   */
  private final Provider<Context> contextProvider;

  private final Provider<KelvinDao> daoProvider;

  public SessionsViewModel_Factory(Provider<Context> contextProvider,
      Provider<KelvinDao> daoProvider) {
    this.contextProvider = contextProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public SessionsViewModel get() {
    return newInstance(contextProvider.get(), daoProvider.get());
  }

  public static SessionsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<KelvinDao> daoProvider) {
    return new SessionsViewModel_Factory(contextProvider, daoProvider);
  }

  /**
   * Builds the view model directly from values the caller already holds.
   */
  public static SessionsViewModel newInstance(Context context, KelvinDao dao) {
    return new SessionsViewModel(context, dao);
  }
}
