package com.dorratra.isengard.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Turns serializable objects into bytes or text and back with Java serialization. The text form
 * is Base64, so it holds no ',' and can be a field of a comma-separated header. What is read back
 * comes from other processes, so only the classes of the correlation's optional parameters are
 * read: a HashMap of String keys and String or ArrayList values (Strings need no class).
 */
public final class SerializationUtils {
    private static final List kReadableClasses = Arrays.asList(new String[] { "java.util.HashMap", "java.util.ArrayList" });

    private SerializationUtils() {
    }

    public static byte[] serializableObjectToByteArray(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return bytes.toByteArray();
    }

    public static Object getSerializableObjectFromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!kReadableClasses.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in correlation parameters");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static String serializableObjectToString(Object object) throws IOException {
        return Base64.getEncoder().encodeToString(serializableObjectToByteArray(object));
    }

    public static Object getSerializableObjectFromString(String text) throws IOException, ClassNotFoundException {
        try {
            return getSerializableObjectFromByteArray(Base64.getDecoder().decode(text));
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a serialized object: " + e.getMessage());
        }
    }
}
