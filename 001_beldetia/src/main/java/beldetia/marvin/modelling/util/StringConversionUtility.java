package beldetia.marvin.modelling.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GuardedObject;
import java.util.Base64;

/**
 * Turns serializable objects into strings (Java serialization in Base64) and back.
 */
public class StringConversionUtility {

    private StringConversionUtility() {
    }

    public static String itemToString(Object item) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(item);
            oos.close();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot convert to string: " + item.getClass().getName(), e);
        }
    }

    /**
     * Reads back an object written by itemToString; a GuardedObject gives the object it guards.
     */
    public static Object fromString(String s) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s.trim())));
            Object o = ois.readObject();
            ois.close();
            if (o instanceof GuardedObject) {
                o = ((GuardedObject) o).getObject();
            }
            return o;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot convert from string", e);
        }
    }
}
