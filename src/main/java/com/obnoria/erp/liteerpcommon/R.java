package com.obnoria.erp.liteerpcommon;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from
 * the resource data. It should not be modified by hand.
 */

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int bounded_height = 0x7f020001;
        public static int bounded_width = 0x7f020002;
        public static int defaultValue = 0x7f020007;
        public static int endRange = 0x7f020008;
        public static int maxValue = 0x7f020036;
        public static int numberPickerDownButtonStyle = 0x7f020038;
        public static int numberPickerInputTextStyle = 0x7f020039;
        public static int numberPickerStyle = 0x7f02003a;
        public static int numberPickerUpButtonStyle = 0x7f02003b;
        public static int startRange = 0x7f020044;
        public static int wrap = 0x7f020048;
    }

    public static final class drawable {
        private drawable() {}

        public static int numberpicker_down_btn = 0x7f050068;
        public static int numberpicker_down_btn_holo_dark = 0x7f050069;
        public static int numberpicker_down_btn_holo_light = 0x7f05006a;
        public static int numberpicker_down_disabled = 0x7f05006b;
        public static int numberpicker_down_disabled_focused = 0x7f05006c;
        public static int numberpicker_down_disabled_focused_holo_dark = 0x7f05006d;
        public static int numberpicker_down_disabled_focused_holo_light = 0x7f05006e;
        public static int numberpicker_down_disabled_holo_dark = 0x7f05006f;
        public static int numberpicker_down_disabled_holo_light = 0x7f050070;
        public static int numberpicker_down_focused_holo_dark = 0x7f050071;
        public static int numberpicker_down_focused_holo_light = 0x7f050072;
        public static int numberpicker_down_normal = 0x7f050073;
        public static int numberpicker_down_normal_holo_dark = 0x7f050074;
        public static int numberpicker_down_normal_holo_light = 0x7f050075;
        public static int numberpicker_down_pressed = 0x7f050076;
        public static int numberpicker_down_pressed_holo = 0x7f050077;
        public static int numberpicker_down_selected = 0x7f050078;
        public static int numberpicker_input = 0x7f050079;
        public static int numberpicker_input_disabled = 0x7f05007a;
        public static int numberpicker_input_normal = 0x7f05007b;
        public static int numberpicker_input_pressed = 0x7f05007c;
        public static int numberpicker_input_selected = 0x7f05007d;
        public static int numberpicker_selection_divider = 0x7f05007e;
        public static int numberpicker_up_btn = 0x7f05007f;
        public static int numberpicker_up_btn_holo_dark = 0x7f050080;
        public static int numberpicker_up_btn_holo_light = 0x7f050081;
        public static int numberpicker_up_disabled = 0x7f050082;
        public static int numberpicker_up_disabled_focused = 0x7f050083;
        public static int numberpicker_up_disabled_focused_holo_dark = 0x7f050084;
        public static int numberpicker_up_disabled_focused_holo_light = 0x7f050085;
        public static int numberpicker_up_disabled_holo_dark = 0x7f050086;
        public static int numberpicker_up_focused_holo_dark = 0x7f050087;
        public static int numberpicker_up_focused_holo_light = 0x7f050088;
        public static int numberpicker_up_normal = 0x7f050089;
        public static int numberpicker_up_normal_holo_dark = 0x7f05008a;
        public static int numberpicker_up_normal_holo_light = 0x7f05008b;
        public static int numberpicker_up_pressed = 0x7f05008c;
        public static int numberpicker_up_pressed_holo = 0x7f05008d;
        public static int numberpicker_up_selected = 0x7f05008e;
    }

    public static final class id {
        private id() {}

        public static int decrement = 0x7f060061;
        public static int increment = 0x7f0600a0;
        public static int numpicker_input = 0x7f0600d5;
        public static int pref_num_picker = 0x7f0600e7;
        public static int progress_bar = 0x7f0600ee;
        public static int progress_root = 0x7f0600ef;
        public static int progress_text = 0x7f0600f0;
    }

    public static final class layout {
        private layout() {}

        public static int dialog_progress = 0x7f080010;
        public static int number_picker = 0x7f080032;
        public static int pref_number_picker = 0x7f080034;
    }

    public static final class string {
        private string() {}

        public static int wait = 0x7f0b01d1;
    }

    public static final class style {
        private style() {}

        public static int NumberPickerDownButton = 0x7f0c000e;
        public static int NumberPickerDownButtonLight = 0x7f0c000f;
        public static int NumberPickerInputText = 0x7f0c0010;
        public static int NumberPickerInputTextLight = 0x7f0c0011;
        public static int NumberPickerUpButton = 0x7f0c0012;
        public static int NumberPickerUpButtonLight = 0x7f0c0013;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] BoundedView = { 0x7f020001, 0x7f020002, };
        public static int BoundedView_bounded_height = 0;
        public static int BoundedView_bounded_width = 1;
        public static int[] numberpicker = { 0x7f020007, 0x7f020008, 0x7f020036, 0x7f020044, 0x7f020048, };
        public static int numberpicker_defaultValue = 0;
        public static int numberpicker_endRange = 1;
        public static int numberpicker_maxValue = 2;
        public static int numberpicker_startRange = 3;
        public static int numberpicker_wrap = 4;
    }
}
