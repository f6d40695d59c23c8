package ph.prinetix.shipmanpro;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int hero_home = 0x7f040015;
    public static int hero_login = 0x7f040016;
    public static int ic_fa_anchor_solid = 0x7f04001d;
    public static int ic_fa_arrow_left_solid = 0x7f04001c;
    public static int ic_fa_bell_regular = 0x7f04001e;
    public static int ic_fa_bell_solid = 0x7f04001f;
    public static int ic_fa_book_regular = 0x7f040020;
    public static int ic_fa_building_columns_regular = 0x7f040021;
    public static int ic_fa_calendar_check_regular = 0x7f040022;
    public static int ic_fa_calendar_days_regular = 0x7f040023;
    public static int ic_fa_chart_gantt_regular = 0x7f040024;
    public static int ic_fa_chevron_left_solid = 0x7f040025;
    public static int ic_fa_circle_check_solid = 0x7f040026;
    public static int ic_fa_circle_exclamation_solid = 0x7f040027;
    public static int ic_fa_clock_regular = 0x7f040028;
    public static int ic_fa_envelope_regular = 0x7f040029;
    public static int ic_fa_eye_regular = 0x7f04002a;
    public static int ic_fa_eye_slash_regular = 0x7f04002b;
    public static int ic_fa_file_certificate_regular = 0x7f04002c;
    public static int ic_fa_file_contract_regular = 0x7f04002d;
    public static int ic_fa_file_lines_regular = 0x7f04002e;
    public static int ic_fa_file_lines_solid = 0x7f04002f;
    public static int ic_fa_file_pdf_regular = 0x7f040030;
    public static int ic_fa_house_regular = 0x7f040031;
    public static int ic_fa_house_solid = 0x7f040032;
    public static int ic_fa_id_card_regular = 0x7f040033;
    public static int ic_fa_location_dot_regular = 0x7f040034;
    public static int ic_fa_lock_regular = 0x7f040035;
    public static int ic_fa_magnifying_glass_regular = 0x7f040036;
    public static int ic_fa_magnifying_glass_solid = 0x7f040037;
    public static int ic_fa_mobile_regular = 0x7f040038;
    public static int ic_fa_paper_plane_regular = 0x7f040039;
    public static int ic_fa_paper_plane_solid = 0x7f04003a;
    public static int ic_fa_passport_regular = 0x7f04003b;
    public static int ic_fa_pen_regular = 0x7f04003c;
    public static int ic_fa_phone_regular = 0x7f04003d;
    public static int ic_fa_plus_solid = 0x7f04003e;
    public static int ic_fa_right_from_bracket_regular = 0x7f04003f;
    public static int ic_fa_share_nodes_regular = 0x7f040040;
    public static int ic_fa_shield_check_solid = 0x7f040041;
    public static int ic_fa_ship_regular = 0x7f040042;
    public static int ic_fa_ship_solid = 0x7f040043;
    public static int ic_fa_star_regular = 0x7f040044;
    public static int ic_fa_star_solid = 0x7f040045;
    public static int ic_fa_trash_regular = 0x7f040046;
    public static int ic_fa_triangle_exclamation_solid = 0x7f040047;
    public static int ic_fa_user_group_regular = 0x7f040048;
    public static int ic_fa_user_regular = 0x7f040049;
    public static int ic_fa_user_solid = 0x7f04004a;
    public static int ic_fa_users_regular = 0x7f04004b;
    public static int ic_fa_users_solid = 0x7f04004c;
    public static int ic_fa_wallet_regular = 0x7f04004d;
    public static int ic_fa_wallet_solid = 0x7f04004e;
    public static int ic_fa_xmark_solid = 0x7f04004f;
    public static int ic_launcher_background = 0x7f040050;
    public static int ic_notification = 0x7f040051;
    public static int logo_mark = 0x7f040052;
    public static int vintex_seal = 0x7f040060;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_ShipManPro = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0d0000;
  }
}
