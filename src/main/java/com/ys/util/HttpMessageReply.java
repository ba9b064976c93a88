/*
 * Writes a reply body as UTF-8 JSON.
 */
package com.ys.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class HttpMessageReply {

    private HttpMessageReply(){}

    /**
     * Writes a JSON message as the response body.
     */
    public static void JSON(HttpServletResponse resp, String msg) throws IOException {
        // The charset must be set before getWriter is first called, or the writer does not use
        // UTF-8.
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(msg);
    }
}
