/*
 * Handles /download_trigger the same way for GET and POST. It first authenticates the device
 * through VerifyService. When both type and name are given, it looks up the matching delivery file
 * and deploys a download task for the device's sn. It then asks ReconnectService to connect the
 * device and replies with JSON success or TRIGGER_CONNECT_FAILED. A missing file or a failed
 * deploy writes its own failure reply and returns before any connect is tried.
 */
package com.ys.trgback.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.trgback.ErrorCode;
import com.ys.trgback.domain.DeliveryFile;
import com.ys.trgback.domain.Device;
import com.ys.trgback.exception.ReconnectException;
import com.ys.trgback.service.ReconnectService;
import com.ys.trgback.service.TransferService;
import com.ys.trgback.service.VerifyService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "DownloadTriggerServlet", urlPatterns = "/download_trigger")
public class DownloadTriggerServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(DownloadTriggerServlet.class);

    /**
     * Request parameter names for the file type and file name that select the delivery file to
     * push.
     */
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_NAME = "name";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        this.process(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.process(request, response);
    }

    protected void process(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A null device means the sn and token check did not pass. No further reply is written
        // here.
        Device device = VerifyService.authByAuthcode(req, resp);
        if (null == device) {
            return;
        }

        String type = req.getParameter(ATTR_TYPE);
        String name = req.getParameter(ATTR_NAME);

        // Both values must be non-empty. If either is missing, no task is deployed and control
        // falls through to the connect, so a request with only credentials still triggers a
        // reconnect.
        if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(name)) {
            DeliveryFile df = TransferService.getDeliveryFile(name, type);
            if (df == null){
                String msg = JsonMessageBuilder.failure(ErrorCode.DELIVERY_FILE_NOT_FOUND.getCode(),
                        ErrorCode.DELIVERY_FILE_NOT_FOUND.getDesc());
                HttpMessageReply.JSON(resp, msg);
                return;
            }

            // Uses the file id and file type from the looked-up record rather than the raw type
            // parameter, and targets the authenticated device's sn.
            boolean isSuccess = TransferService.deployDownloadTask(df.getFileId(), df.getFileType(),device.getSn());
            if(false == isSuccess){
                String Msg = JsonMessageBuilder.failure(ErrorCode.DEPLOY_TASK_FAILED.getCode(),
                        ErrorCode.DEPLOY_TASK_FAILED.getDesc());
                HttpMessageReply.JSON(resp, Msg);
                return;
            }
        }

        // tight connection
        boolean isSuccess = false;
        // A ReconnectException is treated the same as a false result, so the client gets
        // TRIGGER_CONNECT_FAILED instead of an escaped exception.
        try {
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

        // Only requests that reach the connect step are logged here; the early returns above write
        // their reply without this line.
        LOG.info("trigger back download {} {}", device.getSn(), isSuccess);
    }
}
