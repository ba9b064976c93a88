/*
 * Fixed set of trigger events, each tied to the integer code that getCode returns.
 */
package com.ys.trgback;

public enum TriggerEvent {

    TRIGGER_NONE(0),
    TRIGGER_TUNNEL_ESTABLISH(1),
    TRIGGER_TUNNEL_CLOSING(2);

    private final int code;

    TriggerEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
