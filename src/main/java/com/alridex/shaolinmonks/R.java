package com.alridex.shaolinmonks;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_art = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f040000;
    }

    public static final class id {
        private id() {
        }

        public static int btn_github = 0x7f020001;
        public static int btn_youtube = 0x7f020002;
        public static int btn_donate = 0x7f020000;
    }

    public static final class layout {
        private layout() {
        }

        public static int menu_social = 0x7f030000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f050000;
        public static int github = 0x7f050004;
        public static int youtube = 0x7f050007;
        public static int donate = 0x7f050002;
        public static int credits = 0x7f050001;
        public static int port_credit = 0x7f050006;
        public static int github_url = 0x7f050005;
        public static int youtube_url = 0x7f050008;
        public static int donate_url = 0x7f050003;
    }
}
