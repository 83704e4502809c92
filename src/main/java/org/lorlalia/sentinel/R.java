package org.lorlalia.sentinel;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int privacy_policy_ptbr = 0x7f0d0001;
        public static int terms_of_use_ptbr = 0x7f0d0003;
        public static int som_de_notificacao = 0x7f0d0002;
        public static int audio_ant_furto = 0x7f0d0000;

        private raw() {}
    }

    public static final class style {
        public static int Theme_GarakiSentinel = 0x7f0f010a;
        public static int Theme_GarakiSentinel_Splash = 0x7f0f010c;
        public static int Theme_GarakiSentinel_Lock = 0x7f0f010b;

        private style() {}
    }

    public static final class drawable {
        public static int card_profile = 0x7f070064;
        public static int card_action = 0x7f070063;
        public static int ic_nav_home = 0x7f070086;
        public static int ic_nav_shield = 0x7f070088;
        public static int ic_nav_account = 0x7f070085;
        public static int ic_nav_settings = 0x7f070087;
        public static int ic_bell_red = 0x7f07007e;
        public static int ic_chevron_right = 0x7f07007f;
        public static int ic_map_red = 0x7f070083;
        public static int ic_web_red = 0x7f070089;
        public static int ic_native_lock = 0x7f070084;
        public static int ic_launcher_foreground = 0x7f070081;
        public static int avatar_frame = 0x7f070057;
        public static int nav_active = 0x7f07008e;
        public static int nav_idle = 0x7f07008f;
        public static int lock_overlay = 0x7f07008c;
        public static int lock_card = 0x7f07008b;
        public static int attention_card = 0x7f070056;
        public static int status_ok = 0x7f0700a5;
        public static int status_off = 0x7f0700a4;
        public static int theft_lock_circle = 0x7f0700a6;
        public static int input_bg = 0x7f07008a;
        public static int button_red = 0x7f070062;
        public static int button_ghost = 0x7f070061;
        public static int button_compact = 0x7f070060;
        public static int chip_green = 0x7f070065;
        public static int chip_red = 0x7f070066;
        public static int panel = 0x7f07009c;
        public static int panel_emphasis = 0x7f07009d;
        public static int panel_soft = 0x7f07009e;
        public static int ic_fingerprint = 0x7f070080;
        public static int ic_lock_recovery = 0x7f070082;
        public static int theft_notice = 0x7f0700a7;
        public static int sentinel_launcher_source = 0x7f07009f;
        public static int sentinel_notification = 0x7f0700a0;
        public static int sentinel_wordmark = 0x7f0700a3;
        public static int sentinel_splash = 0x7f0700a2;
        public static int sentinel_s_transparent = 0x7f0700a1;
        public static int update_dialog_bg = 0x7f0700aa;
        public static int module_row = 0x7f07008d;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_sentinel_settings = 0x7f0b0022;
        public static int activity_onboarding = 0x7f0b001f;
        public static int activity_theft_lock = 0x7f0b0024;
        public static int activity_sentinel_lock = 0x7f0b0021;
        public static int activity_splash = 0x7f0b0023;
        public static int activity_intro = 0x7f0b001c;
        public static int activity_main = 0x7f0b001e;
        public static int activity_register = 0x7f0b0020;
        public static int dialog_update_pending = 0x7f0b0027;
        public static int activity_legal = 0x7f0b001d;
        public static int activity_trusted_networks = 0x7f0b0025;

        private layout() {}
    }

    public static final class id {
        public static int homeVersionQuick = 0x7f080097;
        public static int connectionParticles = 0x7f08005f;
        public static int rootScroll = 0x7f08010b;
        public static int homePanel = 0x7f080093;
        public static int welcomePanel = 0x7f080162;
        public static int homeTabButton = 0x7f080096;
        public static int protectionTabButton = 0x7f0800f9;
        public static int profileTabButton = 0x7f0800f5;
        public static int adminButton = 0x7f080041;
        public static int adminStatus = 0x7f080042;
        public static int overlayButton = 0x7f0800e7;
        public static int overlayStatus = 0x7f0800e8;
        public static int notificationButton = 0x7f0800cf;
        public static int notificationStatus = 0x7f0800d0;
        public static int batteryButton = 0x7f08004c;
        public static int phoneButton = 0x7f0800ef;
        public static int locationButton = 0x7f0800b4;
        public static int activityButton = 0x7f08003b;
        public static int nearbyButton = 0x7f0800ca;
        public static int backgroundButton = 0x7f08004a;
        public static int backgroundArt = 0x7f080049;
        public static int cameraButton = 0x7f080053;
        public static int cameraNotice = 0x7f080054;
        public static int phoneStatus = 0x7f0800f0;
        public static int locationStatus = 0x7f0800b5;
        public static int activityStatus = 0x7f08003c;
        public static int nearbyStatus = 0x7f0800cb;
        public static int backgroundStatus = 0x7f08004b;
        public static int cameraStatus = 0x7f080055;
        public static int securityPanel = 0x7f08011b;
        public static int settingsPrivacy = 0x7f080127;
        public static int settingsHowItWorks = 0x7f080125;
        public static int settingsTrustedNetworks = 0x7f08012a;
        public static int logoutButton = 0x7f0800c4;
        public static int statusBadge = 0x7f080137;
        public static int deviceIdText = 0x7f080068;
        public static int lastSyncText = 0x7f0800a9;
        public static int lastErrorText = 0x7f0800a8;
        public static int appHeader = 0x7f080045;
        public static int permissionsPanel = 0x7f0800ee;
        public static int maxProtectionStatus = 0x7f0800c6;
        public static int maxProtectionButton = 0x7f0800c5;
        public static int protectionButton = 0x7f0800f8;
        public static int loginPanel = 0x7f0800c3;
        public static int emailInput = 0x7f080073;
        public static int passwordInput = 0x7f0800ed;
        public static int loginButton = 0x7f0800c2;
        public static int googleLoginButton = 0x7f080080;
        public static int googleRegisterButton = 0x7f080081;
        public static int emailRegisterButton = 0x7f080074;
        public static int servicePanel = 0x7f08011e;
        public static int pairPanel = 0x7f0800eb;
        public static int linkStartButton = 0x7f0800b1;
        public static int openWebButton = 0x7f0800e5;
        public static int openWebGuestButton = 0x7f0800e6;
        public static int openPairingWebButton = 0x7f0800e4;
        public static int pairCode = 0x7f0800ea;
        public static int pairButton = 0x7f0800e9;
        public static int scanQrButton = 0x7f08010c;
        public static int serviceText = 0x7f08011f;
        public static int testSoundButton = 0x7f080144;
        public static int lockPulse = 0x7f0800be;
        public static int lockGreeting = 0x7f0800b7;
        public static int lockLogo = 0x7f0800b8;
        public static int lockMessage = 0x7f0800b9;
        public static int lockNativeStage = 0x7f0800ba;
        public static int lockTimeout = 0x7f0800c1;
        public static int lockCards = 0x7f0800b6;
        public static int configureAndroidLock = 0x7f08005e;
        public static int lockPinStage = 0x7f0800bc;
        public static int lockPinStatus = 0x7f0800bd;
        public static int lockPinContinue = 0x7f0800bb;
        public static int lockRoot = 0x7f0800bf;
        public static int lockSecurityPin = 0x7f0800c0;
        public static int timeout120 = 0x7f08014e;
        public static int timeout300 = 0x7f080150;
        public static int timeout60 = 0x7f080151;
        public static int timeout30 = 0x7f08014f;
        public static int systemNotificationSettings = 0x7f08013a;
        public static int wifiPermissionStatus = 0x7f080168;
        public static int wifiPermissionButton = 0x7f080167;
        public static int refreshWifiButton = 0x7f0800fb;
        public static int wifiNetworksList = 0x7f080166;
        public static int wifiEmptyText = 0x7f080165;
        public static int wifiContextConsentSwitch = 0x7f080164;
        public static int introEyebrow = 0x7f08009f;
        public static int introTitle = 0x7f0800a6;
        public static int introDescription = 0x7f08009e;
        public static int introProgress = 0x7f0800a3;
        public static int introPrivacy = 0x7f0800a2;
        public static int introTerms = 0x7f0800a5;
        public static int introHint = 0x7f0800a0;
        public static int introPrimary = 0x7f0800a1;
        public static int introSecondary = 0x7f0800a4;
        public static int splashArtwork = 0x7f080131;
        public static int rootContainer = 0x7f08010a;
        public static int onboardingEyebrow = 0x7f0800dc;
        public static int onboardingTitle = 0x7f0800e3;
        public static int onboardingDescription = 0x7f0800db;
        public static int onboardingProgress = 0x7f0800e0;
        public static int onboardingPrivacy = 0x7f0800de;
        public static int onboardingPrivacyLink = 0x7f0800df;
        public static int onboardingTermsLink = 0x7f0800e2;
        public static int onboardingPrimary = 0x7f0800dd;
        public static int onboardingSecondary = 0x7f0800e1;
        public static int sentinelScreenCover = 0x7f08011d;
        public static int registerContent = 0x7f0800fd;
        public static int credentialCard = 0x7f080062;
        public static int authBackButton = 0x7f080047;
        public static int registerBackButton = 0x7f0800fc;
        public static int registerTermsButton = 0x7f080107;
        public static int registerPrivacyButton = 0x7f080104;
        public static int trustedNetworksBack = 0x7f080157;
        public static int legalTitle = 0x7f0800ad;
        public static int legalSubtitle = 0x7f0800ac;
        public static int legalBack = 0x7f0800aa;
        public static int legalBody = 0x7f0800ab;
        public static int registerRoot = 0x7f080105;
        public static int registerName = 0x7f080101;
        public static int registerEmail = 0x7f0800fe;
        public static int registerPassword = 0x7f080102;
        public static int registerPasswordConfirm = 0x7f080103;
        public static int registerLegalConsent = 0x7f080100;
        public static int registerFeedback = 0x7f0800ff;
        public static int registerStartButton = 0x7f080106;
        public static int headerName = 0x7f080085;
        public static int headerEmail = 0x7f080084;
        public static int headerAvatar = 0x7f080083;
        public static int homeProtectionChip = 0x7f080095;
        public static int homeMapPreview = 0x7f080091;
        public static int homeAttentionCard = 0x7f080088;
        public static int clearButton = 0x7f08005c;
        public static int editProfileWebButton = 0x7f080071;
        public static int profilePanel = 0x7f0800f4;
        public static int profileName = 0x7f0800f3;
        public static int profileEmail = 0x7f0800f2;
        public static int profileAvatar = 0x7f0800f1;
        public static int devicePhoto = 0x7f08006c;
        public static int accountAccessText = 0x7f080027;
        public static int deviceNameInput = 0x7f08006a;
        public static int deviceNameButton = 0x7f080069;
        public static int devicePhotoButton = 0x7f08006d;
        public static int devicePhotoRow = 0x7f08006e;
        public static int deviceNameRow = 0x7f08006b;
        public static int accountContactText = 0x7f080028;
        public static int biometricAvailability = 0x7f08004e;
        public static int biometricCard = 0x7f08004f;
        public static int homeAttentionTitle = 0x7f08008a;
        public static int homeAttentionText = 0x7f080089;
        public static int homeBatteryStatus = 0x7f08008b;
        public static int homeDeviceName = 0x7f08008d;
        public static int homeLastSyncStatus = 0x7f08008e;
        public static int homeOnlineStatus = 0x7f080092;
        public static int homeContactQuick = 0x7f08008c;
        public static int homePermissionQuick = 0x7f080094;
        public static int homeLocationQuick = 0x7f08008f;
        public static int homeLocationStatus = 0x7f080090;
        public static int categoryNav = 0x7f080056;
        public static int settingsButton = 0x7f080122;
        public static int settingsHomeTabButton = 0x7f080124;
        public static int settingsProtectionTabButton = 0x7f080128;
        public static int settingsAccountTabButton = 0x7f080120;
        public static int settingsActiveTabButton = 0x7f080121;
        public static int settingsDone = 0x7f080123;
        public static int settingsVersionText = 0x7f08012b;
        public static int settingsTerms = 0x7f080129;
        public static int settingsLocationEngine = 0x7f080126;
        public static int updateDialogTitle = 0x7f08015e;
        public static int updateDialogVersion = 0x7f08015f;
        public static int updateDialogMessage = 0x7f08015d;
        public static int updateDialogAction = 0x7f08015b;
        public static int updateDialogLater = 0x7f08015c;
        public static int theftLockIcon = 0x7f08014a;
        public static int theftText = 0x7f08014c;
        public static int notifySafeEnter = 0x7f0800d7;
        public static int notifySafeExit = 0x7f0800d8;
        public static int notifyBattery = 0x7f0800d4;
        public static int notifyProtection = 0x7f0800d5;
        public static int notifyRestart = 0x7f0800d6;
        public static int theftMediaBackup = 0x7f08014b;
        public static int theftContact = 0x7f080149;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001b;
        public static int device_admin_description = 0x7f0e0032;

        private string() {}
    }

    public static final class color {
        public static int bg = 0x7f050025;
        public static int surface = 0x7f050065;
        public static int surface2 = 0x7f050066;
        public static int border = 0x7f050027;
        public static int text = 0x7f05006f;
        public static int muted = 0x7f050053;
        public static int accent = 0x7f050019;
        public static int accent_bright = 0x7f05001a;
        public static int accent_dark = 0x7f05001b;
        public static int green = 0x7f050043;
        public static int amber = 0x7f05001e;
        public static int icon_background = 0x7f050046;
        public static int nav_icon = 0x7f050054;
        public static int switch_track = 0x7f05006e;
        public static int switch_thumb = 0x7f050067;

        private color() {}
    }

    public static final class xml {
        public static int device_admin_receiver = 0x7f110001;
        public static int data_extraction_rules = 0x7f110000;
        public static int network_security_config = 0x7f110002;
        public static int update_file_paths = 0x7f110003;

        private xml() {}
    }
}
