package app;

/**
 * Lifecycle phases that ScreenStack sends to screens.
 */
public enum ScreenPhase {
	// Newly pushed onto stack
	ENTER,
	// Top of stack (after being exposed)
	FOREGROUND,
	// Another screen pushed on top
	BACKGROUND,
	// Popped from stack
	EXIT
}
