/*
 * Contract for injecting a MainActivity; the ActivityC subcomponent implements it.
 */
package uk.co.beltebex.kelvin;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
