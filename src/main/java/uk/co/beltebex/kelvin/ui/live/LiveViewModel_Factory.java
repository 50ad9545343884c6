/*
 * Builds LiveViewModel objects from four providers. get() pulls a NodeRepository, NodeDiscovery,
 * BleScanner and AppSettings and hands them to newInstance, which calls the constructor. create()
 * is the static way to build the factory. newInstance lets a caller that already holds the four
 * values skip the providers. Nothing is cached, so every get() returns a new view model.
 */
package uk.co.beltebex.kelvin.ui.live;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.kelvin.data.AppSettings;
import uk.co.beltebex.kelvin.data.NodeRepository;
import uk.co.beltebex.kelvin.data.ble.BleScanner;
import uk.co.beltebex.kelvin.data.net.NodeDiscovery;

public final class LiveViewModel_Factory implements Factory<LiveViewModel> {
  private final Provider<NodeRepository> repositoryProvider;

  private final Provider<NodeDiscovery> discoveryProvider;

  private final Provider<BleScanner> bleScannerProvider;

  private final Provider<AppSettings> settingsProvider;

  public LiveViewModel_Factory(Provider<NodeRepository> repositoryProvider,
      Provider<NodeDiscovery> discoveryProvider, Provider<BleScanner> bleScannerProvider,
      Provider<AppSettings> settingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.discoveryProvider = discoveryProvider;
    this.bleScannerProvider = bleScannerProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public LiveViewModel get() {
    // The providers are read in constructor-argument order, one get() each per call, so sharing of
    // these dependencies follows the providers' scopes.
    return newInstance(repositoryProvider.get(), discoveryProvider.get(), bleScannerProvider.get(), settingsProvider.get());
  }

  public static LiveViewModel_Factory create(Provider<NodeRepository> repositoryProvider,
      Provider<NodeDiscovery> discoveryProvider, Provider<BleScanner> bleScannerProvider,
      Provider<AppSettings> settingsProvider) {
    return new LiveViewModel_Factory(repositoryProvider, discoveryProvider, bleScannerProvider, settingsProvider);
  }

  /**
   * Arguments go straight to the constructor, with no checks in this method.
   */
  public static LiveViewModel newInstance(NodeRepository repository, NodeDiscovery discovery,
      BleScanner bleScanner, AppSettings settings) {
    return new LiveViewModel(repository, discovery, bleScanner, settings);
  }
}
