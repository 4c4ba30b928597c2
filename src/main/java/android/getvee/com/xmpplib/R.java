package android.getvee.com.xmpplib;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131492884;
        public static final int colorPrimary = 2131492892;
        public static final int colorPrimaryDark = 2131492893;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230825;
        public static final int activity_vertical_margin = 2131230881;
        public static final int fab_margin = 2131230944;

        private dimen() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903120;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131165239;
        public static final int app_name = 2131165259;

        private string() {
        }
    }
}
