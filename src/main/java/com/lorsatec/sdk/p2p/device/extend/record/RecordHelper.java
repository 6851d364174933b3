/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorsatec.sdk.p2p.device.extend.record;

public class RecordHelper
{
}
