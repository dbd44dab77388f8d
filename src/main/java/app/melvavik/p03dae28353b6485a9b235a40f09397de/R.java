package app.melvavik.p03dae28353b6485a9b235a40f09397de;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428, title_activity_main = 2131558441, package_name = 2131558438,
                custom_url_scheme = 2131558436;
        private string() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2131034168, overlay_border = 2131034184,
                overlay_foreground = 2131034185, overlay_surface = 2131034190,
                overlay_terminal = 2131034191, overlay_scrim_clear = 2131034189, overlay_primary = 2131034188,
                overlay_on_primary = 2131034187, overlay_active = 2131034183, overlay_muted = 2131034186;
        private color() {}
    }
    public static final class drawable {
        public static int algohost_launcher = 2131165264, ic_launcher_background = 2131165281,
                ic_launcher_foreground = 2131165282, ic_overlay_robot = 2131165283, splash = 2131165298;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864, ic_launcher_round = 2131492866, ic_launcher_foreground = 2131492865;
        private mipmap() {}
    }
    public static final class layout { public static int activity_main = 2131427356; private layout() {} }
    public static final class style {
        public static int AppTheme = 2131623941, AppTheme_NoActionBar = 2131623942,
                AppTheme_NoActionBarLaunch = 2131623943;
        private style() {}
    }
    public static final class xml { public static int config = 2131755008, file_paths = 2131755009; private xml() {} }
}
