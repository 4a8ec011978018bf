/*
 * Exception type for native crash reports; it carries only a message and no cause.
 */
package org.cocos2dx.lib;

/**
 * Reported through ACRA by SignalHandler for a native crash; its message holds the minidump.
 */
public class SignalException extends Exception {
    public SignalException(String message) {
        super(message);
    }
}
