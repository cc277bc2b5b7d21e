package com.jalrivia.focusbattle;

/** Android build resource IDs used by source compilation. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099669;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class string {
        public static int default_web_client_id = 2131492885;
        public static int gcm_defaultSenderId = 2131492890;
        public static int google_api_key = 2131492891;
        public static int google_app_id = 2131492892;
        public static int google_crash_reporting_api_key = 2131492893;
        public static int google_storage_bucket = 2131492894;
        public static int project_id = 2131492895;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130968593;

        private color() {}
    }
}
