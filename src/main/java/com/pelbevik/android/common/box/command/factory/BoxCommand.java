/*
 * Holds one encoded box command, created through Builder. Builder collects type, transport,
 * protocol and arguments, and build encodes the payload right away: the big-endian two-byte type
 * code, then fields that depend on the type, then for BLE with DEFAULT a one-byte length prefix in
 * front. A missing type or transport, a missing argument or one of the wrong boxed type surfaces
 * as an exception from build.
 */
package com.pelbevik.android.common.box.command.factory;

import com.pelbevik.android.common.box.command.Communication;
import com.pelbevik.android.common.box.command.IBoxCommand;
import com.pelbevik.android.common.box.command.Protocol;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.util.ByteUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

class
BoxCommand
    implements IBoxCommand
{
    protected Type mType;
    protected Communication mCommunication;
    /**
     * This default only matters for direct construction; build copies the builder's protocol,
     * which stays null unless set, and a null protocol on BLE gets no length prefix.
     */
    protected Protocol mProtocol = Protocol.DEFAULT;
    protected byte[] mPayload;
    protected HashMap<Arg, Object> mArgs;

    public
    BoxCommand()
    {
    }

    @Override
    public Type
    getType()
    {
        return mType;
    }

    @Override
    public Communication
    getCommunication()
    {
        return mCommunication;
    }

    @Override
    public Protocol
    getProtocol()
    {
        return mProtocol;
    }

    @Override
    public byte[]
    getPayload()
    {
        return mPayload;
    }

    @Override
    public Map<Arg, Object>
    getArguments()
    {
        return mArgs;
    }

    @Override
    public IBoxCommand
    clone()
    {
        // Type and transport are resolved again from their codes, so both must be set; the payload
        // array is copied, while the argument map is a shallow HashMap clone whose values are
        // shared.
        BoxCommand cmd = new BoxCommand();
        cmd.mType = Type.from(mType.getCode());
        cmd.mCommunication = Communication.from(mCommunication.getCode());
        cmd.mProtocol = mProtocol;
        cmd.mPayload = mPayload.clone();
        cmd.mArgs = (HashMap<Arg, Object>)mArgs.clone();
        return cmd;
    }

    public static class
    Builder
    {
        private Type mType = null;
        private HashMap<Arg, Object> mArgs = new HashMap<>();
        private Communication mCommunication = null;
        private Protocol mProtocol = null;

        public Builder
        setType (Type value) {
            mType = value;
            return this;
        }

        public Builder
        setCommunication(Communication value) {
            mCommunication = value;
            return this;
        }

        public Builder
        setProtocol(Protocol value) {
            mProtocol = value;
            return this;
        }

        public Builder
        setArgument (Arg arg, Object value) {
            mArgs.put(arg, value);
            return this;
        }

        public BoxCommand build ()  {
            BoxCommand result = new BoxCommand();
            result.mType = this.mType;
            result.mCommunication = this.mCommunication;
            result.mProtocol = this.mProtocol;

            result.mPayload = this.generatePayload();
            // The builder's map is handed over, not copied: later setArgument calls on the same
            // builder change this command's arguments but not its already encoded payload.
            result.mArgs = this.mArgs;
            return result;
        }

        private byte[] generatePayload ()
            throws IllegalArgumentException
        {

            byte[] data;

            if (mType == null)
            {
                throw new IllegalArgumentException("BoxCommand.Type cannot be null.");
            }

            if (mCommunication == null )
            {
                throw new IllegalArgumentException("BoxCommand.Protocol cannot be null.");
            }

            // Scratch buffer of 100 bytes; a payload needing more throws BufferOverflowException
            // from put.
            ByteBuffer tempBuffer = ByteBuffer.allocate(100);
            tempBuffer.order(ByteOrder.BIG_ENDIAN);

            // Every payload opens with the type code, so a GET_STATUS payload is just 00 00.
            tempBuffer.putShort(mType.getCode());


            // Example: code "123456", last log id 7 and timestamp 0 encode as 00 01, 00 01 E2 40,
            // 00 00 00 01, 00 00 00 07, 14 bytes in all. A non-numeric code throws
            // NumberFormatException, and a null timestamp throws NullPointerException when
            // compared with 0.
            if (mType == Type.OPEN_BOX) {
                String code = (String)mArgs.get(Arg.CODE_RECEIVED);
                Integer last_log_id = (Integer)mArgs.get(Arg.LAST_LOG_ID);
                Integer timestampbox = (Integer)mArgs.get(Arg.TIMESTAMP);

                tempBuffer.putInt(Integer.parseInt(code));
                // Flags: bit 0 = last log id present, bit 1 = timestamp present
                tempBuffer.putInt(0x0 + (last_log_id != null ? 0x01 : 0x00) + (timestampbox != 0 ? 0x02 : 0x00));
                if (last_log_id != null)
                    tempBuffer.putInt(last_log_id);
                if (timestampbox != 0)
                    tempBuffer.putInt(timestampbox);
            }

            if (mType == Type.GET_LOG) {
                // The index must have been stored as a Short; index 3 gives 00 02 00 03.
                Short index = (Short)mArgs.get(Arg.LOG_INDEX);
                tempBuffer.putShort(index);
            }

            if (mType == Type.GET_LOG_BY_ID) {
                // The id takes four bytes, so id 258 gives 00 04 00 00 01 02.
                Integer log_id = (Integer)mArgs.get(Arg.LOG_ID);
                tempBuffer.putInt(log_id);
            }

            if (mType == Type.GET_STATUS) {

            }

            // The key string needs at least 16 characters: the first 10 become the reading key,
            // the next 6 the swap key, and anything after is ignored; a shorter key throws
            // StringIndexOutOfBoundsException.
            if (mType == Type.CHANGE_READING_KEY) {
                String code = (String)mArgs.get(Arg.CODE_RECEIVED);
                tempBuffer.putInt(Integer.parseInt(code));

                String reencode_key = (String)mArgs.get(Arg.REENCODE_KEY);
                String part_1 = reencode_key.substring(0, 10);
                String part_2 = reencode_key.substring(10, 16);

                byte[] reading_key      = ByteUtil.hexDigitsToBytes(part_1);
                byte[] digits_swap_key  = ByteUtil.hexDigitsToBytes(part_2);

                tempBuffer.put(reading_key);
                tempBuffer.put(digits_swap_key);
            }

            if (mType == Type.SET_AUTHORIZATION_TAG) {
                String tag_id_param                 = (String)mArgs.get(Arg.TAG_ID);
                int authorization_param             = (Integer)mArgs.get(Arg.AUTHORIZATION);

                // The size counts two characters per byte, rounding down on odd lengths, so
                // "04A1B2C3" gives 4.
                byte tag_id_size                    = (byte)(tag_id_param.length() / 2);
                byte[] tag_id                       = ByteUtil.hexToBytes(tag_id_param);

                tempBuffer.put(tag_id_size);
                tempBuffer.put(tag_id);
                // Only the low 8 bits of the level are sent, so 300 becomes 44.
                tempBuffer.put((byte)authorization_param);
            }

            if (mType == Type.GET_AUTHORIZATION_TAG) {

            }

            if (mType == Type.RETRIEVE_HASH) {

            }

            if (mType == Type.CLEAR_DATABASE) {

            }


            // Trims to what was written: the limit is set to the write position and the buffer
            // rewound, so get copies exactly those bytes into data.
            int capacity = tempBuffer.position();
            ((Buffer) tempBuffer).limit(capacity);
            ((Buffer) tempBuffer).position(0);
            data = new byte[tempBuffer.limit()];
            tempBuffer.get(data);

            // Plain BLE frames are prefixed with their length
            if (mCommunication == Communication.BLE &&
                    mProtocol == Protocol.DEFAULT)
            {
                // The frame is the payload with its length byte in front, so 00 00 becomes 02 00
                // 00; StatusBox.from strips the same kind of prefix from BLE replies.
                ByteBuffer tempBuffer2 = ByteBuffer.allocate(100);
                tempBuffer2.order(ByteOrder.BIG_ENDIAN);
                tempBuffer2.put((byte) tempBuffer.limit());
                tempBuffer2.put(data);
                capacity = tempBuffer2.position();
                ((Buffer) tempBuffer2).limit(capacity);
                ((Buffer) tempBuffer2).position(0);
                data = new byte[tempBuffer2.limit()];
                tempBuffer2.get(data);
            }

            return data;
        }
    }
}
