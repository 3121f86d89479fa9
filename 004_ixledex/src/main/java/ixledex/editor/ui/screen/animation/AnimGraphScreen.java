/*
 * Hosts an animation-graph editing panel as an editor screen and forwards close checks, exit and
 * destruction to it. The panel is created only by reload, which runs on DefaultLoadable events.
 * The methods that use the panel therefore need reload to have run first.
 */
package ixledex.editor.ui.screen.animation;

import app.AppContext;
import app.DefaultLoadable;
import app.NamedValue;
import app.Screen;
import app.ScreenPhase;
import app.Subscribes;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

public final class AnimGraphScreen implements Screen
{
	private final AppContext context;
	private final BonzaiEditor editor;
	private AnimGraphStudioPanel panel;

	private AnimGraphScreen (AppContext context, BonzaiEditor editor)
	{
		this.context = context;
		this.editor = editor;
	}

	@Override
	public final AppContext getContext ()
	{
		return context;
	}

	private BonzaiEditor getEditor ()
	{
		return editor;
	}

	private AnimGraphStudioPanel getPanel ()
	{
		return panel;
	}
	
	@Override
    public final Widget getWidget() {
	    return panel;
    }

	@Override
	public final boolean canClose ()
	{
		return panel.onEscape();
	}
	
	@Override
	public final void update ()
	{
	   
	}

	@Override
	public final void destroy (IGLApi gl)
	{
		panel.destroy(gl);
	}

	@Override
	public final void onPhase (ScreenPhase phase)
	{
		// Only the EXIT phase is acted on.
		if (phase == ScreenPhase.EXIT)
		{
			panel.onExitScreen();
		}
	}

	public final void setAnimGraph (NamedValue<AnimGraph> graph)
	{
		panel.init(graph);
	}

	@Subscribes(eventType = DefaultLoadable.class)
	public final void reload ()
	{
		NamedValue<AnimGraph> graph = null;
		// A reload swaps in a freshly loaded panel but carries over the graph being edited. The
		// old panel is handed to the editor for later destruction.
		if (panel != null)
		{
			graph = panel.getAnimGraph();
			editor.destroyLater(panel);
		}
		panel = WidgetLoader.loadWidget(editor, AnimGraphStudioPanel.class, false);
		if (graph != null)
		{
			setAnimGraph(graph);
		}
	}
}
