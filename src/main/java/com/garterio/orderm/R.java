package com.garterio.orderm;

public final class R {
  private R() {}

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f090000;
  }

  public static final class xml {
    private xml() {}
    public static int share_paths = 0x7f0b0000;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f040006;
    public static int ic_launcher_epoch = 0x7f040007;
  }
}
