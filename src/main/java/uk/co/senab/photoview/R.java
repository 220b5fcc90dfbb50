package uk.co.senab.photoview;

public final class R {
    public static final class attr {
        public static final int font = 2130968843;
        public static final int fontProviderAuthority = 2130968845;
        public static final int fontProviderCerts = 2130968846;
        public static final int fontProviderFetchStrategy = 2130968847;
        public static final int fontProviderFetchTimeout = 2130968848;
        public static final int fontProviderPackage = 2130968849;
        public static final int fontProviderQuery = 2130968850;
        public static final int fontStyle = 2130968851;
        public static final int fontWeight = 2130968852;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099788;
        public static final int notification_icon_bg_color = 2131099789;
        public static final int notification_material_background_media_default_color = 2131099790;
        public static final int primary_text_default_material_dark = 2131099804;
        public static final int ripple_material_light = 2131099809;
        public static final int secondary_text_default_material_dark = 2131099812;
        public static final int secondary_text_default_material_light = 2131099813;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165352;
        public static final int compat_button_inset_vertical_material = 2131165353;
        public static final int compat_button_padding_horizontal_material = 2131165354;
        public static final int compat_button_padding_vertical_material = 2131165355;
        public static final int compat_control_corner_material = 2131165356;
        public static final int notification_action_icon_size = 2131165426;
        public static final int notification_action_text_size = 2131165427;
        public static final int notification_big_circle_margin = 2131165428;
        public static final int notification_content_margin_start = 2131165429;
        public static final int notification_large_icon_height = 2131165430;
        public static final int notification_large_icon_width = 2131165431;
        public static final int notification_main_column_padding_top = 2131165432;
        public static final int notification_media_narrow_margin = 2131165433;
        public static final int notification_right_icon_size = 2131165434;
        public static final int notification_right_side_padding_top = 2131165435;
        public static final int notification_small_icon_background_padding = 2131165436;
        public static final int notification_small_icon_size_as_large = 2131165437;
        public static final int notification_subtext_size = 2131165438;
        public static final int notification_top_pad = 2131165439;
        public static final int notification_top_pad_large_text = 2131165440;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231283;
        public static final int notification_bg = 2131231285;
        public static final int notification_bg_low = 2131231286;
        public static final int notification_bg_low_normal = 2131231287;
        public static final int notification_bg_low_pressed = 2131231288;
        public static final int notification_bg_normal = 2131231289;
        public static final int notification_bg_normal_pressed = 2131231290;
        public static final int notification_icon_background = 2131231291;
        public static final int notification_template_icon_bg = 2131231293;
        public static final int notification_template_icon_low_bg = 2131231294;
        public static final int notification_tile_bg = 2131231295;
        public static final int notify_panel_notification_icon_bg = 2131231296;
    }

    public static final class id {
        public static final int action0 = 2131296263;
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_text = 2131296280;
        public static final int actions = 2131296281;
        public static final int async = 2131296306;
        public static final int blocking = 2131296325;
        public static final int cancel_action = 2131296384;
        public static final int chronometer = 2131296414;
        public static final int end_padder = 2131296549;
        public static final int forever = 2131296606;
        public static final int icon = 2131296654;
        public static final int icon_group = 2131296655;
        public static final int info = 2131296674;
        public static final int italic = 2131296684;
        public static final int line1 = 2131296710;
        public static final int line3 = 2131296711;
        public static final int media_actions = 2131296750;
        public static final int normal = 2131296811;
        public static final int notification_background = 2131296817;
        public static final int notification_main_column = 2131296818;
        public static final int notification_main_column_container = 2131296819;
        public static final int right_icon = 2131296909;
        public static final int right_side = 2131296910;
        public static final int status_bar_latest_event_content = 2131297038;
        public static final int tag_transition_group = 2131297059;
        public static final int text = 2131297077;
        public static final int text2 = 2131297079;
        public static final int time = 2131297115;
        public static final int title = 2131297118;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361796;
        public static final int status_bar_notification_info_maxnum = 2131361807;
    }

    public static final class layout {
        public static final int notification_action = 2131493018;
        public static final int notification_action_tombstone = 2131493019;
        public static final int notification_media_action = 2131493022;
        public static final int notification_media_cancel_action = 2131493023;
        public static final int notification_template_big_media = 2131493024;
        public static final int notification_template_big_media_custom = 2131493025;
        public static final int notification_template_big_media_narrow = 2131493026;
        public static final int notification_template_big_media_narrow_custom = 2131493027;
        public static final int notification_template_custom_big = 2131493028;
        public static final int notification_template_icon_group = 2131493029;
        public static final int notification_template_lines_media = 2131493030;
        public static final int notification_template_media = 2131493031;
        public static final int notification_template_media_custom = 2131493032;
        public static final int notification_template_part_chronometer = 2131493033;
        public static final int notification_template_part_time = 2131493034;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624644;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689774;
        public static final int TextAppearance_Compat_Notification_Info = 2131689775;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689776;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689777;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689778;
        public static final int TextAppearance_Compat_Notification_Media = 2131689779;
        public static final int TextAppearance_Compat_Notification_Time = 2131689780;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689781;
        public static final int TextAppearance_Compat_Notification_Title = 2131689782;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689783;
        public static final int Widget_Compat_NotificationActionContainer = 2131689921;
        public static final int Widget_Compat_NotificationActionText = 2131689922;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130968850};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968843, 2130968851, 2130968852};
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
