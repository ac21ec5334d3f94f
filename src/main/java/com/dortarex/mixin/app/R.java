package com.dortarex.mixin.app;

public final class R {
    public static final class string {
        public static final int DB_TABLE_CREATE = 2131100483;
        public static final int DB_TABLE_UPGRADE_10 = 2131100484;
        public static final int DB_TABLE_UPGRADE_11 = 2131100485;
        public static final int DB_TABLE_UPGRADE_12 = 2131100486;
        public static final int DB_TABLE_UPGRADE_13 = 2131100487;
        public static final int DB_TABLE_UPGRADE_14 = 2131100488;
        public static final int DB_TABLE_UPGRADE_15 = 2131100489;
        public static final int DB_TABLE_UPGRADE_16 = 2131100490;
        public static final int DB_TABLE_UPGRADE_2 = 2131100491;
        public static final int DB_TABLE_UPGRADE_3 = 2131100492;
        public static final int DB_TABLE_UPGRADE_4 = 2131100493;
        public static final int DB_TABLE_UPGRADE_5 = 2131100494;
        public static final int DB_TABLE_UPGRADE_6 = 2131100495;
        public static final int DB_TABLE_UPGRADE_7 = 2131100496;
        public static final int DB_TABLE_UPGRADE_8 = 2131100497;
        public static final int DB_TABLE_UPGRADE_9 = 2131100498;
        public static final int about_us = 2131099677;
        public static final int about_us_copy_right_eg = 2131099678;
        public static final int about_us_version = 2131099679;
        public static final int add_friend = 2131099680;
        public static final int add_friend_account_hint = 2131099681;
        public static final int add_friend_account_not_null = 2131099682;
        public static final int add_friend_confim = 2131099683;
        public static final int add_friend_failed = 2131099684;
        public static final int add_friend_new_invite_agree_notify = 2131099685;
        public static final int add_friend_new_invite_message = 2131099686;
        public static final int add_friend_remarks = 2131099687;
        public static final int add_friend_successed = 2131099688;
        public static final int add_friend_successed_wait_confirm = 2131099689;
        public static final int add_friend_to_contact = 2131099690;
        public static final int alert_dialog_cancel = 2131099691;
        public static final int alert_dialog_delete = 2131099692;
        public static final int alert_dialog_rename = 2131099693;
        public static final int all_cancel = 2131099694;
        public static final int all_image_saveToLocal = 2131099695;
        public static final int all_over = 2131099696;
        public static final int all_video_saveToLocal = 2131099697;
        public static final int app_cannot_get_version_infors = 2131099698;
        public static final int app_down_error = 2131099699;
        public static final int app_down_success_and_install = 2131099700;
        public static final int app_downloading_begin = 2131099701;
        public static final int app_error = 2131099702;
        public static final int app_error_confirm = 2131099703;
        public static final int app_error_http_status_code = 2131099704;
        public static final int app_error_http_time_out = 2131099705;
        public static final int app_error_io_exception = 2131099706;
        public static final int app_error_json_parser_failed = 2131099707;
        public static final int app_error_message = 2131099708;
        public static final int app_error_network_not_connected = 2131099709;
        public static final int app_error_run_exception = 2131099710;
        public static final int app_error_socket_exception = 2131099711;
        public static final int app_error_submit_report = 2131099712;
        public static final int app_error_text_report = 2131099713;
        public static final int app_error_text_report_send = 2131099714;
        public static final int app_error_xml_parser_failed = 2131099715;
        public static final int app_head_title_group_detail = 2131099716;
        public static final int app_install_apk_later = 2131099717;
        public static final int app_install_now = 2131099718;
        public static final int app_is_checking = 2131099719;
        public static final int app_is_downloading_new_version = 2131099720;
        public static final int app_is_latest_version = 2131099721;
        public static final int app_name = 2131099722;
        public static final int app_start_bottom_promtp = 2131099723;
        public static final int app_start_middle_promtp = 2131099724;
        public static final int app_update_later = 2131099725;
        public static final int app_update_now = 2131099726;
        public static final int app_upgrade_3g_network_wran = 2131099727;
        public static final int app_upgrade_wran = 2131099728;
        public static final int app_version_update_info = 2131099729;
        public static final int assistant_cannot_modify = 2131099730;
        public static final int assistant_ni_cheng = 2131099731;
        public static final int auth_google_play_services_client_facebook_display_name = 2131100499;
        public static final int auth_google_play_services_client_google_display_name = 2131100500;
        public static final int bind_mail_address_or_tel = 2131099732;
        public static final int breakpoint_resume = 2131099733;
        public static final int cancel = 2131099734;
        public static final int cancel_all = 2131099735;
        public static final int cannot_read_file = 2131099736;
        public static final int chat_cloud_file_already_agree = 2131099737;
        public static final int chat_cloud_file_already_disagree = 2131099738;
        public static final int chat_cloud_file_exception = 2131099739;
        public static final int chat_cloud_file_not_receive = 2131099740;
        public static final int chat_cloud_file_onclick_agree = 2131099741;
        public static final int chat_cloud_file_onclick_content = 2131099742;
        public static final int chat_cloud_file_onclick_disagree = 2131099743;
        public static final int chat_cloud_file_receiving = 2131099744;
        public static final int chat_delete_dialog_groupmessage = 2131099745;
        public static final int chat_delete_dialog_message = 2131099746;
        public static final int chat_longmore_share = 2131099747;
        public static final int chat_mark_read = 2131099748;
        public static final int chat_record = 2131099749;
        public static final int choose_contacts = 2131099750;
        public static final int client_account_error_please_relogin = 2131099751;
        public static final int close_friend_circle_notice = 2131099752;
        public static final int close_web = 2131099753;
        public static final int cloud_already_down_file_isopen = 2131099754;
        public static final int cloud_already_down_list = 2131099755;
        public static final int cloud_cloud_file_receiving = 2131099756;
        public static final int cloud_create_folder_info = 2131099757;
        public static final int cloud_delete_already = 2131099758;
        public static final int cloud_delete_error = 2131099759;
        public static final int cloud_delete_file_sure = 2131099760;
        public static final int cloud_detail_info_file_createtime = 2131099761;
        public static final int cloud_detail_info_file_name = 2131099762;
        public static final int cloud_detail_info_file_pic_length = 2131099763;
        public static final int cloud_detail_info_file_size = 2131099764;
        public static final int cloud_detail_info_file_time_length = 2131099765;
        public static final int cloud_detail_info_from = 2131099766;
        public static final int cloud_detail_info_text = 2131099767;
        public static final int cloud_digit_total = 2131099768;
        public static final int cloud_down_file_sure = 2131099769;
        public static final int cloud_download_error_404 = 2131099770;
        public static final int cloud_download_friend_notify = 2131099771;
        public static final int cloud_edit_not_choose_file = 2131099772;
        public static final int cloud_file_already_accept = 2131099773;
        public static final int cloud_file_already_refuse = 2131099774;
        public static final int cloud_file_detail_cancel = 2131099775;
        public static final int cloud_file_detail_file_not_support_preview = 2131099776;
        public static final int cloud_file_detail_office_plugin_download = 2131099777;
        public static final int cloud_file_detail_office_plugin_downloading = 2131099778;
        public static final int cloud_file_detail_office_plugin_downloading_showinfo = 2131099779;
        public static final int cloud_file_detail_office_plugin_no_sd_space = 2131099780;
        public static final int cloud_file_detail_path = 2131099781;
        public static final int cloud_file_detail_size = 2131099782;
        public static final int cloud_file_detail_time = 2131099783;
        public static final int cloud_file_download_compelete = 2131099784;
        public static final int cloud_file_download_safe = 2131099785;
        public static final int cloud_file_not_exists = 2131099786;
        public static final int cloud_file_not_exists_warn = 2131099787;
        public static final int cloud_file_open_click_icon_download = 2131099788;
        public static final int cloud_file_open_decry_icon = 2131099789;
        public static final int cloud_file_open_download_dialog_title = 2131099790;
        public static final int cloud_file_open_network_3G = 2131099791;
        public static final int cloud_file_open_network_WiFi = 2131099792;
        public static final int cloud_folder_loading = 2131099793;
        public static final int cloud_folder_not_exists = 2131099794;
        public static final int cloud_interspace_size_text = 2131099795;
        public static final int cloud_list_edit_option = 2131099796;
        public static final int cloud_multiselect_delete = 2131099797;
        public static final int cloud_multiselect_downloading = 2131099798;
        public static final int cloud_multiselect_remove = 2131099799;
        public static final int cloud_multiselect_share = 2131099800;
        public static final int cloud_not_data_text = 2131099801;
        public static final int cloud_open_file_already_download_list_pause = 2131099802;
        public static final int cloud_open_file_downloading = 2131099803;
        public static final int cloud_open_file_info_download_complete_warn = 2131099804;
        public static final int cloud_remove_already_error = 2131099805;
        public static final int cloud_remove_error = 2131099806;
        public static final int cloud_remove_file_choose_self_parent_folder = 2131099807;
        public static final int cloud_remove_file_or_folder_is_success = 2131099808;
        public static final int cloud_removelist_error = 2131099809;
        public static final int cloud_rename_file_or_folder_not_null = 2131099810;
        public static final int cloud_rename_length_wran = 2131099811;
        public static final int cloud_rename_name_length_warn = 2131099812;
        public static final int cloud_rename_name_not_null = 2131099813;
        public static final int cloud_renamefile_error = 2131099814;
        public static final int cloud_renamefolder_error = 2131099815;
        public static final int cloud_space = 2131099816;
        public static final int cloud_space_deficiency = 2131099817;
        public static final int cloud_space_get_failed = 2131099818;
        public static final int cloud_space_insufficient = 2131099819;
        public static final int cloud_upload_picture_add = 2131099820;
        public static final int cloud_upload_video_add = 2131099821;
        public static final int cloud_upload_warn_pic_or_video = 2131099822;
        public static final int cloun_file_downlonding = 2131099823;
        public static final int clound_file_allchose = 2131099824;
        public static final int clound_file_allchose_cancle = 2131099825;
        public static final int clound_file_delete = 2131099826;
        public static final int clound_file_download = 2131099827;
        public static final int clound_file_move = 2131099828;
        public static final int clound_file_rename = 2131099829;
        public static final int clound_file_send = 2131099830;
        public static final int clound_folder_newcreate = 2131099831;
        public static final int clound_folder_newcreate_exception = 2131099832;
        public static final int clound_folder_newcreate_failed = 2131099833;
        public static final int clound_folder_newcreate_succ = 2131099834;
        public static final int clound_folder_root_directory = 2131099835;
        public static final int clound_foldername_unnone = 2131099836;
        public static final int clound_list_download = 2131099837;
        public static final int clound_list_upload = 2131099838;
        public static final int clound_removefile_prompt = 2131099839;
        public static final int clound_requit_file_prompt = 2131099840;
        public static final int clound_search = 2131099841;
        public static final int comment_fig_cancel_send = 2131099842;
        public static final int comment_up_cancel_send = 2131099843;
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
        public static final int confirm = 2131099844;
        public static final int consonle_file_new_name = 2131099845;
        public static final int contact_details = 2131099846;
        public static final int contact_details_delete_friend = 2131099847;
        public static final int contact_details_delete_friend_dialog_promtp = 2131099848;
        public static final int contact_details_delete_friend_success = 2131099849;
        public static final int contact_details_mark_name_hint = 2131099850;
        public static final int contact_details_mark_name_success = 2131099851;
        public static final int contact_details_mark_name_title = 2131099852;
        public static final int contact_details_mobile_promtp = 2131099853;
        public static final int contact_details_nicheng_promtp = 2131099854;
        public static final int contact_details_nick_name_promtp = 2131099855;
        public static final int contact_details_send_message = 2131099856;
        public static final int contact_introduction = 2131099857;
        public static final int contact_list_menu_friend_count = 2131099858;
        public static final int contact_list_menu_invite_friend = 2131099859;
        public static final int contact_list_menu_invite_friend_message = 2131099860;
        public static final int contact_list_menu_new_friend = 2131099861;
        public static final int contact_list_menu_new_friend_count = 2131099862;
        public static final int contact_us = 2131099863;
        public static final int create_friend_circle = 2131099864;
        public static final int create_friend_group_max = 2131099865;
        public static final int create_time = 2131099866;
        public static final int data_dealing = 2131099867;
        public static final int data_has_download_going_analysis = 2131099868;
        public static final int data_has_download_over = 2131099869;
        public static final int data_has_download_over_analysis = 2131099870;
        public static final int data_has_download_un_analysis = 2131099871;
        public static final int date_format = 2131099872;
        public static final int decrypt_file_is_failed = 2131099873;
        public static final int delete_mixin_team_notify = 2131099874;
        public static final int dialog_btn_never_show = 2131099875;
        public static final int dialog_btn_other = 2131099876;
        public static final int dialog_content_ignoring_battery_opt = 2131099877;
        public static final int dialog_content_never_show = 2131099878;
        public static final int dialog_content_user = 2131099879;
        public static final int dialog_loading = 2131099880;
        public static final int dialog_message = 2131099881;
        public static final int dialog_public_key_error = 2131099882;
        public static final int dialog_title = 2131099883;
        public static final int dialog_title_user = 2131099884;
        public static final int download_dialog_title_user = 2131099885;
        public static final int download_network_3G = 2131099886;
        public static final int download_network_3G_content = 2131099887;
        public static final int download_network_error = 2131099888;
        public static final int edit_ing = 2131099889;
        public static final int error_download_path = 2131099890;
        public static final int error_filename = 2131099891;
        public static final int error_url_display = 2131099892;
        public static final int faces_package_data_error = 2131099893;
    }

    public static final class style {
        public static final int AnimBottom = 2131492864;
        public static final int AnimTop2 = 2131492865;
        public static final int AppTheme = 2131492866;
        public static final int CustomDialog = 2131492867;
        public static final int CustomDialogButton = 2131492868;
        public static final int CustomDialogStyle = 2131492869;
        public static final int Dialog_loading = 2131492870;
        public static final int Dialog_loading_noDim = 2131492871;
        public static final int ImageDialogStyle = 2131492872;
        public static final int MyDialogStyleTop = 2131492873;
        public static final int NumberProgressBar_Beauty_Red = 2131492874;
        public static final int NumberProgressBar_Default = 2131492875;
        public static final int NumberProgressBar_Funny_Orange = 2131492876;
        public static final int NumberProgressBar_Grace_Yellow = 2131492877;
        public static final int NumberProgressBar_Passing_Green = 2131492878;
        public static final int NumberProgressBar_Relax_Blue = 2131492879;
        public static final int NumberProgressBar_Twinkle_Night = 2131492880;
        public static final int NumberProgressBar_Warning_Red = 2131492881;
        public static final int PopupAnimation = 2131492882;
        public static final int ProgressBarHorizontal_color = 2131492883;
        public static final int RecordDialogStyle = 2131492884;
        public static final int UniversalTheme = 2131492885;
        public static final int appBackground = 2131492886;
        public static final int appBlackTextStyle = 2131492887;
        public static final int appBlackTextStyleOverall = 2131492888;
        public static final int appBlackTextStyle_small = 2131492889;
        public static final int appBlueBtStyle = 2131492890;
        public static final int appBlueTextStyle = 2131492891;
        public static final int appEditRextStyle = 2131492892;
        public static final int appGrayBtnStyle = 2131492893;
        public static final int appGrayTextColorStyle = 2131492894;
        public static final int appGrayTextColorStyle_small = 2131492895;
        public static final int appHeadBackground = 2131492896;
        public static final int appInputStyle = 2131492897;
        public static final int appInputTextStyle = 2131492898;
        public static final int appIntervalStyle = 2131492899;
        public static final int appLeftLinkTextStyle = 2131492900;
        public static final int appRadTextStyle = 2131492901;
        public static final int appRightLinkTextStyle = 2131492902;
        public static final int appTextStylegray = 2131492903;
        public static final int appTitleStyle = 2131492904;
        public static final int appWhiteTextStyle = 2131492905;
        public static final int appWhiteTextStyle_small = 2131492906;
        public static final int btn_not_read = 2131492907;
        public static final int chat_record_date_piker = 2131492908;
        public static final int dialog = 2131492909;
        public static final int head_name = 2131492910;
        public static final int tallerBarStyle = 2131492911;
    }

    public static final class styleable {
      public static final int CircleImageView_border_width = 0;
      public static final int CircleImageView_border_color = 1;
      public static final int[] CircleImageView = {
        0x7f010007, 0x7f010008
      };
      public static final int[] CirclePageIndicator = {
        0x010100c4, 0x010100d4,
        0x7f010003, 0x7f010005, 0x7f010009,
        0x7f01000a, 0x7f01000b, 0x7f01000c,
        0x7f01000d
      };
      public static final int CirclePageIndicator_centered = 2;
      public static final int CirclePageIndicator_fillColor = 4;
      public static final int CirclePageIndicator_android_orientation = 0;
      public static final int CirclePageIndicator_pageColor = 5;
      public static final int CirclePageIndicator_radius = 6;
      public static final int CirclePageIndicator_strokeColor = 8;
      public static final int CirclePageIndicator_snap = 7;
      public static final int CirclePageIndicator_strokeWidth = 3;
      public static final int CirclePageIndicator_android_background = 1;
      public static final int[] CustomTheme = {
        0x7f01000e
      };
      public static final int CustomTheme_gifViewStyle = 0;
      public static final int[] GifView = {
        0x7f01000f, 0x7f010010
      };
      public static final int GifView_gif = 0;
      public static final int GifView_paused = 1;
      public static final int[] LoadingImageView = {
        0x7f010011, 0x7f010012, 0x7f010013
      };
      public static final int LoadingImageView_circleCrop = 2;
      public static final int LoadingImageView_imageAspectRatio = 1;
      public static final int LoadingImageView_imageAspectRatioAdjust = 0;
      public static final int[] NumberProgressBar = {
        0x7f010014, 0x7f010015, 0x7f010016,
        0x7f010017, 0x7f010018, 0x7f010019,
        0x7f01001a, 0x7f01001b, 0x7f01001c,
        0x7f01001d
      };
      public static final int NumberProgressBar_progress = 0;
      public static final int NumberProgressBar_progress_reached_color = 3;
      public static final int NumberProgressBar_progress_text_size = 6;
      public static final int NumberProgressBar_max = 1;
      public static final int NumberProgressBar_progress_text_offset = 8;
      public static final int NumberProgressBar_progress_reached_bar_height = 4;
      public static final int NumberProgressBar_progress_text_visibility = 9;
      public static final int NumberProgressBar_progress_unreached_color = 2;
      public static final int NumberProgressBar_progress_text_color = 7;
      public static final int NumberProgressBar_progress_unreached_bar_height = 5;
      public static final int[] RoundProgressBar = {
        0x7f01001e, 0x7f01001f, 0x7f010020,
        0x7f010021, 0x7f010022, 0x7f010023,
        0x7f010024, 0x7f010025
      };
      public static final int RoundProgressBar_roundWidth = 2;
      public static final int RoundProgressBar_style = 7;
      public static final int RoundProgressBar_textColor = 3;
      public static final int RoundProgressBar_roundColor = 0;
      public static final int RoundProgressBar_roundProgressColor = 1;
      public static final int RoundProgressBar_textIsDisplayable = 6;
      public static final int RoundProgressBar_textSize = 4;
      public static final int RoundProgressBar_Max = 5;
      public static final int[] SignInButton = {
        0x7f010026, 0x7f010027, 0x7f010028
      };
      public static final int SignInButton_colorScheme = 1;
      public static final int SignInButton_scopeUris = 2;
      public static final int SignInButton_buttonSize = 0;
      public static final int[] Themes = {
        0x7f010029
      };
      public static final int Themes_numberProgressBarStyle = 0;
      public static final int[] ViewPagerIndicator = {
        0x7f01002a, 0x7f01002b, 0x7f01002c,
        0x7f01002d, 0x7f01002e, 0x7f01002f
      };
      public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
      public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
      public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
      public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
      public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
      public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
      public static final int[] gifView = {
        0x7f010030, 0x7f010031, 0x7f010032
      };
      public static final int gifView_delay = 1;
      public static final int gifView_stop = 2;
      public static final int gifView_src = 0;
      public static final int[] roundedimageview = {
        0x7f010033, 0x7f010034, 0x7f010035
      };
      public static final int roundedimageview_border_thickness = 0;
      public static final int roundedimageview_border_inside_color = 1;
      public static final int roundedimageview_border_outside_color = 2;
      public static final int[] swipelistviewstyle = {
        0x7f010036
      };
      public static final int swipelistviewstyle_right_width = 0;
      public static final int[] wheelview = {
        0x7f010037, 0x7f010038, 0x7f010039,
        0x7f01003a
      };
      public static final int wheelview_gravity = 0;
      public static final int wheelview_dividerColor = 3;
      public static final int wheelview_textColorCenter = 2;
      public static final int wheelview_textColorOut = 1;
    }
}
