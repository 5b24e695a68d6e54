package com.lorrabex.rc;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 0x7f050019;
        public static int accent_green = 0x7f05001a;
        public static int accent_orange = 0x7f05001d;
        public static int accent_red = 0x7f05001e;
        public static int accent_yellow = 0x7f05001f;
        public static int background = 0x7f050022;
        public static int black = 0x7f050027;
        public static int card_bg = 0x7f050032;
        public static int connected_green = 0x7f050037;
        public static int disconnected_red = 0x7f050062;
        public static int gas_forward = 0x7f050067;
        public static int gas_reverse = 0x7f050068;
        public static int primary = 0x7f0502f8;
        public static int speed_high = 0x7f050307;
        public static int speed_low = 0x7f050308;
        public static int speed_mid = 0x7f050309;
        public static int steer_color = 0x7f05030a;
        public static int surface = 0x7f05030b;
        public static int text_primary = 0x7f050312;
        public static int text_secondary = 0x7f050313;
        public static int white = 0x7f050316;
    }

    public static final class drawable {
        private drawable() {}

        public static int activity_control = 0x7f070077;
        public static int bg_card_last = 0x7f07007a;
        public static int bg_dot_connected = 0x7f07007b;
        public static int bg_dot_disconnected = 0x7f07007c;
        public static int bg_headlight_toggle_off = 0x7f07007d;
        public static int bg_headlight_toggle_on = 0x7f07007e;
        public static int bg_headlight_toggle_selector = 0x7f07007f;
        public static int bg_pin_field = 0x7f070080;
        public static int bg_pin_input = 0x7f070081;
        public static int ic_battery = 0x7f070090;
        public static int ic_gear = 0x7f070099;
        public static int ic_low_beam = 0x7f07009b;
        public static int ic_low_beam_off = 0x7f07009c;
        public static int ic_motor = 0x7f0700a0;
        public static int ic_rear_light = 0x7f0700a5;
        public static int ic_steering = 0x7f0700a7;
    }

    public static final class id {
        private id() {}

        public static int bnUpdate = 0x7f08005d;
        public static int btnBack = 0x7f080063;
        public static int btnBatType = 0x7f080064;
        public static int btnCalBack = 0x7f080065;
        public static int btnCalCenter = 0x7f080066;
        public static int btnCalClose = 0x7f080067;
        public static int btnCalMaxL = 0x7f080068;
        public static int btnCalMaxR = 0x7f080069;
        public static int btnCalReset = 0x7f08006a;
        public static int btnCalSave = 0x7f08006b;
        public static int btnCalibration = 0x7f08006c;
        public static int btnDisconnect = 0x7f08006d;
        public static int btnHeadlights = 0x7f08006e;
        public static int btnPins = 0x7f08006f;
        public static int btnPinsApply = 0x7f080070;
        public static int btnPinsReset = 0x7f080071;
        public static int btnScan = 0x7f080072;
        public static int calibrationOverlay = 0x7f080075;
        public static int emptyState = 0x7f0800c1;
        public static int etCarName = 0x7f0800c6;
        public static int etPinBat = 0x7f0800c7;
        public static int etPinFl = 0x7f0800c8;
        public static int etPinM1 = 0x7f0800c9;
        public static int etPinM2 = 0x7f0800ca;
        public static int etPinRl = 0x7f0800cb;
        public static int etPinSv = 0x7f0800cc;
        public static int fuelGauge = 0x7f0800e0;
        public static int gasSlider = 0x7f0800e2;
        public static int headlightIcon = 0x7f0800ec;
        public static int headlightToggleBg = 0x7f0800ed;
        public static int lvBrands = 0x7f08010f;
        public static int rvCarList = 0x7f08018f;
        public static int speedometer = 0x7f0801b8;
        public static int steeringWheel = 0x7f0801c9;
        public static int switchCalGasRev = 0x7f0801cf;
        public static int switchCalSteerRev = 0x7f0801d0;
        public static int switchGyro = 0x7f0801d1;
        public static int tvBrandEmblem = 0x7f080200;
        public static int tvCalCenter = 0x7f080201;
        public static int tvCalGasRev = 0x7f080202;
        public static int tvCalMax = 0x7f080203;
        public static int tvCalMin = 0x7f080204;
        public static int tvCalSteerRev = 0x7f080205;
        public static int tvCarBrand = 0x7f080206;
        public static int tvCarName = 0x7f080207;
        public static int tvDbm = 0x7f080208;
        public static int tvEmptyText = 0x7f080209;
        public static int tvSignal = 0x7f08020a;
        public static int tvStatus = 0x7f08020b;
        public static int tvUpdateStatus = 0x7f08020c;
        public static int tvVersion = 0x7f08020d;
        public static int updateProgress = 0x7f080212;
        public static int viewConnected = 0x7f080215;
    }

    public static final class layout {
        private layout() {}

        public static int activity_calibration = 0x7f0b001c;
        public static int activity_control = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int dialog_new_car = 0x7f0b002f;
        public static int dialog_pins = 0x7f0b0030;
        public static int item_car = 0x7f0b0033;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int battery = 0x7f0f001e;
        public static int btn_rescan = 0x7f0f0025;
        public static int btn_scan = 0x7f0f0026;
        public static int car_prefix = 0x7f0f002e;
        public static int connect_new = 0x7f0f0033;
        public static int connected = 0x7f0f0034;
        public static int connecting = 0x7f0f0035;
        public static int connection_failed = 0x7f0f0036;
        public static int disconnect = 0x7f0f0037;
        public static int error_connection = 0x7f0f0039;
        public static int gyroscope_off = 0x7f0f003e;
        public static int gyroscope_on = 0x7f0f003f;
        public static int no_cars_found = 0x7f0f00a7;
        public static int perm_location_msg = 0x7f0f00ad;
        public static int perm_location_title = 0x7f0f00ae;
        public static int scanning = 0x7f0f00af;
        public static int speed = 0x7f0f00b6;
        public static int speed_format = 0x7f0f00b7;
        public static int title_select_car = 0x7f0f00b9;
        public static int voltage_format = 0x7f0f00ba;
        public static int wifi_settings_hint = 0x7f0f00bb;
    }

    public static final class style {
        private style() {}

        public static int CardStyle = 0x7f10011f;
        public static int RoundedButton = 0x7f100145;
        public static int Theme_PultRC = 0x7f100273;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f120000;
        public static int provider_paths = 0x7f120001;
    }

}
