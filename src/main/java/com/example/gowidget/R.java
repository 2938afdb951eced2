package com.example.gowidget;

/**
 * R class for widget resources
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558403;
        public static int widget_name = 2131558503;
        public static int widget_description = 2131558502;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131099685;
        public static int ic_refresh = 2131099686;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130968620;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427328;
    }

    public static final class xml {
        private xml() {}
        public static int go_widget_info = 2131755008;
    }
}
