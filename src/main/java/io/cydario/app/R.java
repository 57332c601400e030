package io.cydario.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_background = 2131034145;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int asset_statements = 2131558429;
    }
}
