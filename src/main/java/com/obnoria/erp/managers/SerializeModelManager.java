/*
 * Persists one object per class with Java serialization in the app's private files directory,
 * naming each file after the class's fully qualified name plus .dat. Reading returns null when the
 * file is missing or when any error occurs. Writing logs errors and swallows them, so callers
 * cannot tell whether a save succeeded.
 */
package com.obnoria.erp.managers;

import com.obnoria.erp.helpers.LiteErp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializeModelManager {
    private static final String FILE_EXTENSION = ".dat";
    private static final Logger logger = LoggerFactory.getLogger(SerializeModelManager.class);

    private static File getFile(String filePath) {
        return LiteErp.getAppContext().getFileStreamPath(filePath);
    }

    public static <T> T getDeserializedObjFromFile(Class<T> objClass) {
        T result = null;
        try {
            // The lookup uses the requested class name, while saving uses the object's runtime
            // class. An object saved as a subclass is therefore stored under the subclass name and
            // is not found by a lookup with the base class.
            File objFile = getFile(objClass.getName() + FILE_EXTENSION);
            if (!objFile.exists()) {
                return null;
            }

            try (FileInputStream fi = new FileInputStream(objFile);
                 ObjectInputStream oi = new ObjectInputStream(fi)) {
                // Because of erasure the cast is unchecked here; a stored object of another type
                // fails only where the caller uses the result.
                result = (T) oi.readObject();
            }
        } catch (Exception e) {
            logger.error("Failed to deserialize object from file", e);
        }
        return result;
    }

    public static <T> void serializeObjToFile(T model) {
        try {
            File objFile = getFile(model.getClass().getName() + FILE_EXTENSION);
            if (objFile.exists()) {
                // Any existing file is deleted first, so each save replaces the previous object
                // rather than appending to it.
                objFile.delete();
            }

            try (FileOutputStream fos = new FileOutputStream(objFile);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(model);
            }

        } catch (Exception e) {
            logger.error("Failed to serialize object to file", e);
        }
    }
}
