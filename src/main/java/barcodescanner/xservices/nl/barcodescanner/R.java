package barcodescanner.xservices.nl.barcodescanner;

public final class R {

    public static final class color {
        public static int result_minor_text = 2130903061;

        private color() {
        }
    }

    private R() {
    }
}
