package com.dravenor.solutions;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int splash_animation = 2130772012;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge_current = 2131165305;

    public static int bg_badge_latest = 2131165306;

    public static int bg_icon_halo = 2131165307;

    public static int bg_secondary_button = 2131165308;

    public static int bg_status_badge = 2131165309;

    public static int bg_update_button = 2131165310;

    public static int bg_update_card = 2131165311;

    public static int btn_premium_retry = 2131165316;

    public static int ic_admin = 2131165347;

    public static int ic_cloud_download = 2131165357;

    public static int ic_contact = 2131165358;

    public static int ic_delivery = 2131165359;

    public static int ic_history = 2131165360;

    public static int ic_home = 2131165361;

    public static int ic_launcher_background = 2131165363;

    public static int ic_login = 2131165364;

    public static int ic_logout = 2131165365;

    public static int ic_notification = 2131165373;

    public static int ic_orders = 2131165374;

    public static int ic_profile = 2131165375;

    public static int ic_recharge = 2131165376;

    public static int ic_services = 2131165378;

    public static int ic_shop = 2131165379;

    public static int ic_store = 2131165380;

    public static int ic_wallet = 2131165381;

    public static int ic_wishlist = 2131165382;

    public static int logo = 2131165383;

    public static int status_dot = 2131165456;
  }

  public static final class id {
    private id() {}

    public static int badge_current_version = 2131230809;

    public static int badge_latest_version = 2131230810;

    public static int btn_exit_app = 2131230823;

    public static int btn_update_now = 2131230824;

    public static int buttons_container = 2131230826;

    public static int destination_address = 2131230878;

    public static int dialog_subtitle = 2131230880;

    public static int dialog_title = 2131230881;

    public static int download_progress_bar = 2131230889;

    public static int end_call_button = 2131230910;

    public static int local_video_view_container = 2131230977;

    public static int offline_layout = 2131231057;

    public static int order_id = 2131231074;

    public static int payment_status = 2131231087;

    public static int product_name = 2131231094;

    public static int progress_container = 2131231096;

    public static int remote_video_view_container = 2131231102;

    public static int retry_button = 2131231105;

    public static int splash_logo = 2131231155;

    public static int swipeRefreshLayout = 2131231177;

    public static int tv_progress_text = 2131231225;

    public static int tv_release_notes = 2131231226;

    public static int webView = 2131231241;
  }

  public static final class layout {
    private layout() {}

    public static int activity_call = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_splash = 2131427358;

    public static int dialog_update_premium = 2131427375;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 2131755078;

    public static int google_api_key = 2131755079;

    public static int google_app_id = 2131755080;

    public static int google_crash_reporting_api_key = 2131755081;

    public static int google_storage_bucket = 2131755082;

    public static int project_id = 2131755191;
  }

  public static final class style {
    private style() {}

    public static int Theme_DravenorLogistics = 2131821095;

    public static int Theme_DravenorLogistics_NoActionBar = 2131821096;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int file_paths = 2131951618;
  }
}
