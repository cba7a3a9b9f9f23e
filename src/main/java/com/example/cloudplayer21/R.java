package com.example.cloudplayer21;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int purple_200 = 0x7f0602fe;
        public static int purple_500 = 0x7f0602ff;
        public static int purple_700 = 0x7f060300;
        public static int teal_200 = 0x7f06030d;
        public static int teal_700 = 0x7f06030e;
        public static int white = 0x7f060311;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 0x7f0700b3;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800e0;
        public static int ic_launcher_foreground = 0x7f0800e1;

        private drawable() {
        }
    }

    public static final class id {
        public static int FirstFragment = 0x7f0a0005;
        public static int SecondFragment = 0x7f0a000d;
        public static int action_FirstFragment_to_SecondFragment = 0x7f0a0036;
        public static int action_SecondFragment_to_FirstFragment = 0x7f0a0037;
        public static int action_settings = 0x7f0a0048;
        public static int button_first = 0x7f0a006a;
        public static int button_second = 0x7f0a006b;
        public static int debug_button = 0x7f0a0094;
        public static int debug_container = 0x7f0a0095;
        public static int debug_text = 0x7f0a0096;
        public static int device_id_text = 0x7f0a00a2;
        public static int image_view = 0x7f0a011d;
        public static int nav_graph = 0x7f0a0174;
        public static int nav_host_fragment_content_main = 0x7f0a0176;
        public static int player_view = 0x7f0a01aa;
        public static int textview_first = 0x7f0a021e;
        public static int textview_second = 0x7f0a021f;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int content_main = 0x7f0d001d;
        public static int fragment_first = 0x7f0d0038;
        public static int fragment_second = 0x7f0d0039;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 0x7f0f0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 0x7f110000;

        private navigation() {
        }
    }

    public static final class string {
        public static int action_settings = 0x7f13001b;
        public static int app_name = 0x7f13001d;
        public static int first_fragment_label = 0x7f13006b;
        public static int hello_first_fragment = 0x7f13006c;
        public static int hello_second_fragment = 0x7f13006d;
        public static int next = 0x7f1300d7;
        public static int previous = 0x7f1300dd;
        public static int second_fragment_label = 0x7f1300e2;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CloudPlayer21 = 0x7f140246;
        public static int Theme_CloudPlayer21_AppBarOverlay = 0x7f140247;
        public static int Theme_CloudPlayer21_NoActionBar = 0x7f140248;
        public static int Theme_CloudPlayer21_PopupOverlay = 0x7f140249;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f160000;
        public static int data_extraction_rules = 0x7f160001;

        private xml() {
        }
    }
}
