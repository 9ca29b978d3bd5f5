/*
 * Gives the delta agent its proxy settings by returning, on each call, whatever SDAutoUpgradeUtil
 * holds.
 */
package com.calvodex.au;

import com.zoho.delta.agent.ProxyProvider;
import com.zoho.tools.util.ProxyProperties;

public class ProxyProviderImpl implements ProxyProvider{
	@Override
	public ProxyProperties getProxyProperties() {
		return SDAutoUpgradeUtil.getInstance().getProxyProp();
	}
    
}
