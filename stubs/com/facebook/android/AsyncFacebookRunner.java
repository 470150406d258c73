/*
 * Stand-in for the Facebook SDK's asynchronous request runner. Only constructed.
 */
package com.facebook.android;

public class AsyncFacebookRunner {
	public AsyncFacebookRunner(Facebook facebook) {}
}
