package com.lorsatec.sdk.cloud.web;

/**
 * Result of JswOmgWebController.getDIDStatus, on the main thread: isbind 0 bound, -1 not bound,
 * -2 no answer (didStatus is then null).
 */
public interface OnGetDIDStatusListener {

	void onResponse(int isbind, DIDStatus didStatus);
}
