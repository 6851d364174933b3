package com.lorsatec.sdk.cloud.web;

/** Result of JswOmgWebController.login, on the main thread. */
public interface OnOmgWebListener {

	void onLoginSuccess();

	void onLoginFail(JswOmgWebFailEnum e);
}
