package ixledex.tool.plugin.ui.component.transform;

/** Specifies the action of a handle. */
public enum ManipulatorHandle {
	/** Anchor point. */
	ORIGIN(false),
	/** For free translation. */
	TRANSLATE(false),
	/** For translation along x-axis. */
	TRANSLATE_X(false),
	/** For translation along y-axis. */
	TRANSLATE_Y(false),
	/** For translation along z-axis. */
	TRANSLATE_Z(false),
	/** For translation on xy-plane. */
	TRANSLATE_XY(false),
	/** For translation on yz-plane. */
	TRANSLATE_YZ(false),
	/** For translation on xz-plane. */
	TRANSLATE_XZ(false),
	/** For rotation around x-axis. */
	ROTATE_X(true),
	/** For rotation around y-axis. */
	ROTATE_Y(true),
	/** For rotation around z-axis. */
	ROTATE_Z(true),
	/** For uniform scale. */
	SCALE(false),
	/** For scale along x-axis. */
	SCALE_X(false),
	/** For scale along y-axis. */
	SCALE_Y(false),
	/** For scale along z-axis. */
	SCALE_Z(false),
	/** For scale along xy-plane. */
	SCALE_XY(false),
	/** For scale along xz-plane. */
	SCALE_XZ(false),
	/** For scale along yz-plane. */
	SCALE_YZ(false)
	;

	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------

	private final boolean rotation;

	//--------------------------------------------------------------------------
	// Operations
	//--------------------------------------------------------------------------

	/** Returns {@code true} if this handle type affects the translation of the actual model. */
	public final boolean isTranslate() {
		// Used by the axis keys to keep the kind of the active handle.
		return this == ManipulatorHandle.TRANSLATE
			|| this == ManipulatorHandle.TRANSLATE_X
			|| this == ManipulatorHandle.TRANSLATE_Y
			|| this == ManipulatorHandle.TRANSLATE_Z
			|| this == ManipulatorHandle.TRANSLATE_XY
			|| this == ManipulatorHandle.TRANSLATE_YZ
			|| this == ManipulatorHandle.TRANSLATE_XZ
			;
	}

	/** Same as isTranslate (the name 004's input handler calls). */
	public final boolean isTranslation() {
		return isTranslate();
	}

	/** Returns {@code true} if this handle type affects the rotation of the actual model. */
	public final boolean isRotate() {
		return this == ManipulatorHandle.ROTATE_X
			|| this == ManipulatorHandle.ROTATE_Y
			|| this == ManipulatorHandle.ROTATE_Z
			;
	}

	/** Returns {@code true} if this handle type affects the scale of the actual model. */
	public final boolean isScale() {
		return this == ManipulatorHandle.SCALE
			|| this == ManipulatorHandle.SCALE_X
			|| this == ManipulatorHandle.SCALE_Y
			|| this == ManipulatorHandle.SCALE_Z
			|| this == ManipulatorHandle.SCALE_XY
			|| this == ManipulatorHandle.SCALE_XZ
			|| this == ManipulatorHandle.SCALE_YZ
			;
	}

	/**
	 * Given by the constructor flag, which is true only for the three rotation handles.
	 */
	public final boolean isRotation() {
		return rotation;
	}

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	ManipulatorHandle(boolean rotation) {
		this.rotation = rotation;
	}
}
