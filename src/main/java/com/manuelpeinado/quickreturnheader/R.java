package com.manuelpeinado.quickreturnheader;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class id {
        public static final int frame=0x7f0c011d;
        public static final int rqh__container=0x7f0c011f;
        public static final int rqh__content_top_margin=0x7f0c0120;
        public static final int rqh__scroll_view=0x7f0c011e;
    }
    public static final class layout {
        public static final int qrh__listview_container=0x7f030049;
        public static final int qrh__scrollview_container=0x7f03004a;
    }
}
