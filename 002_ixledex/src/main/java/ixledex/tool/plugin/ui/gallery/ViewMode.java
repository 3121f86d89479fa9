/*
 * The browser's two layouts: a gallery grid or one item per page.
 */
package ixledex.tool.plugin.ui.gallery;

public enum ViewMode {GALLERY, SINGLE;}
