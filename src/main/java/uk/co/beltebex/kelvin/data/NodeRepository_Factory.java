/*
 * Dagger factory that builds a NodeRepository from five providers. Each get() call pulls one value
 * from every provider and passes them to the NodeRepository constructor, so each call returns a
 * new instance.
 */
package uk.co.beltebex.kelvin.data;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import uk.co.beltebex.kelvin.data.db.KelvinDao;

public final class NodeRepository_Factory implements Factory<NodeRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<KelvinDao> daoProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<AppSettings> settingsProvider;

  /**
   * Only stores the providers and calls none of them, so dependencies are resolved when get()
   * runs, not at construction.
   */
  public NodeRepository_Factory(Provider<Context> contextProvider,
      Provider<KelvinDao> daoProvider, Provider<Json> jsonProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<AppSettings> settingsProvider) {
    this.contextProvider = contextProvider;
    this.daoProvider = daoProvider;
    this.jsonProvider = jsonProvider;
    this.httpClientProvider = httpClientProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public NodeRepository get() {
    // Arguments are fetched in constructor order (context, dao, json, httpClient, settings), with
    // one call per provider.
    return newInstance(contextProvider.get(), daoProvider.get(), jsonProvider.get(), httpClientProvider.get(), settingsProvider.get());
  }

  /**
   * Static equivalent of the constructor.
   */
  public static NodeRepository_Factory create(Provider<Context> contextProvider,
      Provider<KelvinDao> daoProvider, Provider<Json> jsonProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<AppSettings> settingsProvider) {
    return new NodeRepository_Factory(contextProvider, daoProvider, jsonProvider, httpClientProvider, settingsProvider);
  }

  /**
   * Lets callers that already hold all five values build a repository without going through any
   * providers.
   */
  public static NodeRepository newInstance(Context context, KelvinDao dao, Json json,
      OkHttpClient httpClient, AppSettings settings) {
    return new NodeRepository(context, dao, json, httpClient, settings);
  }
}
