/*
 * Checks device requests on the servlet side. It reads the "sn" and "token" request parameters and
 * resolves the device through DeviceService. On any failure it writes a JSON error body to the
 * response and returns null. Callers must therefore treat a null result as "response already sent"
 * and stop. authByAuthcode builds on authBySn, so an SN failure is reported before the token is
 * checked.
 */
package com.ys.trgback.service;

import com.alibaba.druid.util.StringUtils;
import com.ys.trgback.ErrorCode;
import com.ys.trgback.domain.Device;
import com.ys.trgback.exception.DeviceNotFoundException;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyService {

    public static final Logger LOG = LoggerFactory.getLogger(VerifyService.class);

    private static final String ATTR_DEVICE_SN = "sn";
    private static final String ATTR_TOKEN = "token";

    private VerifyService(){}

    public static Device authBySn(HttpServletRequest req, HttpServletResponse resp)
            throws IOException{
        String sn = req.getParameter(ATTR_DEVICE_SN);

        // A missing or empty sn gets the ARGS_ILLEGAL error without a database lookup.
        if(StringUtils.isEmpty(sn)){
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            return null;
        }

        try {
            return DeviceService.findDeviceBySN(sn);
        } catch (DeviceNotFoundException | SQLException e) {
            String msg = JsonMessageBuilder.failure(ErrorCode.DEVICE_NOT_FOUND.getCode(), ErrorCode.DEVICE_NOT_FOUND.getDesc());
            HttpMessageReply.JSON(resp, msg);
            return null;
        }
    }

    public static Device authByAuthcode(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String token = req.getParameter(ATTR_TOKEN);
        Device device = authBySn(req, resp);

        if(null == device){
            return null;
        }

        // DeviceService.auth looks the device up by SN a second time. A null or mismatching token
        // makes it return false, which gives the AUTH_FAILED reply.
        if(!DeviceService.auth(device.getSn(), token)){
            String msg = JsonMessageBuilder.failure(ErrorCode.AUTH_FAILED.getCode(), ErrorCode.AUTH_FAILED.getDesc());
            LOG.error("{} did not pass auth", device.getSn());
            HttpMessageReply.JSON(resp, msg);
            return null;
        }

        return device;
    }
}
