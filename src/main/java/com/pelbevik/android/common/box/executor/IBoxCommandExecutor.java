/*
 * Contract for sending box commands over a transport and reporting their progress to one listener.
 */
package com.pelbevik.android.common.box.executor;

import com.pelbevik.android.common.box.command.IBoxCommand;

public interface IBoxCommandExecutor {
    boolean execute(IBoxCommand command);
    boolean isConnected();
    void disconnect();
    void setListener(BoxCommandExecutor.OnExecuteListener listener);
}
