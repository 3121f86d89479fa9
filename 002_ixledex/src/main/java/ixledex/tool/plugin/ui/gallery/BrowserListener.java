/*
 * Receives browser callbacks; empty defaults let implementers override only what they need.
 */
package ixledex.tool.plugin.ui.gallery;

public interface BrowserListener<Item> {
	default void onPageChanged() { }
	default void onSelectionChanged() { }
}
