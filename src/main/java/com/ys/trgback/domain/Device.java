/*
 * Mutable row of tbl_acs_device, filled through setters with no checks, so any field may be null.
 * Three fields drive the connection request. sn is the user name, authCode is both the password
 * the device checks and the token the servlets compare, and url says where and how to reach the
 * device.
 */
package com.ys.trgback.domain;

/**
 * A device as stored in tbl_acs_device.
 */
public class Device {

    private Integer id;
    /**
     * A 17-character sn is refused by /tunnel as illegal arguments before any lookup.
     */
    private String sn;
    private String mac;
    private String model;
    private String firmware;
    private String hardware;
    private String sysVersion;
    private String sysWebVersion;
    private String appVersion;
    private String appWebVersion;
    /**
     * For UDP requests this is also the HMAC-SHA1 key, so a change here changes every signature
     * the device must match.
     */
    private String authCode;
    private String authType;
    private String state;
    /**
     * The tests read 0 for a freshly stored device, 1 after a tunnel create and 2 after broken.
     */
    private Integer triggerEvent;
    private String event;
    private String url;
    private Long gmtCreate;
    private Long gmtLast;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public void setSysWebVersion(String sysWebVersion) {
        this.sysWebVersion = sysWebVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppWebVersion(String appWebVersion) {
        this.appWebVersion = appWebVersion;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(Integer triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    /**
     * @return the connection request url (url_req): http://... or udp://HOST:PORT
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setGmtCreate(Long gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public void setGmtLast(Long gmtLast) {
        this.gmtLast = gmtLast;
    }
}
