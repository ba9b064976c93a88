package com.ys.trgback.exception;

/**
 * The SSH tunnel of a device could not be created.
 */
public class DeviceCreateTunnelFailedException extends Exception {
}
