/*
 * Drives DownloadTriggerServlet and UploadTriggerServlet end to end against the database and a
 * loopback device. Each test stores the device fresh and calls a servlet, then reads the queued
 * file task joined to its delivery file. Authenticated HTTP hits show whether the connection
 * request went out. The tests pin the order: arguments, device lookup, token, file lookup and task
 * creation all come before the request, and a failed request leaves its task queued.
 */
package com.ys.trgback.servlet;

import static com.ys.trgback.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.ys.trgback.ErrorCode;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /download_trigger and /upload_trigger: the file tasks they queue and the connection request,
 * over HTTP and over signed UDP.
 */
public class FileTriggerServletTest {

    private static final String SN = "FILE0001";
    private static final String AUTH = "file-secret";
    /**
     * Static because the device server built once per class increments it; it is reset before each
     * test.
     */
    private static final AtomicInteger HITS = new AtomicInteger();
    private static HttpServer device;

    private final DownloadTriggerServlet download = new DownloadTriggerServlet();
    private final UploadTriggerServlet upload = new UploadTriggerServlet();

    @BeforeClass
    public static void startDevice() throws Exception {
        device = device(SN, AUTH, HITS);
        // Only rows named test-% are replaced, so other delivery files in the shared database
        // stay. file_id values are left to the table.
        sql("DELETE FROM tbl_acs_delivery_file WHERE file_name LIKE 'test-%'");
        // One stored file per type: firmware and config_file map to tasks, and log is stored but
        // maps to none.
        sql("INSERT INTO tbl_acs_delivery_file (file_name, file_type, md5) VALUES "
                + "('test-fw.bin', 'firmware', 'a1'), ('test-cfg.xml', 'config_file', 'b2'), ('test-log.txt', 'log', 'c3')");
    }

    @AfterClass
    public static void stopDevice() {
        device.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // Storing the device again also deletes its tunnel and file tasks, and points url_req at
        // this class's server.
        addDevice(SN, AUTH, url(device));
        HITS.set(0);
    }

    private Map<String, Object> task() throws Exception {
        // The LEFT JOIN keeps a task whose file_id matches no file, such as an upload's -1, with
        // file_type null. Only the first task for the sn comes back.
        return row("SELECT t.file_id, f.file_type, t.action, t.task, t.stage, t.terminable, t.create_time"
                + " FROM tbl_acs_file_task t LEFT JOIN tbl_acs_delivery_file f ON f.file_id = t.file_id WHERE t.sn = ?", SN);
    }

    private void assertTask(String fileType, String action, String task) throws Exception {
        Map<String, Object> row = task();
        assertEquals(fileType, row.get("file_type"));
        assertEquals(action, row.get("action"));
        assertEquals(task, row.get("task"));
        assertEquals("wait_start", row.get("stage"));
        assertEquals("yes", row.get("terminable"));
        // create_time must be epoch seconds within 2 s of now.
        assertTrue(Math.abs(now() - (Long) row.get("create_time")) <= 2);
        // Deleting after the check lets the next call in the same test queue a task and have it
        // read alone.
        sql("DELETE FROM tbl_acs_file_task WHERE sn = ?", SN);
    }

    @Test
    public void downloadQueuesTaskByStoredFileTypeThenAsksDevice() throws Exception {
        // The task follows the stored file's type: firmware queues delivery_upgrade_file.
        assertEquals(OK, call(download, "sn", SN, "token", AUTH, "type", "firmware", "name", "test-fw.bin"));
        assertTask("firmware", "download", "delivery_upgrade_file");
        // config_file queues delivery_configuration.
        assertEquals(OK, call(download, "sn", SN, "token", AUTH, "type", "config_file", "name", "test-cfg.xml"));
        assertTask("config_file", "download", "delivery_configuration");
        // With no type or name nothing is queued, yet the device is still asked. Three OK replies
        // give three hits.
        assertEquals(OK, call(download, "sn", SN, "token", AUTH));
        assertEquals(null, task());
        assertEquals(3, HITS.get());
    }

    @Test
    public void triggerFailuresStopBeforeTheConnectionRequest() throws Exception {
        // Without sn, the arguments are refused before any lookup.
        assertEquals(failure(ErrorCode.ARGS_ILLEGAL), call(download, "type", "firmware", "name", "test-fw.bin"));
        // An unknown sn fails at lookup, before the token is checked.
        assertEquals(failure(ErrorCode.DEVICE_NOT_FOUND), call(download, "sn", "NO-SUCH-SN"));
        // A missing token fails like a wrong one.
        assertEquals(failure(ErrorCode.AUTH_FAILED), call(download, "sn", SN, "type", "firmware", "name", "test-fw.bin"));
        assertEquals(failure(ErrorCode.AUTH_FAILED), call(upload, "sn", SN, "token", "wrong", "type", "config_file"));
        // test-fw.bin exists but as firmware, so asking for config_file finds nothing: type and
        // name must match together.
        assertEquals(failure(ErrorCode.DELIVERY_FILE_NOT_FOUND), call(download, "sn", SN, "token", AUTH, "type", "config_file", "name", "test-fw.bin"));
        // log is a stored type with no task, so the file is found but no task can be made.
        assertEquals(failure(ErrorCode.DEPLOY_TASK_FAILED), call(download, "sn", SN, "token", AUTH, "type", "log", "name", "test-log.txt"));
        assertEquals(null, task());
        // Zero hits proves none of these failures reached the connection request.
        assertEquals(0, HITS.get());
    }

    @Test
    public void unreachableDeviceFailsTriggerButTaskStaysQueued() throws Exception {
        // Loopback port 1 is taken to have no listener, so the HTTP request fails.
        sql("UPDATE tbl_acs_device SET url_req = 'http://127.0.0.1:1/' WHERE sn = ?", SN);
        assertEquals(failure(ErrorCode.TRIGGER_CONNECT_FAILED), call(upload, "sn", SN, "token", AUTH, "type", "config_file"));
        // The task queued before the failed request remains: the upload with no name has no joined
        // file, hence file_type null.
        assertTask(null, "upload", "upload_configuration");
    }

    @Test
    public void uploadQueuesConfigTaskAndSendsSignedUdpRequest() throws Exception {
        // A UDP socket on a free loopback port plays the device. The 5 s timeout keeps receive
        // from blocking forever if nothing is sent.
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            peer.setSoTimeout(5000);
            sql("UPDATE tbl_acs_device SET url_req = ? WHERE sn = ?", "udp://127.0.0.1:" + peer.getLocalPort(), SN);

            assertEquals(OK, call(upload, "sn", SN, "token", AUTH, "type", "config_file"));
            // An upload without a name stores file_id -1.
            assertEquals(-1, task().get("file_id"));
            assertTask(null, "upload", "upload_configuration");

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            peer.receive(packet);
            // The datagram must come from local port 3478.
            assertEquals(3478, packet.getPort());
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            String prefix = "GET http://127.0.0.1:" + peer.getLocalPort() + "?";
            // The request is one line shaped like an HTTP GET, ending with an empty line.
            assertTrue(request, request.startsWith(prefix) && request.endsWith(" HTTP/1.1\r\n\r\n"));
            Map<String, String> args = new HashMap<>();
            // The query runs from after '?' to the next space. split("=")[1] needs each value to
            // be non-empty, or the test throws.
            for (String pair : request.substring(prefix.length(), request.indexOf(' ', prefix.length())).split("&")) {
                args.put(pair.split("=")[0], pair.split("=")[1]);
            }
            assertEquals(SN, args.get("un"));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(AUTH.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The signature is HMAC-SHA1 keyed with the auth code, over ts, id, sn and cn
            // concatenated in that order.
            byte[] sig = mac.doFinal((args.get("ts") + args.get("id") + SN + args.get("cn")).getBytes(StandardCharsets.UTF_8));
            // %040x pads to 40 hex digits, so a digest starting with zero bytes still compares
            // equal to the reply's sig.
            assertEquals(String.format("%040x", new BigInteger(1, sig)), args.get("sig"));

            // Uploading with type firmware queues no task but still succeeds and sends the
            // request.
            assertEquals(OK, call(upload, "sn", SN, "token", AUTH, "type", "firmware"));
            assertEquals(null, task());

            // a request that fails to send still releases port 3478
            sql("UPDATE tbl_acs_device SET url_req = 'udp://no-such-host.invalid:7547' WHERE sn = ?", SN);
            // The .invalid domain never resolves, so the send fails.
            assertEquals(failure(ErrorCode.TRIGGER_CONNECT_FAILED), call(upload, "sn", SN, "token", AUTH));
            // This bind throws BindException if the failed send still held port 3478.
            new DatagramSocket(3478).close();
        }
    }
}
