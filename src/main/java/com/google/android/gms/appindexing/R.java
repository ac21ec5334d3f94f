package com.google.android.gms.appindexing;

public final class R {
    public static final class string {
        public static final int common_google_play_services_api_unavailable_text = 2131099648;
        public static final int common_google_play_services_enable_button = 2131099649;
        public static final int common_google_play_services_enable_text = 2131099650;
        public static final int common_google_play_services_enable_title = 2131099651;
        public static final int common_google_play_services_install_button = 2131099652;
        public static final int common_google_play_services_install_text_phone = 2131099653;
        public static final int common_google_play_services_install_text_tablet = 2131099654;
        public static final int common_google_play_services_install_title = 2131099655;
        public static final int common_google_play_services_invalid_account_text = 2131099656;
        public static final int common_google_play_services_invalid_account_title = 2131099657;
        public static final int common_google_play_services_network_error_text = 2131099658;
        public static final int common_google_play_services_network_error_title = 2131099659;
        public static final int common_google_play_services_notification_ticker = 2131099660;
        public static final int common_google_play_services_restricted_profile_text = 2131099661;
        public static final int common_google_play_services_restricted_profile_title = 2131099662;
        public static final int common_google_play_services_sign_in_failed_text = 2131099663;
        public static final int common_google_play_services_sign_in_failed_title = 2131099664;
        public static final int common_google_play_services_unknown_issue = 2131099665;
        public static final int common_google_play_services_unsupported_text = 2131099666;
        public static final int common_google_play_services_unsupported_title = 2131099667;
        public static final int common_google_play_services_update_button = 2131099668;
        public static final int common_google_play_services_update_text = 2131099669;
        public static final int common_google_play_services_update_title = 2131099670;
        public static final int common_google_play_services_updating_text = 2131099671;
        public static final int common_google_play_services_updating_title = 2131099672;
        public static final int common_google_play_services_wear_update_text = 2131099673;
        public static final int common_open_on_phone = 2131099674;
        public static final int common_signin_button_text = 2131099675;
        public static final int common_signin_button_text_long = 2131099676;
        public static final int auth_google_play_services_client_facebook_display_name = 2131100499;
        public static final int auth_google_play_services_client_google_display_name = 2131100500;
    }

    public static final class id {
        public static final int adjust_height = 2131361805;
        public static final int adjust_width = 2131361806;
        public static final int none = 2131361807;
        public static final int auto = 2131361815;
        public static final int dark = 2131361816;
        public static final int light = 2131361817;
        public static final int icon_only = 2131361812;
        public static final int standard = 2131361813;
        public static final int wide = 2131361814;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427330;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837676;
        public static final int common_google_signin_btn_icon_dark = 2130837677;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837678;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837679;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837680;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837681;
        public static final int common_google_signin_btn_icon_light = 2130837682;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837683;
        public static final int common_google_signin_btn_icon_light_focused = 2130837684;
        public static final int common_google_signin_btn_icon_light_normal = 2130837685;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837686;
        public static final int common_google_signin_btn_text_dark = 2130837687;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837688;
        public static final int common_google_signin_btn_text_dark_focused = 2130837689;
        public static final int common_google_signin_btn_text_dark_normal = 2130837690;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837691;
        public static final int common_google_signin_btn_text_light = 2130837692;
        public static final int common_google_signin_btn_text_light_disabled = 2130837693;
        public static final int common_google_signin_btn_text_light_focused = 2130837694;
        public static final int common_google_signin_btn_text_light_normal = 2130837695;
        public static final int common_google_signin_btn_text_light_pressed = 2130837696;
        public static final int common_ic_googleplayservices = 2130837697;
        public static final int common_plus_signin_btn_icon_dark = 2130837698;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837699;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837700;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837701;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837702;
        public static final int common_plus_signin_btn_icon_light = 2130837703;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837704;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837705;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837706;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837707;
        public static final int common_plus_signin_btn_text_dark = 2130837708;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837709;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837710;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837711;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837712;
        public static final int common_plus_signin_btn_text_light = 2130837713;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837714;
        public static final int common_plus_signin_btn_text_light_focused = 2130837715;
        public static final int common_plus_signin_btn_text_light_normal = 2130837716;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837717;
    }

    public static final class style {
    }

    public static final class dimen {
    }

    public static final class raw {
    }

    public static final class layout {
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130771985, 2130771986, 2130771987};
        public static final int[] SignInButton = new int[]{2130772006, 2130772007, 2130772008};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131296273;
        public static final int common_google_signin_btn_text_dark = 2131296317;
        public static final int common_google_signin_btn_text_dark_default = 2131296274;
        public static final int common_google_signin_btn_text_dark_disabled = 2131296275;
        public static final int common_google_signin_btn_text_dark_focused = 2131296276;
        public static final int common_google_signin_btn_text_dark_pressed = 2131296277;
        public static final int common_google_signin_btn_text_light = 2131296318;
        public static final int common_google_signin_btn_text_light_default = 2131296278;
        public static final int common_google_signin_btn_text_light_disabled = 2131296279;
        public static final int common_google_signin_btn_text_light_focused = 2131296280;
        public static final int common_google_signin_btn_text_light_pressed = 2131296281;
        public static final int common_plus_signin_btn_text_dark = 2131296319;
        public static final int common_plus_signin_btn_text_dark_default = 2131296282;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131296283;
        public static final int common_plus_signin_btn_text_dark_focused = 2131296284;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131296285;
        public static final int common_plus_signin_btn_text_light = 2131296320;
        public static final int common_plus_signin_btn_text_light_default = 2131296286;
        public static final int common_plus_signin_btn_text_light_disabled = 2131296287;
        public static final int common_plus_signin_btn_text_light_focused = 2131296288;
        public static final int common_plus_signin_btn_text_light_pressed = 2131296289;
    }

    public static final class attr {
        public static final int buttonSize = 2130772006;
        public static final int circleCrop = 2130771987;
        public static final int colorScheme = 2130772007;
        public static final int imageAspectRatio = 2130771986;
        public static final int imageAspectRatioAdjust = 2130771985;
        public static final int scopeUris = 2130772008;
    }
}
