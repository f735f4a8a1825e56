package com.fenvevia.animation;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int activity_close_enter_tluc = 2130771980;
        public static int activity_close_exit_tluc = 2130771981;
        public static int activity_open_enter_tluc = 2130771982;
        public static int activity_open_exit_tluc = 2130771983;
        public static int byd_interpolator_accelerate = 2130771998;
        public static int byd_interpolator_decelerate = 2130771999;
        public static int byd_interpolator_linear = 2130772000;
        public static int byd_interpolator_overshot = 2130772001;
        public static int byd_interpolator_sharp = 2130772002;
        public static int byd_interpolator_standard = 2130772003;
        public static int byd_platform_alert_dialog_enter = 2130772004;
        public static int byd_platform_alert_dialog_exit = 2130772005;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int byd_spring_anim_negative_start_velocity = 2131165538;
        public static int byd_spring_anim_positive_start_velocity = 2131165539;
    }

    public static final class integer {
        private integer() {
        }

        public static int sys_duration_extra_short_1 = 2131361862;
        public static int sys_duration_extra_short_2 = 2131361863;
        public static int sys_duration_long_1 = 2131361864;
        public static int sys_duration_long_2 = 2131361865;
        public static int sys_duration_long_3 = 2131361866;
        public static int sys_duration_long_4 = 2131361867;
        public static int sys_duration_medium_1 = 2131361868;
        public static int sys_duration_medium_2 = 2131361869;
        public static int sys_duration_short_1 = 2131361870;
        public static int sys_duration_short_2 = 2131361871;
        public static int sys_duration_standard = 2131361872;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int BydRecyclerView_android_orientation = 0;
        public static int BydRecyclerView[] = {16842948};
    }
}
