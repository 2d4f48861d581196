package androidx.core;

public final class R {
    private R() {
    }

    public static final class attr {

        public static final int alpha;
        public static final int font = 2130837654;
        public static final int fontProviderAuthority = 2130837656;

        public static final int fontProviderCerts = 2130837657;
        public static final int fontProviderFetchStrategy = 2130837658;
        public static final int fontProviderFetchTimeout = 2130837659;
        public static final int fontProviderPackage = 2130837660;
        public static final int fontProviderQuery = 2130837661;
        public static final int fontStyle = 2130837662;
        public static final int fontVariationSettings = 2130837663;
        public static final int fontWeight = 2130837664;
        public static final int ttcIndex = 2130837805;

        private attr() {
        }

        static {
            alpha = 2130837546;
        }
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131034212;
        public static final int compat_button_inset_vertical_material = 2131034213;
        public static final int compat_button_padding_horizontal_material = 2131034214;
        public static final int compat_button_padding_vertical_material = 2131034215;

        public static final int compat_control_corner_material = 2131034216;
        public static final int notification_action_icon_size = 2131034245;
        public static final int notification_action_text_size = 2131034246;
        public static final int notification_content_margin_start = 2131034248;
        public static final int notification_large_icon_height = 2131034249;
        public static final int notification_main_column_padding_top = 2131034251;
        public static final int notification_media_narrow_margin = 2131034252;
        public static final int notification_right_icon_size;
        public static final int notification_right_side_padding_top = 2131034254;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;
        public static final int compat_notification_large_icon_max_height;
        public static final int compat_notification_large_icon_max_width;
        public static final int notification_big_circle_margin;
        public static final int notification_large_icon_width;

        private dimen() {
        }

        static {
            compat_notification_large_icon_max_height = 2131034217;
            compat_notification_large_icon_max_width = 2131034218;
            notification_big_circle_margin = 2131034247;
            notification_large_icon_width = 2131034250;
            notification_right_icon_size = 2131034253;
            notification_small_icon_background_padding = 2131034255;
            notification_small_icon_size_as_large = 2131034256;
            notification_subtext_size = 2131034257;
            notification_top_pad = 2131034258;
            notification_top_pad_large_text = 2131034259;
        }
    }

    public static final class color {

        public static final int notification_icon_bg_color = 2130968708;
        public static final int notification_action_color_filter;

        public static final int ripple_material_light = 2130968719;
        public static final int secondary_text_default_material_light = 2130968721;

        private color() {
        }

        static {
            notification_action_color_filter = 2130968707;
        }
    }

    public static final class drawable {

        public static final int notification_action_background = 2131099873;
        public static final int notification_bg;

        public static final int notification_bg_low;
        public static final int notification_bg_low_normal = 2131099876;
        public static final int notification_bg_low_pressed = 2131099877;

        public static final int notification_bg_normal = 2131099878;
        public static final int notification_bg_normal_pressed = 2131099879;
        public static final int notification_icon_background;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;
        public static final int notification_tile_bg = 2131099883;
        public static final int notify_panel_notification_icon_bg = 2131099884;

        private drawable() {
        }

        static {
            notification_bg = 2131099874;
            notification_bg_low = 2131099875;
            notification_icon_background = 2131099880;
            notification_template_icon_bg = 2131099881;
            notification_template_icon_low_bg = 2131099882;
        }
    }

    public static final class id {

        public static final int action_container;

        public static final int action_divider;

        public static final int action_image;

        public static final int action_text;

        public static final int actions;

        public static final int async = 2131165216;

        public static final int blocking = 2131165220;

        public static final int chronometer;

        public static final int forever = 2131165269;

        public static final int icon_group = 2131165274;

        public static final int info;

        public static final int italic = 2131165281;

        public static final int line1;

        public static final int line3;

        public static final int normal = 2131165354;

        public static final int notification_background;

        public static final int notification_main_column;

        public static final int notification_main_column_container;

        public static final int right_icon;

        public static final int right_side;

        public static final int tag_transition_group;

        public static final int tag_unhandled_key_event_manager;

        public static final int tag_unhandled_key_listeners;

        public static final int text;

        public static final int text2;

        public static final int time;

        public static final int title;

        public static final int icon;

        private id() {
        }

        static {
            action_container = 2131165198;
            action_divider = 2131165200;
            action_image = 2131165201;
            action_text = 2131165207;
            actions = 2131165208;
            chronometer = 2131165236;
            icon = 2131165273;
            info = 2131165279;
            line1 = 2131165286;
            line3 = 2131165287;
            notification_background = 2131165355;
            notification_main_column = 2131165356;
            notification_main_column_container = 2131165357;
            right_icon = 2131165369;
            right_side = 2131165370;
            tag_transition_group = 2131165402;
            tag_unhandled_key_event_manager = 2131165403;
            tag_unhandled_key_listeners = 2131165404;
            text = 2131165405;
            text2 = 2131165406;
            time = 2131165410;
            title = 2131165411;
        }
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum;

        private integer() {
        }

        static {
            status_bar_notification_info_maxnum = 2131230725;
        }
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow;

        private string() {
        }

        static {
            status_bar_notification_info_overflow = 2131427471;
        }
    }

    public static final class layout {

        public static final int notification_action;

        public static final int notification_action_tombstone;

        public static final int notification_template_custom_big;

        public static final int notification_template_part_chronometer = 2131296331;

        public static final int notification_template_part_time = 2131296332;

        public static final int notification_template_icon_group = 2131296327;

        private layout() {
        }

        static {
            notification_action = 2131296318;
            notification_action_tombstone = 2131296319;
            notification_template_custom_big = 2131296326;
        }
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131493120;
        public static final int TextAppearance_Compat_Notification_Info = 2131493121;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131493123;
        public static final int TextAppearance_Compat_Notification_Time = 2131493126;
        public static final int TextAppearance_Compat_Notification_Title = 2131493128;
        public static final int Widget_Compat_NotificationActionContainer = 2131493238;
        public static final int Widget_Compat_NotificationActionText = 2131493239;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] ColorStateListItem;

        public static final int ColorStateListItem_alpha;

        public static final int ColorStateListItem_android_alpha;

        public static final int ColorStateListItem_android_color;

        public static final int[] FontFamily;

        public static final int FontFamily_fontProviderAuthority;

        public static final int FontFamily_fontProviderCerts;

        public static final int FontFamily_fontProviderFetchStrategy;

        public static final int FontFamily_fontProviderFetchTimeout;

        public static final int FontFamily_fontProviderPackage;

        public static final int FontFamily_fontProviderQuery;
        public static final int[] FontFamilyFont;

        public static final int FontFamilyFont_android_font;

        public static final int FontFamilyFont_android_fontStyle;

        public static final int FontFamilyFont_android_fontVariationSettings;

        public static final int FontFamilyFont_android_fontWeight;

        public static final int FontFamilyFont_android_ttcIndex;

        public static final int FontFamilyFont_font;

        public static final int FontFamilyFont_fontStyle;

        public static final int FontFamilyFont_fontVariationSettings;

        public static final int FontFamilyFont_fontWeight;

        public static final int FontFamilyFont_ttcIndex;
        public static final int[] GradientColor;

        public static final int GradientColor_android_centerColor;

        public static final int GradientColor_android_centerX;

        public static final int GradientColor_android_centerY;

        public static final int GradientColor_android_endColor;

        public static final int GradientColor_android_endX;

        public static final int GradientColor_android_endY;

        public static final int GradientColor_android_gradientRadius;

        public static final int GradientColor_android_startColor;

        public static final int GradientColor_android_startX;

        public static final int GradientColor_android_startY;

        public static final int GradientColor_android_tileMode;

        public static final int GradientColor_android_type;
        public static final int[] GradientColorItem;

        public static final int GradientColorItem_android_color;

        public static final int GradientColorItem_android_offset;

        private styleable() {
        }

        static {
            ColorStateListItem = new int[]{16843173, 16843551, 2130837546};
            ColorStateListItem_alpha = 2;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_color = 0;
            FontFamily = new int[]{2130837656, 2130837657, 2130837658, 2130837659, 2130837660, 2130837661};
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130837654, 2130837662, 2130837663, 2130837664, 2130837805};
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColor_android_centerColor = 7;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_endColor = 1;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_startColor = 0;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_tileMode = 6;
            GradientColor_android_type = 2;
            GradientColorItem = new int[]{16843173, 16844052};
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
        }
    }
}
