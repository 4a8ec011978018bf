/*
 * Java side of a native crash hook: native code passes minidump bytes to signal, which
 * Base64-encodes them and reports them to ACRA as an exception.
 */
package org.cocos2dx.lib;

import android.util.Base64;

import org.acra.ACRA;

public class SignalHandler {

    // Invoked from native code; reports the Base64-encoded minidump through ACRA.
    @SuppressWarnings("unused")
    public static void signal(byte[] minidump) {
        String minidumpStr;
        try {
            minidumpStr = Base64.encodeToString(minidump, Base64.DEFAULT);
        } catch (Exception e) {
            // If encoding fails, the exception text is sent instead of the dump, so a report still
            // goes out.
            minidumpStr = e.toString();
        }
        SignalException ex = new SignalException("\n" + minidumpStr);
        ACRA.getErrorReporter().handleException(ex);
    }
    
    public static native void testSIGSEGV();
    public static native void setup(final String minidumpDirectory);
}
