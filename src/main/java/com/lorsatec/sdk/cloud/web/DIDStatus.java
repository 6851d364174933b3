package com.lorsatec.sdk.cloud.web;

/** A DID's entry on the cloud web server: the drive it is bound to, null when unbound. */
public class DIDStatus {

	public final String did;
	public final String bindingDrive;

	public DIDStatus(String did, String bindingDrive) {
		this.did = did;
		this.bindingDrive = bindingDrive;
	}
}
