/*
 * Plugs the SoldeLio/SkyX editor into the application as a module. Rendering is passed to the
 * scene controller, while the editor widget and menu both come from the editor holder. The
 * @ModuleInfo annotation supplies the metadata that SceneApp reads through getModuleConfig; a
 * module type without it makes that lookup throw. All four collaborators are set once in the
 * constructor and never replaced.
 */
package ixledex.hydraxskyx;

import app.AppContext;
import app.Description;
import app.Module;
import app.ModuleInfo;
import app.SceneController;
import ixledex.hydraxskyx.ui.SoldelioSkyxEditorHolder;
import ixledex.hydraxskyx.ui.SoldelioSkyxPanelController;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

/** 
 * Module for SoldeLio/SkyX Editor.
 */
@ModuleInfo(info = @Description(title = "SoldeLio/SkyX Editor\n\nSoldeLio/SkyX by " +  "www.studio.example (Jane Doe)", description = "http://vendor.example", icon = "contact@vendor.example"))
public class SoldelioSkyxModule implements Module
{

	/**
	 * Returned by getName; the static fields are not final.
	 */
	private static String TITLE = "SoldeLio/SkyX Editor";

	private static String CREDITS = "SoldeLio/SkyX by " +  "www.studio.example (Jane Doe)";

	/**
	 * Joins the title and credits with a spaced dash.
	 */
	private static String FULL_TITLE = TITLE+" - "+CREDITS;

	private final AppContext sceneApp;
	private final SoldelioSkyxEditorHolder editorHolder;
	private final SoldelioSkyxPanelController panelController;
	private final SceneController sceneController;

	@Override
	public final String getName()
	{
		return TITLE;
	}

	@Override
	public final AppContext getApplication()
	{
		return sceneApp;
	}

	/**
	 * Runs the scene controller's rendering with the GL api and view it is given.
	 */
	@Override
	public final void render(IGLApi api, SceneView view)
	{
		sceneController.render(api, view);
	}

	/**
	 * Returns the holder's panel rather than building a new widget here.
	 */
	@Override
	public final Widget createWidget()
	{
		return editorHolder.getEditorPanel();
	}

	@Override
	public final Menu createMenu()
	{
		return editorHolder.getMenu();
	}

	/**
	 * Always false: the module has nothing of its own to close, so a back press goes on to the exit.
	 */
	@Override
	public final boolean isEnabled()
	{
		return false;
	}

	private SoldelioSkyxEditorHolder getEditorHolder()
	{
		return editorHolder;
	}

	private SoldelioSkyxPanelController getPanelController()
	{
		return panelController;
	}

	private SceneController getSceneController()
	{
		return sceneController;
	}

	/**
	 * Stores the application context and the three collaborators that render, createWidget and
	 * createMenu use.
	 */
	private SoldelioSkyxModule(final AppContext app, SoldelioSkyxEditorHolder editorHolder, SoldelioSkyxPanelController panelController, final SceneController sceneController)
	{
		this.sceneApp = app;
		this.editorHolder = editorHolder;
		this.panelController = panelController;
		this.sceneController = sceneController;

	}

}
