// Stand-in for the patch agent's question for the proxy to download through.
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

public interface ProxyProvider {
    ProxyProperties getProxyProperties();
}
