/*
 * Holds a column count, a row count and an array of named paths, and only this class can create
 * instances because the constructor is private. The nested SortOrder and ViewMode classes keep
 * their ordinals as int constants. Their values() methods return a clone, so callers cannot change
 * the shared ordinal array.
 */
package ixledex.editor.ui.screen.asset;

import app.NamedPath;

import com.ixledex.util.Array;

public final class AssetSelection {
	public static final class SortOrder {
		private static int byName = 1, byDate = 2, bySize = 3, byType = 4, byPath = 5,
				byKind = 6, byOwner = 7;
		private static final int[] ordinals = {1, 2, 3, 4, 5, 6, 7};

		private static int[] values() {
			return ordinals.clone();
		}

		private SortOrder(String name, int ordinal) {

		}
	}

	public static final class ViewMode {
		private static int modeSingle = 1, modeMulti = 2, modeTree = 3, modeFlat = 4;
		private static final int[] ordinals = {1, 2, 3, 4};

		private static int[] values() {
			return ordinals.clone();
		}

		private ViewMode(String name, int ordinal) {

		}
	}

	private final int columns;
	private final int rows;
	private final Array<NamedPath> items;

	private AssetSelection(int columns, int rows, Array<NamedPath> items) {
		this.columns = columns;
		this.rows = rows;
		this.items = items;
	}
}
