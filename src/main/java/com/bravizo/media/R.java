package com.bravizo.media;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int main = 0x7f080106;
        public static int mainTabs = 0x7f080107;
        public static int directionContainer = 0x7f0800a1;
        public static int directionContent = 0x7f0800a2;
        public static int directionLabelText = 0x7f0800a3;
        public static int directionRawDataPanel = 0x7f0800a4;
        public static int directionSettingsTitle = 0x7f0800a7;
        public static int directionStatusText = 0x7f0800a8;
        public static int directionCompassPanel = 0x7f0800a0;
        public static int compassView = 0x7f08007e;
        public static int directionRawDataText = 0x7f0800a6;
        public static int directionRawDataScroll = 0x7f0800a5;
        public static int applyDirectionSettingsButton = 0x7f080051;
        public static int resetDirectionSettingsButton = 0x7f080186;
        public static int diagnosticsContainer = 0x7f08009b;
        public static int diagnosticsText = 0x7f08009c;
        public static int userIntroContainer = 0x7f08020d;
        public static int userIntroTitle = 0x7f08020e;
        public static int userIntroBody = 0x7f08020c;
        public static int testerAccessPanel = 0x7f0801e1;
        public static int testerPinInput = 0x7f0801e2;
        public static int enterTesterModeButton = 0x7f0800c4;
        public static int slowMaxAccuracyMetersInput = 0x7f0801b0;
        public static int slowMaxBearingAccuracyDegreesInput = 0x7f0801b1;
        public static int slowMinSpeedKmhInput = 0x7f0801b3;
        public static int slowMinDisplacementMetersInput = 0x7f0801b2;
        public static int normalMaxAccuracyMetersInput = 0x7f080153;
        public static int normalMaxBearingAccuracyDegreesInput = 0x7f080154;
        public static int normalMinSpeedKmhInput = 0x7f080155;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
        public static int tab_direction = 0x7f0f00ba;
        public static int tab_diagnostics = 0x7f0f00b9;
        public static int direction_settings_apply = 0x7f0f0033;
        public static int direction_settings_reset = 0x7f0f0035;
        public static int direction_settings_reset_done = 0x7f0f0036;
        public static int direction_settings_saved = 0x7f0f0037;
        public static int direction_settings_invalid = 0x7f0f0034;
        public static int direction_source_gnss = 0x7f0f0039;
        public static int direction_source_default_north = 0x7f0f0038;
        public static int diagnostics_loading = 0x7f0f0031;
        public static int direction_default_label = 0x7f0f0032;
        public static int user_intro_title = 0x7f0f00c0;
        public static int user_intro_body = 0x7f0f00bf;
        public static int tester_pin_hint = 0x7f0f00bd;
        public static int tester_pin_save_error = 0x7f0f00be;
        public static int tester_pin_error = 0x7f0f00bc;
        public static int tester_pin_enter = 0x7f0f00bb;
        public static int core_service_notification_title = 0x7f0f0030;
        public static int core_service_notification_text = 0x7f0f002f;
        public static int core_service_notification_channel_name = 0x7f0f002e;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bravizo_media_icon_source = 0x7f070078;
        public static int diagnostics_background = 0x7f070088;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int ic_launcher_background = 0x7f070095;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_BravizoMedia = 0x7f100250;
        public static int Base_Theme_BravizoMedia = 0x7f10004a;
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f050021;
        public static int white = 0x7f0503bd;
        public static int compass_circle_stroke = 0x7f050031;
        public static int compass_tick = 0x7f050034;
        public static int compass_center = 0x7f050030;
        public static int compass_needle = 0x7f050033;
        public static int compass_label = 0x7f050032;
        public static int direction_text_primary = 0x7f050063;
        public static int direction_text_secondary = 0x7f050064;
        public static int direction_panel_background = 0x7f050062;
        public static int direction_input_background = 0x7f050061;
        public static int launcher_icon_background = 0x7f05006b;
        public static int diagnostics_text_shadow = 0x7f05005c;
        public static int diagnostics_text_primary = 0x7f05005b;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int device_filter = 0x7f120002;
    }

}
