package uts.sdk.modules.uxShare;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static int uxshare_file_provider = 0x7f120002;
    }
}
