/*
 * Handles /tunnel for GET and POST alike. It checks the action, sn, token and expire parameters,
 * then authenticates the sn and token through DeviceService.auth. Next it loads the device and its
 * tunnel record, and inserts a new tunnel in PUNCH state when none exists. It sets the tunnel
 * state, expiry and device trigger event according to the action and saves both records. Finally
 * it asks ReconnectService to connect the device and replies with JSON. Each failed check or
 * lookup writes a JSON failure and returns at once.
 */
package com.ys.trgback.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.trgback.ErrorCode;
import com.ys.trgback.TriggerEvent;
import com.ys.trgback.TunnelState;
import com.ys.trgback.domain.Device;
import com.ys.trgback.domain.DeviceTunnel;
import com.ys.trgback.exception.DeviceCreateTunnelFailedException;
import com.ys.trgback.exception.DeviceNotFoundException;
import com.ys.trgback.exception.DeviceTunnelNotFoundException;
import com.ys.trgback.exception.ReconnectException;
import com.ys.trgback.service.DeviceService;
import com.ys.trgback.service.ReconnectService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/tunnel")
public class TriggerBackServlet extends HttpServlet {
    /**
     * Request parameter names: the action to take, the device serial, its token, and the requested
     * tunnel lifetime in minutes.
     */
    private static final String ATTR_ACTION = "action";
    private static final String ATTR_DEVICE_KEY = "sn";
    private static final String ATTR_TOKEN = "token";
    private static final String ATTR_EXPIRE = "expire";

    /**
     * Accepted action values. They are matched ignoring case, so "CREATE" is treated as "create".
     */
    private static final String ACTION_TUNNEL_ESTABLISH     = "create";
    private static final String ACTION_TUNNEL_EXTEND_TIME   = "extend";
    private static final String ACTION_TUNNEL_FORCE_QUIT    = "broken";

    /**
     * Inclusive bounds in minutes for the requested lifetime; the chosen value is turned into
     * seconds when the expiry is set.
     */
    private static final int TUNNEL_MIN_EXPIRE_TIME = 30;   // minute
    private static final int TUNNEL_MAX_EXPIRE_TIME = 1440; // minute

    private static final Logger LOG = LoggerFactory.getLogger(TriggerBackServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        this.process(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        this.process(req, resp);
    }

    private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String action = req.getParameter(ATTR_ACTION);
        String deviceKey = req.getParameter(ATTR_DEVICE_KEY);
        String token = req.getParameter(ATTR_TOKEN);
        String expireTime = req.getParameter(ATTR_EXPIRE);

        LOG.debug("action: {}, deviceKey: {}, expire: {}", action, deviceKey, expireTime);
        // verify argument
        if(StringUtils.isEmpty(action) || StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(token)) {
            // A missing or empty action, sn or token gives ARGS_ILLEGAL. The warning logs only
            // whether the token is empty, never its value.
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(),
                    ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.warn("arguments is empty. action: {} sn: {} token empty: {}", action, deviceKey,
                    StringUtils.isEmpty(token));
            return;
        }
        if(!action.equalsIgnoreCase(ACTION_TUNNEL_ESTABLISH) &&
                !action.equalsIgnoreCase(ACTION_TUNNEL_FORCE_QUIT) &&
                !action.equalsIgnoreCase(ACTION_TUNNEL_EXTEND_TIME)) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(),
                    ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.warn("argument >action< illegally, value: {}", action);
            return;
        }
        // A serial of up to 16 characters passes; a 17-character one is rejected.
        if(deviceKey.length() > 16) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(),
                    ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.warn("argument >sn< illegally, value: {}", deviceKey);
            return;
        }
        // A token longer than 128 characters is rejected, and only its length is logged.
        if(token.length() > 128) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(),
                    ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.warn("argument >token< illegally, length: {}", token.length());
            return;
        }

        // A missing, non-numeric or non-integer expire gives 30. An in-range value is kept, so 60
        // gives 60. An out-of-range value gives 30, so 2000 gives 30 and 10 gives 30.
        long time = TUNNEL_MIN_EXPIRE_TIME;
        if(StringUtils.isNumber(expireTime)) {
            try {
                time = Long.parseLong(expireTime);
            } catch (NumberFormatException e) {
                LOG.warn("argument >expire< is no integer, value: {}", expireTime);
            }
            // Both bounds are inclusive, so 30 and 1440 are kept as given and 1441 falls back to
            // 30.
            time = (time >= TUNNEL_MIN_EXPIRE_TIME && time <= TUNNEL_MAX_EXPIRE_TIME) ?
                    time : TUNNEL_MIN_EXPIRE_TIME;
        }

        // Authentication runs only after every format check, so malformed requests never reach
        // DeviceService.auth.
        if(!DeviceService.auth(deviceKey, token)) {
            String msg = JsonMessageBuilder.failure(ErrorCode.AUTH_FAILED.getCode(),
                    ErrorCode.AUTH_FAILED.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.error("{} did not pass auth", deviceKey);

            return;
        }

        handleTunnelTask(resp, action, deviceKey, time);
    }

    /**
     * A missing device and an SQL error during the lookup both give the same DEVICE_NOT_FOUND
     * reply.
     */
    private void handleTunnelTask(HttpServletResponse resp, String action,
                                  String deviceKey, long time) throws IOException {
        Device device;
        try {
            device = DeviceService.findDeviceBySN(deviceKey);
        } catch (DeviceNotFoundException | SQLException e) {
            String msg = JsonMessageBuilder.failure(ErrorCode.DEVICE_NOT_FOUND.getCode(),
                    ErrorCode.DEVICE_NOT_FOUND.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.error("device not found. sn: {}", deviceKey);
            return;
        }

        DeviceTunnel tunnel;
        try {
            tunnel = DeviceService.findDeviceTunnelBySN(deviceKey);
        } catch (DeviceTunnelNotFoundException e) {
            // When there is no tunnel record yet, a new one is built in PUNCH state and inserted
            // first. The switch below still runs on it, so a "broken" request for an unknown
            // tunnel inserts a record and then marks it CLOSING.
            tunnel = new DeviceTunnel();
            tunnel.setSn(deviceKey);
            tunnel.setState(TunnelState.PUNCH.getState());
            // The start time is stored in whole seconds since the epoch, which matches the expiry
            // arithmetic below.
            tunnel.setGmtStart(Calendar.getInstance().getTimeInMillis() / 1000);
            try {
                DeviceService.createDeviceTunnel(tunnel);
            } catch (DeviceCreateTunnelFailedException | SQLException exp) {
                String msg = JsonMessageBuilder.failure(ErrorCode.ESTABLISH_TUNNEL_FAILED.getCode(),
                        ErrorCode.ESTABLISH_TUNNEL_FAILED.getDesc());
                HttpMessageReply.JSON(resp, msg);
                LOG.error("create device tunnel failed. ", exp);
                return;
            }
        } catch (SQLException e) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ESTABLISH_TUNNEL_FAILED.getCode(),
                    ErrorCode.ESTABLISH_TUNNEL_FAILED.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.error("create device tunnel failed. ", e);
            return;
        }

        // action was validated case-insensitively
        switch (action.toLowerCase(Locale.ROOT)) {
            // Create and extend share one path: both refresh the expiry from now and raise the
            // establish trigger event.
            case ACTION_TUNNEL_ESTABLISH:
            case ACTION_TUNNEL_EXTEND_TIME: {
                // do NOT modify exist tunnel when the one has been built successfully
                String state = (TunnelState.CONNECTED.getState().equals(tunnel.getState()))
                        ? tunnel.getState() : TunnelState.PUNCH.getState();
                // Any state other than CONNECTED is reset to PUNCH; for example, a CLOSING tunnel
                // asked to extend goes back to PUNCH.
                tunnel.setState(state);
                // The expiry is the current time in seconds plus the minutes times 60; for
                // example, time 60 gives now plus 3600.
                tunnel.setGmtExpire(Calendar.getInstance().getTimeInMillis() / 1000 + time * 60);
                device.setTriggerEvent(TriggerEvent.TRIGGER_TUNNEL_ESTABLISH.getCode());
            } break;
            // Force quit marks the tunnel CLOSING, clears its domain and sets the expiry to the
            // current second.
            case ACTION_TUNNEL_FORCE_QUIT: {
                tunnel.setState(TunnelState.CLOSING.getState());
                tunnel.setDomain(null);
                tunnel.setGmtExpire(Calendar.getInstance().getTimeInMillis() / 1000);
                device.setTriggerEvent(TriggerEvent.TRIGGER_TUNNEL_CLOSING.getCode());
            } break;
        }
        // Both records are written before ReconnectService.connect is called, so the new trigger
        // event and tunnel state are stored whether or not the connect succeeds.
        DeviceService.updateDevice(device);
        DeviceService.updateDeviceTunnel(tunnel);

        // tight connection
        boolean isSuccess = false;
        try {
            // An exception counts as a failed connect. A failure replies ESTABLISH_TUNNEL_FAILED,
            // even when the action was "broken".
            isSuccess = ReconnectService.connect(device);
        } catch (ReconnectException e){
            isSuccess = false;
        }
        if(!isSuccess) {
            String responseMsg = JsonMessageBuilder.failure(ErrorCode.ESTABLISH_TUNNEL_FAILED.getCode(),
                    ErrorCode.ESTABLISH_TUNNEL_FAILED.getDesc());
            HttpMessageReply.JSON(resp, responseMsg);
        } else {
            String responseMsg = JsonMessageBuilder.success();
            HttpMessageReply.JSON(resp, responseMsg);
        }

        // Logs the sn and the connect outcome. Requests that returned early are not logged here.
        LOG.info("trigger back tunnel {} {}", deviceKey, isSuccess);
    }
}
