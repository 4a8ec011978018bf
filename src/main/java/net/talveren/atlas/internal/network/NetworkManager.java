/*
 * Owns the Volley queue that sends signed requests to the Atlas service and offers GET and POST
 * entry points. The queue, built once in the constructor, caches on disk under the app cache
 * directory, uses a single network thread and delivers callbacks on its own single-thread executor
 * rather than the main thread. setAppId and setConsumerSecret must be called before sending, or
 * each send fails with INVALID_SDK_CONFIG. The base URL starts at the Atlas host and can be
 * replaced.
 */
package net.talveren.atlas.internal.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.talveren.atlas.AtlasError;
import net.talveren.atlas.AtlasListener;

import org.json.JSONObject;

public class NetworkManager {
    private static final String TAG = "AtlasNetworkManager";
    private static final String ATLAS_DEFAULT_BASE_URL = "https://atlas.gree-apps.net";
    private static final int MAX_DISK_CACHE_SIZE = 1 * 1024 * 1024; // 1 MB
    private static final String ATLAS_CACHE_DIR = "atlas";
    private static final int ATLAS_NETWORK_THREAD_POOL_SIZE = 1;
    protected String mAppId;
    protected String mConsumerSecret;
    private RequestQueue mRequestQueue;
    private Executor mDeliveryExecutor;
    /**
     * Never null: setBaseUrl falls back to the default for null or empty input.
     */
    @NonNull private String mBaseUrl = ATLAS_DEFAULT_BASE_URL;

    public NetworkManager(Context context) {
        setupRequestQueue(context);
    }

    public <T> void GET(String path, JSONObject jsonRequest, AtlasListener<T> listener) {
        send(Request.Method.GET, path, jsonRequest, listener);
    }

    public <T> void POST(String path, JSONObject jsonRequest, AtlasListener<T> listener) {
        send(Request.Method.POST, path, jsonRequest, listener);
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setConsumerSecret(String consumerSecret) {
        mConsumerSecret = consumerSecret;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            mBaseUrl = baseUrl;
        } else {
            mBaseUrl = ATLAS_DEFAULT_BASE_URL;
        }
    }

    // Builds a signed request and enqueues it; failures are reported to the listener
    private <T> void send(int method, String path, JSONObject jsonRequest, AtlasListener<T> listener) {
        try {
            try {
                // Base and path are joined by plain concatenation, so the path supplies any
                // separating slash.
                AtlasRequest<T> request = new AtlasRequest<>(method, mBaseUrl + path, jsonRequest, listener);
                request.setAtlasHeaders(mAppId, mConsumerSecret);
                // Enqueued only after signing succeeds, so a request whose URL or headers fail
                // never reaches the queue.
                mRequestQueue.add(request);
            } catch (MalformedURLException e) {
                throw AtlasError.newNetworkError(e);
            } catch (IllegalArgumentException | InvalidKeyException e) {
                // A null app id or consumer secret, or a key the signer rejects, is reported as
                // INVALID_SDK_CONFIG.
                throw AtlasError.INVALID_SDK_CONFIG;
            }
        } catch (AtlasError e) {
            Log.e(TAG, e.getMessage());
            // These setup errors reach the listener synchronously on the calling thread, unlike
            // queued results, which arrive on the delivery executor.
            if (listener != null) {
                listener.onError(e.code, e.getMessage());
            }
        }
    }

    //volley設定
    private void setupRequestQueue(Context context) {

        // Cached data goes to an "atlas" subdirectory of the app cache, capped at 1 MB, though
        // AtlasRequest turns caching off for its own requests.
        File cache = new File(context.getCacheDir(), ATLAS_CACHE_DIR);
        HttpStack stack = new HurlStack();

        Network network = new BasicNetwork(stack) {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                NetworkResponse response;
                try {
                    response = super.performRequest(request);
                } catch (NoConnectionError e) {
                    // Retries on no-connection error too
                    attemptRetryOnException("no-connection", request, e);
                    // Once the policy allows another attempt, the request repeats by recursion;
                    // this ends when a call succeeds, fails in another way, or the policy throws
                    // after retries run out.
                    response = performRequest(request);
                }
                return response;
            }

            private void attemptRetryOnException(String logPrefix, Request<?> request, VolleyError exception) throws VolleyError {
                RetryPolicy retryPolicy = request.getRetryPolicy();
                int oldTimeout = request.getTimeoutMs();

                try {
                    // With AtlasRetryPolicy this call may sleep between attempts, and it throws
                    // when no attempt is left or the request has been cancelled.
                    retryPolicy.retry(exception);
                } catch (VolleyError e) {
                    // The marker records the timeout read before the retry call, whether the
                    // attempt is given up or retried.
                    request.addMarker(String.format("%s-timeout-giveup [timeout=%s]", logPrefix, oldTimeout));
                    throw e;
                }

                request.addMarker(String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
            }
        };

        // A dedicated single-thread executor delivers all responses and errors, so listener
        // callbacks run one at a time, in order, off the main thread.
        mDeliveryExecutor = Executors.newSingleThreadExecutor();
        ResponseDelivery delivery = new ExecutorDelivery(mDeliveryExecutor);
        // With one network thread, requests go out one at a time, and a retry sleep in one request
        // delays every request queued behind it.
        mRequestQueue = new RequestQueue(new DiskBasedCache(cache, MAX_DISK_CACHE_SIZE), network, ATLAS_NETWORK_THREAD_POOL_SIZE, delivery);
        mRequestQueue.start();
    }

    private class SuccessListener<T> implements Response.Listener<JSONObject> {
        private AtlasListener<T> mListener;

        SuccessListener(AtlasListener<T> listener) {
            mListener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Volley onResponse");
            if (mListener != null) {
                try {
                    // A missing "result" counts as an invalid response, and any result other than
                    // "OK" becomes a server error built from the body's code and message.
                    String result = response.optString("result");
                    if (result.isEmpty()) {
                        throw AtlasError.INVALID_SERVER_RESPONSE;
                    }
                    if (!result.equals("OK")) {
                        int code = response.optInt("code");
                        String message = response.optString("message");
                        throw AtlasError.newServerError(code, message);
                    }
                } catch (AtlasError e) {
                    mListener.onError(e.code, e.getMessage());
                    return;
                }

                // Reached only when the result is "OK"; the error path returns early so a listener
                // never gets both callbacks.
                mListener.onSuccess(fromJson(response));
            }
        }

        public T fromJson(JSONObject json) {
            return null;
        }
    }
}
