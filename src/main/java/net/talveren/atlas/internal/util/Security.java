/*
 * Supplies the two cryptographic pieces behind request signing: a random nonce, and a Base64
 * HMAC-SHA1 of text under a secret key.
 */
package net.talveren.atlas.internal.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Security {
    private static final String HMAC_SHA1 = "HmacSHA1";
    /**
     * A single shared generator; SecureRandom is thread-safe, so concurrent callers may use it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A fresh random nonce: 16 random bytes, URL-safe Base64.
     */
    public static String randomString() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // 16 bytes without padding give 22 characters of letters, digits, '-' and '_'.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * HMAC-SHA1 of data under key, Base64 with no line breaks. An empty key makes SecretKeySpec
     * throw IllegalArgumentException.
     */
    public static String HMACSHA1Base64String(String data, String key) throws InvalidKeyException {
        Mac mac;
        try {
            mac = Mac.getInstance(HMAC_SHA1);
        } catch (NoSuchAlgorithmException e) {
            // HmacSHA1 is required on every Java platform, so its absence is rethrown unchecked
            // rather than passed to callers.
            throw new IllegalStateException(e);
        }
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
        // NO_WRAP keeps the 28-character result free of the trailing newline that Android's
        // default flags would add.
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
