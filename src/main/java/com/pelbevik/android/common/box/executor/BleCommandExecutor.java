/*
 * Implements the command-executor contract without any transport: isConnected and execute always
 * return false, and setListener and disconnect have no effect.
 */
package com.pelbevik.android.common.box.executor;

import com.pelbevik.android.common.box.command.IBoxCommand;

public class BleCommandExecutor implements IBoxCommandExecutor {

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void setListener(BoxCommandExecutor.OnExecuteListener listener) {
    }

    @Override
    public boolean execute(IBoxCommand command) {
        return false;
    }

    @Override
    public void disconnect() {
    }
}
