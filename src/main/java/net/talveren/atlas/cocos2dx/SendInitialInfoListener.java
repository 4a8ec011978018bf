/*
 * Forwards success or error of a Void-result Atlas call to native methods, always hopping onto the
 * Cocos2d-x GL thread first so the native handlers run there.
 */
package net.talveren.atlas.cocos2dx;

import net.talveren.atlas.AtlasListener;

import org.cocos2dx.lib.Cocos2dxHelper;

public class SendInitialInfoListener implements AtlasListener<Void> {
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
        // Error code and message are captured by the Runnable and passed unchanged once the GL
        // thread runs it.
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
