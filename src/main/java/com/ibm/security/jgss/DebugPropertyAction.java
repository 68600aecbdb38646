package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the system property that switches on the jgss debug categories.
 */
public class DebugPropertyAction implements PrivilegedAction<String> {
    public static final String PROPERTY = "com.ibm.security.jgss.debug";

    public String run() {
        return System.getProperty(PROPERTY);
    }
}
