/*
 * Encodes text by hand into single-byte Cyrillic code page 866, writing one byte per char.
 * getBytes sends "Cp866", in any letter case, to this encoder and passes every other charset name
 * to String.getBytes.
 */
package com.obnoria.print.helper;

import java.io.UnsupportedEncodingException;

public class CharsetConverter {
    public CharsetConverter() {
    }

    /**
     * ASCII passes through unchanged. А–п (1040–1087) map to 128–175 and р–я (1088–1103) map to
     * 224–239, so 'Б' (1041) becomes 129. A few other listed letters and № (8470) get fixed bytes
     * written as signed values, for example -16 for byte 240. Any other char becomes '_' (95).
     * Because each UTF-16 unit is handled on its own, a supplementary character yields two
     * underscores.
     */
    public static byte[] convertStringToCp866(String src) {
        byte[] result = new byte[src.length()];

        for(int i = 0; i < result.length; ++i) {
            char currentChar = src.charAt(i);
            if (currentChar <= 127) {
                result[i] = (byte)currentChar;
            } else if (currentChar >= 1040 && currentChar <= 1087) {
                result[i] = (byte)((byte)(currentChar - 1040) + 128);
            } else if (currentChar >= 1088 && currentChar <= 1103) {
                result[i] = (byte)((byte)(currentChar - 1088) + 224);
            } else if (currentChar == 1025) {
                result[i] = -16;
            } else if (currentChar == 1105) {
                result[i] = -15;
            } else if (currentChar == 1028) {
                result[i] = -14;
            } else if (currentChar == 1108) {
                result[i] = -13;
            } else if (currentChar == 1031) {
                result[i] = -12;
            } else if (currentChar == 1111) {
                result[i] = -11;
            } else if (currentChar == 1038) {
                result[i] = -10;
            } else if (currentChar == 1118) {
                result[i] = -9;
            } else if (currentChar == 8470) {
                result[i] = -4;
            } else if (currentChar == 1030) {
                result[i] = 73;
            } else if (currentChar == 1110) {
                result[i] = 105;
            } else if (currentChar == 1168) {
                result[i] = -125;
            } else if (currentChar == 1169) {
                result[i] = -93;
            } else {
                result[i] = 95;
            }
        }

        return result;
    }

    public static byte[] getBytes(String content, String charset) throws UnsupportedEncodingException {
        return charset.equalsIgnoreCase("Cp866") ? convertStringToCp866(content) : content.getBytes(charset);
    }
}
