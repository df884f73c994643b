package kd.pmgt.pmct.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import standin.Store;

/** Empties the store and seeds it from a test resource under seeds/. */
public final class Seeds {

    private Seeds() {
    }

    public static void load(String name) {
        try (InputStream in = Seeds.class.getResourceAsStream("/seeds/" + name + ".json")) {
            // The store is emptied before the seed is read, so each test sees only this file's
            // rows. If the resource is missing, in is null and readAllBytes throws
            // NullPointerException.
            Store.reset();
            Store.seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
