package com.fenvevia.externalvoicebroadcast;

public final class R {
    private R() {
    }

    public static final class array {
        public static int preset_card_animations = 0x7f030000;
        public static int preset_card_backgrounds = 0x7f030001;
        public static int preset_card_descriptions = 0x7f030002;
        public static int preset_card_names = 0x7f030003;
        public static int preset_card_sound_names = 0x7f030004;
        public static int preset_card_tips = 0x7f030005;

        private array() {
        }
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int color_divider = 0x7f060101;
        public static int color_sec_text = 0x7f060102;
        public static int color_sec_text_active = 0x7f060103;
        public static int dark_blue = 0x7f060104;
        public static int light_blue = 0x7f060135;
        public static int normal_button_text = 0x7f06033e;
        public static int sec_button_text = 0x7f06034b;
        public static int white = 0x7f0603c1;

        private color() {
        }
    }

    public static final class dimen {
        public static int sound_effect_first_item_margin = 0x7f0703cc;
        public static int sound_effect_item_spacing = 0x7f0703cd;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int button_background_active = 0x7f0800df;
        public static int button_background_active_pressed = 0x7f0800e0;
        public static int button_background_default = 0x7f0800e1;
        public static int button_background_default_pressed = 0x7f0800e2;
        public static int button_background_selector = 0x7f0800e3;
        public static int card_background_pressed = 0x7f0800e6;
        public static int ic_launcher_background = 0x7f0800f0;
        public static int ic_launcher_foreground = 0x7f0800f1;
        public static int ic_mic = 0x7f0800f5;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_text = 0x7f090059;
        public static int btn_delete = 0x7f09005b;
        public static int card_animation = 0x7f090076;
        public static int external_voice_button = 0x7f0900c4;
        public static int external_voice_layout = 0x7f0900c5;
        public static int play_animation = 0x7f090167;
        public static int sound_effect_recycler_view = 0x7f0901b3;
        public static int subtitle = 0x7f0901cc;
        public static int title = 0x7f0901f8;
        public static int voice_button_ic = 0x7f09021c;
        public static int voice_button_text = 0x7f09021d;
        public static int voice_button_tips = 0x7f09021e;
        public static int wave = 0x7f09021f;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int card_sound_item = 0x7f0c004d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_bird = 0x7f0e0000;
        public static int ic_cat = 0x7f0e0001;
        public static int ic_comity = 0x7f0e0002;
        public static int ic_dog = 0x7f0e0003;
        public static int ic_duck = 0x7f0e0004;
        public static int ic_explode = 0x7f0e0005;
        public static int ic_firecrackers = 0x7f0e0006;
        public static int ic_hb = 0x7f0e0007;
        public static int ic_he = 0x7f0e0008;
        public static int ic_launcher = 0x7f0e0009;
        public static int ic_princess = 0x7f0e000a;
        public static int ic_reply_comity = 0x7f0e000b;
        public static int ic_whistle = 0x7f0e000c;
        public static int preset_default_bg = 0x7f0e000d;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int effect_bird = 0x7f100000;
        public static int effect_cat = 0x7f100001;
        public static int effect_comity = 0x7f100002;
        public static int effect_dog = 0x7f100003;
        public static int effect_duck = 0x7f100004;
        public static int effect_fart = 0x7f100005;
        public static int effect_firecrackers = 0x7f100006;
        public static int effect_get_in_the_car = 0x7f100007;
        public static int effect_hb = 0x7f100008;
        public static int effect_he = 0x7f100009;
        public static int effect_reply_comity = 0x7f10000a;
        public static int effect_whistle = 0x7f10000b;

        private raw() {
        }
    }

    public static final class string {
        public static int app_affirm = 0x7f11001c;
        public static int app_name = 0x7f11001d;
        public static int available_5km = 0x7f11001f;
        public static int best_wishes = 0x7f110020;
        public static int best_wishes_desc = 0x7f110021;
        public static int bird = 0x7f110022;
        public static int cat = 0x7f110031;
        public static int dog = 0x7f11003c;
        public static int duck = 0x7f11003d;
        public static int explode = 0x7f110040;
        public static int external_voice = 0x7f110042;
        public static int firecrackers = 0x7f110045;
        public static int happy_birthday = 0x7f110046;
        public static int happy_birthday_desc = 0x7f110047;
        public static int princess_get_in_car = 0x7f1100af;
        public static int sound_effect_original = 0x7f1100b6;
        public static int thank_you = 0x7f1100b8;
        public static int thank_you_desc = 0x7f1100b9;
        public static int tips_in_external_voice = 0x7f1100ba;
        public static int tips_in_music_outside = 0x7f1100bb;
        public static int tips_in_over_speed = 0x7f1100bc;
        public static int tips_in_over_zero_speed = 0x7f1100bd;
        public static int tips_in_phone = 0x7f1100be;
        public static int tips_in_voice = 0x7f1100bf;
        public static int tips_not_in_gear_P = 0x7f1100c0;
        public static int voice_button_tips = 0x7f1100c1;
        public static int whistle = 0x7f1100c2;
        public static int yield_to_pedestrians = 0x7f1100c3;
        public static int yield_to_pedestrians_desc = 0x7f1100c4;

        private string() {
        }
    }

    public static final class style {
        public static int integrateUiStyle = 0x7f12065f;

        private style() {
        }
    }
}
