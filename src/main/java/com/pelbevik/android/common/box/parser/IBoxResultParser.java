/*
 * Contract for reading a response's status code and turning its bytes into a command-specific
 * value.
 */
package com.pelbevik.android.common.box.parser;

import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.command.Type;

public interface IBoxResultParser {

    BoxErrorCode errorCode(byte[] data);
    Object parse(Type commandType, byte[] data);

}
