package com.ys.trgback.exception;

/**
 * No device is stored under the given sn.
 */
public class DeviceNotFoundException extends Exception {
}
