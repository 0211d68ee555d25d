package com.obnoria.print.chunk;

import com.x5.template.ContentSource;
import com.x5.template.Snippet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves "escp" template references to raw printer control strings.
 */
public class EscpTemplate implements ContentSource {
    private static final Logger logger = LoggerFactory.getLogger(EscpTemplate.class);

    public EscpTemplate() {
    }

    public String fetch(String uri) {
        // "esc X" yields the ESC character followed by the text after "esc ";
        // the check matches "esc " anywhere, and the cut is made just after where it is found.
        if (uri.indexOf("esc ") >= 0) {
            return "\u001b" + uri.substring(uri.indexOf("esc ") + 4).trim();
        } else {
            return this.parseCodes(uri.trim());
        }
    }

    public boolean provides(String uri) {
        // Parses the whole uri just to test it; any uri with invalid hex is reported as not
        // provided.
        return this.fetch(uri) != null;
    }

    public String getProtocol() {
        return "escp";
    }

    public Snippet getSnippet(String uri) {
        return Snippet.getSnippet(this.fetch(uri));
    }

    private String parseCodes(String codes) {
        // Needs two hex digits per byte; odd length returns null.
        if (codes.length() % 2 != 0) {
            logger.error("Failed to parse hex codes. Invalid length: " + codes);
            return null;
        } else {
            byte[] result = new byte[codes.length() / 2];

            for(int i = 0; i < result.length; ++i) {
                String number = codes.substring(i * 2, i * 2 + 2);

                try {
                    // Each pair is parsed as a value from 00 to FF and stored as a byte.
                    result[i] = (byte) Integer.parseInt(number, 16);
                } catch (NumberFormatException e) {
                    logger.error("Failed to parse hex codes: " + codes);
                    return null;
                }
            }

            // Decodes with the platform default charset.
            return new String(result);
        }
    }
}
