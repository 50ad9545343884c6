/*
 * Registers SessionDetailViewModel in Hilt's view model maps under a lazily resolved class key.
 * BindsModule maps the key to the view model binding, seen as a ViewModel. KeyModule adds the same
 * key, with the value true, to the key set. Both must use the same class key or lookup fails.
 */
package uk.co.beltebex.kelvin.ui.log;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SessionDetailViewModel_HiltModules {
  private SessionDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SessionDetailViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SessionDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SessionDetailViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence matters to the key set; the Boolean is a fixed marker.
      return true;
    }
  }
}
