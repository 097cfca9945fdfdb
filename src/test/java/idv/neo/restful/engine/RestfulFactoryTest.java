/*
 * Tests RestfulFactory against a MockWebServer that the JUnit rule starts for each test, building
 * one-method Api services with the scalars converter and checking the recorded requests. The tests
 * cover five behaviours: where caller factories land in Retrofit's lists, the credential header
 * and the single resend after a 401, User-Agent replacement, debug logging captured from the
 * OkHttpClient logger, and the timeout floor. The shown calls pass, in order, the base URL, a
 * debug flag, a timeout, a credential supplier, a User-Agent supplier, converter factories and
 * call adapter factories.
 */
package idv.neo.restful.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

public class RestfulFactoryTest {
    /**
     * The debug test attaches a handler to this logger to capture OkHttp's log lines as plain
     * messages.
     */
    private static final Logger OKHTTP_LOGGER = Logger.getLogger(OkHttpClient.class.getName());

    interface Api {
        @GET("hello")
        Call<String> hello();
    }

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * The base URL ends in "/", so the relative "hello" path resolves to /hello.
     */
    private String url() {
        return server.url("/").toString();
    }

    /**
     * Returns a new mutable list on every call because the factory methods take an ArrayList.
     */
    private static ArrayList<Converter.Factory> scalars() {
        return new ArrayList<>(List.of(ScalarsConverterFactory.create()));
    }

    /**
     * Returning null for every type makes Retrofit move on to the next factory, so these instances
     * only mark positions in the list and never handle a call.
     */
    private static CallAdapter.Factory noAdapter() {
        return new CallAdapter.Factory() {
            @Override
            public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
                return null;
            }
        };
    }

    /**
     * Enqueues exactly one "hi" body and executes synchronously; takeRequest then returns the
     * first request the call sent, which is not necessarily the last.
     */
    private RecordedRequest hello(Api api) throws Exception {
        server.enqueue(new MockResponse().setBody("hi"));
        assertEquals("hi", api.hello().execute().body());
        return server.takeRequest();
    }

    @Test
    public void servicesApplyTheFactoriesInListOrder() throws Exception {
        // With a null credential supplier, no Authorization header is sent.
        RecordedRequest request = hello(RestfulFactory.getService(url(), false, 0, null, scalars(), Api.class));
        assertEquals("/hello", request.getPath());
        assertNull(request.getHeader("Authorization"));

        Converter.Factory first = ScalarsConverterFactory.create(), second = ScalarsConverterFactory.create();
        CallAdapter.Factory firstAdapter = noAdapter(), secondAdapter = noAdapter();
        Retrofit retrofit = RestfulFactory.getRetrofit(url(), false, 0, null, null,
                new ArrayList<>(List.of(first, second)), new ArrayList<>(List.of(firstAdapter, secondAdapter)));
        // Retrofit puts its built-in converter before the caller's.
        assertEquals(List.of(first, second), retrofit.converterFactories().subList(1, 3));
        // Caller call adapter factories come first, starting at index 0, and keep their list
        // order.
        assertEquals(List.of(firstAdapter, secondAdapter), retrofit.callAdapterFactories().subList(0, 2));

        // A builder given no factories is the baseline: null factory lists must add nothing beyond
        // Retrofit's defaults.
        Retrofit plain = new Retrofit.Builder().baseUrl(url()).build();
        Retrofit none = RestfulFactory.getRetrofit(url(), false, 0, null, null);
        assertEquals(plain.converterFactories().size(), none.converterFactories().size());
        assertEquals(plain.callAdapterFactories().size(), none.callAdapterFactories().size());
    }

    @Test
    public void everyRequestCarriesTheCurrentCredentialAndA401ResendsWithAFreshOne() throws Exception {
        // The counter rises on each supplier call, so the header value shows how many times the
        // credential was asked for.
        AtomicInteger asked = new AtomicInteger();
        Api api = RestfulFactory.getService(url(), false, 0, () -> "token" + asked.incrementAndGet(), scalars(), Api.class);
        assertEquals(List.of("token1"), hello(api).getHeaders().values("Authorization"));

        // This 401 is queued ahead of hello's "hi". The first request, sent with token2, gets the
        // 401, and the resend gets "hi", so execute still sees the body.
        server.enqueue(new MockResponse().setResponseCode(401));
        assertEquals(List.of("token2"), hello(api).getHeaders().values("Authorization"));
        List<String> resent = server.takeRequest().getHeaders().values("Authorization");
        assertEquals(1, resent.size());
        // The resend asks the supplier again rather than reusing token2.
        assertTrue(!resent.get(0).equals("token2") && resent.get(0).startsWith("token"));

        // Refused again after the resend: that 401 is the answer, with no third request.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(401));
        // This "hi" stays queued: a third request would turn the result into 200, so the 401
        // proves there was no third attempt.
        server.enqueue(new MockResponse().setBody("hi"));
        assertEquals(401, api.hello().execute().code());
    }

    @Test
    public void userAgentIsReplacedByTheCustomOne() throws Exception {
        // The fifth argument supplies the User-Agent, and the null in place of call adapter
        // factories adds none.
        Api api = RestfulFactory.getService(url(), false, 0, null, () -> "BackEnd/1.0", scalars(), null, Api.class);
        // Exactly one value means the default User-Agent is replaced, not joined by a second
        // header.
        assertEquals(List.of("BackEnd/1.0"), hello(api).getHeaders().values("User-Agent"));
    }

    @Test
    public void debugLogsRequestAndResponseOnlyWhenAsked() throws Exception {
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is added before any call and removed in finally, so a failed assertion
        // cannot leave it capturing other tests' logs.
        OKHTTP_LOGGER.addHandler(handler);
        try {
            hello(RestfulFactory.getService(url(), false, 0, null, scalars(), Api.class));
            // With debug off, this logger receives nothing at all.
            assertEquals(List.of(), lines);
            hello(RestfulFactory.getService(url(), true, 0, null, scalars(), Api.class));
        } finally {
            OKHTTP_LOGGER.removeHandler(handler);
        }
        assertTrue(lines.contains("--> GET " + server.url("/hello") + " http/1.1"));
        assertTrue(lines.contains("Content-Length: 2"));
        assertTrue(lines.contains("hi"));
        // Only a prefix match is possible because the status line goes on past the URL.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("<-- 200 OK " + server.url("/hello"))));
    }

    @Test
    public void timeoutsAreFlooredAtTheDefault() {
        // Each pair is {requested seconds, expected seconds}: 30 is raised to 120, while 300 is
        // above the floor and kept.
        for (int[] timeout : new int[][]{{30, 120}, {300, 300}}) {
            // The call factory is the OkHttpClient built with the requested timeout, so the same
            // value applies to read, write and connect.
            OkHttpClient client = (OkHttpClient) RestfulFactory.getRetrofit(url(), false, timeout[0], null, null).callFactory();
            assertEquals(timeout[1] * 1000, client.readTimeoutMillis());
            assertEquals(timeout[1] * 1000, client.writeTimeoutMillis());
            assertEquals(timeout[1] * 1000, client.connectTimeoutMillis());
        }
    }
}
