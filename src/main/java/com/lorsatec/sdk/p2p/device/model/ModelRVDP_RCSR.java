package com.lorsatec.sdk.p2p.device.model;

/**
 * Same answers as ModelTypeGM8136RVDP; ModelRVDP_D2R builds on it.
 */
public class ModelRVDP_RCSR extends ModelTypeGM8136RVDP {
}
