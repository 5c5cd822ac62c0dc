package androidx.viewpager;

public final class R {

    private R() {}

    public static final class attr {
        public static int alpha = 0x7f020000;
        public static int font = 0x7f020005;
        public static int fontProviderAuthority = 0x7f020006;
        public static int fontProviderCerts = 0x7f020007;
        public static int fontProviderFetchStrategy = 0x7f020008;
        public static int fontProviderFetchTimeout = 0x7f020009;
        public static int fontProviderPackage = 0x7f02000a;
        public static int fontProviderQuery = 0x7f02000b;
        public static int fontStyle = 0x7f02000c;
        public static int fontVariationSettings = 0x7f02000d;
        public static int fontWeight = 0x7f02000e;
        public static int ttcIndex = 0x7f02001a;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f03000d;
        public static int notification_icon_bg_color = 0x7f03000e;
        public static int ripple_material_light = 0x7f030017;
        public static int secondary_text_default_material_light = 0x7f03001a;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f040000;
        public static int compat_button_inset_vertical_material = 0x7f040001;
        public static int compat_button_padding_horizontal_material = 0x7f040002;
        public static int compat_button_padding_vertical_material = 0x7f040003;
        public static int compat_control_corner_material = 0x7f040004;
        public static int compat_notification_large_icon_max_height = 0x7f040005;
        public static int compat_notification_large_icon_max_width = 0x7f040006;
        public static int notification_action_icon_size = 0x7f040008;
        public static int notification_action_text_size = 0x7f040009;
        public static int notification_big_circle_margin = 0x7f04000a;
        public static int notification_content_margin_start = 0x7f04000b;
        public static int notification_large_icon_height = 0x7f04000c;
        public static int notification_large_icon_width = 0x7f04000d;
        public static int notification_main_column_padding_top = 0x7f04000e;
        public static int notification_media_narrow_margin = 0x7f04000f;
        public static int notification_right_icon_size = 0x7f040010;
        public static int notification_right_side_padding_top = 0x7f040011;
        public static int notification_small_icon_background_padding = 0x7f040012;
        public static int notification_small_icon_size_as_large = 0x7f040013;
        public static int notification_subtext_size = 0x7f040014;
        public static int notification_top_pad = 0x7f040015;
        public static int notification_top_pad_large_text = 0x7f040016;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f05001e;
        public static int notification_bg = 0x7f05001f;
        public static int notification_bg_low = 0x7f050020;
        public static int notification_bg_low_normal = 0x7f050021;
        public static int notification_bg_low_pressed = 0x7f050022;
        public static int notification_bg_normal = 0x7f050023;
        public static int notification_bg_normal_pressed = 0x7f050024;
        public static int notification_icon_background = 0x7f050025;
        public static int notification_template_icon_bg = 0x7f050026;
        public static int notification_template_icon_low_bg = 0x7f050027;
        public static int notification_tile_bg = 0x7f050028;
        public static int notify_panel_notification_icon_bg = 0x7f050029;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 0x7f060001;
        public static int action_divider = 0x7f060002;
        public static int action_image = 0x7f060003;
        public static int action_text = 0x7f060004;
        public static int actions = 0x7f060005;
        public static int async = 0x7f06000b;
        public static int blocking = 0x7f06000e;
        public static int chronometer = 0x7f06001e;
        public static int forever = 0x7f06002f;
        public static int icon = 0x7f060034;
        public static int icon_group = 0x7f060035;
        public static int info = 0x7f060039;
        public static int italic = 0x7f06003b;
        public static int line1 = 0x7f060040;
        public static int line3 = 0x7f060041;
        public static int normal = 0x7f060053;
        public static int notification_background = 0x7f060054;
        public static int notification_main_column = 0x7f060055;
        public static int notification_main_column_container = 0x7f060056;
        public static int right_icon = 0x7f060066;
        public static int right_side = 0x7f060067;
        public static int tag_transition_group = 0x7f060074;
        public static int tag_unhandled_key_event_manager = 0x7f060075;
        public static int tag_unhandled_key_listeners = 0x7f060076;
        public static int text = 0x7f060079;
        public static int text2 = 0x7f06007a;
        public static int time = 0x7f06007c;
        public static int title = 0x7f06007e;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f070002;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 0x7f080010;
        public static int notification_action_tombstone = 0x7f080011;
        public static int notification_template_custom_big = 0x7f080018;
        public static int notification_template_icon_group = 0x7f080019;
        public static int notification_template_part_chronometer = 0x7f08001d;
        public static int notification_template_part_time = 0x7f08001e;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f0b00a8;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f0c0004;
        public static int TextAppearance_Compat_Notification_Info = 0x7f0c0005;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f0c0007;
        public static int TextAppearance_Compat_Notification_Time = 0x7f0c000a;
        public static int TextAppearance_Compat_Notification_Title = 0x7f0c000c;
        public static int Widget_Compat_NotificationActionContainer = 0x7f0c000e;
        public static int Widget_Compat_NotificationActionText = 0x7f0c000f;

        private style() {}
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {0x10101a5, 0x101031f, 0x7f020000};
        public static int ColorStateListItem_android_color = 0x0;
        public static int ColorStateListItem_android_alpha = 0x1;
        public static int ColorStateListItem_alpha = 0x2;
        public static int[] FontFamily = {0x7f020006, 0x7f020007, 0x7f020008, 0x7f020009, 0x7f02000a, 0x7f02000b};
        public static int FontFamily_fontProviderAuthority = 0x0;
        public static int FontFamily_fontProviderCerts = 0x1;
        public static int FontFamily_fontProviderFetchStrategy = 0x2;
        public static int FontFamily_fontProviderFetchTimeout = 0x3;
        public static int FontFamily_fontProviderPackage = 0x4;
        public static int FontFamily_fontProviderQuery = 0x5;
        public static int[] FontFamilyFont = {0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f020005, 0x7f02000c, 0x7f02000d, 0x7f02000e, 0x7f02001a};
        public static int FontFamilyFont_android_font = 0x0;
        public static int FontFamilyFont_android_fontWeight = 0x1;
        public static int FontFamilyFont_android_fontStyle = 0x2;
        public static int FontFamilyFont_android_ttcIndex = 0x3;
        public static int FontFamilyFont_android_fontVariationSettings = 0x4;
        public static int FontFamilyFont_font = 0x5;
        public static int FontFamilyFont_fontStyle = 0x6;
        public static int FontFamilyFont_fontVariationSettings = 0x7;
        public static int FontFamilyFont_fontWeight = 0x8;
        public static int FontFamilyFont_ttcIndex = 0x9;
        public static int[] GradientColor = {0x101019d, 0x101019e, 0x10101a1, 0x10101a2, 0x10101a3, 0x10101a4, 0x1010201, 0x101020b, 0x1010510, 0x1010511, 0x1010512, 0x1010513};
        public static int GradientColor_android_startColor = 0x0;
        public static int GradientColor_android_endColor = 0x1;
        public static int GradientColor_android_type = 0x2;
        public static int GradientColor_android_centerX = 0x3;
        public static int GradientColor_android_centerY = 0x4;
        public static int GradientColor_android_gradientRadius = 0x5;
        public static int GradientColor_android_tileMode = 0x6;
        public static int GradientColor_android_centerColor = 0x7;
        public static int GradientColor_android_startX = 0x8;
        public static int GradientColor_android_startY = 0x9;
        public static int GradientColor_android_endX = 0xa;
        public static int GradientColor_android_endY = 0xb;
        public static int[] GradientColorItem = {0x10101a5, 0x1010514};
        public static int GradientColorItem_android_color = 0x0;
        public static int GradientColorItem_android_offset = 0x1;

        private styleable() {}
    }
}
