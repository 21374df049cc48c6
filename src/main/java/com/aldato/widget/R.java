package com.aldato.widget;

public final class R {
    public static final class color {
        public static final int locker_container_image00=0x7f090049;
        public static final int locker_container_image01=0x7f09004a;
        public static final int locker_container_image02=0x7f09004b;
        public static final int bg_contact_selection_view_solid=0x7f09000c;
        public static final int bg_contact_selection_view_stroke=0x7f09000d;
        public static final int common_action_bar_splitter=0x7f09001d;
        public static final int common_signin_btn_dark_text_default=0x7f09001e;
        public static final int common_signin_btn_dark_text_disabled=0x7f09001f;
        public static final int common_signin_btn_dark_text_focused=0x7f090020;
        public static final int common_signin_btn_dark_text_pressed=0x7f090021;
        public static final int common_signin_btn_default_background=0x7f090022;
        public static final int common_signin_btn_light_text_default=0x7f090023;
        public static final int common_signin_btn_light_text_disabled=0x7f090024;
        public static final int common_signin_btn_light_text_focused=0x7f090025;
        public static final int common_signin_btn_light_text_pressed=0x7f090026;
        public static final int common_signin_btn_text_dark=0x7f09008e;
        public static final int common_signin_btn_text_light=0x7f09008f;
    }
    public static final class dimen {
        public static final int v2_card_template_text_margin_bottom=0x7f0a000f;
        public static final int v2_card_template_text_margin_left=0x7f0a0010;
        public static final int v2_default_button=0x7f0a0011;
        public static final int v2_default_button_height=0x7f0a0012;
        public static final int v2_default_card_height=0x7f0a0013;
        public static final int v2_default_head_height=0x7f0a0014;
        public static final int v2_default_margin_left=0x7f0a0016;
        public static final int v2_default_margin_right=0x7f0a0017;
        public static final int v2_default_margin_top=0x7f0a0018;
        public static final int v2_default_text_button_size=0x7f0a001a;
        public static final int v2_small_margin_left=0x7f0a001e;
        public static final int v2_small_margin_right=0x7f0a001f;
    }
    public static final class string {
        public static final int app_name=0x7f080031;
        public static final int auth_google_play_services_client_facebook_display_name=0x7f080189;
        public static final int auth_google_play_services_client_google_display_name=0x7f08018a;
        public static final int common_android_wear_notification_needs_update_text=0x7f08000d;
        public static final int common_android_wear_update_text=0x7f08000e;
        public static final int common_android_wear_update_title=0x7f08000f;
        public static final int common_google_play_services_api_unavailable_text=0x7f080010;
        public static final int common_google_play_services_enable_button=0x7f080011;
        public static final int common_google_play_services_enable_text=0x7f080012;
        public static final int common_google_play_services_enable_title=0x7f080013;
        public static final int common_google_play_services_error_notification_requested_by_msg=0x7f080014;
        public static final int common_google_play_services_install_button=0x7f080015;
        public static final int common_google_play_services_install_text_phone=0x7f080016;
        public static final int common_google_play_services_install_text_tablet=0x7f080017;
        public static final int common_google_play_services_install_title=0x7f080018;
        public static final int common_google_play_services_invalid_account_text=0x7f080019;
        public static final int common_google_play_services_invalid_account_title=0x7f08001a;
        public static final int common_google_play_services_needs_enabling_title=0x7f08001b;
        public static final int common_google_play_services_network_error_text=0x7f08001c;
        public static final int common_google_play_services_network_error_title=0x7f08001d;
        public static final int common_google_play_services_notification_needs_update_title=0x7f08001e;
        public static final int common_google_play_services_notification_ticker=0x7f08001f;
        public static final int common_google_play_services_sign_in_failed_text=0x7f080020;
        public static final int common_google_play_services_sign_in_failed_title=0x7f080021;
        public static final int common_google_play_services_unknown_issue=0x7f080022;
        public static final int common_google_play_services_unsupported_text=0x7f080023;
        public static final int common_google_play_services_unsupported_title=0x7f080024;
        public static final int common_google_play_services_update_button=0x7f080025;
        public static final int common_google_play_services_update_text=0x7f080026;
        public static final int common_google_play_services_update_title=0x7f080027;
        public static final int common_google_play_services_updating_text=0x7f080028;
        public static final int common_google_play_services_updating_title=0x7f080029;
        public static final int common_open_on_phone=0x7f08002a;
        public static final int common_signin_button_text=0x7f08002b;
        public static final int common_signin_button_text_long=0x7f08002c;
    }
    public static final class style {
        public static final int Theme_TranslucentActionBar=0x7f0b00f8;
        public static final int Theme_TranslucentActionBar_ActionBar=0x7f0b00f9;
        public static final int Theme_TranslucentActionBar_ActionBar_Overlay=0x7f0b00fa;
        public static final int Widget_ActionBar=0x7f0b0106;
        public static final int Widget_ActionBar_Transparent=0x7f0b0107;
    }
    public static final class id {
        public static final int actionbar_background=0x7f0f00ba;
        public static final int item_01=0x7f0f0097;
        public static final int item_02=0x7f0f0098;
        public static final int item_03=0x7f0f0099;
        public static final int item_04=0x7f0f009a;
        public static final int item_05=0x7f0f009b;
        public static final int item_06=0x7f0f009c;
        public static final int item_head=0x7f0f0096;
        public static final int text_button=0x7f0f00be;
        public static final int view_body=0x7f0f00bc;
        public static final int view_footer=0x7f0f00bd;
        public static final int view_head=0x7f0f00bb;
        public static final int none=0x7f0f0016;
        public static final int adjust_height=0x7f0f001e;
        public static final int adjust_width=0x7f0f001f;
        public static final int drawer=0x7f0f0090;
        public static final int drawers_list=0x7f0f0091;
        public static final int drawer_container=0x7f0f0092;
        public static final int drawer_container_fragment=0x7f0f0093;
        public static final int drawer_container_image=0x7f0f0094;
        public static final int edtTxt1=0x7f0f008a;
        public static final int main_drawer=0x7f0f00e7;
        public static final int drawer_event_catcher=0x7f0f0095;
    }
    public static final class drawable {
        public static final int bg_actionbar=0x7f020040;
        public static final int bg_contact_selection_view=0x7f020046;
        public static final int bg_locker_container_image=0x7f02004a;
        public static final int common_full_open_on_phone=0x7f02008a;
        public static final int common_ic_googleplayservices=0x7f02008b;
        public static final int common_signin_btn_icon_dark=0x7f02008c;
        public static final int common_signin_btn_icon_disabled_dark=0x7f02008d;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f02008e;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f02008f;
        public static final int common_signin_btn_icon_disabled_light=0x7f020090;
        public static final int common_signin_btn_icon_focus_dark=0x7f020091;
        public static final int common_signin_btn_icon_focus_light=0x7f020092;
        public static final int common_signin_btn_icon_light=0x7f020093;
        public static final int common_signin_btn_icon_normal_dark=0x7f020094;
        public static final int common_signin_btn_icon_normal_light=0x7f020095;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020096;
        public static final int common_signin_btn_icon_pressed_light=0x7f020097;
        public static final int common_signin_btn_text_dark=0x7f020098;
        public static final int common_signin_btn_text_disabled_dark=0x7f020099;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f02009a;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f02009b;
        public static final int common_signin_btn_text_disabled_light=0x7f02009c;
        public static final int common_signin_btn_text_focus_dark=0x7f02009d;
        public static final int common_signin_btn_text_focus_light=0x7f02009e;
        public static final int common_signin_btn_text_light=0x7f02009f;
        public static final int common_signin_btn_text_normal_dark=0x7f0200a0;
        public static final int common_signin_btn_text_normal_light=0x7f0200a1;
        public static final int common_signin_btn_text_pressed_dark=0x7f0200a2;
        public static final int common_signin_btn_text_pressed_light=0x7f0200a3;
        public static final int ic_contact=0x7f020113;
        public static final int ic_launcher=0x7f02011e;
    }
    public static final class integer {
        public static final int contact_cursor_key=0x7f0d0006;
        public static final int google_play_services_version=0x7f0d0007;
    }
    public static final class layout {
        public static final int contact_selection_view=0x7f03002b;
        public static final int drawer=0x7f03002d;
        public static final int drawer_test=0x7f03002e;
        public static final int main=0x7f030032;
        public static final int test_fragment=0x7f030043;
    }
    public static final class attr {
        public static final int imageAspectRatioAdjust=0x7f010030;
        public static final int imageAspectRatio=0x7f010031;
        public static final int circleCrop=0x7f010032;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            0x7f010030, 0x7f010031, 0x7f010032
        };
        /**
          <p>These are the attributes that are supported by the <code>LoadingImageView</code>
           style.

          @attr name com.aldato.widget:circleCrop
          @attr name com.aldato.widget:imageAspectRatio
          @attr name com.aldato.widget:imageAspectRatioAdjust
        */
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
