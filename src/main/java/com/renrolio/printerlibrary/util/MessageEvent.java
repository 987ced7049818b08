package com.renrolio.printerlibrary.util;

/**
 * An EventBus message: what happened (eventType, e.g. 19 for a Bluetooth device found) and what
 * it concerns.
 */
public class MessageEvent {

    private final int eventType;
    private Object eventObj;

    public MessageEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    public Object getEventObj() {
        return eventObj;
    }

    public void setEventObj(Object eventObj) {
        this.eventObj = eventObj;
    }
}
