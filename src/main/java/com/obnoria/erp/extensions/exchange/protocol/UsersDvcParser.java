/*
 * Decodes a byte blob into a string map: every byte is XORed with a repeating key, the first four
 * decoded bytes are skipped, and the rest is read as records of a little-endian 32-bit length and
 * key bytes, then a length and value bytes. Truncated input throws IOException.
 */
package com.obnoria.erp.extensions.exchange.protocol;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UsersDvcParser {
    private static final String KEY = "USERS_DVC_XOR_KEY_PLACEHOLDER";

    public static Map<String, String> parse(byte[] data) throws IOException {
        Map<String, String> newUsers = new HashMap<>();

        byte[] keyBytes = KEY.getBytes();
        byte[] decryptedData = new byte[data.length];

        // keyCounter wraps to 0 at the key length, so byte i is XORed with key byte i % key
        // length.
        int keyCounter = 0;
        for (int counter = 0; counter < data.length; counter++) {
            byte b = data[counter];
            decryptedData[counter] = (byte) (b ^ keyBytes[keyCounter++]);
            if (keyCounter == keyBytes.length) {
                keyCounter = 0;
            }
        }

        // the leading four bytes must be present but their value is not used
        getIntLE(decryptedData, 0);

        int offset = 4;

        while (offset < decryptedData.length) {
            int keyLength = getIntLE(decryptedData, offset);
            offset += 4;

            String key = readString(decryptedData, offset, keyLength);
            offset += keyLength;

            int valueLength = getIntLE(decryptedData, offset);
            offset += 4;

            String value = readString(decryptedData, offset, valueLength);
            offset += valueLength;

            // A repeated key keeps the last value.
            newUsers.put(key, value);
        }
        return newUsers;
    }

    /**
     * Little-endian, so bytes 0x10 0x00 0x00 0x00 give 16.
     */
    static int getIntLE(byte[] input, int offset) throws IOException {
        if (input.length - offset < 4) {
            throw new IOException("Invalid buffer size");
        }
        return ((input[offset + 3] & 0xff) << 24) +
               ((input[offset + 2] & 0xff) << 16) +
               ((input[offset + 1] & 0xff) << 8) +
                (input[offset] & 0xff);
    }

    static String readString(byte[] input, int offset, int length) throws IOException {
        if (length < 0 || input.length - offset < length) {
            throw new IOException("Invalid buffer size for string");
        }
        // Decoded with the platform default charset.
        return new String(input, offset, length);
    }
}
