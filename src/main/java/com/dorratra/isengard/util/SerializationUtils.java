package com.dorratra.isengard.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Turns serializable objects into bytes or text and back with Java serialization. The text form
 * is Base64, so it holds no ',' and can be a field of a comma-separated header.
 */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static byte[] serializableObjectToByteArray(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // close() flushes the ObjectOutputStream's buffered block data into bytes, so it must come
        // before toByteArray() or the result can be cut short.
        out.close();
        return bytes.toByteArray();
    }

    public static Object getSerializableObjectFromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static String serializableObjectToString(Object object) throws IOException {
        // The standard Base64 alphabet is letters, digits, '+', '/' and '=', which is why the text
        // never holds a comma.
        return Base64.getEncoder().encodeToString(serializableObjectToByteArray(object));
    }

    /**
     * Bad Base64 makes the decoder throw IllegalArgumentException. It is turned into IOException
     * so callers catch one type for bad input. A class not on the classpath still gives
     * ClassNotFoundException.
     */
    public static Object getSerializableObjectFromString(String text) throws IOException, ClassNotFoundException {
        try {
            return getSerializableObjectFromByteArray(Base64.getDecoder().decode(text));
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a serialized object: " + e.getMessage());
        }
    }
}
