package ro.priretro.doxologia;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_cross_outline = 0x7f040006;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int psalm_footer_ornament = 0x7f040016;
        public static int psalm_ornament = 0x7f040017;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
