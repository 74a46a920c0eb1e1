/*
 * Copies each view and menu item id of the library's layouts and menus from the app's R into a
 * public static final int of the same name. Code reaches them as IdRes.x, or as
 * AppResources.IdRes.x through the empty subclass there. The class holds no state and no methods;
 * each field mirrors one R.id entry.
 */
package com.alsaro.resources;

import com.alsaro.faxfile.R;

/**
 * View and menu item ids of the library layouts and menus, taken from the app's R.
 */
public class IdRes {
    /**
     * Each field reads straight from R.id, so removing or renaming an id in a layout or menu makes
     * its line here fail to compile.
     */
    public static final int addressvalue = R.id.addressvalue;
    public static final int app_web_link = R.id.app_web_link;
    public static final int appicon = R.id.appicon;
    public static final int confirmButton = R.id.confirmButton;
    public static final int continueButton = R.id.continueButton;
    public static final int copyright = R.id.copyright;
    public static final int developerHint = R.id.developerHint;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int emaillabel = R.id.emaillabel;
    public static final int emailvalue = R.id.emailvalue;
    public static final int headingText = R.id.headingText;
    public static final int itemList = R.id.itemList;
    public static final int itemText = R.id.itemText;
    public static final int libAppTitle = R.id.libAppTitle;
    public static final int libBuildDate = R.id.libBuildDate;
    public static final int linearLayout = R.id.linearLayout;
    /**
     * The menu_ entries sit among the view ids because R.id holds menu item ids in the same id
     * space as view ids.
     */
    public static final int menu_about = R.id.menu_about;
    public static final int menu_faq = R.id.menu_faq;
    public static final int menu_help = R.id.menu_help;
    public static final int menu_messages = R.id.menu_messages;
    public static final int menu_register = R.id.menu_register;
    public static final int menu_share_social = R.id.menu_share_social;
    public static final int menu_support = R.id.menu_support;
    /**
     * Fields run in case-insensitive alphabetical order, which keeps the message_ group together;
     * a new id belongs in its sorted place.
     */
    public static final int message_body = R.id.message_body;
    public static final int message_clear = R.id.message_clear;
    public static final int message_date = R.id.message_date;
    public static final int message_restore = R.id.message_restore;
    public static final int message_restore_text = R.id.message_restore_text;
    public static final int message_title = R.id.message_title;
    public static final int namelabel = R.id.namelabel;
    public static final int namevalue = R.id.namevalue;
    public static final int notification_list = R.id.notification_list;
    public static final int notifyvalue = R.id.notifyvalue;
    public static final int opensourcelicenses = R.id.opensourcelicenses;
    public static final int phonevalue = R.id.phonevalue;
    public static final int privacypolicy = R.id.privacypolicy;
    public static final int promo_links = R.id.promo_links;
    public static final int questionlabel = R.id.questionlabel;
    public static final int questionvalue = R.id.questionvalue;
    public static final int save_registration = R.id.save_registration;
    public static final int screenTitle = R.id.screenTitle;
    public static final int send_message = R.id.send_message;
    public static final int starRating = R.id.starRating;
    public static final int termsofuse = R.id.termsofuse;
    public static final int title = R.id.title;
    public static final int titleThanks = R.id.titleThanks;
    public static final int titlecaption = R.id.titlecaption;
    public static final int upgradeButton = R.id.upgradeButton;
    public static final int userid = R.id.userid;
    /**
     * Field names match the R.id names exactly, so searching for either one finds the other.
     */
    public static final int version = R.id.version;
}
