// Stand-in for the help-desk server's connectivity check: tries the URL directly, or through the JVM's
// https.proxyHost and https.proxyPort.
package com.calvodex.servicedesk.setup.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpClientUtil {
    /** 1 when the URL answers, 4 when its host does not resolve, 2 when it cannot be reached directly,
     * 6 when not through the proxy, 3 when the proxy is asked for and none is set. */
    public static int checkConnectivityViaProxy(String url, boolean viaProxy) {
        String proxyHost = System.getProperty("https.proxyHost");
        if (viaProxy && (proxyHost == null || proxyHost.isEmpty())) {
            return 3;
        }
        try {
            URL target = new URL(url);
            Proxy proxy = Proxy.NO_PROXY;
            if (viaProxy) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.getInteger("https.proxyPort", 443)));
            }
            else {
                InetAddress.getByName(target.getHost());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection(proxy);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getResponseCode();
            return 1;
        } catch (UnknownHostException e) {
            return 4;
        } catch (IOException e) {
            return viaProxy ? 6 : 2;
        }
    }
}
