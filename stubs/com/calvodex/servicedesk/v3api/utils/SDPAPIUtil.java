// Stand-in for the help-desk server's i18n lookup: texts from the module's message bundle AUResources.
package com.calvodex.servicedesk.v3api.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SDPAPIUtil {
    public static String getI18NString(String key) {
        return ResourceBundle.getBundle("AUResources").getString(key);
    }

    public static String getI18NString(String key, Object[] arguments) {
        return MessageFormat.format(getI18NString(key), arguments);
    }
}
