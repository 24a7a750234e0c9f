/*
 * Checked exception that carries only a message, with no cause.
 */
package com.telvolia.advindustrysdk.excption;

public class ActivityNotForegroundException extends Exception {
    public ActivityNotForegroundException(String message) {
        super(message);
    }
}
