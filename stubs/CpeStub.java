/*
 * Stand-in for a device (CPE): no real device can be had here. It only answers the connection
 * requests that trgback sends, so that the app's jobs can run end to end.
 *
 *   java stubs/CpeStub.java USER PASSWORD [HTTP_PORT] [UDP_PORT]
 *
 * USER and PASSWORD are the device's sn and auth_code. Both ports default to 7547 and listen on
 * 127.0.0.1 only. HTTP: a request without these credentials gets 401 with a Basic challenge, one with
 * them gets 200. UDP: each datagram's sig (hex HMAC-SHA1 of ts+id+un+cn keyed with PASSWORD) is
 * checked, and the request is printed as accepted or rejected.
 */

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CpeStub {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/CpeStub.java USER PASSWORD [HTTP_PORT] [UDP_PORT]");
            System.exit(2);
        }
        String user = args[0];
        String password = args[1];
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 7547;
        int udpPort = args.length > 3 ? Integer.parseInt(args[3]) : 7547;
        InetAddress local = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        HttpContext context = http.createContext("/", exchange -> {
            System.out.println("HTTP connection request received from " + exchange.getRemoteAddress());
            // Both here and on UDP the stub only answers or logs. A TR-069 device that accepts a
            // connection request goes on to open a session with its ACS, which this stub never
            // does.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        context.setAuthenticator(new BasicAuthenticator("cpe") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        });
        http.start();
        System.out.println("HTTP on http://" + local.getHostAddress() + ":" + httpPort + "/");

        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(local, udpPort))) {
            System.out.println("UDP on udp://" + local.getHostAddress() + ":" + udpPort);
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                boolean accepted = verify(request, user, password);
                System.out.println("UDP connection request from port " + packet.getPort() + " "
                        + (accepted ? "accepted" : "rejected") + ": " + request.trim());
            }
        }
    }

    /** Checks un and sig of "GET http://HOST:PORT?ts=..&id=..&un=..&cn=..&sig=.. HTTP/1.1". */
    private static boolean verify(String request, String user, String password) throws Exception {
        String[] parts = request.trim().split(" ");
        int query = parts.length == 3 ? parts[1].indexOf('?') : -1;
        if (query < 0) {
            return false;
        }
        Map<String, String> args = new HashMap<>();
        for (String pair : parts[1].substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                args.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] raw = mac.doFinal((args.get("ts") + args.get("id") + args.get("un") + args.get("cn"))
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder sig = new StringBuilder();
        for (byte b : raw) {
            sig.append(String.format("%02x", b));
        }
        return user.equals(args.get("un")) && sig.toString().equals(args.get("sig"));
    }
}
