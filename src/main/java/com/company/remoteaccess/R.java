package com.company.remoteaccess;

public final class R {

    private R() { }

    public static final class color {
        public static int ic_launcher_background = 2131034214;

        public static int primary = 2131034875;
        public static int primary_dark = 2131034876;
        public static int accent = 2131034137;
        public static int tab_bar = 2131034897;
        public static int tab_text = 2131034900;
        public static int tab_text_selected = 2131034901;
        public static int tab_indicator = 2131034898;
        public static int tab_ripple = 2131034899;
        public static int card_normal = 2131034157;
        public static int card_group = 2131034156;
        public static int dot_green = 2131034205;
        public static int dot_red = 2131034206;
        public static int dot_blue = 2131034204;
        public static int group_header = 2131034211;
        public static int param_t = 2131034874;
        public static int param_ph = 2131034872;
        public static int param_cl = 2131034868;
        public static int param_rx = 2131034873;
        public static int param_flow = 2131034870;
        public static int param_muted = 2131034871;
        public static int param_divider = 2131034869;
        public static int white = 2131034904;

        private color() { }
    }

    public static final class dimen {
        public static int param_col_min = 2131100437;
        public static int param_col_gap = 2131100436;
        public static int param_status_min = 2131100438;

        private dimen() { }
    }

    public static final class drawable {
        public static int freshness_dot = 2131165318;
        public static int ic_add = 2131165319;
        public static int ic_stat_alarm = 2131165338;
        public static int param_divider = 2131165411;

        private drawable() { }
    }

    public static final class id {
        public static int etLocalName = 2131230907;
        public static int etName = 2131230908;
        public static int etObject = 2131230909;
        public static int etSerial = 2131230910;
        public static int etStationCode = 2131230911;
        public static int etStationSerial = 2131230912;
        public static int fabAdd = 2131230916;
        public static int listPanel = 2131230975;
        public static int loadingOverlay = 2131230977;
        public static int loginPanel = 2131230978;
        public static int pager = 2131231078;
        public static int progress = 2131231094;
        public static int recyclerView = 2131231100;
        public static int swipeRefresh = 2131231170;
        public static int tabLayout = 2131231171;
        public static int tvEmpty = 2131231218;
        public static int tvFreshness = 2131231219;
        public static int tvLbl1 = 2131231220;
        public static int tvLbl2 = 2131231221;
        public static int tvLbl3 = 2131231222;
        public static int tvLbl4 = 2131231223;
        public static int tvLbl5 = 2131231224;
        public static int tvLoginNote = 2131231225;
        public static int tvName = 2131231226;
        public static int tvObject = 2131231227;
        public static int tvSerial = 2131231228;
        public static int tvVal1 = 2131231229;
        public static int tvVal2 = 2131231230;
        public static int tvVal3 = 2131231231;
        public static int tvVal4 = 2131231232;
        public static int tvVal5 = 2131231233;
        public static int tvWebName = 2131231234;
        public static int webView = 2131231249;
        public static int btnLogin = 2131230819;
        public static int btnLogout = 2131230820;
        public static int alarmDot = 2131230791;
        public static int col1 = 2131230843;
        public static int col2 = 2131230844;
        public static int col3 = 2131230845;
        public static int col4 = 2131230846;
        public static int col5 = 2131230847;

        private id() { }
    }

    public static final class layout {
        public static int activity_account_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;
        public static int activity_webview = 2131427359;
        public static int dialog_add_device = 2131427376;
        public static int dialog_add_station = 2131427377;
        public static int dialog_edit_station = 2131427378;
        public static int fragment_account = 2131427379;
        public static int fragment_devices = 2131427380;
        public static int item_device = 2131427383;
        public static int item_object_header = 2131427385;
        public static int item_divider = 2131427384;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() { }
    }

    public static final class string {
        public static int action_add = 2131689509;
        public static int action_cancel = 2131689510;
        public static int action_connect = 2131689511;
        public static int action_delete = 2131689512;
        public static int action_edit = 2131689513;
        public static int action_move = 2131689514;
        public static int action_open = 2131689515;
        public static int action_rename = 2131689516;
        public static int action_save = 2131689517;
        public static int action_unlink = 2131689518;
        public static int hint_name = 2131689566;
        public static int hint_object_name = 2131689568;
        public static int hint_serial = 2131689569;
        public static int hint_station_code = 2131689570;
        public static int hint_station_serial = 2131689571;
        public static int serial_prefix = 2131689692;
        public static int app_name = 2131689525;
        public static int add_station = 2131689520;
        public static int tab_devices = 2131689703;
        public static int tab_account = 2131689702;
        public static int empty_hint = 2131689558;
        public static int hint_local_name = 2131689565;
        public static int delete_confirm = 2131689549;
        public static int add_device = 2131689519;
        public static int account_empty = 2131689499;
        public static int account_error = 2131689500;
        public static int account_session_expired = 2131689507;
        public static int delete_object_confirm = 2131689551;
        public static int view_desktop_on = 2131689706;
        public static int view_mode_desktop = 2131689708;
        public static int view_mobile_on = 2131689707;
        public static int view_mode_mobile = 2131689709;
        public static int edit_device = 2131689556;
        public static int edit_station = 2131689557;
        public static int account_login_note = 2131689503;
        public static int download_failed = 2131689552;
        public static int download_no_perm = 2131689553;
        public static int account_logout_confirm = 2131689506;
        public static int account_intro = 2131689501;
        public static int station_web_name = 2131689700;
        public static int move_hint = 2131689614;
        public static int rename_object = 2131689685;
        public static int please_wait = 2131689684;
        public static int download_saved = 2131689554;
        public static int station_code_help = 2131689698;
        public static int local_name_help = 2131689574;
        public static int confirm_change_text = 2131689545;
        public static int connecting = 2131689548;
        public static int hint_object = 2131689567;
        public static int download_started = 2131689555;
        public static int delete_object = 2131689550;
        public static int confirm_yes = 2131689547;
        public static int station_unlinked = 2131689699;
        public static int alarm_notif_title = 2131689523;
        public static int account_login_button = 2131689502;
        public static int confirm_change_title = 2131689546;
        public static int account_title = 2131689508;
        public static int station_added = 2131689697;
        public static int station_add_failed_hint = 2131689696;
        public static int confirm_change_default_action = 2131689544;
        public static int account_login_title = 2131689504;
        public static int account_logout = 2131689505;
        public static int pcu_not_available = 2131689683;
        public static int move_up = 2131689615;
        public static int station_add_failed = 2131689695;
        public static int alarm_notif_text = 2131689522;
        public static int move_down = 2131689613;
        public static int serial_copied = 2131689691;
        public static int unlink_failed = 2131689705;
        public static int alarm_channel_name = 2131689521;
        public static int required_field = 2131689686;
        public static int unlink_confirm = 2131689704;

        private string() { }
    }

    public static final class style {
        public static int Theme_PoolStyle_Splash = 2131755633;
        public static int Theme_RemoteAccess = 2131755634;

        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() { }
    }
}
