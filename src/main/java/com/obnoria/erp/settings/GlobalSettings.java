/*
 * App-wide preferences: debug mode, theme, table font scale and table row height, edited in the
 * settings_global layout. The font scale is stored as a float but edited through a four-step seek
 * bar whose positions map to 0.8, 1, 1.25 and 1.5. A change of theme is written through
 * StyleHelper and relaunches the app's launch activity.
 */
package com.obnoria.erp.settings;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnoria.erp.helpers.ChunkHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSettings extends DialogSaveSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ChunkHelper.class);
    private boolean isDebugMode;
    /**
     * Holds a spinner position, one of THEME_DARK or THEME_LIGHT.
     */
    private int theme;
    private float tableFontScale;
    private int tableRowHeight;

    /**
     * These equal spinner positions, because the theme is read straight from
     * getSelectedItemPosition.
     */
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    /**
     * These are seek bar positions, not font sizes. The conversion methods below map them to
     * scales.
     */
    public static final int FONT_SIZE_SMALL = 0;
    public static final int FONT_SIZE_NORMAL = 1;
    public static final int FONT_SIZE_LARGE = 2;
    public static final int FONT_SIZE_EXTRA_LARGE = 3;

    /**
     * The default row height, also returned whenever the stored height is zero or negative.
     */
    public static final int ROW_HEIGHT = 32;


    @Override
    protected void initViews(ViewGroup layout) {
        CheckBox cb = layout.findViewById(R.id.debug_mode);
        // Only sets the box when it should be checked, leaving the layout's initial state
        // otherwise.
        if (isDebugMode) {
            cb.setChecked(true);
        }
        Spinner s = layout.findViewById(R.id.theme);
        s.setSelection(theme);

        SeekBar seekBar = layout.findViewById(R.id.font_size);
        seekBar.setProgress(convertFontScaleToSeekBarValue(tableFontScale));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the example is updated while dragging; the scale is taken on OK.
                updateFontSizeExample(convertSeekBarValueToFontScale(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Applies the stored scale to the sample text before any drag.
        updateFontSizeExample(tableFontScale);

        EditText et = layout.findViewById(R.id.row_height);
        et.setText(Integer.toString(tableRowHeight));
    }

    @Override
    protected void onOkClicked() {
        CheckBox debugCb = layout.findViewById(R.id.debug_mode);
        isDebugMode = debugCb.isChecked();
        Spinner spinner = layout.findViewById(R.id.theme);
        int oldTheme = theme;
        theme = spinner.getSelectedItemPosition();
        SeekBar fontSeekBar = layout.findViewById(R.id.font_size);
        // The scale is replaced only if the bar was moved off the position of the current scale.
        // For example, a stored 1.1 shows as NORMAL and survives OK if the bar stays there.
        if (fontSeekBar.getProgress() != convertFontScaleToSeekBarValue(tableFontScale)) {
            tableFontScale = convertSeekBarValueToFontScale(fontSeekBar.getProgress());
        }
        EditText rh = layout.findViewById(R.id.row_height);
        // Non-numeric input keeps the previous height and only logs the failure.
        try {
            tableRowHeight = Integer.parseInt(rh.getText().toString());
        } catch (Exception e) {
            logger.error("Failed to parse row height as integer: {}", rh.getText(), e);
        }

        // Only an actual change of theme writes the preference and restarts the app's launch
        // activity.
        if (oldTheme != theme) {
            StyleHelper.setPrefTheme(theme);
            // restart app activities to apply new theme
            Context context = LiteErp.getAppContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

        }
    }

    @Override
    public int getSettingsTitle() {
        return R.string.global_settings_title;
    }

    @Override
    protected int getLayout() {
        return R.layout.settings_global;
    }

    @Override
    protected void fillDefaultData() {
        isDebugMode = false;
        theme = THEME_DARK;
        tableFontScale = 1f;
        tableRowHeight = ROW_HEIGHT;
    }

    @Override
    protected void fillWithData(Settings settngs) {
        GlobalSettings settings = (GlobalSettings) settngs;
        this.isDebugMode = settings.isDebugMode;
        this.theme = settings.theme;
        this.tableFontScale = settings.tableFontScale;
        // A stored scale of 0 would shrink text to nothing, so it is treated as unset and becomes
        // 1.
        if (this.tableFontScale == 0) {
            this.tableFontScale = 1f;
        }
        this.tableRowHeight = settings.tableRowHeight;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        isDebugMode = debugMode;
    }

    public void setTheme(int theme) {
        this.theme = theme;
        // Unlike the dialog path, this setter writes the theme preference without restarting
        // anything.
        StyleHelper.setPrefTheme(theme);
    }

    public int getTheme() {
        return theme;
    }

    public float getTableFontScale() {
        return tableFontScale;
    }

    /**
     * Takes a seek bar position and converts it, not a scale or a size in sp.
     */
    public void setTableFontSize(int progress) {
        tableFontScale = convertSeekBarValueToFontScale(progress);
    }

    public int getTableRowHeight() {
        return tableRowHeight > 0 ? tableRowHeight : ROW_HEIGHT;
    }

    public void setTableRowHeight(int tableRowHeight) {
        this.tableRowHeight = tableRowHeight;
    }

    private void updateFontSizeExample(float fontScale) {
        TextView example = layout.findViewById(R.id.font_size_example);
        // Sample size is 14 sp times the scale. For example, 1.25 gives 17.5 sp.
        example.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * fontScale);
    }

    private int convertFontScaleToSeekBarValue(float fontScale) {
        // Exact float comparison works because the only accepted scales are the literals returned
        // below. Any other value falls through to NORMAL.
        if (fontScale == 0.8f) {
            return FONT_SIZE_SMALL;
        }
        if (fontScale == 1.25f) {
            return FONT_SIZE_LARGE;
        }
        if (fontScale == 1.5f) {
            return FONT_SIZE_EXTRA_LARGE;
        }
        return FONT_SIZE_NORMAL;
    }

    private float convertSeekBarValueToFontScale(int value) {
        // Any position outside the four steps gives scale 1.
        switch (value) {
            case FONT_SIZE_LARGE:
                return 1.25f;
            case FONT_SIZE_EXTRA_LARGE:
                return 1.5f;
            case FONT_SIZE_SMALL:
                return 0.8f;
            default:
                return 1f;
        }
    }
}
