package cn.daltelix.hengjian.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int launcher_blue = 0x7f030004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_arrow_upward = 0x7f050000;
        public static int ic_content_copy = 0x7f050007;
        public static int ic_launcher_foreground = 0x7f050008;
        public static int ic_notification_email = 0x7f050009;
        public static int ic_photo_camera = 0x7f05000a;
        public static int ic_thumb_down = 0x7f05000b;
        public static int ic_visibility = 0x7f05000c;
        public static int ic_visibility_off = 0x7f05000d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Hengjian = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
    }
}
