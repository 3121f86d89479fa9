/*
 * Three pivot choices that the editor's P shortcut cycles through.
 */
package ixledex.editor.ui.screen.editor;

public enum PivotMode {

    VolumeOrigin,
    VolumeCenter,
    ModelOrigin
}
