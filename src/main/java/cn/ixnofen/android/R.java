package cn.ixnofen.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int device_aperdata_ego_quad = 0x7f010000;
        public static int device_selvalix_ego_dual = 0x7f010001;
        public static int device_selvalix_ego_quad = 0x7f010002;
        public static int ic_brand_logo_white = 0x7f010003;
        public static int ic_capture_check = 0x7f010004;
        public static int ic_capture_clear = 0x7f010005;
        public static int ic_capture_next = 0x7f010006;
        public static int ic_capture_task = 0x7f010007;
        public static int ic_capture_time = 0x7f010008;
        public static int ic_collector_photo = 0x7f010009;
        public static int ic_collector_video = 0x7f01000a;
        public static int ic_launcher = 0x7f01000b;
        public static int ic_password_hide = 0x7f01000c;
        public static int ic_password_show = 0x7f01000d;

        private drawable() {}
    }

    public static final class raw {
        public static int field_alarm = 0x7f020000;
        public static int field_button_due = 0x7f020001;
        public static int field_done = 0x7f020002;
        public static int field_due = 0x7f020003;
        public static int field_early = 0x7f020004;
        public static int field_ready = 0x7f020005;
        public static int field_start = 0x7f020006;
        public static int field_test = 0x7f020007;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int captcha_load_failed = 0x7f030001;
        public static int outcome_clip_range = 0x7f030002;
        public static int task_results_announcement = 0x7f030003;

        private string() {}
    }

    public static final class style {
        public static int Theme_EgoCollection = 0x7f040000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;
        public static int network_security_config = 0x7f050001;

        private xml() {}
    }
}
