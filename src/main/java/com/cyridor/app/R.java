package com.cyridor.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int background_primary = 2131034145;

    public static int background_surface = 2131034146;

    public static int black = 2131034147;

    public static int bottom_nav_color = 2131034148;

    public static int divider = 2131034205;

    public static int green_dark = 2131034210;

    public static int green_light = 2131034211;

    public static int green_on = 2131034212;

    public static int green_on_primary_container = 2131034213;

    public static int green_primary = 2131034214;

    public static int green_primary_container = 2131034215;

    public static int green_secondary_container = 2131034216;

    public static int logout_red = 2131034219;

    public static int purple_200 = 2131034884;

    public static int purple_500 = 2131034885;

    public static int purple_700 = 2131034886;

    public static int selection_background = 2131034893;

    public static int selection_border = 2131034894;

    public static int surface_variant = 2131034895;

    public static int teal_200 = 2131034902;

    public static int teal_700 = 2131034903;

    public static int text_primary = 2131034904;

    public static int text_secondary = 2131034905;

    public static int white = 2131034908;

    private color() {
    }
  }

  public static final class drawable {
    public static int app_logo = 2131165303;

    public static int bg_circle_button = 2131165306;

    public static int checkbox_circle = 2131165315;

    public static int circular_progress = 2131165316;

    public static int dot_active = 2131165322;

    public static int dot_inactive = 2131165323;

    public static int ic_arrow_back = 2131165324;

    public static int ic_arrow_forward = 2131165326;

    public static int ic_backup = 2131165327;

    public static int ic_check_circle = 2131165334;

    public static int ic_circle_outline = 2131165335;

    public static int ic_circle_outline_dark = 2131165336;

    public static int ic_close = 2131165339;

    public static int ic_cloud_done = 2131165340;

    public static int ic_gallery = 2131165341;

    public static int ic_more_vert = 2131165346;

    public static int ic_play_circle = 2131165351;

    public static int ic_settings = 2131165353;

    public static int slide1 = 2131165427;

    public static int slide2 = 2131165428;

    public static int slide3 = 2131165429;

    private drawable() {
    }
  }

  public static final class id {
    public static int action_home_to_login = 2131230781;

    public static int action_login_to_home = 2131230783;

    public static int action_login_to_terms = 2131230784;

    public static int action_onboarding_to_login = 2131230790;

    public static int bottomBar = 2131230819;

    public static int bottomNavigation = 2131230820;

    public static int brandingBar = 2131230825;

    public static int btnBack = 2131230826;

    public static int btnBackup = 2131230827;

    public static int btnBuyCoffee = 2131230828;

    public static int btnCancelSelection = 2131230829;

    public static int btnCloseAbout = 2131230830;

    public static int btnDownloadItem = 2131230831;

    public static int btnMoreOptions = 2131230832;

    public static int btnNext = 2131230833;

    public static int btnRefresh = 2131230834;

    public static int btnSendCode = 2131230835;

    public static int btnSkip = 2131230836;

    public static int btnSortDay = 2131230837;

    public static int btnSortMonth = 2131230838;

    public static int btnSubmitPassword = 2131230839;

    public static int btnVerifyCode = 2131230840;

    public static int cbTerms = 2131230846;

    public static int checkMark = 2131230855;

    public static int checkboxSelectAll = 2131230857;

    public static int circleOutline = 2131230860;

    public static int cloudIcon = 2131230867;

    public static int contentContainer = 2131230875;

    public static int dateHeaderText = 2131230887;

    public static int dotsContainer = 2131230908;

    public static int edit2faPassword = 2131230923;

    public static int editConfirmPassword = 2131230924;

    public static int editCountryCode = 2131230925;

    public static int editOtp = 2131230926;

    public static int editPassword = 2131230927;

    public static int editPhoneNumber = 2131230928;

    public static int emptyState = 2131230933;

    public static int homeFragment = 2131230972;

    public static int imgIllustration = 2131230981;

    public static int input2faPassword = 2131230986;

    public static int inputConfirmPassword = 2131230987;

    public static int inputCountryCode = 2131230988;

    public static int inputOtp = 2131230989;

    public static int inputPassword = 2131230990;

    public static int inputPhoneNumber = 2131230991;

    public static int itemAbout = 2131230996;

    public static int itemBackupLocation = 2131230997;

    public static int itemBackupMetadata = 2131230998;

    public static int itemDownloadFolder = 2131230999;

    public static int itemImageFolder = 2131231000;

    public static int itemLogout = 2131231001;

    public static int itemPrivacyPolicy = 2131231002;

    public static int itemSecretPassword = 2131231003;

    public static int itemTelegramAccount = 2131231004;

    public static int loadingContainer = 2131231018;

    public static int loginFragment = 2131231020;

    public static int menu_type = 2131231048;

    public static int menu_view = 2131231049;

    public static int nav_gallery = 2131231085;

    public static int nav_graph = 2131231086;

    public static int nav_host_fragment = 2131231087;

    public static int nav_settings = 2131231089;

    public static int nav_cyridor = 2131231090;

    public static int onboardingFragment = 2131231112;

    public static int otpForm = 2131231127;

    public static int passwordForm = 2131231137;

    public static int phoneForm = 2131231143;

    public static int photoContainer = 2131231144;

    public static int photoImageView = 2131231145;

    public static int playIcon = 2131231147;

    public static int progressBar = 2131231152;

    public static int progressLoading = 2131231153;

    public static int recyclerViewBackups = 2131231159;

    public static int recyclerViewGallery = 2131231160;

    public static int sectionCount = 2131231190;

    public static int strengthBar = 2131231230;

    public static int subtitleText = 2131231234;

    public static int swipeRefresh = 2131231236;

    public static int termsFragment = 2131231251;

    public static int toggleGroupSort = 2131231273;

    public static int tvAboutReleaseDate = 2131231288;

    public static int tvAboutVersion = 2131231289;

    public static int tvBackupLocation = 2131231290;

    public static int tvBackupMetadata = 2131231291;

    public static int tvDescription = 2131231292;

    public static int tvDidntReceiveCode = 2131231293;

    public static int tvDisclaimer = 2131231294;

    public static int tvDownloadFolder = 2131231295;

    public static int tvFileCount = 2131231296;

    public static int tvFileName = 2131231297;

    public static int tvFileSize = 2131231298;

    public static int tvFileType = 2131231299;

    public static int tvImageFolder = 2131231300;

    public static int tvPhotoCount = 2131231301;

    public static int tvProgressPercent = 2131231302;

    public static int tvProgressStatus = 2131231303;

    public static int tvSecretPassword = 2131231304;

    public static int tvStrengthLabel = 2131231305;

    public static int tvTelegramAccount = 2131231306;

    public static int tvTermsContent = 2131231307;

    public static int tvTermsText = 2131231308;

    public static int tvTitle = 2131231309;

    public static int tvTotalSize = 2131231310;

    public static int tvUploadDate = 2131231311;

    public static int txt2faError = 2131231312;

    public static int txt2faHint = 2131231313;

    public static int txtOtpError = 2131231314;

    public static int txtPhoneError = 2131231315;

    public static int viewPager = 2131231322;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int dialog_about = 2131427373;

    public static int dialog_secret_password = 2131427374;

    public static int dialog_upload_progress = 2131427375;

    public static int fragment_gallery = 2131427376;

    public static int fragment_home = 2131427377;

    public static int fragment_login = 2131427378;

    public static int fragment_onboarding = 2131427379;

    public static int fragment_settings = 2131427380;

    public static int fragment_cyridor = 2131427381;

    public static int fragment_terms = 2131427382;

    public static int item_backup_entry = 2131427385;

    public static int item_date_header = 2131427386;

    public static int item_onboarding_page = 2131427387;

    public static int item_photo = 2131427388;

    private layout() {
    }
  }

  public static final class menu {
    public static int bottom_nav_menu = 2131558400;

    public static int gallery_options_menu = 2131558401;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {
    }
  }

  public static final class navigation {
    public static int nav_graph = 2131689472;

    private navigation() {
    }
  }

  public static final class string {
    public static int app_buy_coffee_url = 2131820572;

    public static int app_name = 2131820573;

    public static int app_release_date = 2131820574;

    public static int app_version = 2131820575;

    public static int photo_item = 2131820710;

    public static int privacy_policy_url = 2131820711;

    public static int terms_content = 2131820719;

    private string() {
    }
  }

  public static final class style {
    public static int RoundedImageShape = 2131886404;

    public static int Theme_CyriDor = 2131886709;

    public static int Widget_CyriDor_BottomNav_ActiveIndicator = 2131887208;

    private style() {
    }
  }
}
