package com.meldenor.thanksgiving.turkeys;

public final class R {
    public static final class array {
        public static final int backNames=0x7f070000;
        public static final int backValues=0x7f070001;
        public static final int imageValues=0x7f070002;
    }
    public static final class attr {
        public static final int entryImages=0x7f010000;
    }
    public static final class drawable {
        public static final int back1=0x7f020000;
        public static final int back2=0x7f020001;
        public static final int back3=0x7f020002;
        public static final int back4=0x7f020003;
        public static final int back5=0x7f020004;
        public static final int back_thumb1=0x7f020005;
        public static final int back_thumb2=0x7f020006;
        public static final int back_thumb3=0x7f020007;
        public static final int back_thumb4=0x7f020008;
        public static final int back_thumb5=0x7f020009;
        public static final int front1=0x7f02000a;
        public static final int front2=0x7f02000b;
        public static final int front3=0x7f02000c;
        public static final int front4=0x7f02000d;
        public static final int front5=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int indian1=0x7f020010;
        public static final int indian2=0x7f020011;
        public static final int indian3=0x7f020012;
        public static final int indian4=0x7f020013;
        public static final int pilgrim1=0x7f020014;
        public static final int pilgrim2=0x7f020015;
        public static final int pilgrim3=0x7f020016;
        public static final int pilgrim4=0x7f020017;
        public static final int turkey11=0x7f020018;
        public static final int turkey12=0x7f020019;
        public static final int turkey13=0x7f02001a;
        public static final int turkey14=0x7f02001b;
        public static final int turkey21=0x7f02001c;
        public static final int turkey22=0x7f02001d;
        public static final int turkey23=0x7f02001e;
        public static final int turkey24=0x7f02001f;
        public static final int wideback1=0x7f020020;
        public static final int wideback2=0x7f020021;
        public static final int wideback3=0x7f020022;
        public static final int wideback4=0x7f020023;
        public static final int wideback5=0x7f020024;
        public static final int widefront1=0x7f020025;
        public static final int widefront2=0x7f020026;
        public static final int widefront3=0x7f020027;
        public static final int widefront4=0x7f020028;
        public static final int widefront5=0x7f020029;
    }
    public static final class id {
        public static final int TableLayout01=0x7f08000c;
        public static final int TableRow01=0x7f08000d;
        public static final int TableRow02=0x7f08000e;
        public static final int TableRow03=0x7f08000f;
        public static final int cancel_button=0x7f080004;
        public static final int check=0x7f080006;
        public static final int color_picker_view=0x7f080000;
        public static final int image=0x7f080005;
        public static final int leftarrow=0x7f080010;
        public static final int new_color_panel=0x7f080002;
        public static final int ok_button=0x7f080003;
        public static final int old_color_panel=0x7f080001;
        public static final int rightarrow=0x7f080011;
        public static final int seekBarPrefBar=0x7f080009;
        public static final int seekBarPrefSummary=0x7f080008;
        public static final int seekBarPrefTitle=0x7f080007;
        public static final int seekBarPrefUnits=0x7f08000a;
        public static final int seekBarPrefValue=0x7f08000b;
    }
    public static final class layout {
        public static final int activity_color_picker=0x7f030000;
        public static final int dialog_color_picker=0x7f030001;
        public static final int listitem=0x7f030002;
        public static final int main=0x7f030003;
        public static final int seek_bar_no_value_preference=0x7f030004;
        public static final int seek_bar_preference=0x7f030005;
        public static final int seek_bar_y_preference=0x7f030006;
    }
    public static final class raw {
        public static final int gobble1=0x7f050000;
        public static final int gobble2=0x7f050001;
        public static final int gobble3=0x7f050002;
        public static final int gobble4=0x7f050003;
        public static final int gobble5=0x7f050004;
    }
    public static final class string {
        public static final int billing_not_supported_message=0x7f060004;
        public static final int billing_not_supported_title=0x7f060003;
        public static final int bokeh=0x7f060001;
        public static final int bokeh_desc=0x7f060002;
        public static final int wallpapers=0x7f060000;
    }
    public static final class styleable {
        public static final int[] ImageListPreference={
            R.attr.entryImages
        };
        public static final int ImageListPreference_entryImages=0;
    }
    public static final class xml {
        public static final int bokeh=0x7f040000;
        public static final int prefs=0x7f040001;
    }
}
