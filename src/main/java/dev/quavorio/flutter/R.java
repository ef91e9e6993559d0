package dev.quavorio.flutter;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int mini_render_file_paths = 2131820547;
    }
}
