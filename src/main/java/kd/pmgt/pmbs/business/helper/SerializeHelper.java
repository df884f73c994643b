package kd.pmgt.pmbs.business.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

import kd.bos.orm.query.QFilter;

/**
 * Passes filters between forms as text.
 */
public class SerializeHelper {

    /**
     * The filter as text (Base64 of its Java serialization), for a custom parameter the opened list reads back.
     */
    public static String serialize(QFilter filter) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(filter);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The buffer is read only after the object stream is closed, because closing flushes its
        // last buffered bytes into the buffer.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
