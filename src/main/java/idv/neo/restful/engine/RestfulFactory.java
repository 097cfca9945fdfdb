/*
 * Builds Retrofit services, Retrofit instances or unbuilt Retrofit builders, each on a newly made
 * OkHttpClient. Every overload fills its missing arguments with null and delegates down to
 * getRetrofitBuilder. That method adds the given converter and call adapter factories in list
 * order and skips a null list. The client may log traffic, answer a 401 through the credential
 * provider, swap in a custom User-Agent and stamp an Authorization header on outgoing requests.
 * Its read, write and connect timeouts are never shorter than DEFAULT_TIMEOUT, and nothing is
 * cached between calls.
 */
package idv.neo.restful.engine;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

public abstract class RestfulFactory {
    private static final String TAG = RestfulFactory.class.getSimpleName();
    /**
     * Lower bound, in seconds, for all three client timeouts: a timeout of 30 becomes 120, while
     * 300 stays 300.
     */
    public static final int DEFAULT_TIMEOUT = 120;

    /**
     * Passes null for the call adapter list, and the next overload passes null for the User-Agent.
     */
    public static <S> S getService(String url, boolean isdebug, int timeout,
                                   CredentialProvider provider,
                                   ArrayList<Converter.Factory> factorys, Class<S> serviceClass) {
        return getService(url, isdebug, timeout, provider, factorys, null, serviceClass);
    }

    public static <S> S getService(String url, boolean isdebug, int timeout,
                                   CredentialProvider provider,
                                   ArrayList<Converter.Factory> converterfactorys,
                                   ArrayList<CallAdapter.Factory> calladapterfactorys,
                                   Class<S> serviceClass) {
        return getService(url, isdebug, timeout, provider, null, converterfactorys, calladapterfactorys, serviceClass);
    }

    public static <S> S getService(String url, boolean isdebug, int timeout,
                                   CredentialProvider provider,
                                   UserAgent useragent,
                                   ArrayList<Converter.Factory> converterfactorys,
                                   ArrayList<CallAdapter.Factory> calladapterfactorys,
                                   Class<S> serviceClass) {
        // A new Retrofit and client are built on every call before Retrofit creates the proxy
        // implementing serviceClass.
        return getRetrofit(url, isdebug, timeout, provider, useragent, converterfactorys, calladapterfactorys).create(serviceClass);
    }

    public static Retrofit getRetrofit(String url, boolean isdebug, int timeout,
                                       CredentialProvider provider,
                                       ArrayList<Converter.Factory> converterfactorys) {
        return getRetrofit(url, isdebug, timeout, provider, null, converterfactorys, null);
    }

    public static Retrofit getRetrofit(String url, boolean isdebug, int timeout,
                                       CredentialProvider provider,
                                       UserAgent useragent,
                                       ArrayList<Converter.Factory> converterfactorys) {
        return getRetrofit(url, isdebug, timeout, provider, useragent, converterfactorys, null);
    }

    public static Retrofit getRetrofit(String url, boolean isdebug, int timeout,
                                       CredentialProvider provider,
                                       UserAgent useragent,
                                       ArrayList<Converter.Factory> converterfactorys,
                                       ArrayList<CallAdapter.Factory> calladapterfactorys) {
        return getRetrofitBuilder(url, isdebug, timeout, provider, useragent, converterfactorys, calladapterfactorys).build();
    }

    /**
     * Returned unbuilt so callers can add settings before build(); baseUrl rejects a malformed
     * url, and Retrofit requires its path to end in a slash.
     */
    public static Retrofit.Builder getRetrofitBuilder(String url, boolean isdebug, int timeout,
                                                      CredentialProvider provider,
                                                      UserAgent useragent,
                                                      ArrayList<Converter.Factory> converterfactorys,
                                                      ArrayList<CallAdapter.Factory> calladapterfactorys) {
        Retrofit.Builder retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(getNewHttpClient(isdebug, timeout, provider, useragent));
        // Retrofit tries converters in the order added, so an earlier factory in the list wins for
        // types that several factories can handle.
        if (converterfactorys != null) {
            for (Converter.Factory factory : converterfactorys) {
                retrofit.addConverterFactory(factory);
            }
        }
        if (calladapterfactorys != null) {
            for (CallAdapter.Factory factory : calladapterfactorys) {
                retrofit.addCallAdapterFactory(factory);
            }
        }
        return retrofit;
    }

    private static OkHttpClient getNewHttpClient(boolean isdebug, int timeout,
                                                 CredentialProvider provider,
                                                 UserAgent useragent) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.interceptors().clear();
        //Log
        if (isdebug) {
            // Added first among the network interceptors, so it logs each request before the
            // User-Agent and Authorization interceptors rewrite its headers.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            // The second call overrides the first, leaving BODY, which logs headers and bodies of
            // requests and responses.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addNetworkInterceptor(logging);
        }
        //Authorization
        if (provider != null) {
            // OkHttp calls this on a 401 and re-sends the returned request with a freshly fetched
            // credential. The network interceptor below replaces the header again on the way out.
            // A 401 to a request already sent again gets null, so OkHttp gives up and returns it.
            builder.authenticator(
                    (route, response) ->
                            response.priorResponse() != null ? null : response.request()
                                    .newBuilder()
                                    .addHeader("Authorization", provider.getCredential())
                                    .build()
            );
        }
        //UserAgent
        if (useragent != null) {
            // Network interceptors run after OkHttp has filled in its default User-Agent, so the
            // header is removed first to leave only the custom value, which is fetched anew for
            // each request.
            builder.addNetworkInterceptor(chain -> {
                        //Request CustomizedUserAgent
                        Request originalRequest = chain.request();
                        Request newRequest = originalRequest
                                .newBuilder()
                                .removeHeader(
                                        "User-Agent"
                                ).addHeader(
                                        "User-Agent",
                                        useragent.getCustomizedUserAgent()
                                ).build();
                        return chain.proceed(newRequest);
                    }
            );
        }
        //NetworkInterceptor
        builder.addNetworkInterceptor(chain -> {
                    //Request customization: add request headers
                    Request request = chain.request();
                    // Runs on every network attempt, redirects included, so the provider is asked
                    // each time; without a provider the request goes on unchanged.
                    if (provider != null) {
                        return chain.proceed(
                                request.newBuilder()
                                        .header(
                                                "Authorization",
                                                provider.getCredential()
                                        )
                                        .build()
                        );
                    }
                    return chain.proceed(
                            request
                    );
                }
        ).retryOnConnectionFailure(
                true
        ).readTimeout(
                Math.max(DEFAULT_TIMEOUT, timeout), TimeUnit.SECONDS
        ).writeTimeout(
                Math.max(DEFAULT_TIMEOUT, timeout), TimeUnit.SECONDS
        ).connectTimeout(
                Math.max(DEFAULT_TIMEOUT, timeout), TimeUnit.SECONDS
        );
        // Each timeout is at least DEFAULT_TIMEOUT seconds, so zero or a negative value also gives
        // 120; retryOnConnectionFailure lets OkHttp retry some connection failures by itself,
        // beneath any retries a caller adds.
        return builder.build();
    }

    public interface UserAgent {
        String getCustomizedUserAgent();
    }

    /**
     * Returns the whole Authorization header value; called per network request and again by the
     * authenticator after a 401.
     */
    public interface CredentialProvider {
        String getCredential();
    }
}
