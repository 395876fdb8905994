package com.example.cmplibrary;

public final class R {

    private R() {
    }

    public static final class id {
        public static int accept_all_btn = 2131361818;
        public static int cancel_btn = 2131362056;
        public static int description_scrollview = 2131362221;
        public static int msg_body_tv = 2131362766;
        public static int native_message_v6 = 2131362798;
        public static int reject_all_btn = 2131363092;
        public static int show_options_btn = 2131363290;
        public static int title_tv = 2131363449;

        private id() {
        }
    }

    public static final class layout {
        public static int sample_native_message_v6 = 2131558790;

        private layout() {
        }
    }

    public static final class string {
        public static int agree_label = 2131951710;
        public static int cancel_label = 2131951773;
        public static int default_message_body = 2131951907;
        public static int default_title = 2131951909;
        public static int reject_all_label = 2131952570;
        public static int show_options_label = 2131952727;

        private string() {
        }
    }
}
