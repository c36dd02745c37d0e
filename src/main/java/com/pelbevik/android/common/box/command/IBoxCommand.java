/*
 * A built box command: its kind, transport, protocol, the encoded payload to send, and the
 * argument map that payload was encoded from. Which Arg keys are read depends on the Type.
 */
package com.pelbevik.android.common.box.command;

import java.util.Map;

public interface
    IBoxCommand
{
    enum Arg {
        MAILBOX_ID,
        CODE_RECEIVED,
        LAST_LOG_ID,
        TIMESTAMP,
        LOG_INDEX,
        LOG_ID,
        REENCODE_KEY,
        TAG_ID,
        AUTHORIZATION
    }

    Type
    getType();

    Communication
    getCommunication();

    Protocol
    getProtocol();

    byte[]
    getPayload();

    Map<Arg, Object>
    getArguments();

    IBoxCommand
    clone();
}
