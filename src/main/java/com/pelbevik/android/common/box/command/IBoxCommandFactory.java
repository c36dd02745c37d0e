/*
 * Builds one command per box operation. Implementations fix the transport and protocol, so callers
 * pick a factory once and then ask for operations without handling payload layout.
 */
package com.pelbevik.android.common.box.command;

import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.model.TagAuthorization;

public interface
    IBoxCommandFactory
{
    IBoxCommand
    openBox(ReceiveCode openBoxParam);

    IBoxCommand
    getStatus();

    IBoxCommand
    getLog(short index);

    IBoxCommand
    getLogById(Integer log_id);

    IBoxCommand
    clearDatabase();

    IBoxCommand
    setTagAuthorization(TagAuthorization tagAuthorization);

    IBoxCommand
    retrieveHash();

}
