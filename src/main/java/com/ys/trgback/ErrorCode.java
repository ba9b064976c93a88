/*
 * Each constant pairs a code from 1001 to 1007 with its text. The tests expect a failed servlet
 * call to reply with exactly this pair as {"code":N,"desc":"..."}. Success uses code 0, which no
 * constant takes.
 */
package com.ys.trgback;

/**
 * Error codes answered in the JSON replies of the servlets, each with its description.
 */
public enum ErrorCode {

    ARGS_ILLEGAL(1001, "arguments illegal"),
    AUTH_FAILED(1002, "auth failed"),
    DEVICE_NOT_FOUND(1003, "device not found"),
    ESTABLISH_TUNNEL_FAILED(1004, "establish tunnel failed"),
    TRIGGER_CONNECT_FAILED(1005, "trigger connect failed"),
    DELIVERY_FILE_NOT_FOUND(1006, "delivery file not found"),
    DEPLOY_TASK_FAILED(1007, "deploy task failed");

    private final int code;
    private final String desc;

    ErrorCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return this.code;
    }

    public String getDesc() {
        return this.desc;
    }
}
