package ixledex.tool.plugin.ui.component.transform;

/** Defines the rendered handles. */
public enum ManipulatorMode {
	/** Translation handles. */
	TRANSLATE(),
	/** Rotation handles. */
	ROTATE(),
	/** Scale handles. */
	SCALE(),
	/** No handles. */
	NONE()
	;
}
