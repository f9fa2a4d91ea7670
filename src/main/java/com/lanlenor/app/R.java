package com.lanlenor.app;

public final class R {
    private R() { }

    public static final class color {
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f0500be;
        public static final int purple_500 = 0x7f0500bf;
        public static final int purple_700 = 0x7f0500c0;
        public static final int teal_200 = 0x7f0500ce;
        public static final int teal_700 = 0x7f0500cf;
        public static final int white = 0x7f0500d4;
        private color() {}
    }

    public static final class dimen {
        public static final int fab_margin = 0x7f060091;
        private dimen() {}
    }

    public static final class drawable {
        public static final int corner = 0x7f07005f;
        public static final int ic_back = 0x7f070065;
        public static final int ic_home = 0x7f070067;
        public static final int ic_refresh = 0x7f07006d;
        public static final int ic_spinner = 0x7f07006e;
        public static final int screen = 0x7f070090;
        private drawable() {}
    }

    public static final class id {
        public static final int back = 0x7f080051;
        public static final int btnRefresh = 0x7f080059;
        public static final int btnShowLog = 0x7f08005a;
        public static final int home = 0x7f0800b8;
        public static final int imageLoading = 0x7f0800c1;
        public static final int ivBack = 0x7f0800c7;
        public static final int launchClose = 0x7f0800cb;
        public static final int launchImage = 0x7f0800cc;
        public static final int loadMask = 0x7f0800d4;
        public static final int main = 0x7f0800d5;
        public static final int progressBar = 0x7f08012d;
        public static final int progressBarBg = 0x7f08012e;
        public static final int recyclerView = 0x7f080134;
        public static final int refresh = 0x7f080135;
        public static final int textLoading = 0x7f080189;
        public static final int textLoadingTitle = 0x7f08018a;
        public static final int textView = 0x7f08018e;
        public static final int title = 0x7f080199;
        public static final int titleLayout = 0x7f08019b;
        public static final int tvStatus = 0x7f0801a7;
        public static final int tvTime = 0x7f0801a8;
        public static final int tvType = 0x7f0801a9;
        public static final int tvUrl = 0x7f0801aa;
        public static final int webview = 0x7f0801b3;
        private id() {}
    }

    public static final class layout {
        public static final int activity_log = 0x7f0b001c;
        public static final int activity_main = 0x7f0b001d;
        public static final int layout_record_log_one = 0x7f0b002e;
        private layout() {}
    }

    public static final class mipmap {
        public static final int back = 0x7f0c0000;
        public static final int ic_launcher = 0x7f0c0001;
        public static final int loading_mask = 0x7f0c0002;
        public static final int screen = 0x7f0c0003;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0e001b;
        public static final int home_url = 0x7f0e001c;
        private string() {}
    }

    public static final class style {
        public static final int AppBarOverlay = 0x7f0f0008;
        public static final int NoActionBar = 0x7f0f00f3;
        public static final int PopupOverlay = 0x7f0f0102;
        public static final int Theme_WebViewTest = 0x7f0f01d5;
        public static final int app_welcome_theme = 0x7f0f02d5;
        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f110000;
        public static final int data_extraction_rules = 0x7f110001;
        private xml() {}
    }

}
