/*
 * Mutable holder of export options with one validity check, filled and checked by ExportDialog.
 */
package ixledex.editor.plugin.levelexport;

import java.io.File;

final class ExportSettings {

    public File outputDir;

    public String sceneClass;

    public String keystoreClass;

    public boolean useGamekit;

    public String platform;

    /**
     * Needs an output directory, a scene class free of path characters, an optional keystore class
     * held to the same rule, and a platform. Example: sceneClass "game.Scene" passes, "game/Scene"
     * fails.
     */
    final boolean isValid() {

        if (this.outputDir == null) {
            return false;

        } else if (!this.isValidPath(this.sceneClass)) {
            return false;

        } else if (this.keystoreClass != null && !this.isValidPath(this.keystoreClass)) {
            return false;

        } else {
            return this.platform != null;
        }
    }

    /**
     * Null counts as invalid, which makes the scene class required.
     */
    private boolean isValidPath(String path) {

        if (path == null) {
            return false;

        } else {
            char[] valid = {'/', '\\', ':'};

            for (int i = 0; i < valid.length; ++i) {

                if (path.contains(Character.toString(valid[i]))) {
                    return false;
                }
            }

            return true;
        }
    }
}
