package com.lorsatec.sdk.p2p.device.model;

/**
 * Same answers as ModelLC_RCM; ModelLC_RFM builds on it.
 */
public class ModelLC_RDM extends ModelLC_RCM {
}
