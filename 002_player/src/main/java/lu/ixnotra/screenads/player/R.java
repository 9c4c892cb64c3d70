package lu.ixnotra.screenads.player;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int info_body = 2130903040;
        public static int info_name = 2130903041;
        public static int info_panel = 2130903042;
        public static int info_pin = 2130903043;
        public static int welcome = 2130903044;
        public static int welcome_brand = 2130903045;
        public static int welcome_center = 2130903046;
        public static int welcome_ip = 2130903047;
        public static int welcome_mac = 2130903048;
        public static int welcome_message = 2130903049;
        public static int welcome_name = 2130903050;
        public static int welcome_pin = 2130903051;
        public static int welcome_pin_label = 2130903052;
    }

    public static final class layout {
        private layout() {}
        public static int info_panel = 2130968576;
        public static int welcome = 2130968577;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130837504;
        public static int panel_bg = 2130837505;
    }

    public static final class color {
        private color() {}
        public static int accent = 2130771968;
        public static int hairline = 2130771969;
        public static int ink = 2130771970;
        public static int muted = 2130771971;
        public static int panel = 2130771972;
        public static int paper = 2130771973;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131034112;
        public static int escape_cancel = 2131034113;
        public static int escape_lango = 2131034114;
        public static int escape_restart = 2131034115;
        public static int escape_settings = 2131034116;
        public static int escape_title = 2131034117;
        public static int escape_wifi = 2131034118;
        public static int info_hint = 2131034128;
        public static int info_title = 2131034129;
        public static int welcome_hint_paired = 2131034130;
        public static int welcome_open_app = 2131034131;
        public static int welcome_pin_label = 2131034132;
        public static int welcome_waiting = 2131034133;
    }

    public static final class style {
        private style() {}
        public static int Mono = 2131099648;
        public static int Player = 2131099649;
        public static int Player_Dialog = 2131099650;
    }
}
