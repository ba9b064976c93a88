/*
 * Builds the two reply shapes as plain strings.
 */
package com.ys.util;

/**
 * Builds the JSON replies: {"code":N,"desc":"..."}.
 */
public class JsonMessageBuilder {

    private JsonMessageBuilder(){}

    public static String success() {
        return failure(0, "success");
    }

    public static String failure(int code, String desc) {
        // desc goes in as it is, with no JSON escaping. For example, failure(1002, "auth failed")
        // gives {"code":1002,"desc":"auth failed"}.
        return "{\"code\":" + code + ",\"desc\":\"" + desc + "\"}";
    }
}
