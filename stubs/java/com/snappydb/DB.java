// Stand-in for SnappyDB's DB (the served snappydb-lib needs an Android-only native library): a
// small key-value store, kept in a JSON file that is read on open and written on every change, so
// its values outlive close and open.
package com.snappydb;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps each value as a Gson JSON tree in a sorted map mirrored to one file, where SnappyDB stores
 * Kryo-serialized bytes in LevelDB, so getObject and getObjectArray give back only what Gson can
 * rebuild from an object's fields.
 */
public class DB {

    private static final Gson GSON = new Gson();

    private final File mFile;
    private final TreeMap<String, JsonElement> mValues = new TreeMap<>();
    private boolean mOpen;

    DB(File file) throws SnappydbException {
        mFile = file;
        try {
            if (file.exists()) {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                    mValues.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new SnappydbException("Cannot open " + file + ": " + e.getMessage());
        }
        mOpen = true;
    }

    public synchronized boolean isOpen() throws SnappydbException {
        return mOpen;
    }

    public synchronized void close() throws SnappydbException {
        // Only clears the flag, so later reads and writes throw SnappydbException until
        // DBFactory.open reads the file into a new DB; unlike SnappyDB, there is no native store
        // to release.
        mOpen = false;
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        checkOpen();
        return mValues.containsKey(key);
    }

    public synchronized void put(String key, Object value) throws SnappydbException {
        checkOpen();
        mValues.put(key, GSON.toJsonTree(value));
        save();
    }

    public void putInt(String key, int value) throws SnappydbException {
        put(key, value);
    }

    public synchronized int getInt(String key) throws SnappydbException {
        return get(key).getAsInt();
    }

    public synchronized <T> T getObject(String key, Class<T> className) throws SnappydbException {
        return GSON.fromJson(get(key), className);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T[] getObjectArray(String key, Class<T> className) throws SnappydbException {
        return GSON.fromJson(get(key), (Class<T[]>) Array.newInstance(className, 0).getClass());
    }

    /**
     * The keys that start with prefix, in key order, from offset, at most limit of them.
     */
    public synchronized String[] findKeys(String prefix, int offset, int limit) throws SnappydbException {
        checkOpen();
        List<String> keys = new ArrayList<>();
        int skipped = 0;
        for (String key : mValues.tailMap(prefix).keySet()) {
            if (!key.startsWith(prefix) || keys.size() >= limit) {
                break;
            }
            if (skipped++ >= offset) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    public synchronized void del(String key) throws SnappydbException {
        checkOpen();
        mValues.remove(key);
        save();
    }

    private JsonElement get(String key) throws SnappydbException {
        checkOpen();
        JsonElement value = mValues.get(key);
        if (value == null) {
            throw new SnappydbException("Key not found: " + key);
        }
        return value;
    }

    private void checkOpen() throws SnappydbException {
        if (!mOpen) {
            throw new SnappydbException("Database is closed");
        }
    }

    private void save() throws SnappydbException {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : mValues.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        try {
            Files.write(mFile.toPath(), GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SnappydbException("Cannot write " + mFile + ": " + e.getMessage());
        }
    }
}
