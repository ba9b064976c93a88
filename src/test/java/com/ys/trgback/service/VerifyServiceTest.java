/*
 * Checks VerifyService.authByAuthcode against a stored device. The right token returns the device
 * and writes nothing. A wrong token returns null and writes AUTH_FAILED to the response.
 */
package com.ys.trgback.service;

import static com.ys.trgback.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.ys.trgback.ErrorCode;

import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class VerifyServiceTest {

    private static final String SN = "VERIFY0001";

    @Test
    public void authByAuthcodeReturnsDeviceOnlyForItsToken() throws Exception {
        addDevice(SN, "verify-secret", "http://127.0.0.1:1/");

        HttpServletResponse resp = mock(HttpServletResponse.class);
        StringWriter out = body(resp);
        assertEquals(SN, VerifyService.authByAuthcode(request("sn", SN, "token", "verify-secret"), resp).getSn());
        // An empty body shows that on success the reply is left to the caller.
        assertEquals("", out.toString());

        // The same resp and StringWriter are reused, so the next assertion sees only AUTH_FAILED
        // because the first call wrote nothing.
        assertEquals(null, VerifyService.authByAuthcode(request("sn", SN, "token", "wrong"), resp));
        assertEquals(failure(ErrorCode.AUTH_FAILED), out.toString());
    }
}
