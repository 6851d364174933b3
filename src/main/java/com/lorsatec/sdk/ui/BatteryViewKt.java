package com.lorsatec.sdk.ui;

/**
 * Holds only the private message code used for redraw requests.
 */
public final class BatteryViewKt {
    //绘图消息定义
    private static final int INVALIDATE = 0x777;//刷新
}
