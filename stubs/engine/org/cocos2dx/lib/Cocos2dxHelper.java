/*
 * Needs no engine setup: tasks run even when no game activity exists.
 */
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper, which the game provides at run time; it is
 * left out of the library's jar. Only runOnGLThread: where the engine queues the task on its GL
 * thread, this runs the tasks in order on one long-lived thread named "GLThread".
 */
public class Cocos2dxHelper {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnGLThread(Runnable task) {
        GL_THREAD.execute(task);
    }
}
