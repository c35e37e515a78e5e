package com.obsatro.mydrive.commons;

/**
 * Event Bus instance names.
 */
public final class EventBusNames {

    /**
     * Private constructor: this class only holds name constants.
     */
    private EventBusNames() {
    }

    public final static String MODEL = "ModelEventBus";
}
