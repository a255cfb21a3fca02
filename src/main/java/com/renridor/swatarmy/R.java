package com.renridor.swatarmy;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int rankingland=0x7f020001;
    }
    public static final class id {
        public static final int Button01=0x7f060010;
        public static final int Button02=0x7f060011;
        public static final int ButtonOk=0x7f060006;
        public static final int EditTextNick=0x7f060004;
        public static final int LinearLayout01=0x7f060009;
        public static final int LinearLayout02=0x7f06000a;
        public static final int LinearLayout03=0x7f060002;
        public static final int LinearLayoutAd1=0x7f060007;
        public static final int LinearLayoutAd2=0x7f060008;
        public static final int LinearLayoutButtons=0x7f06000f;
        public static final int ScrollView01=0x7f06000d;
        public static final int TableLayoutRankList=0x7f06000e;
        public static final int TextView03=0x7f060003;
        public static final int TextViewTitle=0x7f06000b;
        public static final int bestRecord=0x7f06000c;
        public static final int featured_apps_webview=0x7f060000;
        public static final int resultString=0x7f060005;
        public static final int rootLayout=0x7f060001;
        public static final int widgetBtn=0x7f060012;
    }
    public static final class layout {
        public static final int featured=0x7f030000;
        public static final int main=0x7f030001;
        public static final int profile=0x7f030002;
        public static final int ranking=0x7f030003;
        public static final int widget=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f050002;
        public static final int startapp_appid=0x7f050001;
        public static final int startapp_devid=0x7f050000;
    }
    public static final class xml {
        public static final int app_widget=0x7f040000;
    }
}
