/*
 * Named tunnel lifecycle states, each paired with the lowercase label that getState returns.
 */
package com.ys.trgback;

public enum TunnelState {

    UNUSED("unused"),
    PUNCH("punch"),
    CONNECTED("connected"),
    CLOSING("closing"),
    FAILED("failed");

    private final String state;

    TunnelState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
