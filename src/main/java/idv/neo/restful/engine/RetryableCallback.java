/*
 * Retrofit callback that re-sends a call after a non-2xx response or a transport failure, then
 * passes the last outcome to onFinalResponse or onFinalFailure, both empty hooks for subclasses.
 * Every attempt enqueues a clone with this same callback, so both paths draw on one shared
 * retryCount.
 */
package idv.neo.restful.engine;

import android.os.Handler;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetryableCallback<T> implements Callback<T> {
    private static final String TAG = RetryableCallback.class.getSimpleName();
    private final Call<T> mCall;
    /**
     * Both defaults are overwritten by the constructor.
     */
    private int mTotalRetries = 3;
    private int mRetryDelay = (1000 * 6);
    private int retryCount = 0;

    public RetryableCallback(Call<T> call) {
        this(call, (1000 * 7), 3);
    }

    public RetryableCallback(Call<T> call, int totalRetries) {
        this(call, (1000 * 7), totalRetries);
    }

    public RetryableCallback(Call<T> call, int retryDelay, int totalRetries) {
        mCall = call;
        // The delay is multiplied by five and floored at 6000 ms: the default 7000 gives 35000,
        // while 1000 gives 6000.
        mRetryDelay = Math.max((1000 * 6), retryDelay * 5);
        mTotalRetries = Math.max(3, totalRetries);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful()) {
            // The check uses the count before incrementing: with 3 retries, the fourth bad
            // response reaches onFinalResponse.
            if (retryCount++ < mTotalRetries) {
                Log.i(TAG, "Retrying API Call -  (" + retryCount + " / " + mTotalRetries + ")");
                // Doubles per retry: 35000, 70000 and 140000 ms for the default.
                int expDelay = (int) (mRetryDelay * (Math.pow(2, Math.max(0, retryCount - 1))));
                Log.i(TAG, "delay : " + expDelay + " to Retrying  Call API ");
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                retry();
                            }
                        }
                        , expDelay);
            } else {
                onFinalResponse(call, response);
            }
        } else {
            onFinalResponse(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, "Call API onFailure get Throwable : " + t);
        if (!call.isCanceled() && retryCount++ < mTotalRetries) {
            Log.e(TAG, "onFailure Retrying API Call -  (" + retryCount + " / " + mTotalRetries + ")");
            // Transport failures are retried at once, with no delay; a cancelled call is not.
            retry();
        } else {
            Log.e(TAG, "Call API onFailure Retrying count full return onFinalFailure -  (" + retryCount + " / " + mTotalRetries + ")");
            onFinalFailure(call, t);
        }
    }

    public void onFinalResponse(Call<T> call, Response<T> response) {

    }

    public void onFinalFailure(Call<T> call, Throwable t) {

    }

    private void retry() {
        // A Retrofit call runs only once, so each attempt sends a fresh clone.
        Call<T> call = mCall.clone();
        // A clone is not cancelled with its original, so a cancel made while waiting is carried
        // over: the clone fails to onFailure without being sent.
        if (mCall.isCanceled()) {
            call.cancel();
        }
        call.enqueue(this);
    }

}
