package com.alsaro.resources;

import com.alsaro.faxfile.R;

/**
 * String ids of the library screens and dialogs, taken from the app's R.
 */
public class StringIds {
    public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;
    public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
    public static final int abc_action_mode_done = R.string.abc_action_mode_done;
    public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
    public static final int abc_capital_off = R.string.abc_capital_off;
    public static final int abc_capital_on = R.string.abc_capital_on;
    public static final int abc_menu_alt_shortcut_label = R.string.abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label = R.string.abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label = R.string.abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label = R.string.abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label = R.string.abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label = R.string.abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label = R.string.abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label = R.string.abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label = R.string.abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label = R.string.abc_prepend_shortcut_label;
    public static final int abc_search_hint = R.string.abc_search_hint;
    public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
    public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
    public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
    public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
    public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
    public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
    public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
    public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;
    public static final int about_open_source_licenses_button = R.string.about_open_source_licenses_button;
    public static final int about_privacy_policy_button = R.string.about_privacy_policy_button;
    public static final int about_terms_of_use_button = R.string.about_terms_of_use_button;
    /**
     * Values are not contiguous; IDs 2131558432 to 2131558434 belong to strings that are not
     * listed here. A skipped number is still taken by a packaged string, so it must not be reused
     * for a new constant.
     */
    public static final int app_rating_awful = R.string.app_rating_awful;
    public static final int app_rating_good = R.string.app_rating_good;
    public static final int app_rating_perfect = R.string.app_rating_perfect;
    public static final int app_rating_poor = R.string.app_rating_poor;
    /**
     * A large jump in IDs before this entry. The unlisted strings still hold the missing numbers,
     * so no new constant may be placed in this range.
     */
    public static final int button_title_OK = R.string.button_title_OK;
    public static final int button_title_continue = R.string.button_title_continue;
    public static final int clear_message = R.string.clear_message;
    /**
     * These names match the strings bundled by Google Play Services. Their IDs are assigned in the
     * same table as the app's own strings, so they change whenever the resources are rebuilt.
     */
    public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
    public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
    public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
    public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
    public static final int common_google_play_services_install_text = R.string.common_google_play_services_install_text;
    public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
    public static final int common_google_play_services_notification_channel_name = R.string.common_google_play_services_notification_channel_name;
    public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
    public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
    public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
    public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
    public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
    public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
    public static final int common_google_play_services_updating_text = R.string.common_google_play_services_updating_text;
    public static final int common_google_play_services_wear_update_text = R.string.common_google_play_services_wear_update_text;
    public static final int common_open_on_phone = R.string.common_open_on_phone;
    public static final int common_signin_button_text = R.string.common_signin_button_text;
    public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
    public static final int copyright = R.string.copyright;
    /**
     * Two separate strings for a count of one and for any other count. The caller chooses between
     * them; this is not an Android plurals resource.
     */
    public static final int developer_menu_tap_count_1 = R.string.developer_menu_tap_count_1;
    public static final int developer_menu_tap_count_N = R.string.developer_menu_tap_count_N;
    public static final int error_file_processing_failed = R.string.error_file_processing_failed;
    public static final int error_internal_process_failed = R.string.error_internal_process_failed;
    public static final int error_internal_storage_write_failed = R.string.error_internal_storage_write_failed;
    public static final int error_network_unavailable = R.string.error_network_unavailable;
    /**
     * Constant names must stay exactly equal to the resource names, spelling included. Renaming a
     * constant without renaming the resource breaks the link to the generated table.
     */
    public static final int error_server_temporarily_unavailble = R.string.error_server_temporarily_unavailble;
    public static final int error_source_file_not_readable = R.string.error_source_file_not_readable;
    public static final int fcm_fallback_notification_channel_label = R.string.fcm_fallback_notification_channel_label;
    public static final int menu_about = R.string.menu_about;
    public static final int menu_faq = R.string.menu_faq;
    public static final int menu_help = R.string.menu_help;
    public static final int menu_messages = R.string.menu_messages;
    public static final int menu_register = R.string.menu_register;
    public static final int menu_register_save = R.string.menu_register_save;
    public static final int menu_share_social = R.string.menu_share_social;
    public static final int menu_support = R.string.menu_support;
    public static final int message_alert_dialog_confirm = R.string.message_alert_dialog_confirm;
    public static final int message_alert_dialog_instructions = R.string.message_alert_dialog_instructions;
    public static final int message_alert_dialog_plural = R.string.message_alert_dialog_plural;
    public static final int message_alert_dialog_read_later = R.string.message_alert_dialog_read_later;
    public static final int message_alert_dialog_read_now = R.string.message_alert_dialog_read_now;
    public static final int message_alert_dialog_reject = R.string.message_alert_dialog_reject;
    public static final int message_alert_dialog_singular = R.string.message_alert_dialog_singular;
    public static final int message_alert_dialog_title = R.string.message_alert_dialog_title;
    public static final int message_alert_dialog_title_plural = R.string.message_alert_dialog_title_plural;
    public static final int message_alert_dialog_title_singular = R.string.message_alert_dialog_title_singular;
    public static final int message_list_no_messages = R.string.message_list_no_messages;
    public static final int message_list_title = R.string.message_list_title;
    public static final int message_refresh_failed = R.string.message_refresh_failed;
    public static final int message_refresh_worked = R.string.message_refresh_worked;
    public static final int message_restore = R.string.message_restore;
    public static final int navigation_drawer_close = R.string.navigation_drawer_close;
    public static final int navigation_drawer_open = R.string.navigation_drawer_open;
    public static final int play_store_not_found = R.string.play_store_not_found;
    public static final int play_store_upgrade_instructions = R.string.play_store_upgrade_instructions;
    public static final int rating_how_is_the_app = R.string.rating_how_is_the_app;
    public static final int rating_negative_ask_for_feedback = R.string.rating_negative_ask_for_feedback;
    public static final int rating_negative_dialog_title = R.string.rating_negative_dialog_title;
    public static final int rating_negative_give_feedback_button_title = R.string.rating_negative_give_feedback_button_title;
    public static final int rating_negative_no_feedback_button_title = R.string.rating_negative_no_feedback_button_title;
    public static final int rating_positive_ask_to_rate_app = R.string.rating_positive_ask_to_rate_app;
    public static final int rating_positive_dialog_title = R.string.rating_positive_dialog_title;
    public static final int rating_positive_no_rate_button_title = R.string.rating_positive_no_rate_button_title;
    public static final int rating_positive_rate_later_button_title = R.string.rating_positive_rate_later_button_title;
    public static final int rating_positive_rate_now_button_title = R.string.rating_positive_rate_now_button_title;
    public static final int refresh = R.string.refresh;
    public static final int review_confirm = R.string.review_confirm;
    public static final int search_menu_title = R.string.search_menu_title;
    public static final int send = R.string.send;
    /**
     * The abc_ entries and this one come from the AndroidX libraries. Their IDs can shift whenever
     * a library version changes the set of bundled strings.
     */
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    public static final int thank_you_for_using = R.string.thank_you_for_using;
    public static final int thanks_button_title = R.string.thanks_button_title;
    public static final int upgrade_now = R.string.upgrade_now;
    public static final int version_incompatible = R.string.version_incompatible;
    public static final int version_out_of_date = R.string.version_out_of_date;
    public static final int whats_new_improvements_list_header = R.string.whats_new_improvements_list_header;
    public static final int whats_new_screen_title = R.string.whats_new_screen_title;
}
