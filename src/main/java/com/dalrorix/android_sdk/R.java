package com.dalrorix.android_sdk;

/**
 * Wrapper class for accessing resources.
 */
public final class R {

    private R() {
        // prevent instantiation
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        private drawable() {
            // prevent instantiation
        }

        public static final int compass = 0x7f0700de;
        public static final int green_arrow_down = 0x7f0700ea;
        public static final int loading = 0x7f0700f0;
        public static final int location_marker = 0x7f0700f1;
        public static final int no_map = 0x7f070110;
    }

    /**
     * String resources.
     */
    public static final class string {
        private string() {
            // prevent instantiation
        }

        public static final int app_name = 0x7f0e0021;
        public static final int arrive_at = 0x7f0e0023;
        public static final int at = 0x7f0e0024;
        public static final int binary_file_name = 0x7f0e0025;
        public static final int binary_file_url = 0x7f0e0026;
        public static final int depart_from = 0x7f0e0074;
        public static final int exit_out = 0x7f0e0075;
        public static final int map_scale = 0x7f0e0085;
        public static final int map_zoom_levels = 0x7f0e0086;
        public static final int dalrorixDataSchema = 0x7f0e0087;
        public static final int slight_left = 0x7f0e00a8;
        public static final int slight_right = 0x7f0e00a9;
        public static final int straight = 0x7f0e00b2;
        public static final int take_to = 0x7f0e00b5;
        public static final int turn_left = 0x7f0e00b8;
        public static final int turn_right = 0x7f0e00b9;
        public static final int walk = 0x7f0e00ba;
    }

    /**
     * Raw resources.
     */
    public static final class raw {
        private raw() {
            // prevent instantiation
        }

        public static final int color_fragment_shader = 0x7f0d000e;
        public static final int color_vertex_shader = 0x7f0d000f;
        public static final int fragment_shader = 0x7f0d0010;
        public static final int shade_file = 0x7f0d0019;
        public static final int vertex_shader = 0x7f0d001b;
    }
}
