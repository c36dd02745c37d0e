/*
 * Defines shared string keys for Bundle and Intent extras, so the screen that writes an extra and
 * the screen that reads it use the same name. The constants are plain literals and are not tied to
 * any particular data type.
 */
package com.pelbevik.android.common;

/**
 * Public constants to do not reinvent the wheel each time.
 */
public class BundleArg {

  /**
   * The key casing differs between entries, so a key must be read with exactly the constant used
   * to write it; a literal typed by hand with different casing finds nothing.
   */
  public static final String RESULT = "result";
  public static final String IS_CENTRAL_DELIVERY_POINT = "IS_CENTRAL_DELIVERY_POINT";
  public static final String SANITIZE_SCAN_RESULT = "SANITIZE_SCAN_RESULT";
  public static final String PARCEL = "parcel";
  public static final String PACKET_STATE = "packet_state";
  public static final String SCAN_ID = "scanid";
  public static final String SCAN_IDS = "scanids";
  public static final String CODE_RECEIVED = "code_received";
  public static final String PARCEL_LIST = "parcel_list";
  public static final String PARCEL_ID = "parcel_id";
  public static final String PARCEL_GROUP_ID = "parcel_group_id";
  public static final String MAILBOX_ID = "mailboxid";
  public static final String ACCESS_DENIED_ERROR = "access_denied_error";
  public static final String PHOTO_PATH = "photo_path";
  public static final String DESCRIPTION = "description";
  public static final String STATUS_BOX = "status_box";
  public static final String ADDRESS = "address";
  public static final String WEIGHT = "weight";
  public static final String INPUT_TYPE = "input_type";
  public static final String ACTION_TYPE = "action_type";
  public static final String ERROR_ID = "error_id";
  public static final String ERROR_MESSAGE = "error_message";
}
