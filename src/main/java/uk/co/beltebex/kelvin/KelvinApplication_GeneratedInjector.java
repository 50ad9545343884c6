/*
 * Contract for injecting a KelvinApplication; SingletonC in the component tree implements it.
 */
package uk.co.beltebex.kelvin;

public interface KelvinApplication_GeneratedInjector {
  void injectKelvinApplication(KelvinApplication application);
}
