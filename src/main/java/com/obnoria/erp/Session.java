/*
 * Keeps session values in one in-memory map under string keys: strings are stored as given, while
 * serializable objects are written to a byte array by Java serialization and rebuilt into a new
 * object on each read. The typed getters share that map, so a key written by one kind of put and
 * read through the other getter throws instead of converting.
 */
package com.obnoria.erp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сессия хранит данные по строковым ключам; сериализуемые объекты хранятся в виде массива байт.
 */
public class Session {
    private static final Logger logger = LoggerFactory.getLogger(Session.class);

    private final Map<String, Object> data = new HashMap<>();

    /**
     * Serializes into a fresh buffer; an IOException, such as a NotSerializableException somewhere
     * in the object graph, is logged and rethrown as IllegalArgumentException naming the key,
     * leaving any earlier value under that key untouched.
     */
    public void putSerializable(String key, Serializable object) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oo = new ObjectOutputStream(bStream);
            oo.writeObject(object);
            oo.flush();
        } catch (IOException e) {
            logger.error("Failed to put serializable", e);
            throw new IllegalArgumentException("Failed to put serializable '" + key + "'", e);
        }
        // Runs only when serialization succeeded, so the key holds the complete bytes.
        data.put(key, bStream.toByteArray());
    }

    /**
     * Each call deserializes a new copy, so changes to the returned object don't reach the stored
     * bytes; null comes back both for an absent key and, after logging, when reading fails.
     */
    public Object getSerializable(String key) {
        Object res = data.get(key);
        if (res == null)
            return null;
        // A key stored through put holds a String rather than bytes and is rejected here.
        if (!(res instanceof byte[]))
            throw new NullPointerException("Illegal type '" + key + "' isn't saved");

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) res);
            ObjectInputStream ois = new ObjectInputStream(bis);
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            logger.error("Failed to get serializable", e);
        }
        return null;
    }

    public void put(String key, String value) {
        data.put(key, value);
    }

    /**
     * Throws ClassCastException when the key was stored through putSerializable, since it then
     * holds a byte array.
     */
    public String get(String key) {
        return (String) data.get(key);
    }

    public void remove(String key) {
        data.remove(key);
    }
}
