package com.ys.trgback.cpe;

import com.ys.util.HexUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyCpeConnector {

    private static final Logger LOG = LoggerFactory.getLogger(DummyCpeConnector.class);

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    private final String url;
    private final String username;
    private final String password;

    public DummyCpeConnector(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * Throws a bare IOException when no URL was given, before any socket or client is made.
     */
    public int requestConnection() throws IOException{
        String user = getConReqUser();
        String pass = getConReqPass();

        if (url == null)
            throw new IOException();

        int status;
        if (url.startsWith("udp://")) {
            status = requestConnectionUDP(url, user, pass);
        } else {
            status = requestConnectionHttp(url, user, pass);
        }

        return status;
    }

    private int requestConnectionUDP(String url, String user, String pass) throws IOException {
        LOG.debug("requestConnectionUDP {} {}", url, user);

        // Created unbound so that address reuse can be turned on before the bind to local port
        // 3478; binding first would make setReuseAddress too late to apply.
        DatagramSocket s = new DatagramSocket(null);
        try {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(3478));

            // The timestamp in milliseconds is sent as both the ts and the id parameter and is
            // signed twice in the HMAC input.
            String ts = Long.toString(Calendar.getInstance().getTimeInMillis());

            Random rnd = new Random();
            byte[] nonceArray = new byte[16];
            rnd.nextBytes(nonceArray);
            String cn = HexUtils.cvtHex(nonceArray);

            /* strip udp:// */

            url = url.substring(6);

            String[] u = url.split(":");
            SecretKeySpec signingKey = new SecretKeySpec(pass.getBytes(), HMAC_SHA1_ALGORITHM);

            byte[] breq = null;

            try {
                Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
                mac.init(signingKey);
                // The HMAC-SHA1 input is ts+ts+user+cn, keyed with the password bytes. The hex
                // digest becomes the sig parameter.
                String data = ts+ts+user+cn;
                byte[] rawHmac = mac.doFinal(data.getBytes());
                String signature = HexUtils.cvtHex(rawHmac);

                String req = "GET http://"+url+"?ts="+ts+"&id="+ts+"&un="+user+"&cn="+cn+"&sig="+signature+" HTTP/1.1\r\n\r\n";
                breq = req.getBytes();
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }

            // If the MAC could not be built, breq stays null, so nothing is sent but 200 is still
            // returned.
            if (breq != null) {
                DatagramPacket packet = new DatagramPacket(breq, breq.length);
                packet.setAddress(InetAddress.getByName(u[0]));
                packet.setPort(Integer.parseInt(u[1]));
                s.send(packet);
            }
        } finally {
            s.close();
        }

        // This path never reads a reply, so 200 only means the datagram was handed to the socket
        // without an exception.
        return 200;
    }

    private int requestConnectionHttp(String url, String user, String pass) throws IOException {
        LOG.debug("requestConnectionHttp {} {}", url, user);
        CredentialsProvider credProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers the credentials to whatever host and realm asks for them.
        credProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(user, pass));

        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(3000)
                .setSocketTimeout(3000)
                .build();

        // Both the client and the response are closed by try-with-resources. Connect and read each
        // time out after 3000 ms and surface as IOException.
        try (CloseableHttpClient httpclient = HttpClients.custom()
                .setDefaultRequestConfig(config)
                .setDefaultCredentialsProvider(credProvider)
                .build();
             CloseableHttpResponse response = httpclient.execute(new HttpGet(url))) {
            return response.getStatusLine().getStatusCode();
        }
    }

    private String getConReqUser() {
        return username;
    }

    private String getConReqPass() {
        return password;
    }
}
