/*
 * Handles /upload_trigger the same way for GET and POST. It authenticates the device through
 * VerifyService and, when a type is given, deploys an upload task for the device's sn. It then
 * asks ReconnectService to connect the device and replies with JSON success or
 * TRIGGER_CONNECT_FAILED. The result of the deploy call is not examined, so the reply depends only
 * on the connect.
 */
package com.ys.trgback.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.trgback.ErrorCode;
import com.ys.trgback.domain.Device;
import com.ys.trgback.exception.ReconnectException;
import com.ys.trgback.service.ReconnectService;
import com.ys.trgback.service.TransferService;
import com.ys.trgback.service.VerifyService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "UploadTriggerServlet", urlPatterns = "/upload_trigger")
public class UploadTriggerServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(UploadTriggerServlet.class);

    /**
     * Request parameter naming the kind of upload to deploy for the device.
     */
    private static final String ATTR_TYPE = "type";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        this.process(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        this.process(request, response);
    }

    private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A null device means the sn and token check did not pass. No further reply is written
        // here.
        Device device = VerifyService.authByAuthcode(req, resp);
        if (null == device) {
            return;
        }

        String type = req.getParameter(ATTR_TYPE);
        // An empty or missing type skips the task step only. The connect below is still attempted.
        if (!StringUtils.isEmpty(type)) {
           TransferService.deployUploadTask(device.getSn(), type);
        }

        boolean isSuccess = false;
        try {
            // A ReconnectException is treated the same as a false result and leads to the
            // TRIGGER_CONNECT_FAILED reply.
            isSuccess = ReconnectService.connect(device);
        } catch (ReconnectException e){
            isSuccess = false;
        }
        if(false == isSuccess) {
            String Msg = JsonMessageBuilder.failure(ErrorCode.TRIGGER_CONNECT_FAILED.getCode(),
                    ErrorCode.TRIGGER_CONNECT_FAILED.getDesc());
            HttpMessageReply.JSON(resp, Msg);
        } else {
            String responseMsg = JsonMessageBuilder.success();
            HttpMessageReply.JSON(resp, responseMsg);
        }

        // Logs the sn and connect outcome after the reply is written. An authentication failure
        // returns earlier and is not logged here.
        LOG.info("trigger back upload {} {}", device.getSn(), isSuccess);
    }
}
