/*
 * Tests RetryableCallback under Robolectric, with Retrofit callbacks posted to the main looper so
 * the test decides when callbacks and delayed retries run. Recorder counts every onFailure while
 * still letting the superclass retry, and keeps whatever reaches the final hooks. settle drains
 * the OkHttp dispatcher and the looper in turn. Successful responses are final at once,
 * unsuccessful ones are retried after doubling delays, transport failures are retried without
 * delay, and a cancel ends the cycle.
 */
package idv.neo.restful.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class RetryableCallbackTest {
    interface Api {
        @GET("/")
        Call<String> get();
    }

    /**
     * The final hooks only record their argument, so a null field means that outcome has not been
     * reached.
     */
    static class Recorder extends RetryableCallback<String> {
        int failures;
        Response<String> finalResponse;
        Throwable finalFailure;

        Recorder(Call<String> call, int delay, int retries) {
            super(call, delay, retries);
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            failures++;
            super.onFailure(call, t);
        }

        @Override
        public void onFinalResponse(Call<String> call, Response<String> response) {
            finalResponse = response;
        }

        @Override
        public void onFinalFailure(Call<String> call, Throwable t) {
            finalFailure = t;
        }
    }

    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * This holds the dispatcher of the client built by the latest call(); settle polls it, so
     * call() must run first.
     */
    private Dispatcher dispatcher;

    private Call<String> call() {
        // On a device Retrofit calls back on the main thread; on the JVM it has to be told to.
        Retrofit retrofit = RestfulFactory.getRetrofitBuilder(server.url("/").toString(), false, 0, null, null,
                        new ArrayList<>(List.of(ScalarsConverterFactory.create())), null)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        dispatcher = ((OkHttpClient) retrofit.callFactory()).dispatcher();
        return retrofit.create(Api.class).get();
    }

    /** Waits for the calls in flight, then runs the callbacks they posted, until no call is left. */
    private void settle() throws InterruptedException {
        // Delivering posted callbacks can enqueue an immediate retry, which makes the running
        // count non-zero again and keeps the loop going. A delayed retry stays on the looper, so
        // the loop exits.
        while (dispatcher.runningCallsCount() > 0) {
            Thread.sleep(10);
            if (dispatcher.runningCallsCount() == 0) {
                ShadowLooper.idleMainLooper();
            }
        }
    }

    @Test
    public void successfulResponseIsFinalAtOnce() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        Call<String> call = call();
        Recorder callback = new Recorder(call, 1000, 1);
        call.enqueue(callback);
        settle();
        assertEquals("ok", callback.finalResponse.body());
        // One request shows that a successful response is never retried.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void unsuccessfulResponseIsRetriedAfterGrowingDelaysThenTheLastIsFinal() throws Exception {
        // Four responses cover the first attempt plus three retries; the last one differs so the
        // final response can be identified.
        for (int code : new int[]{500, 500, 500, 503}) {
            server.enqueue(new MockResponse().setResponseCode(code));
        }
        Call<String> call = call();
        // Floors: 1000 ms gives a base delay of 6000 ms, 1 retry gives 3.
        Recorder callback = new Recorder(call, 1000, 1);
        call.enqueue(callback);
        settle();
        // Each wait doubles the previous one, starting from the 6000 ms base.
        for (int delay : new int[]{6000, 12000, 24000}) {
            int sent = server.getRequestCount();
            // One millisecond short of the delay, nothing has been sent and no final response
            // exists yet.
            ShadowLooper.idleMainLooper(delay - 1, TimeUnit.MILLISECONDS);
            assertEquals(0, dispatcher.runningCallsCount());
            assertEquals(sent, server.getRequestCount());
            assertNull(callback.finalResponse);
            // The last millisecond fires the posted retry; settle lets it complete.
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            settle();
            assertEquals(sent + 1, server.getRequestCount());
        }
        // The fourth unsuccessful response goes to onFinalResponse, not to a failure hook.
        assertEquals(503, callback.finalResponse.code());

        // Cancelled while it waits: the retry is not sent and the cancel is final.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("ok"));
        Call<String> cancelled = call();
        Recorder onCancel = new Recorder(cancelled, 1000, 1);
        cancelled.enqueue(onCancel);
        settle();
        cancelled.cancel();
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        settle();
        // Four requests from the first call plus one from this call: the retry never fetched "ok".
        assertEquals(5, server.getRequestCount());
        assertTrue(onCancel.finalFailure instanceof IOException);
    }

    @Test
    public void transportFailureIsRetriedAtOnceThenTheErrorIsFinal() throws Exception {
        Call<String> call = call();
        // The server is shut down before enqueue, so every attempt fails at the transport level.
        server.shutdown();
        Recorder callback = new Recorder(call, 1000, 1);
        call.enqueue(callback);
        settle();
        // Four failures are the first attempt plus three retries, all run inside settle without
        // advancing the clock, so they carry no delay.
        assertEquals(4, callback.failures);
        assertTrue(callback.finalFailure instanceof IOException);

        // A cancelled call is not sent again: its failure is final.
        Call<String> cancelled = call();
        Recorder onCancel = new Recorder(cancelled, 1000, 1);
        cancelled.enqueue(onCancel);
        // The call is cancelled straight after enqueue, before any retry could be scheduled.
        cancelled.cancel();
        settle();
        assertEquals(1, onCancel.failures);
        assertTrue(onCancel.finalFailure instanceof IOException);
    }
}
