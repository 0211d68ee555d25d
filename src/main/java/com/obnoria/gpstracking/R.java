package com.obnoria.gpstracking;

public final class R {
    private R() { }
    public static final class drawable {
        private drawable() { }
        public static int ic_gps = 2131034146;
    }
    public static final class string {
        private string() { }
        public static int gps_tracking = 2131427587;
        public static int no_gps_permission_no_tracking = 2131427625;
    }
}
