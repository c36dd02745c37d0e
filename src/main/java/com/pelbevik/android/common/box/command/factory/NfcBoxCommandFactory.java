/*
 * Supplies builders preset to NFC with the DEFAULT protocol; since the transport is not BLE,
 * payloads carry no length prefix and begin with the command code.
 */
package com.pelbevik.android.common.box.command.factory;

import com.pelbevik.android.common.box.command.Communication;
import com.pelbevik.android.common.box.command.Protocol;

public class
NfcBoxCommandFactory
    extends AbstractBoxCommandFactory
{
    @Override
    protected BoxCommand.Builder
    commandBuilder()
    {
        BoxCommand.Builder builder = new BoxCommand.Builder()
                .setCommunication(Communication.NFC)
                .setProtocol(Protocol.DEFAULT);

        return builder;
    }
}
