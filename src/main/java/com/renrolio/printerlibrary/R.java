package com.renrolio.printerlibrary;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int button_disconnect = 0x7f08006f;
        public static int activity_bluetooth_paired_list = 0x7f080046;
        public static int activity_bluetooth_search_list = 0x7f080047;
        public static int tab_paired_device = 0x7f0801ca;
        public static int tab_searched_device = 0x7f0801cb;
        public static int titleBar = 0x7f0801ec;
        public static int item_bluetooth_device_conn_status = 0x7f0800f0;
        public static int item_bluetooth_device_info = 0x7f0800f1;
        public static int buton_search = 0x7f08006d;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_bluetooth_selector = 0x7f0b001f;
        public static int item_bluetooth_device = 0x7f0b0037;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int back = 0x7f07007a;
        public static int ic_bluetooth = 0x7f07008b;
    }

    public static final class string {
        private string() {
        }

        public static int bluetooth_device = 0x7f110022;
        public static int bluetooth_not_support = 0x7f110023;
        public static int bluetooth_off_alert = 0x7f110024;
        public static int connect_failure = 0x7f11002f;
        public static int connect_success = 0x7f110031;
        public static int connecting = 0x7f110032;
        public static int paired_device = 0x7f1100a5;
        public static int printer_disconnect = 0x7f1100c0;
        public static int search_bluetooth = 0x7f1100c1;
        public static int searched_device = 0x7f1100c4;
    }

}
