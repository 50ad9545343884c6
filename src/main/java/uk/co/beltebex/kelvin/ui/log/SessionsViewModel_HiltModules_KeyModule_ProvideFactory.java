/*
 * Supplies KeyModule's marker value as a Factory<Boolean>. get() and provide() both forward to
 * SessionsViewModel_HiltModules.KeyModule.provide(), and create() hands out one shared instance
 * that holds no state.
 */
package uk.co.beltebex.kelvin.ui.log;

import dagger.internal.Factory;

public final class SessionsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SessionsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SessionsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this nested holder on first access, so INSTANCE is created lazily and
   * thread-safely without locks.
   */
  private static final class InstanceHolder {
    private static final SessionsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SessionsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
