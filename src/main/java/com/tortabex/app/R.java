package com.tortabex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int cm_green = 2131034159;
        public static int cm_ink_800 = 2131034160;
        public static int cm_ink_900 = 2131034161;
        public static int cm_ink_950 = 2131034162;
        public static int cm_red = 2131034163;
        public static int cm_yellow = 2131034164;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_shield = 2131165339;

        private drawable() {
        }
    }

    public static final class raw {
        public static int rules = 2131623936;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TortaBex = 2131755636;

        private style() {
        }
    }
}
