package ixledex.tool.plugin.ui.component.transform;

/** How to interpret the transform values during transformation. */
public enum TransformSpace {
	/** Change position in world space. */
	TRANSLATE_WORLD(),
	/** Change rotation around world axes. */
	ROTATE_WORLD(),
	/** Change rotation around local axes. */
	ROTATE_LOCAL(),
	/** Change dimension in world axes. */
	SCALE_WORLD(),
	/** Change dimension along the local axes. */
	SCALE_LOCAL(),
	/** No transformation. */
	NONE()
	;

	//--------------------------------------------------------------------------
	// Operations
	//--------------------------------------------------------------------------

	private boolean isWorldSpace() {
		return this == TRANSLATE_WORLD
			|| this == ROTATE_WORLD
			|| this == SCALE_WORLD
			;
	}

	/**
	 * Only the rotate and scale variants are local; translation is always in world space, and NONE
	 * is neither.
	 */
	public final boolean isLocalSpace() {
		return this == ROTATE_LOCAL
			|| this == SCALE_LOCAL
			;
	}
}
