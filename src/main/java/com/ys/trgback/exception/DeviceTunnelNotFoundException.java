package com.ys.trgback.exception;

/**
 * No SSH tunnel is stored for the given sn.
 */
public class DeviceTunnelNotFoundException extends Exception {
}
