/*
 * CALLS is static and keeps entries across tests, so tests clear it before polling.
 */
package net.talveren.atlas.stubs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.talveren.atlas.cocos2dx.SendDeviceInfoListener;
import net.talveren.atlas.cocos2dx.SendInitialInfoListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native code behind the cocos2dx listeners' native methods: Robolectric
 * shadows, registered with @Config(shadows = {NativeStandIn.DeviceInfo.class,
 * NativeStandIn.InitialInfo.class}), that record and print each call and the thread it ran on.
 */
public class NativeStandIn {
    /** Each call as "Listener.method(args) on thread". */
    public static final BlockingQueue<String> CALLS = new LinkedBlockingQueue<>();

    static void record(String call) {
        String line = call + " on " + Thread.currentThread().getName();
        System.out.println("native: " + line);
        CALLS.add(line);
    }

    @Implements(SendDeviceInfoListener.class)
    public static class DeviceInfo {
        @Implementation
        protected void nativeOnSuccess() {
            record("SendDeviceInfoListener.nativeOnSuccess()");
        }

        @Implementation
        protected void nativeOnError(int errorCode, String message) {
            record("SendDeviceInfoListener.nativeOnError(" + errorCode + ", " + message + ")");
        }
    }

    @Implements(SendInitialInfoListener.class)
    public static class InitialInfo {
        @Implementation
        protected void nativeOnSuccess() {
            record("SendInitialInfoListener.nativeOnSuccess()");
        }

        @Implementation
        protected void nativeOnError(int errorCode, String message) {
            record("SendInitialInfoListener.nativeOnError(" + errorCode + ", " + message + ")");
        }
    }
}
