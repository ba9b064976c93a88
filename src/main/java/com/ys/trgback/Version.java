/*
 * Holds the server's version numbers and joins them into one dotted version string.
 */
package com.ys.trgback;

public class Version {
    /**
     * major version number
     */
    public static final int MAJOR_VERSION = 2;
    /**
     * minor version number
     */
    public static final int MINOR_VERSION = 2;
    /**
     * revision version number
     */
    public static final int REVISION_VERSION = 5;

    /**
     * With the constants as set, this returns "2.2.5".
     */
    public static String getVersionNumber() {
        return ""+MAJOR_VERSION+"."+MINOR_VERSION+"."+REVISION_VERSION;
    }
}
