/*
 * A list whose elements-per-row count is recomputed on every update from the tile size; a tile
 * size of zero or less leaves that count unchanged.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.List;

public class GridTile<T> extends List<T> {

	private int tileSize = -1;

	@Override
	public void update(final UI ui, final long nanoSecond) {
		if(this.tileSize > 0) {
			// Integer division, with a floor of one: a parent width of 500 and a scaled tile of
			// 128 give 3 per row.
			this.setNumElementsPerRow(MathFunc.max(this.getParent().getWidthOnScreen() / UI.scale(this.tileSize),1));
		}
		super.update(ui,nanoSecond);
	}

	public int getTileSize() {
		return this.tileSize;
	}

	public void setTileSize(final int tileSize) {
		this.tileSize = tileSize;
	}
}
