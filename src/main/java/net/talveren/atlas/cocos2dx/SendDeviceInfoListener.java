/*
 * Relays the outcome of a Void-result Atlas call to native code by posting each callback to the
 * Cocos2d-x GL thread, where the matching native method then runs.
 */
package net.talveren.atlas.cocos2dx;

import net.talveren.atlas.AtlasListener;

import org.cocos2dx.lib.Cocos2dxHelper;

public class SendDeviceInfoListener implements AtlasListener<Void> {

    @Override
    public void onSuccess(Void aVoid) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnSuccess();
            }
        });
    }

    @Override
    public void onError(final int errorCode, final String message) {
        // Both parameters are final so the anonymous Runnable can capture them for the deferred
        // native call.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnError(errorCode, message);
            }
        });
    }

    private native void nativeOnError(int errorCode, String message);
    private native void nativeOnSuccess();
}
