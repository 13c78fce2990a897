package app.rendato.point;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int boton_linterna = 2130968577;

    public static int logo_rendato = 2130968584;

    public static int logo_ticket = 2130968585;
  }

  public static final class id {
    private id() {}

    public static int linterna = 2131034174;

    public static int zxing_barcode_scanner = 2131034206;
  }

  public static final class layout {
    private layout() {}

    public static int captura_con_linterna = 2131165184;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;

    public static int linterna_apagar = 2131361819;

    public static int linterna_prender = 2131361820;
  }

  public static final class style {
    private style() {}

    public static int Theme_RendaToPoint = 2131427338;
  }

  public static final class xml {
    private xml() {}

    public static int actualizaciones = 2131558400;
  }
}
