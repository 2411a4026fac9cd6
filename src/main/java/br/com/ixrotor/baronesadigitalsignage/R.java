package br.com.ixrotor.baronesadigitalsignage;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int white = 2131035057;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
    }

    public static final class id {
        private id() {
        }

        public static int imageViewPlayer = 2131230951;
        public static int layoutMensagens = 2131230964;
        public static int main_layout = 2131230974;
        public static int txtStatus = 2131231220;
        public static int videoViewPlayer = 2131231228;
        public static int webViewPlayer = 2131231239;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_BaronesaDigitalSignage = 2131755096;
        public static int Theme_BaronesaDigitalSignage = 2131755622;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
