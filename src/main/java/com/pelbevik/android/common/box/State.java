/*
 * Four connection states; none carries data or behaviour of its own.
 */
package com.pelbevik.android.common.box;

public enum
State
{
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
