/*
 * Holds only the OnExecuteListener callback interface, through which an executor reports
 * connection changes and each command's start, completed response bytes or error code.
 */
package com.pelbevik.android.common.box.executor;

import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.command.IBoxCommand;

public abstract class BoxCommandExecutor {

    public interface OnExecuteListener {
        void onConnect();
        void onDisconnect(IBoxCommand command);
        void onStart(IBoxCommand command);
        void onCompleted(IBoxCommand command, byte[] value);
        void onError(IBoxCommand command, BoxErrorCode errorCode);
    }

}
