package com.lorlerex.otetvhd.gcm;

import com.lorlerex.otetvgrhd.R;

/**
 * Configuration of GCM
 */
public final class GCMConfiguration {

  /**
   * URL of server when you register the device
   */
  public static final String SERVER_URL_REGISTER = "http://api.example/widgets/otetv/json.asp?action=start";

  /**
   * URL of server when you unregister the device
   */
  public static final String SERVER_URL_UNREGISTER = "http://api.example/widgets/otetv/json.asp?action=start" +
      "&notificationtoken=unregister";

  /**
   * Base URL
   */
  public static final String SERVER_URL_BASE = "http://api.example/widgets/otetv/";

  /**
   * Google API project id registered to use GCM.
   */
  public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  /**
   * Icon of notifications status bar.
   */
  public static final int NOTIFICATION_ICON_RESOURCE = R.drawable.ic_stat_notification;

  /**
   * Title of notifications status bar
   */
  public static final String NOTIFICATION_TITLE = "Sample TV";

  /**
   * Intent used to display a message in the screen.
   */
  public static final String DISPLAY_MESSAGE_ACTION = "com.lorlerex.otetvgr.DISPLAY_MESSAGE";

  /**
   * Intent's extra that contains the message to be displayed.
   */
  public static final String EXTRA_MESSAGE = "message";

  /**
   * GCM push notification payload keys
   */
  public static final String EXTRA_PROG_ID = "progid";
  /**
   * These names must match the keys in the push payload. Renaming one loses that field, since a
   * Bundle lookup for an unknown key finds nothing.
   */
  public static final String EXTRA_PROG_CHANNEL_NAME = "channel";
  public static final String EXTRA_OFFER_ID = "offerid";
  public static final String EXTRA_NOTIFICATION_ID = "notificationid";
  public static final String EXTRA_SUGGESTION_ID = "suggestionid";
  public static final String EXTRA_PROG_TYPE = "program_type";
}
