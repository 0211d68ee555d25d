/*
 * Maps the user's theme choice to activity, dialog and text-color resource ids, and resolves theme
 * attributes to drawables. Every getter asks getThemeType, which reads an int from the default
 * shared preferences and, when none is stored yet, seeds it from the global settings through
 * setPrefTheme. Any stored value other than THEME_LIGHT selects the dark variant.
 */
package com.obnoria.erp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.GlobalSettings;

public class StyleHelper {
    private static final String PREF_THEME = "prefTheme";
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    public static int getActivityTheme() {
        return getThemeType() == THEME_LIGHT ? R.style.LightTheme : R.style.DarkTheme;
    }

    public static int getDialogTheme() {
        return getThemeType() == THEME_LIGHT ? R.style.DialogThemeLight : R.style.DialogThemeDark;
    }

    public static int getDialogThemeTransparent() {
        return getThemeType() == THEME_LIGHT ? R.style.DialogThemeTransparentLight : R.style.DialogThemeTransparentDark;
    }

    public static int getPrimaryTextColor() {
        return getThemeType() == THEME_LIGHT ? android.R.color.primary_text_light : android.R.color.primary_text_dark;
    }

    public static int getSecondaryTextColor() {
        return getThemeType() == THEME_LIGHT ? android.R.color.secondary_text_light : android.R.color.secondary_text_dark;
    }

    public static void setPrefTheme(int themeKey) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(LiteErp.getAppContext());
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(PREF_THEME, themeKey);
        editor.apply();
    }

    /**
     * A stored preference wins. Without one, once a configuration is loaded, the global settings
     * theme is persisted and returned, so later calls read the preference. Before the
     * configuration exists the result is THEME_DARK and nothing is written, so the global setting
     * can still apply later.
     */
    public static int getThemeType() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(LiteErp.getAppContext());
        if (!sPref.contains(PREF_THEME) && LiteErp.getConfiguration() != null) {
            GlobalSettings globalSettings = (GlobalSettings) LiteErp.getSettings("GLOBAL_SETTINGS");
            int result = globalSettings.getTheme();
            setPrefTheme(result);
            return result;
        }
        return sPref.getInt(PREF_THEME, THEME_DARK);
    }

    public static Drawable getDrawableByAttr(int attr) {
        Context context = LiteErp.getAppContext();
        // The attribute is resolved against the theme chosen by getActivityTheme, so the drawable
        // follows the light or dark setting. Index 0 is the single requested attribute, and 0 is
        // the fallback id when it has no resource reference.
        try (TypedArray typedArray = context.obtainStyledAttributes(StyleHelper.getActivityTheme(), new int[]{attr})) {
            int attributeResourceId = typedArray.getResourceId(0, 0);
            return context.getResources().getDrawable(attributeResourceId);
        }
    }
}
