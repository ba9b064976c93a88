/*
 * Plain holder for one delivery file row, filled through setters with no checks, so any field may
 * stay null. The tests show that the stored file_type decides the queued task: firmware gives
 * delivery_upgrade_file, config_file gives delivery_configuration, and log is refused.
 */
package com.ys.trgback.domain;

/**
 * A file that can be delivered to devices, as stored in tbl_acs_delivery_file.
 */
public class DeliveryFile {

    private Integer fileId;
    private String fileName;
    private String fileType;
    private String md5;
    private String expect;

    public Integer getFileId() {
        return fileId;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setExpect(String expect) {
        this.expect = expect;
    }
}
