/*
 * Callback contract shared by every Atlas request, with errors given as a code and a message.
 */
package net.talveren.atlas;

/**
 * Receives the result of an Atlas request: either onSuccess or onError is called once.
 */
public interface AtlasListener<T> {
    void onSuccess(T result);

    void onError(int errorCode, String message);
}
