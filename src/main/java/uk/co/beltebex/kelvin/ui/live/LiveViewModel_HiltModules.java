/*
 * Registers LiveViewModel in Hilt's view model maps under a lazily resolved class key. BindsModule
 * maps that key to the LiveViewModel binding, seen as a ViewModel. KeyModule puts the same key
 * with the value true into the key set. Both entries must use the same class key for a lookup to
 * match.
 */
package uk.co.beltebex.kelvin.ui.live;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LiveViewModel_HiltModules {
  private LiveViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LiveViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LiveViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LiveViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The key set only needs the key to be present, so the Boolean is a fixed marker.
      return true;
    }
  }
}
