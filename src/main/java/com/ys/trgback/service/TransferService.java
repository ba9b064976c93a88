/*
 * Looks up delivery files and queues file-transfer tasks for a device in the database, using the
 * shared DBUtils data source. getDeliveryFile reads one file record by name and type. The deploy
 * methods insert one row into tbl_acs_file_task with the stage "wait_start", a terminable flag of
 * "yes" and the creation time in seconds. The class cannot be instantiated, and nothing is kept
 * between calls.
 */
package com.ys.trgback.service;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.trgback.domain.DeliveryFile;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferService {
    public static final Logger LOG = LoggerFactory.getLogger(TransferService.class);
    public static final String SELECT_DELIVERY_FILE_SQL = "SELECT `file_id`,`file_name`,`file_type`,`md5`,`expect` FROM tbl_acs_delivery_file "
            + "WHERE `file_name`=? AND `file_type`=?";
    public static final String INSERT_FILE_TASK_SQL = "INSERT INTO `tbl_acs_file_task` (`file_id`,`sn`,`action`,`task`,`stage`,`terminable`,`create_time`) VALUES (?,?,?,?,?,?,?);";

    private TransferService(){}

    /**
     * Returns null both when no row matches and when the query fails, so callers cannot tell these
     * two cases apart. Only the first matching row is used.
     */
    public static DeliveryFile getDeliveryFile(String fileName,String type){
        try {
            LOG.debug("get DeliveryFile sql:{} filename: {} type: {}", SELECT_DELIVERY_FILE_SQL, fileName, type);
            List<Map<String, Object>> result = JdbcUtils.executeQuery(DBUtils.getDataSource(),
                    SELECT_DELIVERY_FILE_SQL, new Object[]{fileName,type});
            if (result.isEmpty()){
                LOG.debug("can not get Delivery File {}-{}", type, fileName);
                return null;
            }
            Map<String, Object> rs = result.get(0);
            DeliveryFile df = new DeliveryFile();
            df.setFileId((Integer) rs.get("file_id"));
            df.setFileName((String) rs.get("file_name"));
            df.setFileType((String) rs.get("file_type"));
            df.setMd5((String) rs.get("md5"));
            df.setExpect((String) rs.get("expect"));
            return df;
        }catch (SQLException e){
            LOG.error("get DeliveryFile error:{}",e.getMessage());
        }
        return null;
    }

    /**生成文件下载任务
     * @param fileId
     * @param type
     * @param sn
     * @return
     */
    public static boolean deployDownloadTask(int fileId, String type, String sn){
        // Epoch milliseconds divided by 1000 give whole seconds for create_time.
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        List<Object> obs = new ArrayList<Object>();
        String task;
        // The file type picks the task name. For example, "firmware" gives "delivery_upgrade_file"
        // and "config_file" gives "delivery_configuration". Any other type returns false before
        // anything is written. A null type throws NullPointerException from the string switch.
        switch (type) {
            case "firmware":
                task = "delivery_upgrade_file";
                break;
            case "config_file":
                task = "delivery_configuration";
                break;
            default:
                return false;
        }
        obs.add(fileId);//file_id
        obs.add(sn);//sn
        obs.add("download");//action
        obs.add(task);//task
        obs.add("wait_start");//stage
        obs.add("yes");//terminable
        obs.add(currentTime);//create_time
        try {
            LOG.debug("insert download file task {}, {}", INSERT_FILE_TASK_SQL, obs);
            // True means the insert ran without an SQLException. A database error is logged and
            // turns into false.
            JdbcUtils.execute(DBUtils.getDataSource(), INSERT_FILE_TASK_SQL, obs);
            return true;
        } catch (SQLException e) {
            LOG.error("insert file task failed",e);
        }
        return false;
    }

    /**配置文件上传任务
     * @param sn
     * @param type
     */
    public static void deployUploadTask(String sn, String type) {
        Long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        List<Object> obs = new ArrayList<Object>();
        // Only "config_file" queues an upload. Other types, including null, return silently.
        if (!"config_file".equals(type)) {
            return;
        }
        String task = "upload_configuration";

        // -1 is stored as file_id because an upload task has no delivery file record. The row uses
        // the action "upload" and the task "upload_configuration".
        obs.add(-1);//file_id
        obs.add(sn);//sn
        obs.add("upload");//action
        obs.add(task);//task
        obs.add("wait_start");//stage
        obs.add("yes");//terminable
        obs.add(currentTime);//create_time
        // An insert failure is only logged, and this method gives the caller no result.
        try {
            LOG.debug("insert upload file task {}, {}", INSERT_FILE_TASK_SQL, obs);
            JdbcUtils.execute(DBUtils.getDataSource(), INSERT_FILE_TASK_SQL, obs);
        } catch (SQLException e) {
            LOG.error("insert file task failed",e);
        }
    }

}
