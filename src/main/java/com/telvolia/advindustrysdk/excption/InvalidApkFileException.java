/*
 * Checked exception carrying only a message; tests expect it for bad files.
 */
package com.telvolia.advindustrysdk.excption;

public class InvalidApkFileException extends Exception {
    public InvalidApkFileException(String message) {
        super(message);
    }
}
