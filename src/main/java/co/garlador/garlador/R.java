package co.garlador.garlador;

/**
 * Resource ids used by the garlador library.
 */
public final class R {
    public static final class string {
        private string() {}

        public static final int garlador_host;
        public static final int garlador_file_provider = 0x7f0b006c;

        static {
            garlador_host = 0x7f0b006d;
        }
    }

    public static final class style {
        private style() {}

        public static final int Theme_Transparent = 0x7f0c0123;
    }

    public static final class xml {
        private xml() {}

        public static final int garlador_paths = 0x7f0e0000;
    }

    private R() {}
}
