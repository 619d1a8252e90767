package com.solnonix.backgrounduploader;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int solnonix_upload_notification_channel = 2131820645;
    public static int solnonix_upload_notification_title = 2131820646;
  }
}
