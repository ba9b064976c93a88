/*
 * Test helpers that drive servlets with Mockito request and response mocks, read and write the
 * real database through the DBUtils pool, and run a loopback HTTP server that plays a device. A
 * typical test calls addDevice with url(device(...)), then sends a request with call. It compares
 * the returned body with OK or failure(code).
 */
package com.ys.trgback;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.druid.util.JdbcUtils;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.ys.util.DBUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls servlets as the container does, against the MariaDB of db.properties, and plays a device.
 */
public final class TestSupport {

    /**
     * Must equal JsonMessageBuilder.success() character for character, since the tests compare
     * whole strings.
     */
    public static final String OK = "{\"code\":0,\"desc\":\"success\"}";

    private TestSupport(){}

    /**
     * Rebuilds the reply text apart from the main code, so a change to the reply format has to be
     * made in both places.
     */
    public static String failure(ErrorCode code) {
        return "{\"code\":" + code.getCode() + ",\"desc\":\"" + code.getDesc() + "\"}";
    }

    /**
     * params are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
     * name. Names not given return null from the mock, which is how the tests send a missing
     * argument.
     */
    public static HttpServletRequest request(String... params) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        // GET makes HttpServlet.service dispatch to doGet.
        when(req.getMethod()).thenReturn("GET");
        for (int i = 0; i < params.length; i += 2) {
            when(req.getParameter(params[i])).thenReturn(params[i + 1]);
        }
        return req;
    }

    public static StringWriter body(HttpServletResponse resp) throws Exception {
        StringWriter out = new StringWriter();
        // PrintWriter over a Writer adds no buffer of its own, so whatever the code under test
        // writes is readable at once without a flush. Calling this again on the same mock replaces
        // the writer.
        when(resp.getWriter()).thenReturn(new PrintWriter(out, true));
        return out;
    }

    /** Sends a GET with the given name, value pairs through the servlet; returns the reply. */
    public static String call(HttpServlet servlet, String... params) throws Exception {
        HttpServletResponse resp = mock(HttpServletResponse.class);
        StringWriter out = body(resp);
        // The body is read after service returns, so a servlet that writes nothing yields "".
        servlet.service(request(params), resp);
        return out.toString();
    }

    public static void sql(String sql, Object... args) throws Exception {
        JdbcUtils.execute(DBUtils.getDataSource(), sql, args);
    }

    public static Map<String, Object> row(String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = JdbcUtils.executeQuery(DBUtils.getDataSource(), sql, args);
        // Only the first matching row is returned, or null when none match; args bind to the ?
        // marks in order.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Stores a device with no tunnel and no file tasks, replacing one of the same sn. */
    public static void addDevice(String sn, String authCode, String url) throws Exception {
        // Tunnel and file-task rows are cleared too, so each test starts from no tunnel and no
        // queued task, whatever earlier runs left.
        for (String table : new String[]{"tbl_acs_device", "tbl_acs_ssh_tunnel", "tbl_acs_file_task"}) {
            sql("DELETE FROM " + table + " WHERE sn = ?", sn);
        }
        // trigger_event starts at 0, and the other columns take the table defaults.
        sql("INSERT INTO tbl_acs_device (sn, auth_code, url_req, trigger_event) VALUES (?, ?, ?, 0)", sn, authCode, url);
    }

    /** A device's HTTP side on a free port: 200 for sn and authCode by Basic auth, else 401. */
    public static HttpServer device(String sn, String authCode, AtomicInteger hits) throws Exception {
        // Port 0 lets the OS pick a free port, which url(server) reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs only after BasicAuthenticator accepts. hits therefore counts
            // authenticated requests, and a wrong password gets 401 without being counted.
            hits.incrementAndGet();
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("cpe") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return sn.equals(user) && authCode.equals(password);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static long now() {
        // Epoch seconds, the unit of the tables' time columns, which the tests compare within 2 s.
        return System.currentTimeMillis() / 1000;
    }
}
