/*
 * Asks one device to connect back. It hands the device's url, sn and auth code to
 * DummyCpeConnector, maps the returned status to a boolean, and turns I/O failures into
 * ReconnectException. The caller must handle both a false result and the exception.
 */
package com.ys.trgback.service;

import com.ys.trgback.cpe.DummyCpeConnector;
import com.ys.trgback.domain.Device;
import com.ys.trgback.exception.ReconnectException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReconnectService {

    private static final Logger LOG = LoggerFactory.getLogger(ReconnectService.class);

    private ReconnectService(){}

    /**
     * Sends the connection request to the device at its url_req, with its sn as user and its auth
     * code as password.
     *
     * @param device the device to ask to connect back
     * @return true when the device answered with a 2xx status
     * @throws ReconnectException when the request could not be made
     */
    public static boolean connect(Device device) throws ReconnectException {
        DummyCpeConnector connector = new DummyCpeConnector(device.getUrl(), device.getSn(), device.getAuthCode());
        try {
            int status = connector.requestConnection();
            LOG.debug("connection request {} status: {}", device.getSn(), status);
            // Only 200 to 299 counts as success. A 401 from wrong credentials returns false
            // instead of throwing, and the tests show callers reporting it with the same error as
            // a failed send.
            return status >= 200 && status < 300;
        } catch (IOException e) {
            LOG.error("connection request {} failed. ", device.getSn(), e);
            // The IOException is logged with the sn and kept as the cause.
            throw new ReconnectException(e);
        }
    }
}
