/*
 * Holds shared constants: a preferences name, support link templates, server version codes, login
 * service names, auth cookie names, a comment page size, a broadcast action, and many string key
 * names.
 */
package com.android.vending;

/**
 * Constants for various parts of Vending.
 */
public class Consts {

  /**
   * Changing this name means code using the constant no longer finds values saved under the old
   * name.
   */
  public static final String PREFERENCES_NAME = "vending_preferences";

  /**
   * The url for customer support with checkout.
   */
  public static final String CHECKOUT_SUPPORT_CVC_HELP_URL =
      "http://checkout.google.com/support/bin/answer.py?answer=43073&hl=%lang%";

  /**
   * The url for general market support.
   */
  public static final String DEFAULT_SUPPORT_URL = "http://market.android.com/%locale%/support";

  /**
   * A reserved value for creator id indicating that the asset has no creator.
   */
  public static final String UNKNOWN_CREATOR = "UNKNOWN";

  // Server versions
  public static final int SERVER_VERSION_UNKNOWN = 0;
  /**
   * Version codes are plain ints in rising order: 0, 1, then 1000 for paid apps.
   */
  public static final int SERVER_VERSION_1 = 1;
  public static final int SERVER_VERSION_PAID_APPS = 1000;

  // Google login service account id's
  public static final String GLS_ANDROID_SERVICE = "android";
  /**
   * Secure counterpart of the android service name above; the three sierra names that follow are
   * separate names for the sandbox, QA and plain checkout services.
   */
  public static final String GLS_ANDROID_SECURE_SERVICE = "androidsecure";
  public static final String GLS_CHECKOUT_SANDBOX_SERVICE = "sierrasandbox";
  public static final String GLS_CHECKOUT_QA_SERVICE = "sierraqa";
  public static final String GLS_CHECKOUT_SERVICE = "sierra";

  // Cookie names
  public static final String ANDROID_AUTH_COOKIE_NAME = "ANDROID";
  public static final String ANDROID_SECURE_AUTH_COOKIE_NAME = "ANDROIDSECURE";

  /**
   * At 10 per page, 25 comments need three pages, the last holding 5.
   */
  public static final int NUM_COMMENTS_PER_PAGE = 10;

  /*
    * Extra Broadcast actions:
    */

  public static final String ACTION_INSTALL_REFERRER =
      "com.android.vending.INSTALL_REFERRER";

  /**
   * All key values from here on are distinct, and most equal the lower-case constant name without
   * its _KEY suffix; the exceptions are noted where they occur.
   */
  public static final String AUTO_UPDATE_KEY = "auto_update";
  public static final String MESSAGE_TITLE_KEY = "message_title";
  public static final String MESSAGE_BODY_KEY = "message_body";
  public static final String CREATOR_ID_KEY = "creator_id";
  /**
   * The value is assetid, with no underscore, so code must use the constant rather than spell the
   * key out.
   */
  public static final String ASSET_ID_KEY = "assetid";
  public static final String ASSET_TYPE_KEY = "asset_type";
  public static final String ASSET_PACKAGE_KEY = "asset_package";
  public static final String ASSET_CATEGORY_KEY = "asset_category";
  public static final String ASSET_CATEGORY_ID_KEY = "asset_category_id";
  public static final String ASSET_NAME_KEY = "asset_name";
  /**
   * The value ends in _url, which the constant name leaves out.
   */
  public static final String ASSET_BLOB_KEY = "asset_blob_url";
  public static final String ASSET_SIGNATURE_KEY = "asset_signature";
  public static final String ASSET_REFUND_TIMEOUT_KEY = "asset_refundtimeout";
  public static final String ASSET_SIZE_KEY = "asset_size";
  public static final String RATING_KEY = "rating";
  public static final String COMMENT_KEY = "comment";
  public static final String NEW_ACCOUNT_KEY = "new_account";
  public static final String TRANSACTION_ID_KEY = "transaction_id";
  /**
   * No _KEY suffix on this name, though its value follows the usual lower-case form.
   */
  public static final String ASSET_SOURCE = "asset_source";
  public static final String REFERRER_KEY = "referrer";
  public static final String DURING_INSTALL_FLOW = "during_install_flow";
  public static final String ASSET_KEY = "asset";

  public static final String SERVER_NOTIFICATION_STATUS_KEY = "server_notification_status";
  public static final String SERVER_NOTIFICATION_TITLE_KEY = "server_notification_title";
  public static final String SERVER_NOTIFICATION_MESSAGE_KEY = "server_notification_message";

  public static final String SERVER_DIALOG_TITLE_KEY = "server_dialog_title";
  public static final String SERVER_DIALOG_MESSAGE_KEY = "server_dialog_message";

  public static final String SHOW_NOTIFICATION_KEY ="show_notification";
  /**
   * Differs from ASSET_ID_KEY only by the server suffix on its value.
   */
  public static final String ASSET_ID_SERVER_KEY = "assetidserver";
  /**
   * The only mixed-case value; Java string comparison is case-sensitive, so it must match exactly.
   */
  public static final String ASSET_EVER_INSTALLED_KEY = "EverInstalled";
  public static final String TICKLE_ID_KEY = "tickle_id";
}
