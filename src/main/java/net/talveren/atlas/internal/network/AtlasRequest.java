/*
 * Builds a Volley JSON request for the Atlas service that places its payload by method, signs
 * itself with HMAC headers and retries transient failures. The constructor puts a GET payload into
 * the query string or a POST payload into the body and then fixes the final URL. setAtlasHeaders
 * must be called afterwards, because the signature reads the method, the body and that URL. Volley
 * results pass through SuccessListener or ErrorListener, which turn server-side and transport
 * failures into AtlasError codes for the caller's AtlasListener.
 */
package net.talveren.atlas.internal.network;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.atlas.AtlasError;
import net.talveren.atlas.AtlasListener;
import net.talveren.atlas.internal.util.AppInfoSource;
import net.talveren.atlas.internal.util.Security;

import org.json.JSONException;
import org.json.JSONObject;

public class AtlasRequest<T> extends JsonObjectRequest {

    private static final String TAG = "AtlasRequest";
    /**
     * Stays null until setAtlasHeaders succeeds; getHeaders returns it as is.
     */
    private Map<String, String> mHeaders = null;
    @NonNull private URL mUrlObject;

    public AtlasRequest(int method, String url, JSONObject jsonRequest,
                        AtlasListener<T> listener) throws MalformedURLException {

        // The static helpers run before super, so the URL already carries any GET query string and
        // the body is null unless the method is POST.
        super(method, makeUrlWithQueryString(method, url, jsonRequest), makeHttpBody(method, jsonRequest),
                new SuccessListener<>(listener), new ErrorListener<>(listener));

        // Each request gets its own policy instance, so the growing retry interval is never shared
        // between requests.
        setRetryPolicy(new AtlasRetryPolicy(this));
        setShouldCache(false);
        // Parsed from the final URL, query included, so the signature's file part covers both path
        // and query; a bad URL throws MalformedURLException out of the constructor.
        mUrlObject = new URL(getOriginUrl());
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    private static String makeHttpBody(int method, JSONObject jsonRequest) {
        return (method == Method.POST && jsonRequest != null) ? jsonRequest.toString() : null;
    }

    /**
     * Only for GET with a payload: each key becomes a query parameter from its value's toString,
     * and values whose string is empty are skipped. For example, payload {"a":1,"b":""} on path
     * "/p" yields "/p?a=1". Other methods get the URL back unchanged.
     */
    private static String makeUrlWithQueryString(int method, String url, JSONObject jsonRequest) {
        if (method == Method.GET && jsonRequest != null) {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            Iterator<String> iterator = jsonRequest.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = jsonRequest.get(key).toString();
                    if (!value.isEmpty()) {
                        uriBuilder.appendQueryParameter(key, value);
                    }
                } catch (JSONException e) {
                    // A key whose value cannot be read is logged and skipped; the remaining keys
                    // are still appended.
                    Log.w(TAG, e.getMessage());
                }
            }

            url = uriBuilder.build().toString();
        }
        return url;
    }

    /**
     * Both values are required; if either is null an IllegalArgumentException is thrown and the
     * header map is left as it was.
     */
    public void setAtlasHeaders(String appId, String consumerSecret) throws InvalidKeyException, IllegalArgumentException {
        if (appId != null && consumerSecret != null) {
            Map<String, String> headers = new HashMap<>();

            headers.put("Content-Type", "application/json; charset=UTF-8");
            headers.put("User-Agent", AppInfoSource.getUserAgent());

            String nonce = Security.randomString();
            headers.put("X-Auth-Nonce", nonce);

            // The access key is the Base64 of the app id's bytes in the platform default charset,
            // without line wrapping.
            String accessKey = Base64.encodeToString(appId.getBytes(), Base64.NO_WRAP);
            headers.put("X-Auth-Access-Key", accessKey);

            String date = makeDateString();
            headers.put("X-Auth-Date", date);

            // Nonce and date are generated once and used both in their own headers and inside the
            // signed text, so the receiver can rebuild the same input.
            headers.put("X-Auth-Signature", makeSignature(date, consumerSecret, nonce));

            // The map is assigned only after every header is built, so a signing failure leaves
            // any earlier headers in place.
            mHeaders = headers;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Formats the current time in UTC with an English locale, so the zone field prints as +0000
     * whatever the device settings are.
     */
    private String makeDateString() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Locale locale = Locale.ENGLISH;
        Calendar calendar = Calendar.getInstance(tz, locale);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale);
        dateFormat.setTimeZone(tz);

        return dateFormat.format(calendar.getTime());
    }

    private String makeSignature(String date, String consumerSecret, String nonce) throws InvalidKeyException {
        int method = getMethod();
        byte[] body = getBody();
        String bodyString = body == null ? "" : new String(body);
        // Any method other than POST is signed as "GET". The signed text is five newline-separated
        // fields: method, URL file (path plus query), nonce, date and body, with an absent body
        // signed as an empty string.
        String toSign = String.format("%s\n%s\n%s\n%s\n%s", method == Method.POST ? "POST" : "GET",
                mUrlObject.getFile(), nonce, date, bodyString);

        // A consumer secret that the signer rejects surfaces as InvalidKeyException to the caller
        // of setAtlasHeaders.
        return Security.HMACSHA1Base64String(toSign, consumerSecret);
    }

    private static class SuccessListener<T> implements Response.Listener<JSONObject> {
        private AtlasListener<T> mListener;

        SuccessListener(AtlasListener<T> listener) {
            mListener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Volley onResponse");
            if (mListener != null) {
                try {
                    // A response with HTTP success can still carry a server error in its JSON;
                    // throwIfServerError turns that into an AtlasError, which is reported through
                    // onError instead of onSuccess.
                    AtlasError.throwIfServerError(response);
                    mListener.onSuccess(fromJson(response));
                } catch (AtlasError e) {
                    mListener.onError(e.code, e.getMessage());
                }
            }
        }

        public T fromJson(JSONObject json) {
            return null;
        }
    }

    /**
     * Retries only failures without an HTTP error status, up to six times, sleeping between
     * attempts for an interval that doubles: 1000, 2000, 4000, 8000, 16000 and 32000 ms. The
     * backoff multiplier passed to the parent is 0, so the 60-second timeout stays the same on
     * every attempt.
     */
    private static class AtlasRetryPolicy extends DefaultRetryPolicy {

        private static final int DEFAULT_MAX_RETRIES = 6;
        private static final int DEFAULT_RETRY_INTERVAL_MULTIPLIER = 2;
        private static final int DEFAULT_RETRY_INTERVAL = 1000;
        private static final int DEFAULT_RETRY_TIMEOUT_MS = 60 * 1000;

        private Request<?> mRequest;
        private int mRetryInterval;

        public AtlasRetryPolicy(Request<?> request) {
            super(DEFAULT_RETRY_TIMEOUT_MS, DEFAULT_MAX_RETRIES, 0);

            mRequest = request;
            mRetryInterval = DEFAULT_RETRY_INTERVAL;
        }

        @Override public void retry(VolleyError error) throws VolleyError {

            // Any response with status 400 or higher fails at once without a retry.
            if (error != null && error.networkResponse != null
                    && error.networkResponse.statusCode >= 400){
                throw error;
            }

            if (mRequest != null && mRequest.isCanceled()) {
                throw error;
            }

            // The parent counts the attempt and throws once six retries are used, so the sleep
            // below only runs when another attempt will follow.
            super.retry(error);

            if (mRetryInterval > 0) {
                try {
                    Thread.sleep(mRetryInterval);
                    // Doubling happens only after a full sleep; an interrupted sleep leaves the
                    // interval unchanged for the next retry.
                    mRetryInterval *= DEFAULT_RETRY_INTERVAL_MULTIPLIER;
                } catch (InterruptedException e) {
                    Log.d(TAG, "Retry interval sleep interrupted.");
                }
                // Checked again after the wait so a request cancelled during the sleep is not sent
                // again.
                if (mRequest != null && mRequest.isCanceled()) {
                    throw error;
                }
            }
        }
    }

    private static class ErrorListener<T> implements Response.ErrorListener {
        private AtlasListener<T> mListener;

        ErrorListener(AtlasListener<T> listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "Volley onErrorResponse");
            if (mListener != null) {
                try {
                    // Throwing and catching converts the VolleyError into an AtlasError through
                    // newServerError, whose code and message reach the listener.
                    throw AtlasError.newServerError(error);
                } catch (AtlasError e) {
                    mListener.onError(e.code, e.getMessage());
                }
            }
        }
    }
}
