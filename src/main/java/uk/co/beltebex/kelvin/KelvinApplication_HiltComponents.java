/*
 * Declares the Dagger component tree for the application, with SingletonC at the root. Each nested
 * builder module lists one subcomponent and binds that subcomponent's Builder to a generic Hilt
 * builder interface, which makes the subcomponent a child of whichever component installs the
 * module. The resulting tree has SingletonC over ServiceC and ActivityRetainedC, ActivityRetainedC
 * over ActivityC and ViewModelC, ActivityC over FragmentC and ViewC, and FragmentC over
 * ViewWithFragmentC. Each parent implements entry-point interfaces through which Hilt's managers
 * fetch the child builders at runtime. ServiceC and ActivityC also implement the generated
 * injectors for LoggingService and MainActivity.
 */
package uk.co.beltebex.kelvin;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import uk.co.beltebex.kelvin.di.AppModule;
import uk.co.beltebex.kelvin.service.LoggingService_GeneratedInjector;
import uk.co.beltebex.kelvin.ui.live.LiveViewModel_HiltModules;
import uk.co.beltebex.kelvin.ui.log.SessionDetailViewModel_HiltModules;
import uk.co.beltebex.kelvin.ui.log.SessionsViewModel_HiltModules;
import uk.co.beltebex.kelvin.ui.settings.SettingsViewModel_HiltModules;

/**
 * Serves only as a namespace for the nested modules and components, and holds no state.
 */
public final class KelvinApplication_HiltComponents {
  /**
   * Private so that the holder is never instantiated.
   */
  private KelvinApplication_HiltComponents() {
  }

  /**
   * Installed in SingletonC, so ServiceC becomes a direct child of the singleton component.
   */
  @dagger.Module(
      subcomponents = KelvinApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Requests for the generic ServiceComponentBuilder resolve to ServiceC's Builder. Hilt's
     * service manager obtains this builder through SingletonC's entry point.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Also installed in SingletonC, which makes ActivityRetainedC the other direct child of the
   * root.
   */
  @dagger.Module(
      subcomponents = KelvinApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Code that asks for ActivityRetainedComponentBuilder gets this tree's concrete builder
     * without naming ActivityRetainedC.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each ActivityC is a child of a retained component and can
   * see its ActivityRetainedScoped bindings.
   */
  @dagger.Module(
      subcomponents = KelvinApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Also installed in ActivityRetainedC, so view-model components are siblings of ActivityC rather
   * than its children.
   */
  @dagger.Module(
      subcomponents = KelvinApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC; ActivityC exposes the resulting builder through
   * ViewComponentBuilderEntryPoint.
   */
  @dagger.Module(
      subcomponents = KelvinApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC alongside the ViewC builder module, giving fragments their own
   * subcomponent under the activity.
   */
  @dagger.Module(
      subcomponents = KelvinApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in FragmentC, which places ViewWithFragmentC at the deepest level of the tree.
   */
  @dagger.Module(
      subcomponents = KelvinApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Has no modules of its own and sees SingletonC's bindings as its parent. Through
   * LoggingService_GeneratedInjector it supplies the method that injects LoggingService.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent,
      LoggingService_GeneratedInjector {
    /**
     * Empty, because every method is inherited from ServiceComponentBuilder; the same holds for
     * the other nested Builder interfaces.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Bindings marked ActivityRetainedScoped are held once per instance of this component. Each of
   * the four view models has its KeyModule here and its BindsModule in ViewModelC, so adding a
   * view model means updating both lists.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          LiveViewModel_HiltModules.KeyModule.class,
          SessionDetailViewModel_HiltModules.KeyModule.class,
          SessionsViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Implements the builder entry points for FragmentC and ViewC, matching the two builder modules
   * it installs, plus MainActivity's injector.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent,
      MainActivity_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC. Its factories entry point lets Hilt's view-model factory read the
   * view models bound by the four BindsModules.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LiveViewModel_HiltModules.BindsModule.class,
          SessionDetailViewModel_HiltModules.BindsModule.class,
          SessionsViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Leaf component with no modules, so its bindings come only from ActivityC and the components
   * above it.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Installs the builder module for ViewWithFragmentC and exposes that builder through its entry
   * point.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf component under FragmentC, with no modules of its own.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Root of the tree and the only Component declared here; Singleton-scoped bindings live once per
   * instance of it. It implements the entry points that hand Hilt the builders for its two
   * children, ActivityRetainedC and ServiceC, plus the KelvinApplication injector.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements KelvinApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }
}
