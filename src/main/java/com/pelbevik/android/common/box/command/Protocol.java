/*
 * Framing variant; BoxCommand adds its one-byte length prefix only to BLE frames using DEFAULT.
 */
package com.pelbevik.android.common.box.command;

public enum
    Protocol
{
    DEFAULT,

    EDDYSTONE
}
