package com.lantatra.f4.bbm.an;

public final class R {
    public static final class anim {
        public static final int fadeout=0x7f040000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int abep=0x7f020000;
        public static final int ap_clip=0x7f020001;
        public static final int ap_shape=0x7f020002;
        public static final int back=0x7f020003;
        public static final int border=0x7f020004;
        public static final int border_touchend=0x7f020005;
        public static final int border_touchstart=0x7f020006;
        public static final int bp_clip=0x7f020007;
        public static final int bp_shape=0x7f020008;
        public static final int clanbattle=0x7f020009;
        public static final int clanbattle_1=0x7f02000a;
        public static final int clanbattle_2=0x7f02000b;
        public static final int clanbattle_3=0x7f02000c;
        public static final int ex_clip=0x7f02000d;
        public static final int ex_shape=0x7f02000e;
        public static final int f4samurai=0x7f02000f;
        public static final int font_g=0x7f020010;
        public static final int font_g_0=0x7f020011;
        public static final int font_g_1=0x7f020012;
        public static final int font_g_2=0x7f020013;
        public static final int font_g_3=0x7f020014;
        public static final int font_g_4=0x7f020015;
        public static final int font_g_5=0x7f020016;
        public static final int font_g_6=0x7f020017;
        public static final int font_g_7=0x7f020018;
        public static final int font_g_8=0x7f020019;
        public static final int font_g_9=0x7f02001a;
        public static final int font_r=0x7f02001b;
        public static final int font_r_0=0x7f02001c;
        public static final int font_r_1=0x7f02001d;
        public static final int font_r_2=0x7f02001e;
        public static final int font_r_3=0x7f02001f;
        public static final int font_r_4=0x7f020020;
        public static final int font_r_5=0x7f020021;
        public static final int font_r_6=0x7f020022;
        public static final int font_r_7=0x7f020023;
        public static final int font_r_8=0x7f020024;
        public static final int font_r_9=0x7f020025;
        public static final int font_s=0x7f020026;
        public static final int font_s_0=0x7f020027;
        public static final int font_s_1=0x7f020028;
        public static final int font_s_2=0x7f020029;
        public static final int font_s_3=0x7f02002a;
        public static final int font_s_4=0x7f02002b;
        public static final int font_s_5=0x7f02002c;
        public static final int font_s_6=0x7f02002d;
        public static final int font_s_7=0x7f02002e;
        public static final int font_s_8=0x7f02002f;
        public static final int font_s_9=0x7f020030;
        public static final int gacha=0x7f020031;
        public static final int gacha_touchend=0x7f020032;
        public static final int gacha_touchstart=0x7f020033;
        public static final int gauge_base=0x7f020034;
        public static final int header_base=0x7f020035;
        public static final int ic_launcher=0x7f020036;
        public static final int icon=0x7f020037;
        public static final int info_m=0x7f020038;
        public static final int info_s=0x7f020039;
        public static final int menu=0x7f02003a;
        public static final int menu_touchend=0x7f02003b;
        public static final int menu_touchstart=0x7f02003c;
        public static final int mypage=0x7f02003d;
        public static final int mypage_touchend=0x7f02003e;
        public static final int mypage_touchstart=0x7f02003f;
        public static final int quest=0x7f020040;
        public static final int quest_touchend=0x7f020041;
        public static final int quest_touchstart=0x7f020042;
        public static final int sega=0x7f020043;
        public static final int spacer=0x7f020044;
        public static final int view_head=0x7f020045;
        public static final int view_tail=0x7f020046;
        public static final int wait_01=0x7f020047;
        public static final int wait_02=0x7f020048;
        public static final int wait_03=0x7f020049;
        public static final int wait_04=0x7f02004a;
        public static final int wait_bg=0x7f02004b;
    }
    public static final class id {
        public static final int action_settings=0x7f0b000e;
        public static final int bottomSpacer=0x7f0b0003;
        public static final int footerSurfaceView=0x7f0b0005;
        public static final int frameLayout1=0x7f0b0001;
        public static final int headerSurfaceView=0x7f0b0004;
        public static final int imageView1=0x7f0b0000;
        public static final int imageView2=0x7f0b0006;
        public static final int maskLayout=0x7f0b0008;
        public static final int menu_settings=0x7f0b000d;
        public static final int textViewConstant=0x7f0b000c;
        public static final int textViewFiles=0x7f0b000b;
        public static final int topSpacer=0x7f0b0002;
        public static final int videoView1=0x7f0b000a;
        public static final int view1=0x7f0b0009;
        public static final int webView1=0x7f0b0007;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090000;
    }
    public static final class layout {
        public static final int activity_logo_f4=0x7f030000;
        public static final int activity_logo_sega=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_movie=0x7f030003;
        public static final int activity_wait=0x7f030004;
    }
    public static final class menu {
        public static final int activity_main=0x7f0a0000;
        public static final int logo=0x7f0a0001;
        public static final int logo_f4=0x7f0a0002;
        public static final int main=0x7f0a0003;
        public static final int movie=0x7f0a0004;
        public static final int opening_movie=0x7f0a0005;
        public static final int wait=0x7f0a0006;
    }
    public static final class raw {
        public static final int bgm_boss=0x7f050000;
        public static final int bgm_clacon=0x7f050001;
        public static final int bgm_clacon02=0x7f050002;
        public static final int bgm_gacha=0x7f050003;
        public static final int bgm_main=0x7f050004;
        public static final int bgm_main02=0x7f050005;
        public static final int bgm_quest=0x7f050006;
        public static final int bgm_quest02=0x7f050007;
        public static final int bgm_weekquest=0x7f050008;
        public static final int first=0x7f050009;
        public static final int opening=0x7f05000a;
        public static final int se_battle_command=0x7f05000b;
        public static final int se_battle_critical_attack=0x7f05000c;
        public static final int se_battle_death_attack=0x7f05000d;
        public static final int se_battle_end=0x7f05000e;
        public static final int se_battle_normal_attack=0x7f05000f;
        public static final int se_battle_pierce_attack=0x7f050010;
        public static final int se_battle_skill=0x7f050011;
        public static final int se_boss_alert=0x7f050012;
        public static final int se_boss_lose=0x7f050013;
        public static final int se_boss_win=0x7f050014;
        public static final int se_buy=0x7f050015;
        public static final int se_card_shaffle=0x7f050016;
        public static final int se_clacon_attackstart=0x7f050017;
        public static final int se_clacon_count=0x7f050018;
        public static final int se_clacon_damage=0x7f050019;
        public static final int se_clacon_remaining=0x7f05001a;
        public static final int se_clacon_start=0x7f05001b;
        public static final int se_combo1=0x7f05001c;
        public static final int se_combo2=0x7f05001d;
        public static final int se_combo3=0x7f05001e;
        public static final int se_custom_lift=0x7f05001f;
        public static final int se_custom_open=0x7f050020;
        public static final int se_gacha_draw=0x7f050021;
        public static final int se_gacha_roll=0x7f050022;
        public static final int se_login_get=0x7f050023;
        public static final int se_login_open=0x7f050024;
        public static final int se_pointup=0x7f050025;
        public static final int se_quest_attack=0x7f050026;
        public static final int se_quest_clear=0x7f050027;
        public static final int se_quest_exnyul=0x7f050028;
        public static final int se_quest_explosion=0x7f050029;
        public static final int se_quest_icon=0x7f05002a;
        public static final int se_quest_stage_clear=0x7f05002b;
        public static final int se_quest_start=0x7f05002c;
        public static final int se_stage_list=0x7f05002d;
        public static final int se_start_propeller=0x7f05002e;
        public static final int se_strong_count=0x7f05002f;
        public static final int se_sys_cancel=0x7f050030;
        public static final int se_sys_get_disk=0x7f050031;
        public static final int se_sys_get_item=0x7f050032;
        public static final int se_sys_kettei=0x7f050033;
        public static final int se_sys_level_up=0x7f050034;
        public static final int se_sys_ng=0x7f050035;
        public static final int se_sys_noact=0x7f050036;
        public static final int se_sys_select=0x7f050037;
        public static final int se_training_count=0x7f050038;
        public static final int se_training_effect=0x7f050039;
        public static final int sys_cancel3=0x7f05003a;
    }
    public static final class string {
        public static final int action_settings=0x7f070004;
        public static final int app_name=0x7f070000;
        public static final int button_purchase_no=0x7f070019;
        public static final int button_purchase_yes=0x7f070018;
        public static final int confirm_purchase_format=0x7f070013;
        public static final int hello_world=0x7f070001;
        public static final int menu_settings=0x7f070002;
        public static final int message_cache_cleared=0x7f070017;
        public static final int message_cannot_purchase=0x7f070014;
        public static final int message_navigation_error=0x7f07000e;
        public static final int message_network_error=0x7f07000d;
        public static final int message_purchase_cancelled=0x7f070010;
        public static final int message_purchase_failed=0x7f07000f;
        public static final int message_purchase_fatal_error=0x7f070011;
        public static final int message_purchase_succeeded=0x7f070012;
        public static final int message_reward_duplicate_code=0x7f07000a;
        public static final int message_reward_invalid_code=0x7f07000b;
        public static final int message_reward_overlimit_code=0x7f07000c;
        public static final int message_session_expired=0x7f070016;
        public static final int message_timeout=0x7f070015;
        public static final int spacer=0x7f070009;
        public static final int title_activity_logo=0x7f070005;
        public static final int title_activity_logo_f4=0x7f070006;
        public static final int title_activity_movie=0x7f070003;
        public static final int title_activity_opening_movie=0x7f070007;
        public static final int title_activity_wait=0x7f070008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int footerImage=0x7f080002;
    }
}
