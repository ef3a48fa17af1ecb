package com.talterel.resources;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int app_id = 0x7f0d0001;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notif_icon = 0x7f060061;
  }

}
