/*
 * Supplies the gallery preview's per-item widgets: creating and destroying them, mapping a widget
 * back to its item by reference, marking selection, tip text, and the UI used for focus.
 */
package ixledex.tool.plugin.ui.gallery;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

public interface GalleryItemAdapter<ItemWidget extends Widget, Item> {
	
	int getCellCount();
	
	ItemWidget createWidget(Item item);
	
	void destroyWidget(ItemWidget widget, IGLApi gl);
	
	Item getItemOf(ItemWidget widget);
	
	void setWidgetSelected(ItemWidget widget, boolean selected);

	default boolean shouldKeepWidgets(){
		return false;
	}
	
	Object getLabelText(Item item);
	
	UI getUi();
	
}
