/*
 * Edits the joint mapping of one retargeted motion, with a mesh preview, a motion-skeleton preview
 * and a JointToJointList. init creates a RetargetMapping whose listener mirrors selection and
 * connection changes into the previews and the list, then starts asynchronous loads of the mesh
 * model and of the motion turned into a model. Because those loads finish later, update keeps
 * retrying jointList.init until both models are present. Picking a joint in each preview forms a
 * pending pair that a key release commits. On exit, modified mappings are handed to projectActions
 * and the panel is reset.
 */
package ixledex.editor.ui.screen.motion.retargermapper;

import app.AppContext;
import app.Bound;
import app.Lazy;
import app.ProjectPanels;
import app.RetargetedMotionAsset;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.ProjectActions;
import ixledex.editor.ui.dialog.AssetPicker;
import ixledex.tool.ui.modeleditor.JointSelection;
import ixledex.tool.ui.modeleditor.ModelPreviewWithJointPanel;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.model.Joint;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Biped;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.HashMap;

@Lazy
@WidgetXml("/ixledex/editor/ui/screen/motion/retargetmapper-panel.ui.xml")
public class MotionRetargetPanel extends Panel implements IDestroyable {

	@Bound
	private AppContext uiContext;
	@Bound
	private BonzaiEditor editor;
	@Bound
	private ProjectActions projectActions;
	@Bound
	private MotionRetargetScreen screen;
	@Bound
	private ProjectPanels projectPanels;

	@BindToName("mapper-mesh")
	private ModelPreviewWithJointPanel meshPreview;
	@BindToName("mapper-motion")
	private ModelPreviewWithJointPanel motionPreview;
	@BindToName("mapper-title")
	private Label titleLabel;
	@BindToName("mapper-idlabel")
	private Label idLabel;
	@BindToName("mapper-name")
	private Label nameLabel;
	@BindToName("mapper-hints")
	private Label hintsLabel;
	@BindToName("mapper-id")
	private TextField idField;
	@BindToName("mapper-scroll")
	private ScrollPane jointScroll;
	@BindToName("mapper-list")
	private JointToJointList jointList;
	@BindToName("mapper-ignorefirstframe")
	private CheckBox ignoreFirstFrameBox;
	@BindToName("mapper-reorientlastjoint")
	private CheckBox reorientLastJointBox;
	@BindToName("mapper-autodetect")
	private Label autoDetectLabel;
	@BindToName("mapper-preview")
	private Label previewLabel;

	/**
	 * Null when nothing is open or when the mesh turned out to have no skeleton; update then skips
	 * all mapping work.
	 */
	private RetargetedMotionAsset motionRetarget;
	private RetargetMapping mapping;
	/**
	 * Recomputed on each visible update; onKeyReleased reads it to decide whether a pair can be
	 * committed.
	 */
	private boolean hasSelection;

	/**
	 * Every call builds a fresh mapping and empties the previews and the list, so reopening starts
	 * from the asset's stored data. openedAfterLoad becomes the mapping's pendingRefresh flag.
	 */
	public final void init (RetargetedMotionAsset motion, boolean openedAfterLoad) {
		motionRetarget = motion;
		if (motion != null) {
			mapping = new RetargetMapping(screen, motion, new RetargetMapping.MappingListener() {

				@Override
				public final void onMeshJointSelected (String jointName) {
					// A null selection means the selection was cleared, so there is nothing to
					// focus or highlight.
					if (jointName == null)
						return;
					// A mesh selection from either preview or list is shown in both: the row is
					// focused and scrolled into view, and the joint is selected in the mesh
					// preview's joint list.
					JointToJointList.JointToJoint jtoj = jointList.getJointToJoint(jointName);
					if (jtoj != null) {
						uiContext.getUi().setFocus(jtoj);
						jointScroll.ensureVisible(jtoj);
					}

					Joint joint = getMeshModel().skeleton.getBindPose().getJoint(jointName);
					meshPreview.getJoints().setSelectedElement(joint);
					meshPreview.getJoints().ensureVisible(joint);
				}

				@Override
				public final void onMotionJointSelected (String jointName) {
					if (jointName == null)
						return;
					Joint joint = getMotionModel().skeleton.getBindPose().getJoint(jointName);
					motionPreview.getJoints().setSelectedElement(joint);
					motionPreview.getJoints().ensureVisible(joint);
				}

				// Updates the row, then clears both selections so the next pair starts empty and
				// the hint disappears on the next update.
				@Override
				public final void onConnectionChanged (String sourceName, String targetName) {
					jointList.syncConnection(sourceName, targetName);
					mapping.setSelectedMeshJoint(null);
					mapping.setSelectedMotionJoint(null);
				}

				@Override
				public final void onKeepBindPoseChanged (String jointName, boolean keepBindPose) {
					// Keeps the row's check box in step with the mapping.
					jointList.syncKeepBindPose(jointName, keepBindPose);
				}
			}, openedAfterLoad);
			nameLabel.setText(motion.getName());
			idField.setText(motion.getMotionName());
			ignoreFirstFrameBox.setSelected(motion.getRetargetSettings().isIgnoreFirstFrame());
			reorientLastJointBox.setSelected(motion.getMapping().isReorientLastJoint());
		} else {
			// Without a motion the mapping has no asset or listener; update never uses it because
			// motionRetarget is null.
			mapping = new RetargetMapping(screen, null, null, false);
			nameLabel.setText(null);
			idField.setText(null);
		}
		// Empty previews and list before any load is started; the list is filled later by update.
		meshPreview.init(uiContext, null);
		motionPreview.init(uiContext, null);
		jointList.init(mapping, null, null);
		meshPreview.setPaused(true);
		motionPreview.setPaused(true);

		// Loads start only when a motion is open.
		if (mapping != null && motionRetarget != null) {
			if (getMeshModel() == null) {
				final AsyncModel model = motionRetarget.isLoaded2().getAsyncModel();
				final ModelInstance instance = new ModelInstance();
				final RenderOptions renderOptions = new RenderOptions();
				renderOptions.setLights(editor.getWorldModel().getLights());
				renderOptions.setRenderMode(8200);
				instance.instanciate(model);
				instance.renderOptions = renderOptions;
				meshPreview.init(uiContext, instance);
				// Whether the mesh has a skeleton is known only after loading; without one a
				// dialog is shown and motionRetarget is dropped so update stops working on it.
				instance.onLoad(loaded -> {
					if (instance.getInternalModelIfLoaded().skeleton != null) {
						// Routes picking in the mesh preview to the mesh-side selection of the
						// mapping.
						meshPreview.setListener(new JointSelection() {
							@Override
							public final boolean select (String jointName) {
								return mapping.setSelectedMeshJoint(jointName);
							}

							@Override
							public final boolean preSelect (String jointName) {
								return mapping.setPreselectedMeshJoint(jointName);
							}

							@Override
							public final String getSelected () {
								return mapping.getSelectedMeshJoint();
							}

							@Override
							public final String getPreSelected () {
								return mapping.getPreselectedMeshJoint();
							}

							@Override
							public final boolean isAssigned (String jointName) {
								// The whole map is copied on each call; mesh joint names are its
								// keys, so containsKey tells whether this joint is already mapped.
								HashMap<String, String> map = new HashMap<>();
								mapping.fillJointMap(map);
								return map.containsKey(jointName);
							}
						});
						meshPreview.resetView();
					} else {
						meshPreview.init(uiContext, null);
						uiContext.getDialogs().show(AssetPicker.notifySkeletonRequiredForRetarget);
						motionRetarget = null;
					}
				});
			}

			if (getMotionModel() == null) {
				// The motion side needs a model to preview, so the loaded Motion is turned into
				// one with Biped.motionToModel before being shown.
				motionRetarget.getSkeletonAsset().getAsyncMotion().onLoad(loaded -> {
					final Motion loadedMotion = (Motion)loaded;
					final ModelInstance instance = new ModelInstance();
					final RenderOptions renderOptions = new RenderOptions();
					renderOptions.setLights(editor.getWorldModel().getLights());
					renderOptions.setRenderMode(8200);
					instance.instanciate(new AsyncModel(Biped.motionToModel(loadedMotion)));
					instance.renderOptions = renderOptions;
					motionPreview.init(uiContext, instance);
					motionPreview.setListener(new JointSelection() {
						@Override
						public final boolean select (String jointName) {
							return mapping.setSelectedMotionJoint(jointName);
						}

						@Override
						public final boolean preSelect (String jointName) {
							return mapping.setPreselectedMotionJoint(jointName);
						}

						@Override
						public final String getSelected () {
							return mapping.getSelectedMotionJoint();
						}

						@Override
						public final String getPreSelected () {
							return mapping.getPreselectedMotionJoint();
						}

						@Override
						public final boolean isAssigned (String jointName) {
							HashMap<String, String> map = new HashMap<>();
							mapping.fillJointMap(map);
							// Motion joint names are the map's values, hence containsValue rather
							// than containsKey.
							return map.containsValue(jointName);
						}
					});
					motionPreview.resetView();
				});
			}
		}
	}

	public final RetargetedMotionAsset getMotionRetarget () {
		return motionRetarget;
	}

	/**
	 * Same mesh loading as in init, returning at once when a mesh model is already loaded.
	 */
	private void initMeshPreview () {
		if (getMeshModel() != null)
			return;
		final AsyncModel model = motionRetarget.isLoaded2().getAsyncModel();
		final ModelInstance instance = new ModelInstance();
		final RenderOptions renderOptions = new RenderOptions();
		renderOptions.setLights(editor.getWorldModel().getLights());
		renderOptions.setRenderMode(8200);
		instance.instanciate(model);
		instance.renderOptions = renderOptions;
		meshPreview.init(uiContext, instance);
		instance.onLoad(loaded -> {
			if (instance.getInternalModelIfLoaded().skeleton != null) {
				meshPreview.setListener(new JointSelection() {
					@Override
					public final boolean select (String to) {
						return mapping.setSelectedMeshJoint(to);
					}

					@Override
					public final boolean preSelect (String to) {
						return mapping.setPreselectedMeshJoint(to);
					}

					@Override
					public final String getSelected () {
						return mapping.getSelectedMeshJoint();
					}

					@Override
					public final String getPreSelected () {
						return mapping.getPreselectedMeshJoint();
					}

					@Override
					public final boolean isAssigned (String joint) {
						HashMap<String, String> map = new HashMap<>();
						mapping.fillJointMap(map);
						return map.containsKey(joint);
					}
				});
				meshPreview.resetView();
			} else {
				meshPreview.init(uiContext, null);
				uiContext.getDialogs().show(AssetPicker.notifySkeletonRequiredForRetarget);
				motionRetarget = null;
			}
		});
	}

	/**
	 * Same motion loading as in init, returning at once when a motion model is already loaded.
	 */
	private void initMotionPreview () {
		if (getMotionModel() != null)
			return;
		motionRetarget.getSkeletonAsset().getAsyncMotion().onLoad(loaded -> {
			final Motion motion = (Motion)loaded;
			final ModelInstance instance = new ModelInstance();
			final RenderOptions renderOptions = new RenderOptions();
			renderOptions.setLights(editor.getWorldModel().getLights());
			renderOptions.setRenderMode(8200);
			instance.instanciate(new AsyncModel(Biped.motionToModel(motion)));
			instance.renderOptions = renderOptions;
			motionPreview.init(uiContext, instance);
			motionPreview.setListener(new JointSelection() {
				@Override
				public final boolean select (String from) {
					return mapping.setSelectedMotionJoint(from);
				}

				@Override
				public final boolean preSelect (String from) {
					return mapping.setPreselectedMotionJoint(from);
				}

				@Override
				public final String getSelected () {
					return mapping.getSelectedMotionJoint();
				}

				@Override
				public final String getPreSelected () {
					return mapping.getPreselectedMotionJoint();
				}

				@Override
				public final boolean isAssigned (String from) {
					HashMap<String, String> map = new HashMap<>();
					mapping.fillJointMap(map);
					return map.containsValue(from);
				}
			});
			motionPreview.resetView();
		});
	}

	@Override
	public void update (UI ui, long time) {
		if (!isVisibleHerited())
			return;
		if (motionRetarget != null) {
			motionRetarget.getSkeletonAsset().getAsyncMotion().get();
			if (!jointList.isInit()) {
				jointList.init(mapping, getMeshModel(), getMotionModel());
				autoDetectLabel.setEnabled(jointList.isInit());
			}
			String selectedFrom = mapping.getSelectedMeshJoint();
			String selectedTo = mapping.getSelectedMotionJoint();
			hasSelection = selectedFrom != null && selectedTo != null;
			hintsLabel.setText(hasSelection ? EditorText.cConnectXToX.format(selectedFrom, selectedTo) : null);
		}
		super.update(ui, time);
	}

	/**
	 * MotionRetargetScreen.canClose returns this value.
	 */
	public final boolean onEscape () {
		return false;
	}

	/**
	 * Saves only when something was edited, then resets through init(null, false) and schedules
	 * this panel's destruction.
	 */
	public void onExitScreen () {
		if (motionRetarget != null && mapping != null && mapping.isModified())
			projectActions.putRetargetInfo(motionRetarget.getMotionName(), motionRetarget.getMapping());
		init(null, false);
		editor.destroyLater(this);
	}

	@Override
	protected boolean onKeyReleased (UI ui, KeyEvent keyEvent) {
		boolean consumed = super.onKeyReleased(ui, keyEvent);
		switch (keyEvent.getKeyCode()) {
			// Key code 67 with no Control, Shift or Alt commits the pending pair, but only when
			// both joints are selected.
			case 67: {
				if (!keyEvent.isControlDown() && !keyEvent.isShiftDown() && !keyEvent.isAltDown())
					if (hasSelection)
						applySelectedConnection();
				break;
			}
		}
		return consumed;
	}

	/**
	 * setConnection notifies the listener, which updates the row and clears both selections.
	 */
	private void applySelectedConnection () {
		String selectedFrom = mapping.getSelectedMeshJoint();
		String selectedTo = mapping.getSelectedMotionJoint();
		if (selectedFrom != null && selectedTo != null) {
			mapping.setConnection(selectedFrom, selectedTo);
		}
	}

	/**
	 * Null until the preview has an instance whose model has finished loading.
	 */
	private Model getMeshModel () {
		ModelInstance modelInst = meshPreview.getModelInstance();
		return modelInst != null ? modelInst.getInternalModelIfLoaded() : null;
	}

	private Model getMotionModel () {
		ModelInstance modelInst = motionPreview.getModelInstance();
		return modelInst != null ? modelInst.getInternalModelIfLoaded() : null;
	}

	@Override
	public final void destroy (IGLApi gl) {
		meshPreview.destroy(gl);
		motionPreview.destroy(gl);
	}

	@BindAutoInit
	public final void widgetAutoInit () {
		bindTo(this);
		titleLabel.setTextObject(EditorText.jointMapping);
		idLabel.setTextObject(Strings.id);
		previewLabel.setTextObject(Strings.preview);
		autoDetectLabel.setTextObject(EditorText.autoDetectMapping);
		ignoreFirstFrameBox.setTextObject(EditorText.ignoreFirstFrame);
		reorientLastJointBox.setTextObject(EditorText.reorientLastJoint);
		meshPreview.setShowLoading(true);
		motionPreview.setShowLoading(true);
		// Stays disabled until update manages to build the joint list.
		autoDetectLabel.setEnabled(false);

		ignoreFirstFrameBox.addChangeListener(changeEvent -> {
			// The mapping is written only while the box reports isValueAdjusting; any other change
			// event from the box is ignored.
			if (ignoreFirstFrameBox.isValueAdjusting()) {
				mapping.setIgnoreFirstFrame(ignoreFirstFrameBox.isSelected());
			}
		});

		reorientLastJointBox.addChangeListener(changeEvent -> {
			if (reorientLastJointBox.isValueAdjusting()) {
				mapping.setReorientLastJoint(reorientLastJointBox.isSelected());
			}
		});

		// Sends list picks to the mapping; the mapping echoes the selection back to the preview
		// only when it changed, so this does not loop.
		meshPreview.getJoints().addChangeListener(changeEvent -> {
			Joint selected = meshPreview.getSelectedJoint();
			mapping.setSelectedMeshJoint(selected.getName());
		});

		motionPreview.getJoints().addChangeListener(changeEvent -> {
			Joint selected = motionPreview.getSelectedJoint();
			mapping.setSelectedMotionJoint(selected.getName());
		});

		autoDetectLabel.addActionListener(event -> {
			// Auto-detect needs the rows and both models, so it is ignored before the list is
			// built.
			if (jointList.isInit()) {
				jointList.autoDetect(getMeshModel(), getMotionModel());
			}
		});

		// Opens the retarget preview for the current motion.
		previewLabel.addActionListener(event -> projectPanels.openMotionRetarget(motionRetarget));
	}
}
