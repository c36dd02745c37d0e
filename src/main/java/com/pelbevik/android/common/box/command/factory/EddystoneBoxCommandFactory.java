/*
 * Supplies builders preset to BLE with the EDDYSTONE protocol, so payloads carry no length prefix
 * and start directly with the two-byte command code.
 */
package com.pelbevik.android.common.box.command.factory;

import com.pelbevik.android.common.box.command.Communication;
import com.pelbevik.android.common.box.command.Protocol;

public class
EddystoneBoxCommandFactory
    extends AbstractBoxCommandFactory
{
    @Override
    protected BoxCommand.Builder
    commandBuilder()
    {
        BoxCommand.Builder builder = new BoxCommand.Builder()
                .setCommunication(Communication.BLE)
                .setProtocol(Protocol.EDDYSTONE);

        return builder;
    }
}
