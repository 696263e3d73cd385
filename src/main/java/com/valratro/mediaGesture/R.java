package com.valratro.mediaGesture;

public final class R {
    public static final class color {
        public static final int colorAccent=0x7f010000;
        public static final int colorPrimary=0x7f010001;
        public static final int colorPrimaryDark=0x7f010002;
    }
    public static final class drawable {
        public static final int close_icon=0x7f020000;
        public static final int edit_icon=0x7f020001;
        public static final int menu_icon=0x7f020002;
        public static final int reset_icon=0x7f020003;
    }
    public static final class id {
        public static final int Rel_layout=0x7f030000;
        public static final int buttonClose=0x7f030001;
        public static final int buttonCreateWidget=0x7f030002;
        public static final int buttonEdit=0x7f030003;
        public static final int buttonMenu=0x7f030004;
        public static final int buttonReset=0x7f030005;
        public static final int circle=0x7f030006;
        public static final int largeEdgeCircles=0x7f030007;
        public static final int large_trans=0x7f030008;
        public static final int otherApps=0x7f030009;
        public static final int purchasePro=0x7f03000a;
        public static final int rateApp=0x7f03000b;
        public static final int small_trans=0x7f03000c;
        public static final int startSmall=0x7f03000d;
        public static final int text=0x7f03000e;
        public static final int textView=0x7f03000f;
        public static final int textView2=0x7f030010;
        public static final int textView3=0x7f030011;
        public static final int textView4=0x7f030012;
        public static final int textView5=0x7f030013;
        public static final int textView6=0x7f030014;
        public static final int textView7=0x7f030015;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int floating_widget=0x7f040001;
        public static final int floating_widget_large_edge=0x7f040002;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f050000;
        public static final int ic_launcher_round=0x7f050001;
        public static final int play_pause_notification=0x7f050002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
}
