/*
 * Static helpers used across the app: collection filtering through the Predicate callback,
 * BigDecimal rounding, date formatting and day bounds, color resolution, string joining, and small
 * Android UI and device helpers. The rounding methods share decimalDefaultScale as their default
 * number of places. getFormatData sends cursor values to the rounding or date code according to
 * the column type.
 */
package com.obnoria.erp.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.BoundedLinearLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class
 */
public class Utils {
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);
    /**
     * Default decimal places for the one-argument rounding methods; it is public and mutable, so
     * changing it alters every later call that relies on the default.
     */
    public static int decimalDefaultScale = 2;
    private static final int GREEN = 1;
    private static final int RED = 2;
    private static final int BLUE = 3;
    private static final int MAX_PREDEFINED_COLOR = 3;


    /**
     * Returns a new list holding, in iteration order, each element for which
     * predicate.apply(element, pattern) is true; the source collection is left as it is.
     */
    public static <T> Collection<T> filter(Collection<T> col, T pattern, Predicate<T> predicate) {
        Collection<T> result = new ArrayList<T>();
        for (T element : col) {
            if (predicate.apply(element, pattern)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Returns the first match in iteration order; a null or empty collection, or no match, gives
     * null.
     */
    public static <T> T single(Collection<T> col, T pattern, Predicate<T> predicate) {
        if (col == null || col.isEmpty()) {
            return null;
        }
        for (T element : col) {
            if (predicate.apply(element, pattern)) {
                return element;
            }
        }
        return null;
    }

    /* Return string with format dd/MM/yy by date (long) in millisecond */
    public static String getStringDate_D_M_Y(long dateMillisecond) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        Date date = new Date(dateMillisecond);
        return sdf.format(date);
    }

    //NOTE: never use accuracy >10
    public static String getRoundedDecimalString(double value, int accuracy) {
        // For negative accuracy the value is rounded to 11 and then 10 places, trailing zeros are
        // dropped and plain notation is used, so 0.1 gives "0.1".
        if (accuracy < 0) {//Up to 10 decimals, trailing zeros stripped
            return new BigDecimal(value)
                    .setScale(11, RoundingMode.HALF_UP)
                    .setScale(10, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
        }
        // Rounding first to 10 places and then to the target absorbs binary error: 2.675 is
        // stored just below 2.675, becomes 2.675 at scale 10, then 2.68 at scale 2, while real
        // digits stay: 2.6749 gives 2.67.
        return new BigDecimal(value)
                .setScale(10, RoundingMode.HALF_UP)
                .setScale(accuracy, RoundingMode.HALF_UP)
                .toString();
    }

    /**
     * Uses decimalDefaultScale, so with the default of 2, 3.14159 gives "3.14" and 2.0 gives
     * "2.00", because trailing zeros are kept when accuracy is not negative.
     */
    public static String getRoundedDecimalString(double value) {
        return getRoundedDecimalString(value, Utils.decimalDefaultScale);
    }

    /**
     * Same two-step rounding as the string version at decimalDefaultScale, converted back to a
     * double, so 2.675 gives the double nearest 2.68.
     */
    public static double getRoundedDecimal(double value) {
        return new BigDecimal(value)
                .setScale(10, RoundingMode.HALF_UP)
                .setScale(Utils.decimalDefaultScale, RoundingMode.HALF_UP)
                .doubleValue();
    }

    public static SpannableString getUnderLineText(String text) {
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        return spanString;
    }

    /**
     * Get format data in cursor
     *
     * @param columnSettings settings of the column
     * @param cursor   model cursor
     * @param position position
     * @return string of data in format
     */
    public static String getFormatData(ColumnSettings columnSettings, Cursor cursor, int position) {
        // A null column skips formatting and goes straight to getString. Otherwise type 2 rounds
        // to the column's decimal scale, and type 3 treats the value as epoch milliseconds shown
        // as dd/MM/yy.
        if (!cursor.isNull(position)) {
            switch (columnSettings.getType()) {
                case 2: // decimal
                    return Utils.getRoundedDecimalString(cursor.getDouble(position), columnSettings.getDecimalScale());
                case 3: // date
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                    Date date = new Date(cursor.getLong(position));
                    return sdf.format(date);
                default:
                    return cursor.getString(position);
            }
        }
        return cursor.getString(position);
    }

    public static boolean isNullOrEmpty(String param) {
        return param == null || param.isEmpty();
    }

    /**
     * The Date setters work in the device's default time zone, so this gives local midnight of the
     * day containing the instant; the millisecond part is not reset.
     */
    public static long getBeginOfDay(long dateEpochMillis) {
        Date date = new Date(dateEpochMillis);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        return date.getTime();
    }

    /**
     * Likewise local time, moved to 23:59:59 of the same day.
     */
    public static long getEndOfDay(long dateEpochMillis) {
        Date date = new Date(dateEpochMillis);
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        return date.getTime();
    }

    /**
     * Resolve predefined color id (1-3) to it's RGB value or
     * extract RGB bytes from int color
     *
     * @param color predefined color id or int color
     * @return opaque RGB color
     */
    public static int getColorRGB(int color) {
        // Values up to 3 are predefined ids, 1 green, 2 red and 3 blue, and any other value in
        // that range throws IllegalArgumentException. Larger values keep only their low 24 bits as
        // red, green and blue with full alpha, so 0x123456 gives 0xFF123456.
        if (color <= MAX_PREDEFINED_COLOR) {
            switch (color) {
                case GREEN:
                    return 0xFF32A852;
                case RED:
                    return 0xFFFF0000;
                case BLUE:
                    return 0xFF0000FF;
                default:
                    throw new IllegalArgumentException();
            }
        } else {
            int R = (color >> 16) & 0xFF;
            int G = (color >> 8) & 0xFF;
            int B = (color >> 0) & 0xFF;
            return Color.rgb(R, G, B);
        }
    }

    public static void showToast(final Activity context, final int message, final int duration) {
        // Posting through runOnUiThread lets callers on background threads show a toast.
        context.runOnUiThread(() -> Toast.makeText(context, message, duration).show());
    }

    /**
     * Skips any element equal to an entry of exclude and puts the separator only between kept
     * elements, so {"a","b","c"} excluding {"b"} with "/" gives "a/c", and an excluded first
     * element leaves no leading separator.
     */
    public static String createStringWithSeparator(String[] strings, String[] exclude, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean skipSeparator = true;
        for (String string : strings) {
            //exclude elements
            if (exclude != null) {
                boolean isExcluded = false;
                for (String excludeEl : exclude) {
                    if (excludeEl.equals(string)) {
                        isExcluded = true;
                        break;
                    }
                }
                if (isExcluded) {
                    continue;
                }
            }

            if (!skipSeparator) {
                sb.append(separator);
            } else {
                skipSeparator = false;
            }
            sb.append(string);
        }
        return sb.toString();
    }

    /**
     * Width stays MATCH_PARENT unless the dialog's root view is a BoundedLinearLayout with a
     * positive bound narrower than the screen. A bound of 600 on a 1080-pixel screen gives 600,
     * and a bound of 1200 gives MATCH_PARENT.
     */
    public static void fixDialogWidth(Dialog dialog) {
        View view = dialog.findViewById(R.id.root);
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        if (view instanceof BoundedLinearLayout) {
            int boundedWidth = ((BoundedLinearLayout) view).getBoundedWidth();
            Display display = ((WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int screenWidth = display.getWidth();
            if (boundedWidth > 0 && boundedWidth < screenWidth) {
                width = boundedWidth;
            }
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * A null dialog is ignored, and any exception from dismiss is logged as a warning instead of
     * propagating.
     */
    public static void dismissProgressDialog(ProgressDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            logger.warn("Failed to dismiss progress dialog", e);
        }
    }

    /**
     * True as soon as any one of the build fingerprint, model, manufacturer, brand, device or
     * product checks matches.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "sdk".equals(Build.PRODUCT)
                || "sdk_x86".equals(Build.PRODUCT)
                || "sdk_gphone64_x86_64".equals(Build.PRODUCT)
                || "vbox86p".equals(Build.PRODUCT);
    }

    public static int dpToPx(int dp) {
        float density = LiteErp.getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
        // pixels.
        return (int) (dp * density + 0.5f);
    }

    public static String joinStrings(String separator, Collection<String> strings) {
        return joinStrings(separator, strings.toArray(new String[0]));
    }

    public static String joinStrings(String separator, String... strings) {
        StringBuilder sb = new StringBuilder();
        // Each element, including the last, is followed by the separator, so "a","b" with ", "
        // builds "a, b, " and becomes "a, b"; no strings give an empty result.
        for (String str : strings) {
            sb.append(str);
            sb.append(separator);
        }
        // drop the trailing separator, if anything was appended
        if (strings.length > 0) {
            sb.delete(sb.length() - separator.length(), sb.length());
        }
        return sb.toString();
    }

    /**
     * Callback for filter and single; apply receives each collection element together with the
     * caller's pattern.
     */
    public interface Predicate<T> {
        boolean apply(T item, T pattern);
    }
}
