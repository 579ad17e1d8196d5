package io.dcloud.uni_modules.bf_media_session;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bf_ic_next = 0x7f050052;

        public static int bf_ic_pause = 0x7f050053;

        public static int bf_ic_play = 0x7f050054;

        public static int bf_ic_prev = 0x7f050055;

        private drawable() {}
    }
}
