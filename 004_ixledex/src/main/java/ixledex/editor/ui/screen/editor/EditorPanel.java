/*
 * Builds the editor's root screen from an XML layout: the 3D scene view in the middle and
 * collapsible panels for levels, assets, options, details and versioning on its sides. Fields
 * marked BindToName are filled from the layout by bindTo(this) in init, and the Bound fields
 * supply the shared editor services. init must run before anything else, because it wires
 * listeners and then calls refreshProjectState. After that, project-state events enable or disable
 * the panels, and updateUi rebuilds the hint text and debug statistics from the shared hintText,
 * prevTime, memoryUsage and msgBase fields. readSettings and writeSettings copy the side panel
 * sizes and toggle states to and from the project's DrawSettings.
 */
package ixledex.editor.ui.screen.editor;

import app.AppContext;
import app.EditorSceneRenderer;
import app.LangListener;
import app.Lazy;
import app.Bound;
import app.ModeChangeAction;
import app.ProjectPanels;
import app.Strings;

import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorEventDispatcher.ProjectState;
import ixledex.editor.EditorSettings;
import ixledex.editor.EditorSettings.DrawSettings;
import ixledex.editor.EditorText;
import ixledex.editor.BonzaiEditor;
import ixledex.editor.Project;
import ixledex.editor.ProjectActions;
import ixledex.editor.gl.level.ExceptionPanel;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.LevelModeController.Mode;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.versioning.history.HistoryPanel;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.gl.versioning.validation.ValidationPanel;
import ixledex.editor.ui.EditorLayout;
import ixledex.editor.ui.screen.asset.AssetsPanel;
import ixledex.editor.ui.screen.editor.options.clip.ClipPlaneEditor;
import ixledex.editor.ui.screen.editor.options.misc.MiscPanel;
import ixledex.editor.ui.screen.editor.options.perf.PerfPanel;
import ixledex.editor.ui.screen.editor.options.script.ScriptPanel;
import ixledex.editor.ui.screen.editor.options.view.ViewPanel;
import ixledex.tool.plugin.ui.component.camera.CameraOrientationComponent;
import ixledex.tool.plugin.ui.widget.FloatingLabel;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.widget.SplitPane;
import ixledex.viewer.UiText;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Color4;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.SceneView;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.TimerSystem;

import java.util.Map;

/**
 * Root container of the editor UI, it presents both the 3D scene view and the editing panels which are on its sides.
 */
@Lazy
@WidgetXml("/ixledex/editor/ui/screen/editor/editor-panel.ui.xml")
public class EditorPanel extends Panel implements LangListener, EditorEventDispatcher.ProjectStateListener, MouseMotionListener, IDestroyable {
	public static final Insets panelInsets = new Insets(0, 5, 0, 15);
	/**
	 * The Bound services are dereferenced without null checks throughout. The one exception is the
	 * resize listener, which tests ctrl.
	 */
	@Bound private AppContext ctx;
	@Bound private BonzaiEditor editorContext;
	@Bound private EditorSceneRenderer actionHandler;
	@Bound private EditorLayout uhelper;
	@Bound private ProjectPanels sman;
	@Bound private ProjectActions actions;
	@Bound private EditorScreen ctrl;
	/**
	 * Sum of Utils.memoryUsage over all loaded models, divided by 1024. It is recomputed only
	 * every 30 seconds while a project is open and reset to 0 otherwise.
	 */
	private float memoryUsage;
	/**
	 * Accumulates elapsed timer milliseconds between two memory recomputations. It is set back to
	 * 0 once it passes 30000.
	 */
	private long prevTime = 0;
	@BindToName("editor-editorview") Panel3D editorView;
	@BindToName("editor-overeditorui") Panel transparentContainer;
	// Top of editor view
	@BindToName("editor-projectstate") private Label projectState;
	@BindToName("editor-hintabout") private Label hintabout;
	@BindToName("editor-hints") private Label hints;
	@BindToName("editor-floating") private FloatingLabel floatingL;
	@BindToName("editor-softkeyboard") private Button softKeyboard;
	@BindToName("editor-softmouse") private Button softMouse;
	/**
	 * Tool index cycled by the soft mouse button through 0, 1 and 2. updateSoftMouseIcon picks
	 * Rotate, Translate or Scale from it.
	 */
	int softMouseTool;
	@BindToName("editor-softmenu") private CheckButton softMenu;
	@BindToName("editor-camerabox") private CameraOrientationComponent camera;
	// Right of editor view
	@BindToName("editor-right") private PanelExtensible rightPanel;
	@BindToName("editor-rightsplit") private SplitPane column2;
	@BindToName("editor-showhideright") private SelectButton showHideRight;
	// section Options
	@BindToName("editor-optionstoogle") PanelToogle panelToogle2;
	@BindToName("editor-optionstab") TabPanel tabPanel5;
	@BindToName("editor-script") ScriptPanel scriptPanel;
	@BindToName("editor-view") private ViewPanel viewPanel;
	@BindToName("editor-perf") private PerfPanel perfPanel;
	@BindToName("editor-clipplane") ClipPlaneEditor clipPlaneEditor;
	@BindToName("editor-misc") private MiscPanel miscPanel;
	// section Details Edit
	@BindToName("editor-inspectorToogle") PanelToogle editor;
	@BindToName("editor-inspector") InspectorPanel inspectorPanel;
	// Left of editor view
	@BindToName("editor-left") private PanelExtensible leftPanel;
	@BindToName("editor-leftsplit") private SplitPane column;
	@BindToName("editor-showhideleft") private SelectButton showHideLeft;
	@BindToName("editor-modeedit") private Label modeEdit;
	@BindToName("editor-modesim") private Label modeSim;
	@BindToName("editor-moderun") private Label modeRun;
	// section Levels
	@BindToName("editor-levels") LevelsPanel levels;
	@BindToName("editor-levelstoogle") private PanelToogle panelToogle;
	// section Assets
	@BindToName("editor-assets") AssetsPanel assetsPanel;
	@BindToName("editor-assetstoogle") private PanelToogle panelToogle4;
	// section Versioning
	@BindToName("editor-user") UserPanel userPanel;
	@BindToName("editor-history") HistoryPanel commitPanel;
	@BindToName("editor-validation") private ValidationPanel justifyPanel;
	@BindToName("editor-versioningtoogle") private PanelToogle panelToogle5;
	@BindToName("editor-historytab") private TabPanel commitTabs;
	// The rest
	@BindToName("editor-debuginfo") private Label debugInfoLabel;
	// Alerts
	@BindToName("editor-scriptexception") ExceptionPanel exception;
	
	@BindToName("editor-popups") private EditorPopups popups;
	/**
	 * Buffer reused on every updateUi call. It is cleared with setLength(0) rather than
	 * reallocated.
	 */
	private final StringBuilder hintText = new StringBuilder();
	/**
	 * Format pattern for the debug label, built in onLangChanged. It stays null until then, and
	 * the label is not updated while it is null.
	 */
	private String msgBase;

	@Override
	public void destroy (IGLApi gl) {
		// Only these two children are handed the GL API to release; other widgets are not
		// destroyed here.
		assetsPanel.destroy(gl);
		inspectorPanel.destroy(gl);
	}
	/**
	 * Binds the child widgets and wires their listeners, titles and initial state.
	 */
	public final void init () {
		// The language and manipulator listeners are registered before bindTo, so they only touch
		// the Bound fields and not the child widgets.
		ctx.getLang().addListener(this);
		editorContext.getManipulators().addListener(this);
		// Fills the BindToName fields from the layout. Every widget access below depends on this
		// call having run first.
		bindTo(this);
		editorView.setRenderable(ctrl);
		// register overriden method mouseMoved
		editorView.addMouseMotionListener(this);
		editorView.addMouseListener(new MouseListener() {
			@Override
			public final boolean mousePressed (MouseEvent e) {
				// Deactivates the active camera controller only when the pointer is over or down
				// on the view. Returning false still lets other listeners see the press.
				if (editorView.isMouseOverOrDown()) {
					ctrl.getActiveController().deactivate();
				}
				// allow event to pass through
				return false;
			}
			@Override
			public final void mouseExited (MouseEvent me) {
				// Cancels hover on both object and point handles so that no handle stays
				// highlighted after the pointer leaves the view.
				EditorSelection state = ctrl.getActiveState();
				state.objectHandles.cancelHover();
				state.pointHandles.cancelHover();
			}
		});
		// reattach the view to the scene controller whenever the view is resized
		editorView.setResizeEventListener(() -> {
			// Each resize hands the view's current SceneView to the scene controller again, so it
			// works with the new dimensions. The null check skips resizes that arrive before ctrl
			// is set.
			if (ctrl != null) {
				SceneView widgetView = editorView.getSceneView();
				ctrl.attachView(widgetView);
			}
		});
		
		// The soft keyboard, mouse and menu buttons get their sprites and listeners only in touch
		// mode. refreshProjectState also keeps them hidden unless touch mode is on.
		if (AppContext.touchMode) {
			softKeyboard.setBackground(ctx.getSpriteLoader().load("/ixledex/editor/ui/screen/editor/keyboard.tga", 30, 30));
			softKeyboard.addActionListener(e -> ctx.toggleSoftKeyboard());
			softMouse.addActionListener(e -> {
				// Wraps with modulo 3; for example, 2 becomes (2 + 1) % 3 = 0, which switches back
				// to the Rotate icon.
				softMouseTool = (softMouseTool + 1) % 3;
				updateSoftMouseIcon();
			});
			// Sets the icon once at startup so the button matches tool 0 before the first click.
			updateSoftMouseIcon();
			softMenu.setCheck(ctx.getSpriteLoader().load("/ixledex/editor/ui/screen/editor/menu-active.png", 30, 30));
			softMenu.setUncheck(ctx.getSpriteLoader().load("/ixledex/editor/ui/screen/editor/menu-inactive.png", 30, 30));
			softMenu.addChangeListener(e -> {
				ctx.toggleSoftKeyboard();
				softMenu.isSelected();
			});
		}
		// Left
		leftPanel.init(ctx);
		column.init(ctx);
		// Left panel visibility follows the show/hide button. It is set once from the button's
		// current state here and again on each change event.
		leftPanel.setVisible(showHideLeft.isSelected());
		showHideLeft.addChangeListener(e -> {
			leftPanel.setVisible(showHideLeft.isSelected());
		});
		// Each mode label runs a ModeChangeAction for its own mode. onProjectStateChanged later
		// disables the label of the mode already active.
		modeEdit.addActionListener(e -> new ModeChangeAction(Mode.edit).run(editorContext));
		modeSim.addActionListener(e -> new ModeChangeAction(Mode.simulate).run(editorContext));
		modeRun.addActionListener(e -> new ModeChangeAction(Mode.run).run(editorContext));
		// levels and assets
		panelToogle.init(ctx);
		levels.init();
		panelToogle4.init(ctx);
		assetsPanel.init();
		// Right
		rightPanel.init(ctx);
		column2.init(ctx);
		rightPanel.setVisible(showHideRight.isSelected());
		showHideRight.addChangeListener(e -> {
			rightPanel.setVisible(showHideRight.isSelected());
		});
		// options
		panelToogle2.init(ctx);
		scriptPanel.init();
		viewPanel.init(editorContext);
		miscPanel.init(editorContext);
		// details
		editor.init(ctx);
		inspectorPanel.init();
		// versioning
		panelToogle5.init(ctx);
		// The history panel listens for minimize events of the versioning toggle. It is registered
		// before its own init.
		panelToogle5.addMinimizeListener(commitPanel);
		commitPanel.init(editorContext);
		userPanel.init(editorContext);
		justifyPanel.init(editorContext);
		// Labels / Popups
		popups.initPopups();
		
		// titles
		panelToogle2.setTitle(EditorText.options);
		editor.setTitle(EditorText.detailsEditor);
		panelToogle.setTitle(EditorText.world);
		panelToogle4.setTitle(EditorText.assets);
		panelToogle5.setTitle(EditorText.versioning);
		commitTabs.setTabTitle(0, EditorText.user);
		commitTabs.setTabTitle(1, EditorText.history);
		commitTabs.setTabTitle(2, EditorText.validation);
		tabPanel5.setTabTitle(0, EditorText.script);
		tabPanel5.setTabTitle(1, Strings.view);
		tabPanel5.setTabTitle(2, EditorText.performances);
		tabPanel5.setTabTitle(3, EditorText.clipPlane);
		tabPanel5.setTabTitle(4, EditorText.various);
		// Outside debug mode nothing here makes the label visible, so onLangChanged and updateUi,
		// which both check visibility, leave it untouched.
		if (AppContext.debug) {
			debugInfoLabel.setVisible(true);
			debugInfoLabel.setColor(Color4.LIGHT_GREY);
		}
		// Brings panel enablement in line with whether a world is already active when the screen
		// is built.
		refreshProjectState();
	}
	@Override
	public void onProjectStateChanged (ProjectState state) {
		// Opened and Closed only refresh enablement. LevelMode first clears the selection and then
		// falls into the Level case. That case disables the label of the current mode and enables
		// the other two; with no level, mode stays null and all three are enabled.
		switch (state) {
		case Opened:
		case Closed:
			refreshProjectState();
			break;
		case LevelMode:
			ctrl.getActiveState().clearSelection();
		case Level:
			LevelModeController.Mode mode = null;
			LevelModeController level;
			if ((level = ctrl.activeLayer().getLevel()) != null) {
				mode = level.getMode();
			}
			modeEdit.setEnabled(mode != Mode.edit);
			modeSim.setEnabled(mode != Mode.simulate);
			modeRun.setEnabled(mode != Mode.run);
			break;
		}
	}
	/**
	 * Enables the side panels, their toggles, the camera box and the show/hide buttons only when a
	 * world is active; the options toggle is always enabled. With no world both sides are hidden.
	 * With a world but zero entries, the left side is shown, but readSettings runs afterwards and
	 * its stored left selection replaces that.
	 */
	private void refreshProjectState () {
		Project project = editorContext.getActiveWorld();
		boolean hasProject = project != null;
		editor.setEnabled(hasProject);
		camera.setVisible(hasProject);
		panelToogle.setEnabled(hasProject);
		panelToogle4.setEnabled(hasProject);
		panelToogle5.setEnabled(hasProject);
		leftPanel.setEnabled(hasProject);
		rightPanel.setEnabled(hasProject);
		showHideLeft.setEnabled(hasProject);
		showHideRight.setEnabled(hasProject);
		if (!hasProject) {
			showLeftPanels(false);
			showRightPanels(false);
		} else if (editorContext.getEntries().length == 0) {
			showLeftPanels(true);
		}
		panelToogle2.setEnabled(true);
		// soft
		boolean isSoftKeyboard = hasProject && AppContext.touchMode;
		boolean isSoftMouse = hasProject && AppContext.touchMode;
		boolean isSoftMenu = hasProject && AppContext.touchMode;
		softKeyboard.setVisible(isSoftKeyboard);
		softMouse.setVisible(isSoftMouse);
		softMenu.setVisible(isSoftMenu);
		this.hintText.setLength(0);
		if (hasProject) {
			// Restores the panel layout saved in the project's own settings each time the project
			// state refreshes.
			readSettings(project.getSettings());
		}
	}
	/**
	 * Same rule as the Level case: a level in simulate mode, for example, disables only modeSim
	 * and enables modeEdit and modeRun.
	 */
	private void updateModeButtons () {
		LevelModeController.Mode mode = null;
		LevelModeController level;
		if ((level = ctrl.activeLayer().getLevel()) != null) {
			mode = level.getMode();
		}
		modeEdit.setEnabled(mode != Mode.edit);
		modeSim.setEnabled(mode != Mode.simulate);
		modeRun.setEnabled(mode != Mode.run);
	}
	public final void resetSoftMenu () {
		softMenu.setSelected(false);
	}
	/**
	 * Any index outside 1 and 2 falls through to the Rotate sprite.
	 */
	private void updateSoftMouseIcon () {
		Sprite bg;
		switch (softMouseTool) {
		case 2:
			bg = ctx.getUi().getTheme().getSprite("Scale");
			break;
		case 1:
			bg = ctx.getUi().getTheme().getSprite("Translate");
			break;
		case 0:
		default:
			bg = ctx.getUi().getTheme().getSprite("Rotate");
			break;
		}
		softMouse.setBackground(bg);
	}

	/**
	 * Pushes the active camera controller to the orientation box and updates the inspector and
	 * clip plane. It then rebuilds the hints, memory and debug statistics and the project status
	 * message. With a camera override only the escape and pause/resume hints appear; otherwise the
	 * panel hint, a selection-dependent group and camera hints are added.
	 */
	public void updateUi (UI inputService, SceneView widgetView) {
		camera.setCamera(ctrl.getActiveController());
		inspectorPanel.update();
		clipPlaneEditor.update();
		// First, updating information
		EditorSettings settings = editorContext.getWorldModel();
		Project project = editorContext.getActiveWorld();
		AssetManager assets = editorContext.getAssets2();
		EditorCameraController camera = ctrl.getActiveController();
		EditorSelection state = ctrl.getActiveState();
		TimerSystem timeMs = ctx.getTimer();
		boolean isProjectOpen = project != null && !project.isClosed();
		hintText.setLength(0);
		if (project != null && isProjectOpen) {
			if (camera.isOverridden()) {
				hintText.append(EditorText.hintEscCameraExt).append("\n");
				if (sman.getSplineEditor2().isPreviewCameraPaused()) {
					hintText.append(EditorText.hintSpaceCameraResumeExt).append("\n");
				} else {
					hintText.append(EditorText.hintSpaceCameraPauseExt).append("\n");
				}
			} else {
				// Offers the "panels off" hint only when both side panels are visible; if either
				// is hidden it offers "panels on".
				hintText.append(arePanelsVisible() ? EditorText.hintPanelsOff : EditorText.hintPanelsOn).append("\n");
				// While a manipulation is active, the axis and scale hints appear only if the
				// object or point handles report support for them.
				if (state.isAnyActive()) {
					hintText.append(EditorText.hintEscCancel).append("\n");
					boolean transform = state.objectHandles.canConstrainAxis() || state.pointHandles.canConstrainAxis();
					if (transform) {
						hintText.append(EditorText.hintManipXYZ).append("\n");
					}
					boolean scale = state.objectHandles.canScale() || state.pointHandles.canScale();
					if (scale) {
						hintText.append(EditorText.hintShiftScale).append("\n");
					}
				} else if (state.hasSelection()) {
					// The single-item hint needs exactly one selected item in total: 1 object and
					// 0 points qualifies, 1 object and 1 point does not.
					if (state.objectHandles.getSelectionSize() + state.pointHandles.getSelectionSize() == 1) {
						hintText.append(EditorText.hintManipTRS).append("\n");
					}
					hintText.append(EditorText.hintManipBox).append("\n");
				} else {
					// The spline visibility hint appears only when the asset manager holds at
					// least one spline.
					if (assets.splines.size() > 0) {
						hintText.append(settings.isSplineVisible() ? EditorText.hintSplineOff : EditorText.hintSplineOn).append("\n");
					}
					hintText.append(widgetView.getProjection().isOrthographic() ? EditorText.hintCamPersp : EditorText.hintCamOrtho).append("\n");
					hintText.append(EditorText.hintCamView).append("\n");
				}
				// Camera hints are skipped while the active controller is locked. Zoom takes
				// precedence over move, so only one of the two lines appears.
				if (!ctrl.isActiveLocked()) {
					if (camera.canZoom()) {
						hintText.append(EditorText.hintCameraManipulator).append("\n");
					} else if (camera.canMove()) {
						hintText.append(EditorText.hintCameraEditor).append("\n");
					}
					if (editorView.hasFocus()) {
						hintText.append(settings.isPivotVisible() ? EditorText.hintCollisionOff : EditorText.hintCollisionOn).append("\n");
					}
				}
			}
		}
		Runtime rt = Runtime.getRuntime();
		if (isProjectOpen) {
			// Elapsed time accumulates until it strictly exceeds 30000 ms; at about 16 ms per
			// frame that is roughly 1875 frames. Models whose getIfLoaded returns null are skipped
			// in the sum.
			prevTime += timeMs.getTimePassedMillis();
			// models memory usage is recomputed every 30 seconds
			if (prevTime > 30000) {
				prevTime = 0;
				memoryUsage = 0;
				for (Map.Entry<String, AsyncModel> entry : assets.models) {
					Model one;
					if ((one = entry.getValue().getIfLoaded()) != null) {
						memoryUsage += Utils.memoryUsage(one) / 1024f;
					}
				}
			}
		} else {
			// With no open project the usage shows 0, but prevTime keeps its count and resumes
			// from there later.
			memoryUsage = 0;
		}
		// Fills the pattern with eight values: FPS, model memory, batches, indices, vertices, then
		// used, total and max heap. Heap bytes are divided by 1048576 (1024 × 1024), so 268435456
		// bytes shows as 256.0.
		if (debugInfoLabel.isVisibleHerited() && msgBase != null) {
			final BatchProfile batcher = BatchProfile.get();
			debugInfoLabel.setText(String.format(ctx.getLang().getLocale(), msgBase, timeMs.getFPS(), memoryUsage, batcher.getPrevNumBatches(),
				batcher.getPrevNumIndices(), batcher.getPrevNumVertices(), (rt.totalMemory() - rt.freeMemory()) / 1048576f,
				rt.totalMemory() / 1048576f, rt.maxMemory() / 1048576f));
		}
		// With no project the label asks the user to open one. Otherwise it shows the loading
		// check's text while update returns true. In any other case null is passed to setText.
		String message = null;
		if (project == null) {
			message = EditorText.hintOpenProject.getText();
		} else if (ctrl.loadingCheck.update(ctx.getTimer().getTimePassedMillis())) {
			message = EditorText.assetRepoWorking.format(new Object[] {ctrl.loadingCheck.getText()});
		}
		projectState.setText(message);
		hints.setText(hintText.toString());
	}
	@SuppressWarnings("unused")
	private void updateHintsAndStats (SceneView widgetView) {
		// First, updating information
		EditorSettings settings = editorContext.getWorldModel();
		Project project = editorContext.getActiveWorld();
		AssetManager assets = editorContext.getAssets2();
		EditorCameraController camera = ctrl.getActiveController();
		EditorSelection state = ctrl.getActiveState();
		TimerSystem timeMs = ctx.getTimer();
		boolean isProjectOpen = project != null && !project.isClosed();
		hintText.setLength(0);
		if (project != null && isProjectOpen) {
			if (camera.isOverridden()) {
				hintText.append(EditorText.hintEscCameraExt).append("\n");
				if (sman.getSplineEditor2().isPreviewCameraPaused()) {
					hintText.append(EditorText.hintSpaceCameraResumeExt).append("\n");
				} else {
					hintText.append(EditorText.hintSpaceCameraPauseExt).append("\n");
				}
			} else {
				hintText.append(arePanelsVisible() ? EditorText.hintPanelsOff : EditorText.hintPanelsOn).append("\n");
				if (state.isAnyActive()) {
					hintText.append(EditorText.hintEscCancel).append("\n");
					boolean transform = state.objectHandles.canConstrainAxis() || state.pointHandles.canConstrainAxis();
					if (transform) {
						hintText.append(EditorText.hintManipXYZ).append("\n");
					}
					boolean scale = state.objectHandles.canScale() || state.pointHandles.canScale();
					if (scale) {
						hintText.append(EditorText.hintShiftScale).append("\n");
					}
				} else if (state.hasSelection()) {
					if (state.objectHandles.getSelectionSize() + state.pointHandles.getSelectionSize() == 1) {
						hintText.append(EditorText.hintManipTRS).append("\n");
					}
					hintText.append(EditorText.hintManipBox).append("\n");
				} else {
					if (assets.splines.size() > 0) {
						hintText.append(settings.isSplineVisible() ? EditorText.hintSplineOff : EditorText.hintSplineOn).append("\n");
					}
					hintText.append(widgetView.getProjection().isOrthographic() ? EditorText.hintCamPersp : EditorText.hintCamOrtho).append("\n");
					hintText.append(EditorText.hintCamView).append("\n");
				}
				if (!ctrl.isActiveLocked()) {
					if (camera.canZoom()) {
						hintText.append(EditorText.hintCameraManipulator).append("\n");
					} else if (camera.canMove()) {
						hintText.append(EditorText.hintCameraEditor).append("\n");
					}
					if (editorView.hasFocus()) {
						hintText.append(settings.isPivotVisible() ? EditorText.hintCollisionOff : EditorText.hintCollisionOn).append("\n");
					}
				}
			}
		}
		Runtime rt = Runtime.getRuntime();
		if (isProjectOpen) {
			prevTime += timeMs.getTimePassedMillis();
			if (prevTime > 30000) {
				prevTime = 0;
				memoryUsage = 0;
				for (Map.Entry<String, AsyncModel> entry : assets.models) {
					Model one;
					if ((one = entry.getValue().getIfLoaded()) != null) {
						memoryUsage += Utils.memoryUsage(one) / 1024f;
					}
				}
			}
		} else {
			memoryUsage = 0;
		}
		if (debugInfoLabel.isVisibleHerited() && msgBase != null) {
			final BatchProfile batcher = BatchProfile.get();
			debugInfoLabel.setText(String.format(ctx.getLang().getLocale(), msgBase, timeMs.getFPS(), memoryUsage, batcher.getPrevNumBatches(),
				batcher.getPrevNumIndices(), batcher.getPrevNumVertices(), (rt.totalMemory() - rt.freeMemory()) / 1048576f,
				rt.totalMemory() / 1048576f, rt.maxMemory() / 1048576f));
		}
		String message = null;
		if (project == null) {
			message = EditorText.hintOpenProject.getText();
		} else if (ctrl.loadingCheck.update(ctx.getTimer().getTimePassedMillis())) {
			message = EditorText.assetRepoWorking.format(new Object[] {ctrl.loadingCheck.getText()});
		}
		projectState.setText(message);
		hints.setText(hintText.toString());
	}
	@Override
	public boolean mouseMoved (MouseEvent e) {
		// Stores the pointer position in ctrl.origin on every move over the view. It returns false
		// so other listeners still receive the event.
		ctrl.origin.set(e.getX(), e.getY());
		return false;
	}
	@Override
	public boolean mouseDragged (MouseEvent e) {
		return false;
	}
	/**
	 * Both sides must be visible; hiding only one already yields false.
	 */
	final boolean arePanelsVisible () {
		return leftPanel.isVisible() && rightPanel.isVisible();
	}
	/**
	 * Changes only the left show/hide button's selection. init ties the panel's visibility to that
	 * button's change events.
	 */
	public final void showLeftPanels (boolean value) {
		showHideLeft.setSelected(value);
	}
	public final void showRightPanels (boolean value) {
		showHideRight.setSelected(value);
	}

	@Override
	public final void onLangChanged () {
		if (debugInfoLabel.isVisibleHerited()) {
			msgBase = String.format("%s\n%s\n%s\n%s", UiText.guiFps, UiText.guiMem, UiText.guiGeometry, UiText.guiVmMem);
		}
	}
	/**
	 * Mirrors writeSettings field for field. It applies the side widths and show flags, then each
	 * toggle's auto-minimize flag, minimized flag and vertical weight, using the DrawSettings
	 * fields as named. The separators are synced last so the split panes match the new weights.
	 */
	public final void readSettings (EditorSettings settings) {
		final DrawSettings dataDraw = settings.getDrawSettings();
		leftPanel.setSize(dataDraw.lightIndex, -1);
		showHideLeft.setSelected(dataDraw.depthTest);
		rightPanel.setSize(dataDraw.shadowLightIndex, -1);
		showHideRight.setSelected(dataDraw.cullBackFaces);
		panelToogle.setAutoMinimize(dataDraw.blendEnabled);
		panelToogle.setMinimized(dataDraw.wireframe);
		panelToogle.getConstraint().weightY = dataDraw.alphaCutoff;
		panelToogle4.setAutoMinimize(dataDraw.specularEnabled);
		panelToogle4.setMinimized(dataDraw.fogEnabled);
		panelToogle4.getConstraint().weightY = dataDraw.ambientStrength;
		editor.setAutoMinimize(dataDraw.stencilTest);
		editor.setMinimized(dataDraw.lineSmooth);
		editor.getConstraint().weightY = dataDraw.pointSize;
		panelToogle2.setAutoMinimize(dataDraw.colorWrite);
		panelToogle2.setMinimized(dataDraw.depthMask);
		panelToogle2.getConstraint().weightY = dataDraw.bias;
		panelToogle5.setAutoMinimize(dataDraw.textureFiltering);
		panelToogle5.setMinimized(dataDraw.mipmaps);
		panelToogle5.getConstraint().weightY = dataDraw.offset;
		column.syncSeparators();
		column2.syncSeparators();
	}
	public void selectFromSettings (EditorSettings settings) {
		String splinePath;
		// Inspects the stored spline only when a path was saved. It assumes an active world, and
		// inspectSpline is called even if the library returns no spline.
		if ((splinePath = settings.getSplinePath()) != null) {
			Project project = editorContext.getActiveWorld();
			Spline splineModel = project.getSplineLibrary().getSpline(splinePath);
			sman.inspectSpline(splineModel, false, false);
			if (splineModel != null) {
				ControlPoint point = null;
				// Selects the control point at the first stored index. An empty list or any error
				// from the lookup leaves point null, and null is then passed to
				// selectControlPoint.
				try {
					point = splineModel.getControlPoint(settings.getSelectedPoints().get(0));
				} catch (Throwable t) {
				}
				sman.selectControlPoint(point);
			}
		}
	}
	/**
	 * Captures the current side widths and visibility, plus each toggle's vertical weight,
	 * auto-minimize and minimized flags, into the same DrawSettings fields that readSettings
	 * reads. It also stores whether the hints label is visible in antialias.
	 */
	public final void writeSettings (EditorSettings data) {
		final DrawSettings dataDraw = data.getDrawSettings();
		dataDraw.lightIndex = leftPanel.getWidth();
		dataDraw.depthTest = leftPanel.isVisible();
		dataDraw.shadowLightIndex = rightPanel.getWidth();
		dataDraw.cullBackFaces = rightPanel.isVisible();
		dataDraw.alphaCutoff = panelToogle.getConstraint().weightY;
		dataDraw.blendEnabled = panelToogle.isAutoMinimize();
		dataDraw.wireframe = panelToogle.isMinimized();
		dataDraw.ambientStrength = panelToogle4.getConstraint().weightY;
		dataDraw.specularEnabled = panelToogle4.isAutoMinimize();
		dataDraw.fogEnabled = panelToogle4.isMinimized();
		dataDraw.pointSize = editor.getConstraint().weightY;
		dataDraw.stencilTest = editor.isAutoMinimize();
		dataDraw.lineSmooth = editor.isMinimized();
		dataDraw.bias = panelToogle2.getConstraint().weightY;
		dataDraw.colorWrite = panelToogle2.isAutoMinimize();
		dataDraw.depthMask = panelToogle2.isMinimized();
		dataDraw.offset = panelToogle5.getConstraint().weightY;
		dataDraw.textureFiltering = panelToogle5.isAutoMinimize();
		dataDraw.mipmaps = panelToogle5.isMinimized();
		dataDraw.antialias = hints.isVisible();
	}
	public Label getHintabout () {
		return hintabout;
	}
	public FloatingLabel getFloatingL () {
		return floatingL;
	}
}
