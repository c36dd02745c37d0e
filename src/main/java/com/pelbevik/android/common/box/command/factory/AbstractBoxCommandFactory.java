/*
 * Implements each factory operation once: take a builder from commandBuilder, which subclasses
 * preset with transport and protocol, set the Type and arguments, then build. Because build
 * encodes the payload at once, argument values must have the exact boxed types BoxCommand casts
 * them to, or build throws ClassCastException.
 */
package com.pelbevik.android.common.box.command.factory;

import com.pelbevik.android.common.box.command.IBoxCommand;
import com.pelbevik.android.common.box.command.IBoxCommandFactory;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.model.TagAuthorization;

abstract
class AbstractBoxCommandFactory
    implements IBoxCommandFactory
{
    @Override
    public IBoxCommand
    openBox(ReceiveCode value)
    {
        // Dereferences value.response.result, so a null at any level throws NullPointerException;
        // the encoder expects the code as a decimal String and the other two as Integer, with a
        // timestamp of 0 leaving it out.
        IBoxCommand cmd = commandBuilder() .setType(Type.OPEN_BOX)
                .setArgument(IBoxCommand.Arg.CODE_RECEIVED, value.response.result.code)
                .setArgument(IBoxCommand.Arg.LAST_LOG_ID, value.response.result.last_log_id)
                .setArgument(IBoxCommand.Arg.TIMESTAMP, value.response.result.timestamp)
                .build();

        return cmd;
    }

    @Override
    public IBoxCommand
    getStatus()
    {
        IBoxCommand cmd = commandBuilder()
                .setType(Type.GET_STATUS)
                .build();

        return cmd;
    }

    @Override
    public IBoxCommand
    getLog(short value)
    {
        // The short parameter is boxed to Short, matching the cast used when the GET_LOG index is
        // encoded.
        IBoxCommand cmd = commandBuilder()
                .setType(Type.GET_LOG)
                .setArgument(IBoxCommand.Arg.LOG_INDEX, value)
                .build();

        return cmd;
    }

    @Override
    public IBoxCommand
    getLogById(Integer value)
    {
        // A null id is accepted here but throws NullPointerException when build unboxes it into
        // the payload.
        IBoxCommand cmd = commandBuilder()
                .setType(Type.GET_LOG_BY_ID)
                .setArgument(IBoxCommand.Arg.LOG_ID, value)
                .build();

        return cmd;
    }

    @Override
    public IBoxCommand
    clearDatabase()
    {
        BoxCommand.Builder builder = commandBuilder();

        IBoxCommand cmd = builder
                .setType(Type.CLEAR_DATABASE)
                .build();

        return cmd;
    }

    @Override
    public IBoxCommand
    setTagAuthorization(TagAuthorization value)
    {
        IBoxCommand cmd;

        BoxCommand.Builder builder = commandBuilder();

        // Tag "All" with level 0 is sent as CLEAR_DATABASE instead, carrying no tag bytes; the
        // builder above then goes unused.
        if (value.tag_id.equals("All") && value.level == 0) {
            cmd = clearDatabase();
        } else {
            cmd = builder.setType(Type.SET_AUTHORIZATION_TAG)
                    .setArgument(IBoxCommand.Arg.TAG_ID, value.tag_id)
                    .setArgument(IBoxCommand.Arg.AUTHORIZATION, value.level)
                    .build();
        }

        return cmd;
    }

    @Override public IBoxCommand
    retrieveHash()
    {
        BoxCommand.Builder builder = commandBuilder();

        IBoxCommand cmd = builder
                .setType(Type.RETRIEVE_HASH)
                .build();

        return cmd;
    }

    /**
     * Each call should return a new builder: build hands the builder's own argument map to the
     * command, so a reused builder would make commands share arguments.
     */
    protected abstract BoxCommand.Builder commandBuilder();
}
