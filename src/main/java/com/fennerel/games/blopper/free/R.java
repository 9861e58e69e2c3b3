package com.fennerel.games.blopper.free;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int blopperim=0x7f020001;
        public static final int bluetick=0x7f020002;
        public static final int bluetickexplain=0x7f020003;
        public static final int box=0x7f020004;
        public static final int darkgreen2_b=0x7f020005;
        public static final int downloadedimage=0x7f020006;
        public static final int eyebig=0x7f020007;
        public static final int eyesmall=0x7f020008;
        public static final int first2=0x7f020009;
        public static final int goalbox=0x7f02000a;
        public static final int green_b=0x7f02000b;
        public static final int ground2=0x7f02000c;
        public static final int ground3=0x7f02000d;
        public static final int ground4=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int installedtext=0x7f020010;
        public static final int intro=0x7f020011;
        public static final int killerbox5=0x7f020012;
        public static final int levelprew=0x7f020013;
        public static final int locked=0x7f020014;
        public static final int movingbox=0x7f020015;
        public static final int nova_s=0x7f020016;
        public static final int player=0x7f020017;
        public static final int purple_r_b=0x7f020018;
        public static final int red2_b=0x7f020019;
        public static final int skipped=0x7f02001a;
        public static final int smile2=0x7f02001b;
        public static final int smile4=0x7f02001c;
        public static final int stars=0x7f02001d;
        public static final int thisislevel=0x7f02001e;
        public static final int transparentbox=0x7f02001f;
        public static final int yellow_b=0x7f020020;
    }
    public static final class id {
        public static final int ButtonUploadRate=0x7f060024;
        public static final int ImageViewStatus=0x7f060003;
        public static final int LinearLayout01=0x7f060026;
        public static final int ListView01=0x7f060006;
        public static final int RatingBar01=0x7f060023;
        public static final int RelativeLayout1=0x7f06001c;
        public static final int TabHost01=0x7f060025;
        public static final int TextViewLevelPacks=0x7f06001f;
        public static final int TextViewskipp=0x7f060004;
        public static final int background=0x7f060000;
        public static final int button1=0x7f06001b;
        public static final int buttonLeft=0x7f060019;
        public static final int buttonPlay=0x7f060018;
        public static final int buttonRate=0x7f060010;
        public static final int buttonRight=0x7f06001a;
        public static final int buttonUninstall=0x7f06001d;
        public static final int gallery1=0x7f060014;
        public static final int icon_image=0x7f060001;
        public static final int icon_text=0x7f060002;
        public static final int imageView1=0x7f060013;
        public static final int linearLayout1=0x7f06000b;
        public static final int linearLayout2=0x7f060012;
        public static final int linearLayout3=0x7f060015;
        public static final int linearLayout4=0x7f060017;
        public static final int loadedpacklinear=0x7f06001e;
        public static final int maingameview=0x7f060011;
        public static final int mainlinear=0x7f060020;
        public static final int ratingBar1=0x7f06000c;
        public static final int relativeLayout1=0x7f06000e;
        public static final int slideinfo=0x7f060021;
        public static final int textViewBy=0x7f060008;
        public static final int textViewLevelsInfo=0x7f060022;
        public static final int textViewPackAbout=0x7f060009;
        public static final int textViewPackDownloads=0x7f06000a;
        public static final int textViewPackName=0x7f060007;
        public static final int textViewRaters=0x7f06000f;
        public static final int textViewRating=0x7f06000d;
        public static final int textViewhelp=0x7f060016;
        public static final int text_title=0x7f060005;
    }
    public static final class layout {
        public static final int chooserelement=0x7f030000;
        public static final int downloader=0x7f030001;
        public static final int downloader_info=0x7f030002;
        public static final int gamecanvas=0x7f030003;
        public static final int helpframe=0x7f030004;
        public static final int howto=0x7f030005;
        public static final int levelfront=0x7f030006;
        public static final int loadedpack=0x7f030007;
        public static final int main=0x7f030008;
        public static final int packrating=0x7f030009;
        public static final int tabs=0x7f03000a;
    }
    public static final class raw {
        public static final int aoouch=0x7f040000;
        public static final int blop=0x7f040001;
        public static final int bump=0x7f040002;
        public static final int cartoon035=0x7f040003;
        public static final int change=0x7f040004;
        public static final int easy=0x7f040005;
        public static final int hard=0x7f040006;
        public static final int imp=0x7f040007;
        public static final int killed=0x7f040008;
        public static final int moderate=0x7f040009;
        public static final int nood=0x7f04000a;
        public static final int pack_0=0x7f04000b;
        public static final int pack_1=0x7f04000c;
        public static final int wieeed=0x7f04000d;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int logtext=0x7f050003;
        public static final int logtitle=0x7f050002;
    }
}
