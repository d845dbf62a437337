/*
 * Names the mod loader this build targets: getCurrentTarget always returns the fixed string
 * "fabric".
 */
package architectury_inject_DLCManagerArchitectury1211_common_a2bf1e5cc7f94da4ab1315bfc91c4d70_ecb7bd5dfa27d98e9893db46d9095e656bcd66c6d7bf0d4e814f0f5171ac6185common365devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
