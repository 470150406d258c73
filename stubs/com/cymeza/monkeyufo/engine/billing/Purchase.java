/*
 * Stand-in for an in-app billing purchase: a SKU and its developer payload.
 */
package com.cymeza.monkeyufo.engine.billing;

public class Purchase {
	private final String sSku;
	private final String sDeveloperPayload;

	public Purchase(String sSku, String sDeveloperPayload) {
		this.sSku = sSku;
		this.sDeveloperPayload = sDeveloperPayload;
	}

	public String getSku() {
		return sSku;
	}

	public String getDeveloperPayload() {
		return sDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase(" + sSku + ")";
	}
}
