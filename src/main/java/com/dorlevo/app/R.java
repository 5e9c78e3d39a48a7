package com.dorlevo.app;

public final class R {

    public static final class mipmap {

        public static int ic_launcher = 0x7f020000;

        private mipmap() {
        }
    }

    public static final class drawable {

        public static int home_cinema_banner = 0x7f010000;

        private drawable() {
        }
    }

    private R() {
    }
}
