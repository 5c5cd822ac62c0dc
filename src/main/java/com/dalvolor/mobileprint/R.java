package com.dalvolor.mobileprint;

public final class R {

    public static final class color {
        public static int primary_color = 2130903057;
        public static int save_printer_color = 2130903064;

        private color() {
        }
    }

    public static final class drawable {
        public static int i_back = 2131034134;
        public static int i_plus = 2131034135;
        public static int ic_add_24dp = 2131034136;
        public static int ic_arrow_back_24dp = 2131034137;
        public static int ic_print_24dp = 2131034138;
        public static int ic_search_24dp = 2131034139;
        public static int icon = 2131034140;
        public static int screen = 2131034154;
        public static int shadow = 2131034155;

        private drawable() {
        }
    }

    public static final class id {
        public static int browser_title = 2131099666;
        public static int browser_title_lbl = 2131099667;
        public static int browser_title_target = 2131099668;
        public static int browser_web = 2131099669;
        public static int browser_web_for_capture = 2131099670;
        public static int btn_home = 2131099671;
        public static int cancel = 2131099672;
        public static int chkDesktopSite = 2131099677;
        public static int conect_via_ip_printer = 2131099681;
        public static int find_printer_wifi_direct = 2131099693;
        public static int icon = 2131099700;
        public static int icon_wifi_direct = 2131099703;
        public static int ip_address = 2131099706;
        public static int layout_container = 2131099709;
        public static int list_ip_printer_save = 2131099714;
        public static int list_ip_printer_wifi_direct_status = 2131099715;
        public static int list_name_printer_save = 2131099716;
        public static int list_name_printer_wifi_direct = 2131099717;
        public static int ln_add = 2131099718;
        public static int name_printer_forget = 2131099729;
        public static int printer_list = 2131099737;
        public static int printer_list_find_wifi_direct = 2131099738;
        public static int progress_add_printer = 2131099739;
        public static int progress_find_printer_wifi_direct = 2131099740;
        public static int saved_printer_title_layout = 2131099752;
        public static int scale_setting_layout = 2131099753;
        public static int target = 2131099767;
        public static int target_spinner = 2131099768;
        public static int text = 2131099769;
        public static int text_not_found = 2131099771;
        public static int title = 2131099774;
        public static int toobar_find_printer_wifi = 2131099775;
        public static int toolbar_add_printer = 2131099776;
        public static int webView = 2131099781;
        public static int webpage_button = 2131099782;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_addprinter_manual = 2131230720;
        public static int activity_find_printer_wifi_direct = 2131230721;
        public static int activity_web = 2131230722;
        public static int dialog_add_printer_by_ip_address = 2131230726;
        public static int dialog_forget_printer = 2131230727;
        public static int dialog_sort = 2131230728;
        public static int item_dialog_sort = 2131230732;
        public static int item_printer_add_manual = 2131230733;
        public static int item_printer_by_wifi_direct = 2131230734;
        public static int layout_more_options_webview = 2131230735;
        public static int toolbar_shadow = 2131230755;

        private layout() {
        }
    }

    public static final class raw {
        public static int buzzer0002 = 2131361793;

        private raw() {
        }
    }

    public static final class string {
        public static int Searching = 2131427328;
        public static int activity_name = 2131427329;
        public static int add_printer_by_ip_address = 2131427330;
        public static int app_name = 2131427331;
        public static int default_web_client_id = 2131427381;
        public static int desktop_site = 2131427382;
        public static int dialog_add = 2131427383;
        public static int dialog_add_hostname_or_ip_address = 2131427384;
        public static int dialog_add_printer_by_ip_address = 2131427385;
        public static int dialog_cancel = 2131427386;
        public static int dialog_conect_via_printer = 2131427387;
        public static int dialog_forget_printer = 2131427388;
        public static int dialog_hint_ip = 2131427389;
        public static int dialog_not_found_printer = 2131427390;
        public static int find_wifi_direct_printer = 2131427391;
        public static int gcm_defaultSenderId = 2131427392;
        public static int google_api_key = 2131427393;
        public static int google_app_id = 2131427394;
        public static int google_crash_reporting_api_key = 2131427395;
        public static int google_storage_bucket = 2131427396;
        public static int intent_lable_print = 2131427404;
        public static int intent_lable_scan = 2131427405;
        public static int launcher_name = 2131427406;
        public static int menu_add_priter = 2131427407;
        public static int nfc_card_reader_service_description = 2131427440;
        public static int project_id = 2131427482;
        public static int saved_printer = 2131427494;

        private string() {
        }
    }

    public static final class style {
        public static int DialogStyle = 2131492865;

        private style() {
        }
    }

    public static final class xml {
        public static int apduservice = 2131623936;
        public static int config = 2131623937;
        public static int documentviewer_file_paths = 2131623938;
        public static int emailcomposer_provider_paths = 2131623939;
        public static int file_paths = 2131623940;
        public static int opener_paths = 2131623941;
        public static int settings_activity = 2131623943;
        public static int sharing_paths = 2131623944;

        private xml() {
        }
    }

    private R() {
    }
}
