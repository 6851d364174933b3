/*
 * Identical to ModelRVDP_RCSR except that it reports bidirectional intercom support.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelRVDP_D2R extends ModelRVDP_RCSR {
	@Override
	public boolean isSupportBiDirectionalIntercom() {
		return true;
	}
}
