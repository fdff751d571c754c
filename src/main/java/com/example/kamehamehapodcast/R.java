package com.example.kamehamehapodcast;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_foreground = 2131165279;
        public static int ic_notification = 2131165280;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {
        }
    }

    public static final class id {
        public static int textView = 2131230899;

        private id() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034166;
        public static int nav_black = 2131034179;
        public static int purple_200 = 2131034191;
        public static int purple_500 = 2131034192;
        public static int purple_700 = 2131034193;
        public static int statusbar_303030 = 2131034200;
        public static int teal_200 = 2131034207;
        public static int teal_700 = 2131034208;
        public static int white = 2131034213;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_KamehamehaPodcast = 2131624211;

        private style() {
        }
    }
}
