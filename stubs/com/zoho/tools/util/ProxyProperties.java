// Stand-in for the patch agent's proxy settings: host and port.
package com.zoho.tools.util;

public class ProxyProperties {
    private final String host;
    private final int port;

    public ProxyProperties(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
