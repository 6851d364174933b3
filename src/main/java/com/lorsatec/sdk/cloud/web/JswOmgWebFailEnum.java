package com.lorsatec.sdk.cloud.web;

/** Why a cloud login failed: the server could not be reached, or it refused the login. */
public enum JswOmgWebFailEnum {
	NETWORK_ERROR, LOGIN_REFUSED
}
