package au.com.syvevan.homecompanion;

public final class R {
    public static final class layout {
        public static final int voice_widget = 0x7f020000;
    }
    public static final class id {
        public static final int voice_widget_button = 0x7f010000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
    public static final class xml {
        public static final int data_extraction_rules = 0x7f050000;
        public static final int network_security_config = 0x7f050001;
        public static final int voice_widget_info = 0x7f050002;
    }
}
