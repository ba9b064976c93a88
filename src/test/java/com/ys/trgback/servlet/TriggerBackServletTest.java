/*
 * Drives TriggerBackServlet's /tunnel actions against the database and a loopback device that
 * counts authenticated requests. Tests seed a device, and sometimes a connected tunnel row, then
 * call with action, sn, token and expire. They read back tunnel state, expiry and trigger_event.
 * They pin two rules: illegal arguments and failed auth store nothing, while a failed connection
 * request still leaves the new tunnel state stored.
 */
package com.ys.trgback.servlet;

import static com.ys.trgback.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.ys.trgback.ErrorCode;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /tunnel: create, extend and broken, the argument checks, auth, and the HTTP connection request.
 */
public class TriggerBackServletTest {

    private static final String SN = "TUNNEL0001";
    private static final String TOKEN = "tunnel-secret";
    /**
     * Static because the class-wide device server increments it; it is reset before each test.
     */
    private static final AtomicInteger HITS = new AtomicInteger();
    private static HttpServer device;

    private final TriggerBackServlet servlet = new TriggerBackServlet();

    @BeforeClass
    public static void startDevice() throws Exception {
        device = device(SN, TOKEN, HITS);
    }

    @AfterClass
    public static void stopDevice() {
        device.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        addDevice(SN, TOKEN, url(device));
        HITS.set(0);
    }

    private String tunnel(String action, String expire) throws Exception {
        // expire may be null, which the mock serves as a missing parameter.
        return call(servlet, "action", action, "sn", SN, "token", TOKEN, "expire", expire);
    }

    private void addConnectedTunnel() throws Exception {
        // gmt_create 1 and gmt_expire 2 are far in the past, so any move of the expiry to now or
        // later shows clearly.
        sql("INSERT INTO tbl_acs_ssh_tunnel (sn, state, gmt_create, gmt_expire) VALUES (?, 'connected', 1, 2)", SN);
    }

    private Map<String, Object> tunnelRow() throws Exception {
        return row("SELECT state, gmt_expire FROM tbl_acs_ssh_tunnel WHERE sn = ?", SN);
    }

    private Object triggerEvent() throws Exception {
        // The row is taken as present, because setUp always stores the device.
        return row("SELECT trigger_event FROM tbl_acs_device WHERE sn = ?", SN).get("trigger_event");
    }

    private void assertExpiresIn(long seconds) throws Exception {
        long expire = (Long) tunnelRow().get("gmt_expire");
        // The 2 s tolerance absorbs the time between the call and the read.
        assertTrue("gmt_expire " + expire, Math.abs(now() + seconds - expire) <= 2);
    }

    @Test
    public void createInsertsPunchTunnelAndAsksDeviceWithItsCredentials() throws Exception {
        // expire is in minutes, so 60 must give now+3600.
        assertEquals(OK, tunnel("create", "60"));
        assertEquals("punch", tunnelRow().get("state"));
        assertExpiresIn(3600);
        // create sets trigger_event 1 and sends one authenticated request.
        assertEquals(1, triggerEvent());
        assertEquals(1, HITS.get());
    }

    @Test
    public void extendKeepsConnectedTunnelAndMovesExpiry() throws Exception {
        addConnectedTunnel();
        // Upper-case EXTEND is accepted.
        assertEquals(OK, tunnel("EXTEND", "1440"));
        // extend keeps the stored state and only moves the expiry: 1440 minutes give now+86400.
        assertEquals("connected", tunnelRow().get("state"));
        assertExpiresIn(1440 * 60);
    }

    @Test
    public void brokenClosesTunnelNow() throws Exception {
        addConnectedTunnel();
        // broken needs no expire. It sets closing, expiry now and trigger_event 2, then asks the
        // device.
        assertEquals(OK, call(servlet, "action", "broken", "sn", SN, "token", TOKEN));
        assertEquals("closing", tunnelRow().get("state"));
        assertExpiresIn(0);
        assertEquals(2, triggerEvent());
        assertEquals(1, HITS.get());
    }

    @Test
    public void illegalArgumentsAreRefusedBeforeAnythingIsStored() throws Exception {
        String illegal = failure(ErrorCode.ARGS_ILLEGAL);
        // Refused in turn here: missing action, missing sn, missing token, unknown action, a
        // 17-character sn and a 129-character token.
        assertEquals(illegal, call(servlet, "sn", SN, "token", TOKEN));
        assertEquals(illegal, call(servlet, "action", "create", "token", TOKEN));
        assertEquals(illegal, call(servlet, "action", "create", "sn", SN));
        assertEquals(illegal, tunnel("delete", "60"));
        assertEquals(illegal, call(servlet, "action", "create", "sn", "SN456789012345678", "token", TOKEN));
        // new String(new char[129]) is 129 NUL characters, replaced with 't' to make the long
        // token.
        assertEquals(illegal, call(servlet, "action", "create", "sn", SN, "token", new String(new char[129]).replace('\0', 't')));
        // No tunnel row and no hit show that the checks run before any write or request.
        assertEquals(null, tunnelRow());
        assertEquals(0, HITS.get());
    }

    @Test
    public void unknownSnOrWrongTokenFailsAuth() throws Exception {
        String authFailed = failure(ErrorCode.AUTH_FAILED);
        // An unknown sn answers AUTH_FAILED here, unlike the file triggers, which answer
        // DEVICE_NOT_FOUND.
        assertEquals(authFailed, call(servlet, "action", "create", "sn", "NO-SUCH-SN", "token", TOKEN));
        assertEquals(authFailed, call(servlet, "action", "create", "sn", SN, "token", "wrong"));
        assertEquals(null, tunnelRow());
    }

    @Test
    public void missingBadOrOutOfRangeExpireMeansThirtyMinutes() throws Exception {
        // Missing, too large (2000), beyond the int range (99999999999) and non-integer (1.5) all
        // fall back to 30 minutes.
        for (String expire : new String[]{null, "2000", "99999999999", "1.5"}) {
            assertEquals(expire, OK, tunnel("create", expire));
            assertExpiresIn(1800);
        }
    }

    @Test
    public void refusedOrUnreachableDeviceFailsButStateIsStored() throws Exception {
        // The token now matches the stored code, but the device server still expects the old one
        // and answers 401. The servlet fails, yet punch is already stored.
        sql("UPDATE tbl_acs_device SET auth_code = 'other' WHERE sn = ?", SN);
        assertEquals(failure(ErrorCode.ESTABLISH_TUNNEL_FAILED),
                call(servlet, "action", "create", "sn", SN, "token", "other"));
        // The 401 is not counted, since the handler runs only after authentication passes.
        assertEquals(0, HITS.get());
        assertEquals("punch", tunnelRow().get("state"));

        // With no listener the request fails at connect, and broken has still stored closing.
        sql("UPDATE tbl_acs_device SET url_req = 'http://127.0.0.1:1/' WHERE sn = ?", SN);
        assertEquals(failure(ErrorCode.ESTABLISH_TUNNEL_FAILED),
                call(servlet, "action", "broken", "sn", SN, "token", "other"));
        assertEquals("closing", tunnelRow().get("state"));
    }
}
