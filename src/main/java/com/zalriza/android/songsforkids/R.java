package com.zalriza.android.songsforkids;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int about=0x7f010000;
        public static final int blank=0x7f010001;
        public static final int bullet_green=0x7f010002;
        public static final int bullet_red=0x7f010003;
        public static final int button_bgr_blue=0x7f010004;
        public static final int button_bgr_green=0x7f010005;
        public static final int button_bgr_orange=0x7f010006;
        public static final int button_bgr_purple=0x7f010007;
        public static final int button_bgr_red=0x7f010008;
        public static final int button_bgr_yellow=0x7f010009;
        public static final int collage=0x7f01000a;
        public static final int current=0x7f01000b;
        public static final int dotted_line=0x7f01000c;
        public static final int footer_bgr=0x7f01000d;
        public static final int header_bgr=0x7f01000e;
        public static final int help=0x7f01000f;
        public static final int help_icon=0x7f010010;
        public static final int icon=0x7f010011;
        public static final int icon_help=0x7f010012;
        public static final int icon_s=0x7f010013;
        public static final int logo=0x7f010014;
        public static final int member_login=0x7f010015;
        public static final int menu=0x7f010016;
        public static final int minihelp_border=0x7f010017;
        public static final int question_mark=0x7f010018;
        public static final int repeat=0x7f010019;
        public static final int repeat_grey=0x7f01001a;
        public static final int shuffle=0x7f01001b;
        public static final int shuffle_grey=0x7f01001c;
        public static final int songs=0x7f01001d;
        public static final int uk=0x7f01001e;
        public static final int upgrade=0x7f01001f;
        public static final int us=0x7f010020;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f020000;
        public static final int about=0x7f020001;
        public static final int aboutText=0x7f020002;
        public static final int account=0x7f020003;
        public static final int actualView=0x7f020004;
        public static final int allSongsOnline=0x7f020005;
        public static final int background=0x7f020006;
        public static final int buttonLyrics=0x7f020007;
        public static final int buttonPoster=0x7f020008;
        public static final int buttonsContainer=0x7f020009;
        public static final int buttonsWrapper=0x7f02000a;
        public static final int close=0x7f02000b;
        public static final int closeSettingsPopup=0x7f02000c;
        public static final int downloadAllSongs=0x7f02000d;
        public static final int elapsedTime=0x7f02000e;
        public static final int forwardSong=0x7f02000f;
        public static final int headerInclude=0x7f020010;
        public static final int headerLayout=0x7f020011;
        public static final int helpContainer=0x7f020012;
        public static final int helpText=0x7f020013;
        public static final int hidePlayer=0x7f020014;
        public static final int idCell=0x7f020015;
        public static final int imageAbout=0x7f020016;
        public static final int imageCollage=0x7f020017;
        public static final int imageHelp=0x7f020018;
        public static final int imageLogin=0x7f020019;
        public static final int imageLogo=0x7f02001a;
        public static final int imagePlaySongs=0x7f02001b;
        public static final int imageUpgrade=0x7f02001c;
        public static final int indicatorCell=0x7f02001d;
        public static final int instructions=0x7f02001e;
        public static final int languageUK=0x7f02001f;
        public static final int languageUS=0x7f020020;
        public static final int listLayout=0x7f020021;
        public static final int loading=0x7f020022;
        public static final int loginContainer=0x7f020023;
        public static final int loginId=0x7f020024;
        public static final int loginPassword=0x7f020025;
        public static final int lpMenuItem=0x7f020026;
        public static final int mediaPlayer=0x7f020027;
        public static final int nextSong=0x7f020028;
        public static final int playAll=0x7f020029;
        public static final int playPauseSong=0x7f02002a;
        public static final int playSingle=0x7f02002b;
        public static final int playerControls=0x7f02002c;
        public static final int playingCell=0x7f02002d;
        public static final int prevSong=0x7f02002e;
        public static final int purchase=0x7f02002f;
        public static final int purchaseText=0x7f020030;
        public static final int radioLanguage=0x7f020031;
        public static final int radioPlay=0x7f020032;
        public static final int radioShuffle=0x7f020033;
        public static final int rewindSong=0x7f020034;
        public static final int settingsDialog=0x7f020035;
        public static final int shadow=0x7f020036;
        public static final int shuffleNo=0x7f020037;
        public static final int shuffleYes=0x7f020038;
        public static final int songDescriptionContainer=0x7f020039;
        public static final int songDuration=0x7f02003a;
        public static final int songInfo=0x7f02003b;
        public static final int songPosterContainer=0x7f02003c;
        public static final int songProgress=0x7f02003d;
        public static final int songRow=0x7f02003e;
        public static final int songTitle=0x7f02003f;
        public static final int songsList=0x7f020040;
        public static final int titleCell=0x7f020041;
        public static final int tvAppName=0x7f020042;
        public static final int tvCopyrights=0x7f020043;
        public static final int tvScreenTitle=0x7f020044;
        public static final int webViewWrapper=0x7f020045;
        public static final int wrapper=0x7f020046;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int container=0x7f030002;
        public static final int footer=0x7f030003;
        public static final int header=0x7f030004;
        public static final int help=0x7f030005;
        public static final int help_mini=0x7f030006;
        public static final int list=0x7f030007;
        public static final int list_trial=0x7f030008;
        public static final int login_form=0x7f030009;
        public static final int login_screen=0x7f03000a;
        public static final int lp_menu_row=0x7f03000b;
        public static final int main=0x7f03000c;
        public static final int main_trial=0x7f03000d;
        public static final int media_player=0x7f03000e;
        public static final int settings=0x7f03000f;
        public static final int song_popup=0x7f030010;
        public static final int song_poster=0x7f030011;
        public static final int songs_row=0x7f030012;
    }
    public static final class menu {
        public static final int menu_free_songs_list=0x7f040000;
        public static final int menu_main_app=0x7f040001;
        public static final int menu_paid_songs_list=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int copyright=0x7f050001;
        public static final int loading=0x7f050002;
        public static final int offline=0x7f050003;
        public static final int online=0x7f050004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
