/*
 * Screen wrapper that owns one MotionRetargetPanel and forwards lifecycle calls to it.
 * recreatePanel is the only place that sets panel, so openMotion, destroy, canClose, onPhase and
 * getWidget depend on it having run first. When the panel is rebuilt, the motion the old panel had
 * open is reopened in the new one.
 */
package ixledex.editor.ui.screen.motion.retargermapper;

import app.AppContext;
import app.DefaultLoadable;
import app.RetargetedMotionAsset;
import app.ScreenPhase;
import app.Screen;
import app.Subscribes;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

public final class MotionRetargetScreen implements Screen {

	private final AppContext context;
	private final BonzaiEditor editor;
	private MotionRetargetPanel panel;

	public final void openMotion (RetargetedMotionAsset motion) {
		panel.init(motion, true);
	}

	/**
	 * Runs on DefaultLoadable events. The open motion is read from the old panel before that panel
	 * is queued for destruction, so the edit survives the rebuild.
	 */
	@Subscribes(eventType = DefaultLoadable.class)
	public final void recreatePanel () {
		RetargetedMotionAsset motionRetarget = null;
		if (panel != null) {
			motionRetarget = panel.getMotionRetarget();
			editor.destroyLater(panel);
		}
		panel = WidgetLoader.loadWidget(editor, MotionRetargetPanel.class, false);
		if (motionRetarget != null) {
			openMotion(motionRetarget);
		}
	}

	@Override
	public final void destroy (IGLApi gl) {
		panel.destroy(gl);
	}

	@Override
	public final void update () {}

	@Override
	public final boolean canClose () {
		return panel.onEscape();
	}

	@Override
	public final void onPhase (ScreenPhase phase) {
		// Only the EXIT phase matters: the panel saves any edits and resets itself.
		if (phase == ScreenPhase.EXIT) {
			panel.onExitScreen();
		}
	}

	@Override
	public final AppContext getContext () {
		return context;
	}

	@Override
	public final Widget getWidget () {
		return panel;
	}

	private MotionRetargetPanel getPanel () {
		return panel;
	}

	public final BonzaiEditor getEditor () {
		return editor;
	}

	private MotionRetargetScreen (AppContext context, BonzaiEditor editor) {
		this.context = context;
		this.editor = editor;
	}
}
