/*
 * Pins Security's HMAC-SHA1 output to a known answer, checking key handling, the digest and the
 * Base64 form together.
 */
package net.talveren.atlas.internal.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void hmacSha1MatchesRfc2202TestCase2() throws Exception {
        // effcdf6ae5eb2fa2d27416d5f184df9c259a7c79 in Base64
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=",
                Security.HMACSHA1Base64String("what do ya want for nothing?", "Jefe"));
    }
}
