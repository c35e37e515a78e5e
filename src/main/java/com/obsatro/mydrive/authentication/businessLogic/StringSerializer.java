/*
 * Converts a Serializable into Base64 text of its Java serialization, and converts that text back.
 * fromString reverses toString, so both sides need the same classes available.
 */
package com.obsatro.mydrive.authentication.businessLogic;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a serializable object into text, to keep as a token, and back.
 */
public final class StringSerializer {
    private StringSerializer() {
    }

    public static String toString(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        // NO_WRAP keeps the token on one line; fromString decodes it with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object fromString(String text) throws IOException, ClassNotFoundException {
        if (text == null) {
            throw new IOException("No token");
        }
        // Base64.decode throws IllegalArgumentException on malformed text. It is rethrown as
        // IOException, so callers catch a single type for both a null token and a bad token.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a token", e);
        }
    }
}
