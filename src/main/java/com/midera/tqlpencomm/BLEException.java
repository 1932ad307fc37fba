package com.midera.tqlpencomm;

/**
 * An error on the pen link, handed to TQLPenSignal.onException instead of being thrown.
 */
public class BLEException extends Exception {

    /**
     * Carries only a message; no cause is attached.
     */
    public BLEException(String message) {
        super(message);
    }
}
