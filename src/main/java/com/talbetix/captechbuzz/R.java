package com.talbetix.captechbuzz;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int black=0x7f06000e;
        public static final int blue=0x7f06000d;
    }
    public static final class dimen {
        /** Default screen margins. */
        public static final int activity_horizontal_margin=0x7f070003;
        public static final int activity_vertical_margin=0x7f070004;
    }
    public static final class drawable {
        public static final int ic_launcher_captech=0x7f02005e;
        public static final int logo_captech=0x7f02008c;
    }
    public static final class id {
        public static final int buzzListView=0x7f0c0032;
        public static final int messageTextView=0x7f0c0149;
        public static final int tweetTimeTextView=0x7f0c0148;
        public static final int twitterUserImage=0x7f0c0146;
        public static final int usernameTextView=0x7f0c0147;
    }
    public static final class layout {
        public static final int activity_main=0x7f030004;
        public static final int tweet_list_item=0x7f030061;
    }
    public static final class string {
        public static final int action_settings=0x7f09001f;
        public static final int app_name=0x7f09001e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0002;
        /** Application theme. */
        public static final int AppTheme=0x7f0b0003;
    }
}
