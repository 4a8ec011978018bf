/*
 * Turns every failure of an Atlas request into one exception type with an int code. Client-side
 * faults use fixed negative codes. For the server, the code is either the one in a parsed "NG"
 * JSON reply or the HTTP status of an error reply. throwIfServerError checks a parsed reply, and
 * newServerError(VolleyError) maps a Volley failure that carried no usable reply.
 */
package net.talveren.atlas;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The error behind every AtlasListener.onError. Client-side codes are the negative constants
 * below; server errors carry the server's code or the HTTP status code.
 */
public class AtlasError extends Exception {
    public static final int CODE_INVALID_SDK_CONFIG = -1;
    public static final int CODE_INVALID_SERVER_RESPONSE = -2;
    public static final int CODE_NETWORK_ERROR = -3;

    /**
     * These are shared single instances, so their stack trace is the one captured when the class
     * was loaded, not where they are thrown.
     */
    public static final AtlasError INVALID_SDK_CONFIG =
            new AtlasError(CODE_INVALID_SDK_CONFIG, "Invalid SDK config: app id and consumer secret are required", null);
    public static final AtlasError INVALID_SERVER_RESPONSE =
            new AtlasError(CODE_INVALID_SERVER_RESPONSE, "Invalid server response", null);

    public final int code;

    private AtlasError(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public static AtlasError newNetworkError(Exception e) {
        // The message embeds e.toString(), so it includes the exception's class name, and e is
        // also kept as the cause.
        return new AtlasError(CODE_NETWORK_ERROR, "Network error: " + e, e);
    }

    public static AtlasError newServerError(int code, String message) {
        return new AtlasError(code, message, null);
    }

    /**
     * An HTTP error reply gives its status code and text; no reply at all (no connection,
     * timeout) gives a network error.
     */
    public static AtlasError newServerError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            return newNetworkError(error);
        }
        // A reply with no data gives an empty message. For example, status 403 with body
        // {"error":"failed"} gives code 403 and that body as the message.
        String text = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        return newServerError(response.statusCode, text);
    }

    /**
     * A missing "result" throws INVALID_SERVER_RESPONSE; any value other than "OK" throws a
     * server error, with code 0 and an empty message when absent.
     */
    public static void throwIfServerError(JSONObject response) throws AtlasError {
        // optString gives "" for a missing key, so an absent "result" and an empty one are both
        // treated as a malformed reply.
        String result = response.optString("result");
        if (result.isEmpty()) {
            throw INVALID_SERVER_RESPONSE;
        }
        if (!result.equals("OK")) {
            throw newServerError(response.optInt("code"), response.optString("message"));
        }
    }
}
