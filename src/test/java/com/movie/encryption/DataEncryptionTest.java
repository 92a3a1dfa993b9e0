/*
 * Checks that f2 reverses f1 for the same key and the same bytes, and that a different key gives
 * back an empty string.
 */
package com.movie.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DataEncryptionTest {

    private final DataEncryption encryption = new DataEncryption();
    /**
     * The é checks that text outside ASCII survives the UTF-8 round trip.
     */
    private final String json = "{\"ACT\":\"NEW_USER\",\"uid\":\"d\u00e9vice-1\",\"ver\":\"1.0\"}";

    @Test
    public void decodesWhatItEncodedWithTheSameKey() {
        String text = encryption.f1("EXTRA1_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), json.getBytes(StandardCharsets.UTF_8));

        // The output differs from the input, so f1 did transform the text.
        assertNotEquals(json, text);
        assertEquals(json, encryption.f2("EXTRA1_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aWrongKeyDoesNotDecode() {
        String text = encryption.f1("EXTRA1_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), json.getBytes(StandardCharsets.UTF_8));

        // f2 returns an empty string instead of throwing when the key does not match.
        assertEquals("", encryption.f2("another key".getBytes(StandardCharsets.UTF_8), text.getBytes(StandardCharsets.UTF_8)));
    }
}
