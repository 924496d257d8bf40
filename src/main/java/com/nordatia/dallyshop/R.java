package com.nordatia.dallyshop;

/** Minimal R for the WebView shell. */
public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_DallyShop = 0x7f0e010a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }
}
