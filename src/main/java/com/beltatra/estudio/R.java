package com.beltatra.estudio;

public final class R {
    private R() {}

    public static final class color {
        public static int eagle_mood_background = 0x7f0a0000;
        public static int beltatra_brand_cream = 0x7f0a0001;
        public static int beltatra_brand_mist = 0x7f0a0002;
        public static int beltatra_petroleo = 0x7f0a0003;

        private color() {}
    }

    public static final class drawable {
        public static int eagle_launcher_angry = 0x7f020000;
        public static int eagle_launcher_asleep = 0x7f020001;
        public static int eagle_launcher_calm = 0x7f020002;
        public static int eagle_launcher_happy = 0x7f020003;
        public static int eagle_launcher_love = 0x7f020004;
        public static int eagle_launcher_nostalgic = 0x7f020005;
        public static int eagle_launcher_scared = 0x7f020006;
        public static int eagle_mood_angry = 0x7f020007;
        public static int eagle_mood_asleep = 0x7f020008;
        public static int eagle_mood_background = 0x7f020009;
        public static int eagle_mood_calm = 0x7f02000a;
        public static int eagle_mood_clock_background = 0x7f02000b;
        public static int eagle_mood_fire = 0x7f02000c;
        public static int eagle_mood_happy = 0x7f02000d;
        public static int eagle_mood_love = 0x7f02000e;
        public static int eagle_mood_nostalgic = 0x7f02000f;
        public static int eagle_mood_scared = 0x7f020010;
        public static int gracie_notification = 0x7f020011;
        public static int gracie_widget_angry = 0x7f020012;
        public static int gracie_widget_asleep = 0x7f020013;
        public static int gracie_widget_face = 0x7f020014;
        public static int gracie_widget_happy = 0x7f020015;
        public static int gracie_widget_love = 0x7f020016;
        public static int gracie_widget_scared = 0x7f020017;
        public static int icon_beltatra = 0x7f020018;
        public static int beltatra_brand_badge = 0x7f020019;
        public static int beltatra_brand_face = 0x7f02001a;
        public static int beltatra_brand_pluma = 0x7f02001b;
        public static int beltatra_exit_background = 0x7f02001c;
        public static int beltatra_exit_primary = 0x7f02001d;
        public static int beltatra_exit_secondary = 0x7f02001e;

        private drawable() {}
    }

    public static final class id {
        public static int eagle_mood_clock = 0x7f030000;
        public static int eagle_mood_face = 0x7f030001;
        public static int eagle_mood_face_tall = 0x7f030002;
        public static int eagle_mood_fire = 0x7f030003;
        public static int eagle_mood_root = 0x7f030004;
        public static int eagle_mood_word = 0x7f030005;
        public static int eagle_streak_days = 0x7f030006;
        public static int eagle_streak_label = 0x7f030007;
        public static int eagle_streak_lessons = 0x7f030008;
        public static int eagle_streak_status = 0x7f030009;
        public static int eagle_word_meaning = 0x7f03000a;
        public static int eagle_word_polish = 0x7f03000b;
        public static int eagle_word_pronunciation = 0x7f03000c;
        public static int gracie_word_face = 0x7f03000d;
        public static int gracie_word_face_tall = 0x7f03000e;
        public static int gracie_word_practice = 0x7f03000f;
        public static int gracie_word_root = 0x7f030010;
        public static int gracie_word_title = 0x7f030011;
        public static int beltatra_exit_heading = 0x7f030012;
        public static int beltatra_exit_leave = 0x7f030013;
        public static int beltatra_exit_stay = 0x7f030014;
        public static int beltatra_launch_face = 0x7f030015;
        public static int beltatra_launch_status = 0x7f030016;
        public static int beltatra_launch_wordmark = 0x7f030017;

        private id() {}
    }

    public static final class layout {
        public static int eagle_mood_widget = 0x7f040000;
        public static int gracie_word_widget = 0x7f040001;
        public static int beltatra_exit = 0x7f040002;
        public static int beltatra_start = 0x7f040003;

        private layout() {}
    }

    public static final class mipmap {
        public static int eagle_icon_angry = 0x7f050000;
        public static int eagle_icon_asleep = 0x7f050001;
        public static int eagle_icon_calm = 0x7f050002;
        public static int eagle_icon_happy = 0x7f050003;
        public static int eagle_icon_love = 0x7f050004;
        public static int eagle_icon_nostalgic = 0x7f050005;
        public static int eagle_icon_scared = 0x7f050006;

        private mipmap() {}
    }

    public static final class plurals {
        public static int eagle_streak_days = 0x7f060000;
        public static int eagle_streak_lessons_today = 0x7f060001;

        private plurals() {}
    }

    public static final class string {
        public static int app_name = 0x7f070000;
        public static int eagle_mood_angry = 0x7f070001;
        public static int eagle_mood_asleep = 0x7f070002;
        public static int eagle_mood_calm = 0x7f070003;
        public static int eagle_mood_countdown = 0x7f070004;
        public static int eagle_mood_happy = 0x7f070005;
        public static int eagle_mood_love = 0x7f070006;
        public static int eagle_mood_nostalgic = 0x7f070007;
        public static int eagle_mood_scared = 0x7f070008;
        public static int eagle_mood_widget = 0x7f070009;
        public static int eagle_streak_compact = 0x7f07000a;
        public static int eagle_streak_done = 0x7f07000b;
        public static int eagle_streak_label = 0x7f07000c;
        public static int eagle_streak_last_hour = 0x7f07000d;
        public static int eagle_streak_pending = 0x7f07000e;
        public static int eagle_streak_preview = 0x7f07000f;
        public static int eagle_streak_restart = 0x7f070010;
        public static int eagle_streak_risk = 0x7f070011;
        public static int eagle_word_sound = 0x7f070012;
        public static int gracie_widget_practice = 0x7f070013;
        public static int gracie_word_title = 0x7f070014;
        public static int gracie_word_widget = 0x7f070015;
        public static int beltatra_brand_eagle = 0x7f070016;
        public static int beltatra_brand_name = 0x7f070017;
        public static int beltatra_exit_leave = 0x7f070018;
        public static int beltatra_exit_message = 0x7f070019;
        public static int beltatra_exit_stay = 0x7f07001a;
        public static int beltatra_exit_title = 0x7f07001b;
        public static int beltatra_loading_label = 0x7f07001c;
        public static int beltatra_loading_retry = 0x7f07001d;

        private string() {}
    }

    public static final class style {
        public static int Theme_BELTATRA = 0x7f080000;
        public static int Theme_BELTATRA_Base = 0x7f080001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f090000;
        public static int eagle_mood_widget = 0x7f090001;
        public static int gracie_word_widget = 0x7f090002;

        private xml() {}
    }
}
