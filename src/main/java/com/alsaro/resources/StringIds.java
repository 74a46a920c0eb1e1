/*
 * Holds a flat table of named int constants, one per string entry, grouped only by shared name
 * prefixes. Every field is public static final with a literal initializer, so each is a
 * compile-time constant that javac copies into any class that reads it; changing a value here does
 * not reach those callers until they are recompiled. The class has no methods and no state beyond
 * these constants, so nothing has to be called first. Values increase strictly in declaration
 * order with no repeats, though with gaps, so a value maps back to at most one name here.
 */
package com.alsaro.resources;

/**
 * Instances would carry nothing, since every member is static; code reads the fields through the
 * class name.
 */
public class StringIds {
    /**
     * The first run of ids is contiguous: this value plus 1 equals abc_action_bar_up_description,
     * and the run goes on by 1 per field through about_terms_of_use_button at 2131558431.
     */
    public static final int abc_action_bar_home_description = 2131558402;
    public static final int abc_action_bar_up_description = 2131558403;
    public static final int abc_action_menu_overflow_description = 2131558404;
    public static final int abc_action_mode_done = 2131558405;
    public static final int abc_activity_chooser_view_see_all = 2131558406;
    public static final int abc_activitychooserview_choose_application = 2131558407;
    public static final int abc_capital_off = 2131558408;
    public static final int abc_capital_on = 2131558409;
    public static final int abc_menu_alt_shortcut_label = 2131558410;
    public static final int abc_menu_ctrl_shortcut_label = 2131558411;
    public static final int abc_menu_delete_shortcut_label = 2131558412;
    public static final int abc_menu_enter_shortcut_label = 2131558413;
    public static final int abc_menu_function_shortcut_label = 2131558414;
    public static final int abc_menu_meta_shortcut_label = 2131558415;
    public static final int abc_menu_shift_shortcut_label = 2131558416;
    public static final int abc_menu_space_shortcut_label = 2131558417;
    public static final int abc_menu_sym_shortcut_label = 2131558418;
    public static final int abc_prepend_shortcut_label = 2131558419;
    public static final int abc_search_hint = 2131558420;
    public static final int abc_searchview_description_clear = 2131558421;
    public static final int abc_searchview_description_query = 2131558422;
    public static final int abc_searchview_description_search = 2131558423;
    public static final int abc_searchview_description_submit = 2131558424;
    public static final int abc_searchview_description_voice = 2131558425;
    public static final int abc_shareactionprovider_share_with = 2131558426;
    public static final int abc_shareactionprovider_share_with_application = 2131558427;
    public static final int abc_toolbar_collapse_description = 2131558428;
    public static final int about_open_source_licenses_button = 2131558429;
    public static final int about_privacy_policy_button = 2131558430;
    public static final int about_terms_of_use_button = 2131558431;
    /**
     * A gap starts here: 2131558435 is 4 above 2131558431, so an id cannot be derived from another
     * by adding the distance between their fields in the list.
     */
    public static final int app_rating_awful = 2131558435;
    public static final int app_rating_good = 2131558436;
    public static final int app_rating_perfect = 2131558437;
    public static final int app_rating_poor = 2131558438;
    /**
     * Name case matters: button_title_OK and button_title_continue are distinct fields with
     * adjacent values 2131558522 and 2131558523.
     */
    public static final int button_title_OK = 2131558522;
    public static final int button_title_continue = 2131558523;
    public static final int clear_message = 2131558533;
    /**
     * Fifteen constants share the common_google_play_services prefix and run without a gap from
     * 2131558535 to 2131558549, so a new entry placed among them with a value in that range would
     * repeat an existing one.
     */
    public static final int common_google_play_services_enable_button = 2131558535;
    public static final int common_google_play_services_enable_text = 2131558536;
    public static final int common_google_play_services_enable_title = 2131558537;
    public static final int common_google_play_services_install_button = 2131558538;
    public static final int common_google_play_services_install_text = 2131558539;
    public static final int common_google_play_services_install_title = 2131558540;
    public static final int common_google_play_services_notification_channel_name = 2131558541;
    public static final int common_google_play_services_notification_ticker = 2131558542;
    public static final int common_google_play_services_unknown_issue = 2131558543;
    public static final int common_google_play_services_unsupported_text = 2131558544;
    public static final int common_google_play_services_update_button = 2131558545;
    public static final int common_google_play_services_update_text = 2131558546;
    public static final int common_google_play_services_update_title = 2131558547;
    public static final int common_google_play_services_updating_text = 2131558548;
    public static final int common_google_play_services_wear_update_text = 2131558549;
    public static final int common_open_on_phone = 2131558550;
    public static final int common_signin_button_text = 2131558551;
    public static final int common_signin_button_text_long = 2131558552;
    public static final int copyright = 2131558562;
    /**
     * The two tap-count ids differ only in their suffix and value; nothing in this class relates
     * them, so choosing between them is left to whatever reads them.
     */
    public static final int developer_menu_tap_count_1 = 2131558579;
    public static final int developer_menu_tap_count_N = 2131558580;
    public static final int error_file_processing_failed = 2131558585;
    public static final int error_internal_process_failed = 2131558586;
    public static final int error_internal_storage_write_failed = 2131558587;
    public static final int error_network_unavailable = 2131558588;
    /**
     * The value 2131558589, between this id and the one above it, is not assigned to any field
     * here.
     */
    public static final int error_server_temporarily_unavailble = 2131558590;
    public static final int error_source_file_not_readable = 2131558591;
    public static final int fcm_fallback_notification_channel_label = 2131558603;
    /**
     * From here the menu ids are sparse, at 2131558641, 646, 648, 651 and 654, so a value between
     * them belongs to no name in this class.
     */
    public static final int menu_about = 2131558641;
    public static final int menu_faq = 2131558646;
    public static final int menu_help = 2131558648;
    public static final int menu_messages = 2131558651;
    public static final int menu_register = 2131558654;
    public static final int menu_register_save = 2131558655;
    public static final int menu_share_social = 2131558658;
    public static final int menu_support = 2131558660;
    /**
     * The message_ prefix covers a contiguous run of fifteen values, from 2131558662 to
     * 2131558676, with no gap.
     */
    public static final int message_alert_dialog_confirm = 2131558662;
    public static final int message_alert_dialog_instructions = 2131558663;
    public static final int message_alert_dialog_plural = 2131558664;
    public static final int message_alert_dialog_read_later = 2131558665;
    public static final int message_alert_dialog_read_now = 2131558666;
    public static final int message_alert_dialog_reject = 2131558667;
    public static final int message_alert_dialog_singular = 2131558668;
    public static final int message_alert_dialog_title = 2131558669;
    public static final int message_alert_dialog_title_plural = 2131558670;
    public static final int message_alert_dialog_title_singular = 2131558671;
    public static final int message_list_no_messages = 2131558672;
    public static final int message_list_title = 2131558673;
    public static final int message_refresh_failed = 2131558674;
    public static final int message_refresh_worked = 2131558675;
    public static final int message_restore = 2131558676;
    public static final int navigation_drawer_close = 2131558678;
    public static final int navigation_drawer_open = 2131558679;
    public static final int play_store_not_found = 2131558700;
    public static final int play_store_upgrade_instructions = 2131558701;
    /**
     * The ten rating_ ids run without a gap from 2131558711 to 2131558720.
     */
    public static final int rating_how_is_the_app = 2131558711;
    public static final int rating_negative_ask_for_feedback = 2131558712;
    public static final int rating_negative_dialog_title = 2131558713;
    public static final int rating_negative_give_feedback_button_title = 2131558714;
    public static final int rating_negative_no_feedback_button_title = 2131558715;
    public static final int rating_positive_ask_to_rate_app = 2131558716;
    public static final int rating_positive_dialog_title = 2131558717;
    public static final int rating_positive_no_rate_button_title = 2131558718;
    public static final int rating_positive_rate_later_button_title = 2131558719;
    public static final int rating_positive_rate_now_button_title = 2131558720;
    public static final int refresh = 2131558728;
    public static final int review_confirm = 2131558740;
    public static final int search_menu_title = 2131558754;
    public static final int send = 2131558757;
    public static final int status_bar_notification_info_overflow = 2131558768;
    public static final int thank_you_for_using = 2131558777;
    public static final int thanks_button_title = 2131558778;
    /**
     * upgrade_now and version_incompatible are adjacent at 2131558782 and 2131558783, while
     * version_out_of_date jumps to 2131558786, skipping two values.
     */
    public static final int upgrade_now = 2131558782;
    public static final int version_incompatible = 2131558783;
    public static final int version_out_of_date = 2131558786;
    public static final int whats_new_improvements_list_header = 2131558792;
    /**
     * The largest value here, 2131558793, stays below Integer.MAX_VALUE of 2147483647, so every id
     * in this class is a positive int that fits without overflow.
     */
    public static final int whats_new_screen_title = 2131558793;
}
