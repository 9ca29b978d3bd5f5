// Stand-in for the help-desk server's high-availability check: the system property ha.enabled.
package com.zoho.mickey.ha;

public class HAUtil {
    public static boolean isHAEnabled() {
        return Boolean.getBoolean("ha.enabled");
    }
}
