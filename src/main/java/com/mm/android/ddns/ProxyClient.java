package com.mm.android.ddns;

import com.mm.android.dhproxy.client.DHProxyClient;

/**
 * One P2P proxy client with its server type (1 China, 2 overseas) and whether it has been
 * initialised against its server.
 */
public class ProxyClient {

	private int type;
	private DHProxyClient proxyClient;
	private boolean isInit;

	public ProxyClient(int type, DHProxyClient proxyClient) {
		this.type = type;
		this.proxyClient = proxyClient;
	}

	public int getType() {
		return type;
	}

	public DHProxyClient getProxyClient() {
		return proxyClient;
	}

	public boolean isInit() {
		return isInit;
	}

	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}
}
