package com.renrolio.printerservice;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034842;
        public static int purple_500 = 2131034843;
        public static int purple_700 = 2131034844;
        public static int teal_200 = 2131034857;
        public static int teal_700 = 2131034858;
        public static int white = 2131034861;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165327;
        public static int printtest = 2131165412;

        private drawable() {
        }
    }

    public static final class id {
        public static int imageView = 2131230952;
        public static int linearLayout = 2131230974;
        public static int textView = 2131231200;
        public static int tv_app_version = 2131231229;
        public static int tv_auth_hint = 2131231230;
        public static int tv_barcode_example = 2131231231;
        public static int tv_full_example = 2131231233;
        public static int tv_json_example = 2131231235;
        public static int tv_qrcode_example = 2131231236;
        public static int tv_sn_label = 2131231237;
        public static int tv_text_example = 2131231238;
        public static int tv_version = 2131231239;
        public static int webView = 2131231255;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_add_printers = 2131427356;
        public static int activity_advanced_print_options = 2131427357;
        public static int activity_print_test = 2131427361;
        public static int activity_settings = 2131427363;
        public static int activity_splash = 2131427364;

        private layout() {
        }
    }

    public static final class string {
        public static int accessibility_service_description = 2131820571;
        public static int add_pritners_activity_label = 2131820573;
        public static int advanced_print_options_activity_label = 2131820574;
        public static int app_name = 2131820576;
        public static int print_guide_auth_success = 2131820715;
        public static int print_guide_barcode_print = 2131820716;
        public static int print_guide_copied = 2131820717;
        public static int print_guide_copy = 2131820718;
        public static int print_guide_device_sn = 2131820719;
        public static int print_guide_example = 2131820720;
        public static int print_guide_full_example = 2131820721;
        public static int print_guide_json_align = 2131820722;
        public static int print_guide_json_barcode = 2131820723;
        public static int print_guide_json_base64 = 2131820724;
        public static int print_guide_json_bold = 2131820725;
        public static int print_guide_json_params = 2131820726;
        public static int print_guide_json_print = 2131820727;
        public static int print_guide_json_qrcode = 2131820728;
        public static int print_guide_json_size = 2131820729;
        public static int print_guide_json_text = 2131820730;
        public static int print_guide_qrcode_print = 2131820731;
        public static int print_guide_scan_to_auth = 2131820732;
        public static int print_guide_text_print = 2131820733;
        public static int print_guide_title = 2131820734;
        public static int print_guide_url_scheme = 2131820735;
        public static int settings_activity_label = 2131820744;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PrinterService = 2131886702;
        public static int Theme_Transparent = 2131886703;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2132017152;
        public static int backup_rules = 2132017153;
        public static int data_extraction_rules = 2132017154;
        public static int file_paths = 2132017155;
        public static int printservice = 2132017156;

        private xml() {
        }
    }

    private R() {
    }
}
