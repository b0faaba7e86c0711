package io.github.rallavan.xhsmodule;

/**
 * 资源 ID 映射。
 */
public final class R {
    private R() {}

    public static final class string {
        public static int ai_draft_action = 0x7f030000;
        public static int app_name = 0x7f030001;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int vs_bubble_01_left  = 0x7f010002;
        public static int vs_bubble_01_right = 0x7f010003;
        public static int vs_bubble_02_left  = 0x7f010004;
        public static int vs_bubble_02_right = 0x7f010005;
        public static int vs_bubble_03_left  = 0x7f010006;
        public static int vs_bubble_03_right = 0x7f010007;
        public static int vs_bubble_04_left  = 0x7f010008;
        public static int vs_bubble_04_right = 0x7f010009;
        public static int vs_bubble_05_left  = 0x7f01000a;
        public static int vs_bubble_05_right = 0x7f01000b;
        public static int vs_bubble_06_left  = 0x7f01000c;
        public static int vs_bubble_06_right = 0x7f01000d;
        public static int vs_bubble_07_left  = 0x7f01000e;
        public static int vs_bubble_07_right = 0x7f01000f;
        public static int vs_bubble_08_left  = 0x7f010010;
        public static int vs_bubble_08_right = 0x7f010011;
        public static int vs_bubble_09_left  = 0x7f010012;
        public static int vs_bubble_09_right = 0x7f010013;
        public static int vs_bubble_10_left  = 0x7f010014;
        public static int vs_bubble_10_right = 0x7f010015;
        public static int vs_bubble_11_left  = 0x7f010016;
        public static int vs_bubble_11_right = 0x7f010017;
        public static int vs_bubble_12_left  = 0x7f010018;
        public static int vs_bubble_12_right = 0x7f010019;
        public static int vs_bubble_13_left  = 0x7f01001a;
        public static int vs_bubble_13_right = 0x7f01001b;
        public static int vs_bubble_14_left  = 0x7f01001c;
        public static int vs_bubble_14_right = 0x7f01001d;
        public static int vs_bubble_15_left  = 0x7f01001e;
        public static int vs_bubble_15_right = 0x7f01001f;
        public static int vs_bubble_16_left  = 0x7f010020;
        public static int vs_bubble_16_right = 0x7f010021;
        public static int vs_bubble_17_left  = 0x7f010022;
        public static int vs_bubble_17_right = 0x7f010023;
        public static int vs_bubble_18_left  = 0x7f010024;
        public static int vs_bubble_18_right = 0x7f010025;
        public static int vs_bubble_19_left  = 0x7f010026;
        public static int vs_bubble_19_right = 0x7f010027;
        public static int vs_bubble_20_left  = 0x7f010028;
        public static int vs_bubble_20_right = 0x7f010029;
        public static int vs_bubble_21_left  = 0x7f01002a;
        public static int vs_bubble_21_right = 0x7f01002b;
        public static int vs_bubble_22_left  = 0x7f01002c;
        public static int vs_bubble_22_right = 0x7f01002d;
        public static int vs_bubble_23_left  = 0x7f01002e;
        public static int vs_bubble_23_right = 0x7f01002f;
        public static int vs_bubble_24_left  = 0x7f010030;
        public static int vs_bubble_24_right = 0x7f010031;
        public static int redcat_launcher_foreground = 0x7f010000;
        public static int redcat_logo                = 0x7f010001;

        private drawable() {}
    }

    public static final class style {
        public static int RedCatSheet = 0x7f040000;

        private style() {}
    }
}
