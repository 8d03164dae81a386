package net.obrilix.bramblepix;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131034199;
        public static int purple_500 = 2131034200;
        public static int purple_700 = 2131034201;
        public static int teal_200 = 2131034214;
        public static int teal_700 = 2131034215;
        public static int white = 2131034220;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165298;
        public static int ic_launcher_foreground = 2131165299;
        public static int img_backdrop_studio_garden_1795401103621 = 2131165300;
        public static int img_bramble_botanical_icon = 2131165301;
        public static int img_sample_botanical_1795401103662 = 2131165302;
        public static int img_sample_corgi_1795401104333 = 2131165303;
    }

    public static final class font {
        private font() {}

        public static int fraunces = 2131230720;
        public static int jetbrains_mono = 2131230721;
        public static int plus_jakarta_sans = 2131230722;
        public static int space_grotesk = 2131230723;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int action_apply = 2131623963;
        public static int action_back = 2131623964;
        public static int action_compare = 2131623965;
        public static int action_export = 2131623966;
        public static int action_open_photo = 2131623967;
        public static int action_redo = 2131623968;
        public static int action_reset = 2131623969;
        public static int action_toggle_theme = 2131623970;
        public static int action_undo = 2131623971;
        public static int app_name = 2131623973;
        public static int crop_analyzing = 2131624001;
        public static int crop_apply = 2131624002;
        public static int crop_smart = 2131624003;
        public static int cutout_processing = 2131624004;
        public static int cutout_remove_bg = 2131624005;
        public static int cutout_restore_bg = 2131624006;
        public static int export_failed = 2131624010;
        public static int export_save_gallery = 2131624011;
        public static int export_saved_success = 2131624012;
        public static int export_share = 2131624013;
        public static int export_title = 2131624014;
        public static int hero_subtitle = 2131624015;
        public static int hero_title = 2131624016;
        public static int resize_apply = 2131624080;
        public static int resize_height = 2131624081;
        public static int resize_lock_aspect = 2131624082;
        public static int resize_width = 2131624083;
        public static int section_quick_start = 2131624085;
        public static int section_quick_tools = 2131624086;
        public static int tagline = 2131624094;
        public static int text_add_layer = 2131624096;
        public static int text_default_content = 2131624097;
        public static int tool_crop = 2131624098;
        public static int tool_cutout = 2131624099;
        public static int tool_filters = 2131624100;
        public static int tool_resize = 2131624101;
        public static int tool_text = 2131624102;
    }

    public static final class style {
        private style() {}

        public static int Theme_BramblePix = 2131689743;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
    }
}
