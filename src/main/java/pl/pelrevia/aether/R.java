package pl.pelrevia.aether;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_Aether = 2131361802;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }
}
