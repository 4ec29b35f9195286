package org.velneto.beedjis;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}

        public static int slide_in_left = 0x7f010000;
        public static int slide_in_right = 0x7f010001;
        public static int slide_out_left = 0x7f010002;
        public static int slide_out_right = 0x7f010003;
    }
    public static final class color {
        private color() {}

        public static int base_100 = 0x7f020000;
        public static int base_200 = 0x7f020001;
        public static int base_300 = 0x7f020002;
        public static int base_content = 0x7f020003;
        public static int base_content_muted = 0x7f020004;
        public static int brand_outbound = 0x7f020005;
        public static int brand_primary = 0x7f020006;
        public static int brand_primary_text = 0x7f020007;
        public static int brand_secondary = 0x7f020008;
        public static int button_face = 0x7f020009;
        public static int button_normal = 0x7f02000a;
        public static int error = 0x7f02000b;
        public static int error_ground = 0x7f02000c;
        public static int error_strong = 0x7f02000d;
        public static int info = 0x7f02000e;
        public static int info_ink = 0x7f02000f;
        public static int journal_asked = 0x7f020010;
        public static int journal_done = 0x7f020011;
        public static int journal_failed = 0x7f020012;
        public static int journal_said = 0x7f020013;
        public static int journal_warned = 0x7f020014;
        public static int launcher_ground = 0x7f020015;
        public static int menu_face = 0x7f020016;
        public static int primary_content = 0x7f020017;
        public static int text_primary = 0x7f020018;
        public static int token_orange = 0x7f020019;
        public static int verdict_broken = 0x7f02001a;
        public static int verdict_broken_ink = 0x7f02001b;
        public static int verdict_certified = 0x7f02001c;
        public static int verdict_certified_ink = 0x7f02001d;
        public static int verdict_expired = 0x7f02001e;
        public static int verdict_expired_ink = 0x7f02001f;
        public static int verdict_revoked = 0x7f020020;
        public static int verdict_revoked_ink = 0x7f020021;
        public static int verdict_uncertified = 0x7f020022;
        public static int verdict_uncertified_ink = 0x7f020023;
        public static int verdict_unknown = 0x7f020024;
        public static int verdict_unknown_ink = 0x7f020025;
    }
    public static final class dimen {
        private dimen() {}

        public static int radius_box = 0x7f030000;
    }
    public static final class drawable {
        private drawable() {}

        public static int arrow_back = 0x7f040000;
        public static int menu_face = 0x7f040001;
        public static int wordmark = 0x7f040002;
    }
    public static final class integer {
        private integer() {}

        public static int step_ms = 0x7f050000;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f060000;
        public static int ic_launcher_foreground = 0x7f060001;
    }
    public static final class plurals {
        private plurals() {}

        public static int stats_certified = 0x7f070000;
        public static int total = 0x7f070001;
    }
    public static final class string {
        private string() {}

        public static int about_copyright = 0x7f080000;
        public static int about_licence = 0x7f080001;
        public static int about_licence_body = 0x7f080002;
        public static int about_source = 0x7f080003;
        public static int about_version = 0x7f080004;
        public static int about_what = 0x7f080005;
        public static int app_name = 0x7f080006;
        public static int column_count = 0x7f080007;
        public static int column_date = 0x7f080008;
        public static int column_djis_provisional = 0x7f080009;
        public static int column_djis_to_create = 0x7f08000a;
        public static int column_euros = 0x7f08000b;
        public static int column_year = 0x7f08000c;
        public static int conf_language = 0x7f08000d;
        public static int conf_language_note = 0x7f08000e;
        public static int conf_theme = 0x7f08000f;
        public static int conf_title = 0x7f080010;
        public static int foodjis_none = 0x7f080011;
        public static int foodjis_not_asked = 0x7f080012;
        public static int foodjis_said = 0x7f080013;
        public static int foodjis_silent = 0x7f080014;
        public static int group_certified = 0x7f080015;
        public static int group_not_certified = 0x7f080016;
        public static int journal_held = 0x7f080017;
        public static int journal_intro = 0x7f080018;
        public static int journal_month = 0x7f080019;
        public static int journal_none = 0x7f08001a;
        public static int key_too_old = 0x7f08001b;
        public static int key_unknown = 0x7f08001c;
        public static int language_name = 0x7f08001d;
        public static int lookup_another = 0x7f08001e;
        public static int lookup_asking = 0x7f08001f;
        public static int lookup_failed = 0x7f080020;
        public static int lookup_fewer = 0x7f080021;
        public static int lookup_go = 0x7f080022;
        public static int lookup_hint = 0x7f080023;
        public static int lookup_intro = 0x7f080024;
        public static int lookup_key = 0x7f080025;
        public static int lookup_mine = 0x7f080026;
        public static int lookup_no_address = 0x7f080027;
        public static int lookup_no_contribution = 0x7f080028;
        public static int mine_no_address = 0x7f080029;
        public static int mine_none = 0x7f08002a;
        public static int news_0_0_1 = 0x7f08002b;
        public static int news_0_0_2 = 0x7f08002c;
        public static int news_title = 0x7f08002d;
        public static int row_contributions = 0x7f08002e;
        public static int row_journal = 0x7f08002f;
        public static int row_stats = 0x7f080030;
        public static int stats_all = 0x7f080031;
        public static int stats_contributions = 0x7f080032;
        public static int stats_members = 0x7f080033;
        public static int stats_to_come = 0x7f080034;
        public static int theme_dark = 0x7f080035;
        public static int theme_light = 0x7f080036;
        public static int theme_system = 0x7f080037;
    }
    public static final class style {
        private style() {}

        public static int Base_Theme_Beedjis = 0x7f090000;
        public static int BeedjisPlatform = 0x7f090001;
        public static int BeedjisPlatformDialog = 0x7f090002;
        public static int BeedjisPlatformOverflow = 0x7f090003;
        public static int BeedjisPlatformOverlay = 0x7f090004;
        public static int BeedjisPlatformPopup = 0x7f090005;
        public static int Theme_Beedjis = 0x7f090006;
        public static int Theme_Beedjis_ActionBar = 0x7f090007;
        public static int Theme_Beedjis_ActionBar_Overlay = 0x7f090008;
        public static int Theme_Beedjis_ActionBar_Title = 0x7f090009;
        public static int Theme_Beedjis_Dialog = 0x7f09000a;
        public static int Theme_Beedjis_OverflowMenu = 0x7f09000b;
        public static int Theme_Beedjis_PopupMenu = 0x7f09000c;
        public static int Theme_Beedjis_PopupOverlay = 0x7f09000d;
    }
}
