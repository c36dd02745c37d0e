/*
 * Supplies builders preset to BLE with the DEFAULT protocol, the one combination for which
 * BoxCommand puts a one-byte length in front of the payload.
 */
package com.pelbevik.android.common.box.command.factory;

import com.pelbevik.android.common.box.command.Communication;
import com.pelbevik.android.common.box.command.Protocol;

public class
BleBoxCommandFactory
    extends AbstractBoxCommandFactory
{
    @Override
    protected BoxCommand.Builder
    commandBuilder()
    {
        BoxCommand.Builder builder = new BoxCommand.Builder()
                .setCommunication(Communication.BLE)
                .setProtocol(Protocol.DEFAULT);

        return builder;

    }
}
