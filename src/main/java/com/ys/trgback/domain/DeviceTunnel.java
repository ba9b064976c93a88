/*
 * Row of tbl_acs_ssh_tunnel, one per sn in the tests, with times in epoch seconds. The tests show
 * state going to punch on create, staying connected on extend and going to closing on broken. They
 * also show gmtExpire set to now plus the requested minutes, or to now on broken.
 */
package com.ys.trgback.domain;

/**
 * The SSH tunnel of a device as stored in tbl_acs_ssh_tunnel. Times are epoch seconds.
 */
public class DeviceTunnel {

    private String sn;
    private String ip;
    private Integer port;
    private String domain;
    /**
     * The tests see punch, connected and closing; nothing here checks the value.
     */
    private String state;
    private Long gmtStart;
    /**
     * From the tests: expire=60 gives now+3600 and 1440 gives now+86400. A missing, unparsable or
     * out-of-range value such as 2000 falls back to now+1800.
     */
    private Long gmtExpire;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getGmtStart() {
        return gmtStart;
    }

    public void setGmtStart(Long gmtStart) {
        this.gmtStart = gmtStart;
    }

    public Long getGmtExpire() {
        return gmtExpire;
    }

    public void setGmtExpire(Long gmtExpire) {
        this.gmtExpire = gmtExpire;
    }
}
