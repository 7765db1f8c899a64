package com.example.ecgsmartapp;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131165263;
        public static int evrim_simsek = 2131165272;
    }

    public static final class id {
        private id() {}

        public static int Button_about = 2131230721;
        public static int Button_lead = 2131230722;
        public static int Button_notch50or60 = 2131230723;
        public static int Button_open = 2131230724;
        public static int Button_restart = 2131230725;
        public static int Button_save = 2131230726;
        public static int Button_saveDataFiltered = 2131230727;
        public static int Button_set = 2131230728;
        public static int Button_start = 2131230729;
        public static int Chart_layout = 2131230731;
        public static int LI = 2131230733;
        public static int LII = 2131230734;
        public static int LIII = 2131230735;
        public static int P1_left = 2131230737;
        public static int P1_right = 2131230738;
        public static int P2_left = 2131230739;
        public static int P2_right = 2131230740;
        public static int about_evrim_photo = 2131230743;
        public static int about_evrim_web = 2131230744;
        public static int about_mail = 2131230745;
        public static int about_privacy = 2131230746;
        public static int about_site = 2131230747;
        public static int about_version = 2131230748;
        public static int btnOn = 2131230808;
        public static int button_filter2 = 2131230810;
        public static int button_share = 2131230811;
        public static int button_whatsapp = 2131230812;
        public static int clear1 = 2131230817;
        public static int edit_file_name = 2131230827;
        public static int edit_files_folder = 2131230828;
        public static int edit_gain_coeff = 2131230829;
        public static int edit_value1 = 2131230832;
        public static int filter = 2131230836;
        public static int filter1 = 2131230837;
        public static int filter10 = 2131230838;
        public static int filter10_2 = 2131230839;
        public static int filter11 = 2131230840;
        public static int filter11_2 = 2131230841;
        public static int filter12 = 2131230842;
        public static int filter12_2 = 2131230843;
        public static int filter13 = 2131230844;
        public static int filter13_2 = 2131230845;
        public static int filter14 = 2131230846;
        public static int filter14_2 = 2131230847;
        public static int filter15_2 = 2131230848;
        public static int filter16_2 = 2131230849;
        public static int filter1_2 = 2131230850;
        public static int filter2 = 2131230851;
        public static int filter2_2 = 2131230852;
        public static int filter3 = 2131230853;
        public static int filter3_2 = 2131230854;
        public static int filter4 = 2131230855;
        public static int filter4_2 = 2131230856;
        public static int filter5 = 2131230857;
        public static int filter5_2 = 2131230858;
        public static int filter6 = 2131230859;
        public static int filter6_2 = 2131230860;
        public static int filter7 = 2131230861;
        public static int filter7_2 = 2131230862;
        public static int filter8 = 2131230863;
        public static int filter8_2 = 2131230864;
        public static int filter9 = 2131230865;
        public static int filter9_2 = 2131230866;
        public static int filter_base_line = 2131230867;
        public static int gain_minus = 2131230870;
        public static int gain_plus = 2131230871;
        public static int get_value1 = 2131230872;
        public static int get_value2 = 2131230873;
        public static int graph2 = 2131230874;
        public static int heart_text = 2131230876;
        public static int hr_bpm = 2131230880;
        public static int hr_value_text = 2131230881;
        public static int layout = 2131230888;
        public static int layuot1 = 2131230889;
        public static int layuot2 = 2131230890;
        public static int no_notch = 2131230899;
        public static int notch50 = 2131230902;
        public static int notch60 = 2131230903;
        public static int savefilteredNo = 2131230916;
        public static int savefilteredYes = 2131230917;
        public static int textGain = 2131230961;
        public static int text_file_name = 2131230964;
        public static int text_view_files_folder = 2131230965;
        public static int text_view_gain_coeff = 2131230966;
        public static int text_view_lead = 2131230967;
        public static int text_view_notch50or60 = 2131230968;
        public static int text_view_saveDataFiltered = 2131230969;
    }

    public static final class layout {
        private layout() {}

        public static int about = 2131427356;
        public static int activity_main = 2131427357;
        public static int pag1 = 2131427367;
        public static int pag2 = 2131427368;
    }

    public static final class menu {
        private menu() {}

        public static int menu_filter = 2131492864;
        public static int menu_filter_2 = 2131492865;
        public static int menu_leads = 2131492866;
        public static int menu_notch = 2131492867;
        public static int menu_savedatafiltered = 2131492868;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {}

        public static int example1 = 2131623936;
        public static int example2 = 2131623937;
        public static int example3 = 2131623938;

    }

    public static final class string {
        private string() {}

        public static int action_settings = 2131689499;
        public static int app_name = 2131689501;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 2131886080;
    }
}
