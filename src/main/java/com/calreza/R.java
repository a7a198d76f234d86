package com.calreza;

public final class R {
  public static final class color {
    public static int background_dark = 0x7f020002;
    public static int colorOnPrimary = 0x7f020005;
    public static int colorPrimary = 0x7f020006;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f04001c;
    public static int ic_launcher_foreground = 0x7f04001d;
    public static int ic_launcher_monochrome = 0x7f04001e;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class plurals {
    public static int category_delete_confirm_with_count = 0x7f090000;

    private plurals() {}
  }

  public static final class string {
    public static int a11y_state_collapsed = 0x7f0b0000;
    public static int a11y_state_expanded = 0x7f0b0001;
    public static int action_back = 0x7f0b0002;
    public static int action_cancel = 0x7f0b0003;
    public static int action_clear = 0x7f0b0004;
    public static int action_confirm = 0x7f0b0005;
    public static int action_delete = 0x7f0b0006;
    public static int action_dismiss = 0x7f0b0007;
    public static int action_edit = 0x7f0b0008;
    public static int action_learn_more = 0x7f0b0009;
    public static int action_more = 0x7f0b000a;
    public static int action_ok = 0x7f0b000b;
    public static int action_save = 0x7f0b000c;
    public static int action_show_less = 0x7f0b000d;
    public static int action_show_more = 0x7f0b000e;
    public static int action_view_more = 0x7f0b000f;
    public static int app_name = 0x7f0b0013;
    public static int attachment_add = 0x7f0b0014;
    public static int attachment_capture_cancelled = 0x7f0b0015;
    public static int attachment_delete_confirm = 0x7f0b0016;
    public static int attachment_open_error = 0x7f0b0017;
    public static int attachment_pick_file = 0x7f0b0018;
    public static int attachment_remove = 0x7f0b0019;
    public static int attachment_take_photo = 0x7f0b001a;
    public static int banner_text = 0x7f0b001b;
    public static int banner_upgrade = 0x7f0b001c;
    public static int billing_error = 0x7f0b001d;
    public static int billing_error_unknown = 0x7f0b001e;
    public static int categories_custom = 0x7f0b0026;
    public static int categories_predefined = 0x7f0b0027;
    public static int categories_title = 0x7f0b0028;
    public static int category_add_custom = 0x7f0b0029;
    public static int category_battery = 0x7f0b002a;
    public static int category_brake = 0x7f0b002b;
    public static int category_custom_label = 0x7f0b002c;
    public static int category_delete_confirm = 0x7f0b002d;
    public static int category_filter = 0x7f0b002e;
    public static int category_fluid = 0x7f0b002f;
    public static int category_inspection = 0x7f0b0030;
    public static int category_oil_change = 0x7f0b0031;
    public static int category_other = 0x7f0b0032;
    public static int category_tire = 0x7f0b0033;
    public static int common_required_suffix = 0x7f0b0046;
    public static int consent_dialog_enable = 0x7f0b0049;
    public static int consent_dialog_not_now = 0x7f0b004a;
    public static int consent_dialog_title = 0x7f0b004b;
    public static int currency_custom = 0x7f0b004c;
    public static int disabled_upgrade_description = 0x7f0b004f;
    public static int email_no_app_found = 0x7f0b0051;
    public static int error_duplicate_vin = 0x7f0b0052;
    public static int error_invalid_cost = 0x7f0b0053;
    public static int error_invalid_cost_decimals = 0x7f0b0054;
    public static int error_invalid_odometer = 0x7f0b0055;
    public static int error_invalid_odometer_max = 0x7f0b0056;
    public static int error_invalid_year = 0x7f0b0057;
    public static int error_premium_required_for_additional_vehicles = 0x7f0b0058;
    public static int error_required_field = 0x7f0b0059;
    public static int km = 0x7f0b005c;
    public static int mi = 0x7f0b009f;
    public static int my_garage = 0x7f0b00a0;
    public static int paywall_card_body = 0x7f0b00a3;
    public static int paywall_card_headline = 0x7f0b00a4;
    public static int paywall_card_learn_more = 0x7f0b00a5;
    public static int paywall_pending_body = 0x7f0b00a6;
    public static int paywall_pending_headline = 0x7f0b00a7;
    public static int paywall_sheet_body = 0x7f0b00a8;
    public static int paywall_sheet_cta = 0x7f0b00a9;
    public static int paywall_sheet_dismiss = 0x7f0b00aa;
    public static int paywall_sheet_headline = 0x7f0b00ab;
    public static int premium_active_subtitle = 0x7f0b00ac;
    public static int premium_active_title = 0x7f0b00ad;
    public static int premium_upgrade_button = 0x7f0b00ae;
    public static int premium_upgrade_dismiss = 0x7f0b00af;
    public static int premium_upgrade_message = 0x7f0b00b0;
    public static int premium_upgrade_title = 0x7f0b00b1;
    public static int purchase_pending_message = 0x7f0b00b2;
    public static int purchase_pending_title = 0x7f0b00b3;
    public static int record_add = 0x7f0b00b6;
    public static int record_add_label = 0x7f0b00b7;
    public static int record_attachments = 0x7f0b00b8;
    public static int record_category = 0x7f0b00b9;
    public static int record_cost = 0x7f0b00ba;
    public static int record_currency = 0x7f0b00bb;
    public static int record_date = 0x7f0b00bc;
    public static int record_delete = 0x7f0b00bd;
    public static int record_delete_confirm = 0x7f0b00be;
    public static int record_details_title = 0x7f0b00bf;
    public static int record_edit = 0x7f0b00c0;
    public static int record_empty = 0x7f0b00c1;
    public static int record_error = 0x7f0b00c2;
    public static int record_is_diy = 0x7f0b00c3;
    public static int record_notes = 0x7f0b00c4;
    public static int record_odometer = 0x7f0b00c5;
    public static int record_performer = 0x7f0b00c6;
    public static int record_performer_label = 0x7f0b00c7;
    public static int record_performer_self = 0x7f0b00c8;
    public static int record_save_action = 0x7f0b00c9;
    public static int report_bug_android_version = 0x7f0b00ca;
    public static int report_bug_app_version = 0x7f0b00cb;
    public static int report_bug_contact_email = 0x7f0b00cc;
    public static int report_bug_contact_email_invalid = 0x7f0b00cd;
    public static int report_bug_description = 0x7f0b00ce;
    public static int report_bug_device_info_payload = 0x7f0b00cf;
    public static int report_bug_device_model = 0x7f0b00d0;
    public static int report_bug_email_contact_label = 0x7f0b00d1;
    public static int report_bug_email_device_info = 0x7f0b00d2;
    public static int report_bug_error_failed = 0x7f0b00d3;
    public static int report_bug_include_device_info = 0x7f0b00d4;
    public static int report_bug_locale = 0x7f0b00d5;
    public static int report_bug_sentry_opt_out_disclosure = 0x7f0b00d6;
    public static int report_bug_submit = 0x7f0b00d7;
    public static int report_bug_summary = 0x7f0b00d8;
    public static int report_bug_support_email = 0x7f0b00d9;
    public static int report_bug_title = 0x7f0b00da;
    public static int report_bug_type_bug = 0x7f0b00db;
    public static int report_bug_type_section = 0x7f0b00dc;
    public static int report_bug_type_suggestion = 0x7f0b00dd;
    public static int report_bug_vault_configured = 0x7f0b00de;
    public static int restore_button = 0x7f0b00df;
    public static int restore_error_billing_unavailable = 0x7f0b00e0;
    public static int restore_error_code = 0x7f0b00e1;
    public static int restore_none_found = 0x7f0b00e2;
    public static int restore_success = 0x7f0b00e3;
    public static int settings_about = 0x7f0b00e5;
    public static int settings_billing_override_free = 0x7f0b00e6;
    public static int settings_billing_override_pending = 0x7f0b00e7;
    public static int settings_billing_override_premium = 0x7f0b00e8;
    public static int settings_billing_override_real = 0x7f0b00e9;
    public static int settings_billing_override_title = 0x7f0b00ea;
    public static int settings_categories = 0x7f0b00eb;
    public static int settings_contact = 0x7f0b00ec;
    public static int settings_contact_email_subject = 0x7f0b00ed;
    public static int settings_contact_subtitle = 0x7f0b00ee;
    public static int settings_crash_reporting = 0x7f0b00ef;
    public static int settings_crash_reporting_dev_title = 0x7f0b00f0;
    public static int settings_crash_reporting_subtitle = 0x7f0b00f1;
    public static int settings_currency = 0x7f0b00f2;
    public static int settings_currency_search = 0x7f0b00f3;
    public static int settings_debug_billing_reset = 0x7f0b00f4;
    public static int settings_debug_purchase_success = 0x7f0b00f5;
    public static int settings_developer_title = 0x7f0b00f6;
    public static int settings_explore_data = 0x7f0b00f7;
    public static int settings_explore_data_subtitle = 0x7f0b00f8;
    public static int settings_file_manager_error = 0x7f0b00f9;
    public static int settings_force_test_crash = 0x7f0b00fa;
    public static int settings_force_test_crash_dialog_confirm = 0x7f0b00fb;
    public static int settings_force_test_crash_dialog_message = 0x7f0b00fc;
    public static int settings_force_test_crash_dialog_title = 0x7f0b00fd;
    public static int settings_odometer_unit = 0x7f0b00fe;
    public static int settings_preferences = 0x7f0b00ff;
    public static int settings_premium_title = 0x7f0b0100;
    public static int settings_privacy = 0x7f0b0101;
    public static int settings_privacy_captured_list = 0x7f0b0102;
    public static int settings_privacy_captured_title = 0x7f0b0103;
    public static int settings_privacy_description = 0x7f0b0104;
    public static int settings_privacy_never_captured_list = 0x7f0b0105;
    public static int settings_privacy_never_captured_title = 0x7f0b0106;
    public static int settings_report_bug = 0x7f0b0107;
    public static int settings_reset_billing_state = 0x7f0b0108;
    public static int settings_simulate_purchase_success = 0x7f0b0109;
    public static int settings_title = 0x7f0b010a;
    public static int settings_unit_km = 0x7f0b010b;
    public static int settings_unit_mi = 0x7f0b010c;
    public static int settings_vault = 0x7f0b010d;
    public static int settings_vault_change = 0x7f0b010e;
    public static int settings_vault_changed_success = 0x7f0b010f;
    public static int settings_vault_changed_title = 0x7f0b0110;
    public static int settings_vault_conflict_message = 0x7f0b0111;
    public static int settings_vault_conflict_title = 0x7f0b0112;
    public static int settings_vault_existing_message = 0x7f0b0113;
    public static int settings_vault_existing_title = 0x7f0b0114;
    public static int settings_vault_fresh_action = 0x7f0b0115;
    public static int settings_vault_location = 0x7f0b0116;
    public static int settings_vault_move_action = 0x7f0b0117;
    public static int settings_vault_move_error = 0x7f0b0118;
    public static int settings_vault_move_message = 0x7f0b0119;
    public static int settings_vault_move_title = 0x7f0b011a;
    public static int settings_vault_moving = 0x7f0b011b;
    public static int settings_vault_not_set = 0x7f0b011c;
    public static int settings_vault_use_existing_action = 0x7f0b011d;
    public static int settings_vault_validating = 0x7f0b011e;
    public static int settings_version = 0x7f0b011f;
    public static int setup_choose_folder = 0x7f0b0120;
    public static int setup_complete = 0x7f0b0121;
    public static int setup_description = 0x7f0b0122;
    public static int setup_step_2_of_2 = 0x7f0b0123;
    public static int setup_title = 0x7f0b0124;
    public static int upgrade_cta_subtitle = 0x7f0b012f;
    public static int upgrade_cta_title = 0x7f0b0130;
    public static int vehicle_add = 0x7f0b0131;
    public static int vehicle_delete = 0x7f0b0132;
    public static int vehicle_delete_confirm = 0x7f0b0133;
    public static int vehicle_edit = 0x7f0b0134;
    public static int vehicle_empty = 0x7f0b0135;
    public static int vehicle_last_service = 0x7f0b0136;
    public static int vehicle_license_plate = 0x7f0b0137;
    public static int vehicle_make = 0x7f0b0138;
    public static int vehicle_make_custom = 0x7f0b0139;
    public static int vehicle_make_optional = 0x7f0b013a;
    public static int vehicle_make_search = 0x7f0b013b;
    public static int vehicle_model = 0x7f0b013c;
    public static int vehicle_model_optional = 0x7f0b013d;
    public static int vehicle_nickname = 0x7f0b013e;
    public static int vehicle_no_service = 0x7f0b013f;
    public static int vehicle_odometer_unit = 0x7f0b0140;
    public static int vehicle_records_count = 0x7f0b0141;
    public static int vehicle_vin = 0x7f0b0142;
    public static int vehicle_vin_copied = 0x7f0b0143;
    public static int vehicle_year = 0x7f0b0144;
    public static int work_custom = 0x7f0b0145;
    public static int work_done = 0x7f0b0146;
    public static int work_item_details = 0x7f0b0147;
    public static int work_item_name = 0x7f0b0148;
    public static int work_standard = 0x7f0b0149;

    private string() {}
  }

  public static final class style {
    public static int Theme_Calreza = 0x7f0c0009;

    private style() {}
  }

  public static final class xml {
    public static int file_provider_paths = 0x7f0e0001;

    private xml() {}
  }

  private R() {}
}
