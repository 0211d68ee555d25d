package com.obnoria.print;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0b0017;
        public static int print_exception_bluetooth_device_not_found = 0x7f0b0160;
        public static int print_exception_bluetooth_is_disabled = 0x7f0b0161;
        public static int print_exception_bluetooth_is_not_supported = 0x7f0b0162;

        private string() {
        }
    }

    public static final class raw {
        public static int test = 0x7f0a0020;

        private raw() {
        }
    }
}
