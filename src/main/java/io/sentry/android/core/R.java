package io.sentry.android.core;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int sentry_edit_text_border = 2130968620;
    public static int sentry_logo_dark = 2130968621;
    public static int sentry_oval_button_ripple_background = 2130968622;
    public static int sentry_user_feedback_button_logo_24 = 2130968623;
  }

  public static final class id {
    private id() {}

    public static int sentry_dialog_user_feedback_btn_cancel = 2131034207;
    public static int sentry_dialog_user_feedback_btn_send = 2131034208;
    public static int sentry_dialog_user_feedback_edt_description = 2131034209;
    public static int sentry_dialog_user_feedback_edt_email = 2131034210;
    public static int sentry_dialog_user_feedback_edt_name = 2131034211;
    public static int sentry_dialog_user_feedback_layout = 2131034212;
    public static int sentry_dialog_user_feedback_logo = 2131034213;
    public static int sentry_dialog_user_feedback_title = 2131034214;
    public static int sentry_dialog_user_feedback_txt_description = 2131034215;
    public static int sentry_dialog_user_feedback_txt_email = 2131034216;
    public static int sentry_dialog_user_feedback_txt_name = 2131034217;
  }

  public static final class layout {
    private layout() {}

    public static int sentry_dialog_user_feedback = 2131165193;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] SentryUserFeedbackButton = new int[] {
      android.R.attr.textColor, android.R.attr.background, android.R.attr.padding, android.R.attr.text, android.R.attr.drawablePadding, android.R.attr.textAllCaps, android.R.attr.drawableStart
    };
    public static int SentryUserFeedbackButton_android_textColor = 0;
    public static int SentryUserFeedbackButton_android_background = 1;
    public static int SentryUserFeedbackButton_android_padding = 2;
    public static int SentryUserFeedbackButton_android_text = 3;
    public static int SentryUserFeedbackButton_android_drawablePadding = 4;
    public static int SentryUserFeedbackButton_android_textAllCaps = 5;
    public static int SentryUserFeedbackButton_android_drawableStart = 6;
  }
}
