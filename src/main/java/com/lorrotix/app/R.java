package com.lorrotix.app;

public final class R {

    private R() {}

    public static final class color {
        public static int navy = 0x7f010000;
        private color() {}
    }

    public static final class drawable {
        public static int appliance_calentadores = 0x7f020003;
        public static int appliance_estufas = 0x7f020004;
        public static int appliance_lavadoras = 0x7f020005;
        public static int appliance_refrigeradoras = 0x7f020006;
        public static int appliance_secadoras = 0x7f020007;
        public static int brand_symbol = 0x7f020008;
        public static int ic_launcher_foreground = 0x7f020009;
        public static int ic_launcher_monochrome = 0x7f02000a;
        public static int ic_maintenance = 0x7f02000b;
        public static int launch_background = 0x7f02000c;
        public static int splash_mark = 0x7f02000d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;
        public static int AppTheme_Dark = 0x7f040001;
        public static int BaseLightTheme = 0x7f040003;
        public static int BaseDarkTheme = 0x7f040002;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;
        private xml() {}
    }
}
