package ru.rallanor.matrixsweep;

public final class R {

    public static final class drawable {
        public static int ic_launcher = 2131099748;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131492869;

        private style() {
        }
    }

    public static final class xml {
        public static int export_paths = 2131623936;

        private xml() {
        }
    }

    private R() {
    }
}
