package de.velterio.app;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_blue = 2130903042;
        public static int brand_ink = 2130903043;

        private color() {}
    }

    public static final class drawable {
        public static int ic_envelope_on_color = 2131034199;
        public static int ic_photo = 2131034200;
        public static int ic_replay = 2131034201;
        public static int ic_video = 2131034202;
        public static int ic_voice = 2131034203;

        private drawable() {}
    }

    public static final class layout {
        public static int view_video_player = 2131296275;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    public static final class string {
        public static int activation_prompt_body = 2131492864;
        public static int activation_prompt_title = 2131492865;
        public static int app_name = 2131492869;
        public static int idle_description = 2131492934;
        public static int message_type_photo_description = 2131493003;
        public static int message_type_video_description = 2131493004;
        public static int message_type_voice_description = 2131493005;
        public static int not_configured_body = 2131493007;
        public static int not_configured_title = 2131493008;
        public static int open_envelope_description = 2131493010;
        public static int pairing_code_entry_body = 2131493011;
        public static int pairing_code_entry_title = 2131493012;
        public static int pairing_code_have_code = 2131493009;
        public static int pairing_code_invalid = 2131493013;
        public static int pairing_code_network_error = 2131493014;
        public static int pairing_code_submit = 2131493015;
        public static int parental_gate_body = 2131493016;
        public static int parental_gate_cancel = 2131493017;
        public static int parental_gate_continue = 2131493018;
        public static int parental_gate_incorrect = 2131493019;
        public static int parental_gate_question = 2131493020;
        public static int parental_gate_title = 2131493021;
        public static int photo_description = 2131493022;
        public static int replay_action = 2131493025;
        public static int setup_have_bot_link = 2131493027;
        public static int setup_invite_body = 2131493028;
        public static int setup_invite_title = 2131493029;
        public static int setup_name_body = 2131493030;
        public static int setup_name_continue = 2131493031;
        public static int setup_name_error = 2131493032;
        public static int setup_name_invite_invalid = 2131493033;
        public static int setup_name_placeholder = 2131493034;
        public static int setup_name_title = 2131493035;
        public static int setup_qr_body = 2131493036;
        public static int setup_qr_expired = 2131493037;
        public static int setup_qr_title = 2131493038;
        public static int setup_qr_waiting = 2131493039;
        public static int setup_start_button = 2131493040;
        public static int video_description = 2131493051;
        public static int voice_description = 2131493052;
        public static int wake_notification_channel_name = 2131493053;
        public static int wake_notification_title = 2131493054;

        private string() {}
    }

    public static final class style {
        public static int Theme_App = 2131558441;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131689472;

        private xml() {}
    }
}
