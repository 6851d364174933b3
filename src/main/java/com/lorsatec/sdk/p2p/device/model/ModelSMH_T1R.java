/*
 * Adds no overrides, so every answer comes from ModelTypeMT7688.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelSMH_T1R extends ModelTypeMT7688 {

}
