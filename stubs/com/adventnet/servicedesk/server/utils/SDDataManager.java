// Stand-in for the help-desk server's product data: build number and product name from the system
// properties build.number and product.name.
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {
    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public String getBuildNumber() {
        return System.getProperty("build.number");
    }

    public String getProductName() {
        return System.getProperty("product.name");
    }
}
