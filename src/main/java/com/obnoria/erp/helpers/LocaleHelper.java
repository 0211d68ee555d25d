/*
 * Parses decimal text whose separator may be a comma or a dot. parseDoubleOrThrow chooses the
 * number format from the text, and parseDouble wraps it so that failures are logged and return
 * zero.
 */
package com.obnoria.erp.helpers;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for localization.
 */
public class LocaleHelper {
  private static final Logger logger = LoggerFactory.getLogger(LocaleHelper.class);

  public static double parseDouble(String strValue) {
    try {
      // Unparseable text returns 0.0 after a warning, so callers cannot tell it apart from a real
      // zero.
      return parseDoubleOrThrow(strValue);
    } catch (ParseException e) {
      logger.warn("Error parsing double: {}. {}", strValue, e.getMessage());
      return 0.0D;
    }
  }

  public static double parseDoubleOrThrow(String strValue) throws ParseException {
    // Text with a comma is parsed with the device's default locale, while other text uses English,
    // so "2.5" always yields 2.5; NumberFormat stops at the first character it cannot use.
    if (strValue.indexOf(',') >= 0) {
      return NumberFormat.getInstance().parse(strValue).doubleValue();
    } else {
      return NumberFormat.getInstance(Locale.ENGLISH).parse(strValue).doubleValue();
    }
  }
}
