package network.testing.portal;

// Resource table referenced by code and XML. Identifiers must stay in sync
// with the resource XMLs (res/values, res/drawable, res/mipmap, res/xml).
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int wake_channel_name = 0x7f0f00b0;
        public static int wake_channel_description = 0x7f0f00af;
        public static int wake_alert_channel_name = 0x7f0f00ae;
        public static int wake_alert_channel_description = 0x7f0f00ad;
        public static int render_notification_channel_name = 0x7f0f00a3;
        public static int render_notification_channel_description = 0x7f0f00a2;
        public static int wake_phrase = 0x7f0f00b1;
        public static int portal_url = 0x7f0f00a1;
        public static int assistant_settings_title = 0x7f0f001e;
        public static int shortcut_wake_short = 0x7f0f00a9;
        public static int shortcut_wake_long = 0x7f0f00a8;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;
        public static int portal_launcher_foreground = 0x7f0700e2;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class color {
        public static int portal_launcher_background = 0x7f0502ef;

        private color() {}
    }

    public static final class style {
        public static int Theme_PortalAssistTrampoline = 0x7f100274;
        public static int Theme_PortalWake = 0x7f100275;

        private style() {}
    }

    public static final class xml {
        public static int voice_interaction_service = 0x7f120003;
        public static int recognition_service = 0x7f120001;
        public static int shortcuts = 0x7f120002;
        public static int network_security_config = 0x7f120000;

        private xml() {}
    }
}
