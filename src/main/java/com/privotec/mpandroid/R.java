package com.privotec.mpandroid;

public final class R {
    private R() {}

    public static final class color {
        public static final int progress_dialog_background = 2130903073;
        private color() {}
    }

    public static final class drawable {
        public static final int image_picker_back;
        public static final int image_picker_bar;
        public static final int image_picker_close;
        public static final int image_picker_instructions;
        public static final int image_picker_instructions_text;
        public static final int image_picker_switch;
        public static final int image_picker_take;
        public static final int notification = 2131034192;

        static {
            image_picker_back = 2131034184;
            image_picker_bar = 2131034185;
            image_picker_close = 2131034186;
            image_picker_instructions = 2131034187;
            image_picker_instructions_text = 2131034188;
            image_picker_switch = 2131034189;
            image_picker_take = 2131034190;
        }

        private drawable() {}
    }

    public static final class id {
        public static final int action_settings = 2131099687;
        public static final int menu_settings = 2131099740;
        public static final int progressDialog = 2131099759;
        private id() {}
    }

    public static final class layout {
        public static final int progress_dialog = 2131230746;
        private layout() {}
    }

    public static final class menu {
        public static final int activity_web_view = 2131296257;
        public static final int image_picker = 2131296258;
        private menu() {}
    }

    public static final class string {
        public static final int action_settings = 2131492864;
        public static final int app_id = 2131492868;
        public static final int app_name = 2131492869;
        public static final int hello_world = 2131492890;
        public static final int menu_settings = 2131492895;
        public static final int title_activity_camera = 2131492912;
        public static final int title_activity_gallery = 2131492913;
        public static final int title_activity_image_picker = 2131492914;
        public static final int title_activity_web_view = 2131492917;
        private string() {}
    }

    public static final class style {
        public static final int TransparentProgressDialog = 2131558410;
        private style() {}
    }
}
