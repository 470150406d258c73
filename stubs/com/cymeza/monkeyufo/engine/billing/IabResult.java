/*
 * Stand-in for the in-app billing result: a response code and a readable message.
 */
package com.cymeza.monkeyufo.engine.billing;

public class IabResult {
	public static final int OK = 0;
	public static final int BILLING_UNAVAILABLE = 3;

	private final int nResponse;
	private final String sMessage;

	public IabResult(int nResponse, String sMessage) {
		this.nResponse = nResponse;
		this.sMessage = sMessage;
	}

	public boolean isSuccess() {
		return nResponse == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return sMessage;
	}
}
