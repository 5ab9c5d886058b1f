package com.dallara.spplayer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner              = 2131230799;
        public static int icon                = 2131230893;
        public static int splash_icon         = 2131230907;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher         = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int app_name            = 2131820572;
    }

    public static final class style {
        private style() {}

        public static int Theme_SPPlayer      = 2131886388;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths          = 2132017152;
    }
}
