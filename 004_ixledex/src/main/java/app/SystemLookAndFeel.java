package app;

import javax.swing.UIManager;

public final class SystemLookAndFeel {
    /**
     * Uses the look and feel of the system; failures are ignored.
     */
    private static void applySystemLookAndFeel() {
        try {
            // Any failure leaves the current look and feel in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final Throwable ex) {
        }
    }
}
