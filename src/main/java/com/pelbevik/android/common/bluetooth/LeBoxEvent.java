/*
 * Event carried on LeBoxManager's bus. It holds a kind, an optional mailbox id and command type,
 * and a map of named extras. Each typed getter returns its default only when the key is absent. A
 * key that is present but holds null or a value of another type fails on the cast instead.
 */
package com.pelbevik.android.common.bluetooth;

import java.util.HashMap;

public class LeBoxEvent {


    private Type mType;
    private String mMailboxId;
    private com.pelbevik.android.common.box.command.Type mCommandType;

    /**
     * putExtra on an existing name replaces the earlier value.
     */
    private HashMap<String, Object> mExtras = new HashMap();


    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    public String getMailboxId() {
        return mMailboxId;
    }

    public void setMailboxId(String mailboxId) {
        this.mMailboxId = mailboxId;
    }

    public com.pelbevik.android.common.box.command.Type getCommandType() {
        return mCommandType;
    }

    public void setCommandType(com.pelbevik.android.common.box.command.Type commandType) {
        this.mCommandType = commandType;
    }

    public Object getExtra(String name) {
        return mExtras.get(name);
    }

    public int getIntExtra(String name, int defaultValue) {
        // The cast unboxes through Integer, so putExtra("n", 5) works, but a stored Long or Short
        // throws ClassCastException.
        return (mExtras.containsKey(name)) ? (int) mExtras.get(name) : defaultValue;
    }


    public float getFloatExtra(String name, float defaultValue) {
        // The value must have been stored as a Float: putExtra("p", 1.5) stores a Double, and this
        // cast then throws.
        return (mExtras.containsKey(name)) ? (float) mExtras.get(name) : defaultValue;
    }



    public boolean getBooleanExtra(String name, boolean defaultValue) {
        return (mExtras.containsKey(name)) ? (boolean) mExtras.get(name) : defaultValue;
    }

    public String getStringExtra(String name, String defaultValue) {
        return (mExtras.containsKey(name)) ? (String) mExtras.get(name) : defaultValue;
    }

    public void putExtra(String name, Object value) {
        mExtras.put(name, value);
    }

    /**
     * LeBoxManager posts each event under its constant's name(), so renaming a constant changes
     * the key on the bus.
     */
    public enum Type {
        SERVICE_AVAILABLE,

        BLUETOOTH_STATE_OFF,
        BLUETOOTH_STATE_ON,

        BOX_START_SCANNING,
        BOX_STOP_SCANNING,
        BOX_CONNECTED,
        BOX_DISCONNECTED,
        BOX_FOUND,
        BOX_NOT_FOUND,
        BOX_CONNEXION_STATE_CHANGED,
        BOX_COMMAND_SUCCEED,
        BOX_COMMAND_FAILED,

        BOX_START_SYNCING,
        BOX_PROGRESS_SYNCING,
        BOX_END_SYNCING;

        @Override
        public String toString() {
            return name();
        }

    }

}
