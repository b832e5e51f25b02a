package com.velvalio.app;

public final class R {
    public static final class attr {
        public static final int gesture_down=0x7f010001;
        public static final int gesture_left=0x7f010002;
        public static final int gesture_right=0x7f010003;
        public static final int gesture_tap=0x7f010004;
        public static final int gesture_up=0x7f010000;
        public static final int caption=0x7f010005;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int column_bottom=0x7f020001;
        public static final int column_middle=0x7f020002;
        public static final int column_top=0x7f020003;
        public static final int velvalio1=0x7f020004;
        public static final int velvalio_back=0x7f020005;
        public static final int velvalio_bg_playing_media=0x7f020006;
        public static final int velvalio_btn_normal=0x7f020007;
        public static final int velvalio_btn_pressed=0x7f020008;
        public static final int velvalio_button=0x7f020009;
        public static final int velvalio_down=0x7f02000a;
        public static final int velvalio_forward=0x7f02000b;
        public static final int velvalio_fullscreen=0x7f02000c;
        public static final int velvalio_info=0x7f02000d;
        public static final int velvalio_left=0x7f02000e;
        public static final int velvalio_next=0x7f02000f;
        public static final int velvalio_ok=0x7f020010;
        public static final int velvalio_play=0x7f020011;
        public static final int velvalio_power=0x7f020012;
        public static final int velvalio_previous=0x7f020013;
        public static final int velvalio_rewind=0x7f020014;
        public static final int velvalio_right=0x7f020015;
        public static final int velvalio_stop=0x7f020016;
        public static final int velvalio_up=0x7f020017;
        public static final int velvalio_voldown=0x7f020018;
        public static final int velvalio_volup=0x7f020019;
        public static final int default_bg_gesture=0x7f02001a;
        public static final int default_key=0x7f02001b;
        public static final int default_key_normal=0x7f02001c;
        public static final int default_key_pressed=0x7f02001d;
        public static final int default_text_key=0x7f02001e;
        public static final int default_text_key_normal=0x7f02001f;
        public static final int default_text_key_pressed=0x7f020020;
        public static final int divider=0x7f020021;
        public static final int divider_reverse=0x7f020022;
        public static final int dpad_bg=0x7f020023;
        public static final int drawer_handle=0x7f020024;
        public static final int drawer_handle_normal=0x7f020025;
        public static final int drawer_handle_pressed=0x7f020026;
        public static final int folder_blue=0x7f020027;
        public static final int gallery_background=0x7f020028;
        public static final int gallery_background_normal=0x7f020029;
        public static final int gallery_background_selected=0x7f02002a;
        public static final int gallery_item_background=0x7f02002b;
        public static final int google_icon=0x7f02002c;
        public static final int ic_menu_home=0x7f02002d;
        public static final int ic_menu_refresh=0x7f02002e;
        public static final int imdb_icon=0x7f02002f;
        public static final int logo=0x7f020030;
        public static final int media_server=0x7f020031;
        public static final int miniremote_playpause=0x7f020032;
        public static final int miniremote_remote=0x7f020033;
        public static final int miniremote_voldown=0x7f020034;
        public static final int miniremote_voldup=0x7f020035;
        public static final int miniremote_volup=0x7f020036;
        public static final int package_multimedia=0x7f020037;
        public static final int playlist_check_mark=0x7f020038;
        public static final int plus=0x7f020039;
        public static final int plus_button=0x7f02003a;
        public static final int plus_button_normal=0x7f02003b;
        public static final int plus_button_pressed=0x7f02003c;
        public static final int power=0x7f02003d;
        public static final int power_disabled=0x7f02003e;
        public static final int renderer=0x7f02003f;
        public static final int rhys=0x7f020040;
        public static final int rhys1_csname_bg=0x7f020041;
        public static final int rhys1_down=0x7f020042;
        public static final int rhys1_dpad2_bg=0x7f020043;
        public static final int rhys1_dpad_bg=0x7f020044;
        public static final int rhys1_forward=0x7f020045;
        public static final int rhys1_key=0x7f020046;
        public static final int rhys1_key_normal=0x7f020047;
        public static final int rhys1_key_pressed=0x7f020048;
        public static final int rhys1_left=0x7f020049;
        public static final int rhys1_lower_bg=0x7f02004a;
        public static final int rhys1_middle_bg=0x7f02004b;
        public static final int rhys1_ok=0x7f02004c;
        public static final int rhys1_playpause=0x7f02004d;
        public static final int rhys1_power=0x7f02004e;
        public static final int rhys1_program_minus=0x7f02004f;
        public static final int rhys1_program_plus=0x7f020050;
        public static final int rhys1_program_symbol=0x7f020051;
        public static final int rhys1_rewind=0x7f020052;
        public static final int rhys1_right=0x7f020053;
        public static final int rhys1_stop=0x7f020054;
        public static final int rhys1_text_key=0x7f020055;
        public static final int rhys1_text_key_normal=0x7f020056;
        public static final int rhys1_text_key_pressed=0x7f020057;
        public static final int rhys1_top_bg=0x7f020058;
        public static final int rhys1_up=0x7f020059;
        public static final int rhys1_vol_minus=0x7f02005a;
        public static final int rhys1_vol_plus=0x7f02005b;
        public static final int rhys1_vol_symbol=0x7f02005c;
        public static final int rhys_l_key_normal=0x7f02005d;
        public static final int rhys_l_key_pressed=0x7f02005e;
        public static final int rhys_large_key=0x7f02005f;
        public static final int rhys_m_key_normal=0x7f020060;
        public static final int rhys_m_key_pressed=0x7f020061;
        public static final int rhys_medium_key=0x7f020062;
        public static final int rhys_s_key_normal=0x7f020063;
        public static final int rhys_s_key_pressed=0x7f020064;
        public static final int rhys_small_key=0x7f020065;
        public static final int role_browser_selected=0x7f020066;
        public static final int role_browser_unselected=0x7f020067;
        public static final int role_controller_selected=0x7f020068;
        public static final int role_controller_unselected=0x7f020069;
        public static final int settings_tab_bg=0x7f02006a;
        public static final int sshmote=0x7f02006b;
        public static final int sshmote035_bg_playing_media=0x7f02006c;
        public static final int sshmote035_bg_touch=0x7f02006d;
        public static final int sshmote040_forward=0x7f02006e;
        public static final int sshmote040_fullscreen=0x7f02006f;
        public static final int sshmote040_next=0x7f020070;
        public static final int sshmote040_pause=0x7f020071;
        public static final int sshmote040_play=0x7f020072;
        public static final int sshmote040_power=0x7f020073;
        public static final int sshmote040_previous=0x7f020074;
        public static final int sshmote040_rewind=0x7f020075;
        public static final int sshmote040_stop=0x7f020076;
        public static final int sshmote040_voldown=0x7f020077;
        public static final int sshmote040_volup=0x7f020078;
        public static final int sshmote32=0x7f020079;
        public static final int sshmote64=0x7f02007a;
        public static final int tab_selected=0x7f02007b;
        public static final int tab_unselected=0x7f02007c;
        public static final int target_list_bg=0x7f02007d;
        public static final int task_add=0x7f02007e;
        public static final int task_bg=0x7f02007f;
        public static final int task_button_bg=0x7f020080;
        public static final int task_button_pressed=0x7f020081;
        public static final int task_delete=0x7f020082;
        public static final int task_execute=0x7f020083;
        public static final int task_movedown=0x7f020084;
        public static final int task_moveup=0x7f020085;
        public static final int task_resend=0x7f020086;
        public static final int task_resend_normal=0x7f020087;
        public static final int task_resend_pressed=0x7f020088;
        public static final int title_background=0x7f020089;
        public static final int unknown_file_type=0x7f02008a;
        public static final int wikipedia_icon=0x7f02008b;
    }
    public static final class id {
        public static final int action=0x7f06001b;
        public static final int browse_listview=0x7f060002;
        public static final int button_column=0x7f060006;
        public static final int caption=0x7f060020;
        public static final int caption_label=0x7f06001f;
        public static final int command_edit=0x7f06001e;
        public static final int command_edit_btn=0x7f06001c;
        public static final int command_test_btn=0x7f06001d;
        public static final int compat_label=0x7f06002e;
        public static final int content_label=0x7f060029;
        public static final int controller=0x7f060008;
        public static final int controlset_list=0x7f06000c;
        public static final int controlset_name=0x7f060035;
        public static final int current_dir_textview=0x7f060000;
        public static final int current_page=0x7f060039;
        public static final int description_label=0x7f060024;
        public static final int details_btn=0x7f060031;
        public static final int disabled=0x7f060018;
        public static final int dpad=0x7f06000f;
        public static final int edit_layout=0x7f060019;
        public static final int footer=0x7f060036;
        public static final int handle=0x7f060005;
        public static final int icon=0x7f060003;
        public static final int image1=0x7f060014;
        public static final int key1=0x7f060015;
        public static final int key_gallery=0x7f060016;
        public static final int key_tag=0x7f060017;
        public static final int layout_list=0x7f06002d;
        public static final int layouts_label=0x7f06002c;
        public static final int left=0x7f060011;
        public static final int logo=0x7f060007;
        public static final int media_to_search=0x7f06003c;
        public static final int menu=0x7f06004a;
        public static final int misc=0x7f060013;
        public static final int next_page=0x7f060038;
        public static final int on_label=0x7f06003d;
        public static final int pager=0x7f06003a;
        public static final int playing_media_textview=0x7f060022;
        public static final int plugin_description=0x7f060027;
        public static final int plugin_link=0x7f060028;
        public static final int plugin_list=0x7f060032;
        public static final int plugin_version=0x7f060025;
        public static final int previous_page=0x7f060037;
        public static final int profile_list=0x7f06002b;
        public static final int profiles_label=0x7f06002a;
        public static final int progress=0x7f060041;
        public static final int remote_control=0x7f060023;
        public static final int remote_header=0x7f060033;
        public static final int repeat=0x7f060021;
        public static final int resend=0x7f060042;
        public static final int right=0x7f060012;
        public static final int role_browser=0x7f060048;
        public static final int role_controller=0x7f060049;
        public static final int save=0x7f060043;
        public static final int search_google=0x7f06003f;
        public static final int search_imdb=0x7f06003e;
        public static final int search_label=0x7f06003b;
        public static final int search_wiki=0x7f060040;
        public static final int seek_bar=0x7f060034;
        public static final int sequence=0x7f06000d;
        public static final int settings_headers=0x7f060044;
        public static final int settings_next=0x7f060047;
        public static final int settings_previous=0x7f060045;
        public static final int settings_title=0x7f060046;
        public static final int spinning_wheel=0x7f060001;
        public static final int startup_screen=0x7f06000a;
        public static final int target=0x7f06001a;
        public static final int target_form=0x7f060009;
        public static final int text1=0x7f060004;
        public static final int text2=0x7f06002f;
        public static final int text3=0x7f060030;
        public static final int title=0x7f06000b;
        public static final int uclib_version=0x7f060026;
        public static final int up=0x7f060010;
        public static final int volume=0x7f06000e;
    }
    public static final class layout {
        public static final int browse=0x7f030000;
        public static final int browse_list_item=0x7f030001;
        public static final int button_column=0x7f030002;
        public static final int checked_list_item=0x7f030003;
        public static final int controlset_form=0x7f030004;
        public static final int controlset_list=0x7f030005;
        public static final int controlset_list_item=0x7f030006;
        public static final int velvalio1=0x7f030007;
        public static final int image_gallery_item=0x7f030008;
        public static final int key_gallery_item=0x7f030009;
        public static final int keymap=0x7f03000a;
        public static final int mini_remote=0x7f03000b;
        public static final int playlist_item=0x7f03000c;
        public static final int plugin_details=0x7f03000d;
        public static final int plugin_list_item=0x7f03000e;
        public static final int plugin_manager=0x7f03000f;
        public static final int remote_control_landscape=0x7f030010;
        public static final int remote_control_portrait=0x7f030011;
        public static final int rhys=0x7f030012;
        public static final int search_box=0x7f030013;
        public static final int sequence_exec_item=0x7f030014;
        public static final int settings=0x7f030015;
        public static final int spinner_item=0x7f030016;
        public static final int sshmote=0x7f030017;
        public static final int target_list_item=0x7f030018;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int DefaultTextKey=0x7f040000;
        public static final int RhysKey=0x7f040001;
        public static final int RhysTextKey=0x7f040002;
    }
    public static final class styleable {
        public static final int[] GestureArea = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        /**
   @attr name com.velvalio.app:gesture_down
        */
        public static final int GestureArea_gesture_down = 1;
        /**
   @attr name com.velvalio.app:gesture_left
        */
        public static final int GestureArea_gesture_left = 2;
        /**
   @attr name com.velvalio.app:gesture_right
        */
        public static final int GestureArea_gesture_right = 3;
        /**
   @attr name com.velvalio.app:gesture_tap
        */
        public static final int GestureArea_gesture_tap = 4;
        /**
   @attr name com.velvalio.app:gesture_up
        */
        public static final int GestureArea_gesture_up = 0;
        public static final int[] Key = {
            0x7f010005
        };
        /**
   @attr name com.velvalio.app:caption
        */
        public static final int Key_caption = 0;
    };
}
