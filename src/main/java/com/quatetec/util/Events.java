package com.quatetec.util;

/**
 * Events posted on the default EventBus.
 */
public class Events {

    /**
     * Carries no fields, so subscribers match on the type alone.
     */
    public static class DeviceDisconnected {
    }
}
