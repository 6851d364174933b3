package com.lorsatec.sdk.general;

/**
 * The setting that points the servers the clients name at another address: the system property
 * farmcam.server (runs and tests set it to the server stand-in on this machine).
 */
public final class ServerAddress {

	private ServerAddress() {
	}

	/** The base address to use for a server whose own address is defaultBase. */
	public static String of(String defaultBase) {
		String server = System.getProperty("farmcam.server");
		return server == null || server.isEmpty() ? defaultBase : server.replaceAll("/+$", "");
	}
}
