package com.calreza.ui

// Semantic test tag constants for UI elements referenced by UI tests
// Naming Convention: UPPER_SNAKE_CASE (consistent with Kotlin constants)
object TestTags {

    // TopAppBar Scaffold Titles
    const val SCREEN_TITLE = "ScreenTitle"

    // TopAppBar Actions — save button
    const val SAVE_BUTTON = "SaveButton"

    // TopAppBar Actions — edit button
    const val EDIT_BUTTON = "EditButton"

    // TopAppBar Actions — delete button
    const val DELETE_BUTTON = "DeleteButton"

    // TopAppBar Actions — overflow menu trigger
    const val MORE_OPTIONS_BUTTON = "MoreOptionsButton"

    // TopAppBar Actions — settings button
    const val SETTINGS_BUTTON = "SettingsButton"

    // Delete confirmation dialog — confirm button
    const val CONFIRM_DELETE_BUTTON = "ConfirmDeleteButton"

    // FAB — add vehicle
    const val ADD_VEHICLE_FAB = "AddVehicleFab"

    // FAB — add service record
    const val ADD_RECORD_FAB = "AddRecordFab"

    // Dynamic vehicle item — format: "VehicleItem_{vehicleId}"
    fun vehicleItem(vehicleId: String): String = "VehicleItem_$vehicleId"

    // Dynamic service record item — format: "RecordItem_{recordId}"
    fun recordItem(recordId: String): String = "RecordItem_$recordId"

    // ===== Add/Edit Vehicle form fields =====
    const val VEHICLE_NICKNAME_FIELD = "VehicleNicknameField"
    const val VEHICLE_YEAR_FIELD = "VehicleYearField"
    const val VEHICLE_MODEL_FIELD = "VehicleModelField"
    const val VEHICLE_VIN_FIELD = "VehicleVinField"
    const val VEHICLE_VIN_COPY_BUTTON = "VehicleVinCopyButton"
    const val VEHICLE_LICENSE_PLATE_FIELD = "VehicleLicensePlateField"
    const val MAKE_FIELD = "MakeField"
    const val MAKE_SEARCH_FIELD = "MakeSearchField"
    fun makeItem(make: String): String = "MakeItem_$make"  // Make picker item
    const val CUSTOM_MAKE_INPUT = "CustomMakeInput"
    const val MAKE_CUSTOM_ROW = "MakeCustomRow"
    const val MAKE_PICKER_CONFIRM = "ConfirmButton"

    // ===== Add/Edit Service Record form fields =====
    const val RECORD_ODOMETER_FIELD = "RecordOdometerField"
    const val RECORD_COST_FIELD = "RecordCostField"
    const val CUSTOM_CURRENCY_FIELD = "CustomCurrencyField"
    const val CURRENCY_SEARCH_FIELD = "CurrencySearchField"
    fun currencyItem(code: String): String = "CurrencyItem_$code"  // Currency picker item
    const val CURRENCY_CUSTOM_ROW = "CurrencyCustomRow"
    const val PERFORMER_FIELD = "PerformerField"
    const val NOTES_FIELD = "NotesField"
    const val CATEGORY_BOTTOM_SHEET = "CategoryBottomSheet"

    // ===== Record detail =====
    const val RECORD_DETAIL_ODOMETER_TEXT = "RecordDetail_OdometerText"
    const val RECORD_DETAIL_CATEGORY_TEXT = "RecordDetail_CategoryText"

    // Dynamic attachment thumbnail (record detail) — format: "RecordDetail_AttachmentThumbnail_{filename}"
    fun recordDetailAttachmentThumbnail(filename: String): String = "RecordDetail_AttachmentThumbnail_$filename"

    // ===== Image viewer =====
    const val IMAGE_VIEWER_SURFACE = "ImageViewerSurface"
    const val IMAGE_VIEWER_IMAGE = "ImageViewerImage"

    // ===== Attachment picker =====
    // File picker button
    const val ATTACHMENT_PICK_FILE_BUTTON = "AttachmentPickFileButton"

    // Camera button
    const val ATTACHMENT_TAKE_PHOTO_BUTTON = "AttachmentTakePhotoButton"

    // Dynamic attachment thumbnail — format: "AttachmentThumbnail_{filename}"
    fun attachmentThumbnail(filename: String): String = "AttachmentThumbnail_$filename"

    // Dynamic removal button on attachment thumbnail — format: "RemoveAttachment_{filename}"
    fun removeAttachment(filename: String): String = "RemoveAttachment_$filename"

    // Attachment item in list
    const val ATTACHMENT_ITEM = "AttachmentItem"

    // Dynamic custom category item — format: "CustomCategoryItem_{id}"
    fun customCategoryItem(id: String): String = "CustomCategoryItem_$id"

    // Add category button in category picker
    const val ADD_CATEGORY_BUTTON = "AddCategoryButton"

    // Custom category name input field
    const val CATEGORY_NAME_FIELD = "CategoryNameField"

    // ===== Paywall / AppGate =====
    // Paywall status card
    const val PAYWALL_STATUS_CARD = "paywall-status-card"

    // Paywall info sheet
    const val PAYWALL_INFO_SHEET = "paywall-info-sheet"

    // ===== Crash reporting / privacy consent =====
    // Toggle switch in Settings for crash reporting opt-in
    const val SETTINGS_CRASH_REPORTING_TOGGLE = "settings_crash_reporting_toggle"

    // Toggle switch in Setup screens
    const val SETUP_CRASH_REPORTING_TOGGLE = "setup_crash_reporting_toggle"

    // Dialog container (root element demarking the consent dialog)
    const val CONSENT_DIALOG = "consent_dialog"

    // "Learn more" button/link
    const val PRIVACY_LEARN_MORE = "privacy_learn_more"

    // Contact row in Settings
    const val SETTINGS_CONTACT_ROW = "settings_contact_row"

    // Odometer unit settings row
    const val SETTINGS_ODOMETER_UNIT_ROW = "settings_odometer_unit_row"

    // Currency settings row
    const val SETTINGS_CURRENCY_ROW = "settings_currency_row"

    // Settings — Change vault location row
    const val SETTINGS_VAULT_CHANGE_BUTTON = "settings_vault_change_button"

    // Settings — vault-move progress indicator
    const val SETTINGS_VAULT_MOVE_PROGRESS = "settings_vault_move_progress"

    // Settings — vault move dialog move action
    const val SETTINGS_VAULT_MOVE_ACTION = "settings_vault_move_action"
    // Settings — vault dialog start-fresh action
    const val SETTINGS_VAULT_FRESH_ACTION = "settings_vault_fresh_action"

    // Settings — vault location changed success dialog title
    const val SETTINGS_VAULT_CHANGE_SUCCESS_TITLE = "settings_vault_change_success_title"

    // ===== ReportBugScreen =====
    // Report type chips
    const val REPORT_BUG_TYPE_BUG = "report_bug_type_bug"
    const val REPORT_BUG_TYPE_SUGGESTION = "report_bug_type_suggestion"
    // Text fields
    const val REPORT_BUG_SUMMARY_FIELD = "report_bug_summary_field"
    const val REPORT_BUG_DESCRIPTION_FIELD = "report_bug_description_field"
    const val REPORT_BUG_EMAIL_FIELD = "report_bug_email_field"
    // Device-info toggle + preview
    const val REPORT_BUG_DEVICE_INFO_TOGGLE = "report_bug_device_info_toggle"
    const val REPORT_BUG_DEVICE_INFO_CARD = "report_bug_device_info_card"
    const val REPORT_BUG_DEVICE_INFO_DIALOG = "report_bug_device_info_dialog"
    // Submit button
    const val REPORT_BUG_SUBMIT_BUTTON = "report_bug_submit_button"
    const val REPORT_BUG_LOADING = "report_bug_loading" // loading indicator
    // Privacy disclosure
    const val REPORT_BUG_DISCLOSURE = "report_bug_disclosure"
}
