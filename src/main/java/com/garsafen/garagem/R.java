package com.garsafen.garagem;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int gold400=0x7f030004;

    public static int icone_fundo=0x7f030005;

    public static int navy800=0x7f030006;

    public static int navy950=0x7f030007;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground=0x7f050009;

    public static int ic_notificacao=0x7f05000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f090000;

    public static int ic_launcher_round=0x7f090001;
  }

  public static final class raw {
    private raw() {}

    public static int partida=0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0b0001;

    public static int asset_statements=0x7f0b0002;
  }

  public static final class style {
    private style() {}

    public static int Theme_Garagem=0x7f0c0011;

    public static int Theme_Garagem_Splash=0x7f0c0012;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f0e0000;

    public static int sem_backup=0x7f0e0001;
  }
}
