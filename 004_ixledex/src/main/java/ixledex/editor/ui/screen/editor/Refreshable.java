/*
 * Package-private contract for components that expose a single refresh method.
 */
package ixledex.editor.ui.screen.editor;

interface Refreshable {

    void refresh();
}
