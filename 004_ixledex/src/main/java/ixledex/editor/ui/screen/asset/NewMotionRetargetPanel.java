/*
 * Dialog content for creating or editing a retargeted motion from an id, a model, a motion and
 * retarget info. After every change, refresh turns the widget state into a RetargetDraft and sets
 * the message box's valid flag to match. On Yes, confirm waits in a WaitDialog until the chosen
 * model has loaded or failed, then refreshes again, because only a loaded model shows whether it
 * has a skeleton. The browse labels hand selection to the asset browser while the box is minified.
 */
package ixledex.editor.ui.screen.asset;

import app.AppContext;
import app.AssetRepository;
import app.BaseMotionAsset;
import app.Bound;
import app.ModelAsset2;
import app.NamedValue;
import app.ProjectPanels;
import app.RetargetInfo;
import app.RetargetedMotionAsset;
import app.Service;
import app.Strings;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.plugin.ui.popup.MessageBox.Choice;
import ixledex.tool.plugin.ui.popup.MessageBox.Buttons;
import ixledex.editor.ui.dialog.AssetPicker;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@Service
@WidgetXml("/ixledex/editor/ui/screen/asset/newmotionretarget-panel.ui.xml")
public class NewMotionRetargetPanel extends Hud.MessageBoxContent {

	/**
	 * Plain holder for the four choices, with public mutable fields. The no-argument form leaves
	 * all four null, and bind uses it to start an empty dialog.
	 */
	public static final class RetargetDraft {
		public RetargetDraft(RetargetedMotionAsset asset) {
			this.id = asset.getName();
			this.model = asset.isLoaded2();
			this.motion = asset.getSkeletonAsset();
			this.retarget = asset.getMotionName();
		}

		public RetargetDraft() {
		}

		public String id;
		public ModelAsset2 model;
		public BaseMotionAsset motion;
		public String retarget;
	}

	@Bound
	private AppContext screen;
	@Bound
	BonzaiEditor editor;
	@Bound
	private ProjectPanels assetBrowser;

	/**
	 * Last draft produced by refresh, or null while any field fails; confirm reads it after its
	 * final refresh.
	 */
	private RetargetDraft result;
	/**
	 * The draft being edited, or null for a new one. refresh accepts an id that equals this
	 * draft's id even though an asset already uses it.
	 */
	private RetargetDraft original;

	private ValidCallback<RetargetDraft> callback;

	MessageBox messageBox;

	@BindToName("newmotionretarget-idlabel")
	private Label idLabel;
	@BindToName("newmotionretarget-id")
	private TextField idField;
	@BindToName("newmotionretarget-idcheck")
	private CheckButton idCheck;
	@BindToName("newmotionretarget-modellabel")
	private Label modelLabel;
	@BindToName("newmotionretarget-model")
	ComboBox<ModelAsset2> modelCombo;
	@BindToName("newmotionretarget-modelbrowse")
	private Label modelBrowse;
	@BindToName("newmotionretarget-modelcheck")
	private CheckButton modelCheck;
	@BindToName("newmotionretarget-motionlabel")
	private Label motionLabel;
	@BindToName("newmotionretarget-motion")
	ComboBox<BaseMotionAsset> motionCombo;
	@BindToName("newmotionretarget-motionbrowse")
	private Label motionBrowse;
	@BindToName("newmotionretarget-motioncheck")
	private CheckButton motionCheck;
	@BindToName("newmotionretarget-retargetlabel")
	private Label retargetLabel;
	@BindToName("newmotionretarget-retarget")
	ComboBox<NamedValue<RetargetInfo>> retargetCombo;
	@BindToName("newmotionretarget-retargetadd")
	private Label retargetAdd;
	@BindToName("newmotionretarget-retargetcheck")
	private CheckButton retargetCheck;

	@BindToName("newmotionretarget-error")
	private Label errorLabel;

	/**
	 * With showMsg false and an already valid draft, the dialog chooses Yes by itself, and that
	 * path still goes through the model wait in confirm.
	 */
	public static void show(BonzaiEditor editor, RetargetDraft item, boolean showMsg, ValidCallback<RetargetDraft> callback) {
		AppContext screen = editor.getApplication();
		NewMotionRetargetPanel dialog = WidgetLoader.loadWidget(editor, NewMotionRetargetPanel.class, true);
		dialog.bind(item, callback);
		MessageBox dialogbox = screen.getHud().showContent(dialog);
		if (!showMsg && dialogbox.isValid()) {
			dialogbox.onChoose(Choice.Yes);
		}
	}

	@Override
	public Buttons getMessageType() {
		return Buttons.OkCancel;
	}

	/**
	 * Fills the combo lists before setting selections. The retarget is kept as an id string and
	 * mapped back to an entry through findRetargetInfo, and a null id selects nothing.
	 */
	private void bind(RetargetDraft item, ValidCallback<RetargetDraft> callback) {
		this.callback = callback;
		this.original = item;
		motionCombo.setElements(listMotions());
		retargetCombo.setElements(editor.getTextures());

		if (item == null)
			item = new RetargetDraft();

		idField.setText(item.id);
		motionCombo.setSelectedElement(item.motion);
		retargetCombo.setSelectedElement(item.retarget != null ? editor.findRetargetInfo(item.retarget) : null);

		populateModel(item);
	}

	private void populateModel(RetargetDraft item) {
		modelCombo.setElements(listModels());
		modelCombo.setSelectedElement(item == null ? null : item.model);

		refresh();
	}

	@Override
	public void init(MessageBox dialogBox) {
		this.messageBox = dialogBox;
		refresh();
	}

	/**
	 * Keeps models that are not loaded yet, whose skeleton is still unknown, and loaded models
	 * that have a skeleton. The browse label is enabled only when at least one model remains.
	 */
	private Array<ModelAsset2> listModels() {
		Array<ModelAsset2> models = new Array<ModelAsset2>();
		Array<ModelAsset2> allModels = editor.getModels();
		for (ModelAsset2 m : allModels) {
			AsyncModel asyncModel = m.getAsyncModel();
			Model model = asyncModel.getIfLoaded();
			if (model == null || model.skeleton != null)
				models.add(m);
		}

		modelBrowse.setEnabled(!models.isEmpty());
		return models;
	}

	private Array<BaseMotionAsset> listMotions() {
		Array<BaseMotionAsset> items = editor.getSplineItems(false);
		motionBrowse.setEnabled(!items.isEmpty());
		return items;
	}

	final void refresh() {
		AssetRepository repository = editor.getActiveWorld().getRepository();
		RetargetDraft result = new RetargetDraft();

		String idVal = idField.getText();
		// The id is valid when it normalizes to a file path and either no asset owns it yet or it
		// equals the original id, so editing does not reject the asset's own name.
		result.id = (idVal == null) ? null : AssetRepository.normalizePath(idVal);
		boolean isId = AssetRepository.isNormalizedFile(result.id) && (repository.findAsset(result.id) == null
				|| (original != null && original.id.equals(result.id)));
		idCheck.setSelected(isId);

		boolean isValid = isId;

		result.model = modelCombo.getSelectedElement();
		boolean isModel = result.model != null;
		if (isModel) {
			AsyncModel asyncModel = result.model.getAsyncModel();
			Model model = asyncModel.getIfLoaded();
			// A loaded model without a skeleton is dropped. populateModel(null) reloads the list
			// with nothing selected and calls refresh again, which sees no model; this outer call
			// then continues with isModel false.
			if (model != null && model.skeleton == null) {
				populateModel(null);
				isModel = false;
			}
		}

		modelCheck.setSelected(isModel);
		isValid &= isModel;

		result.motion = motionCombo.getSelectedElement();
		boolean isMotion = result.motion != null;
		motionCheck.setSelected(isMotion);
		isValid &= isMotion;

		NamedValue<RetargetInfo> retargetItem = retargetCombo.getSelectedElement();
		// The retarget is stored as the repository id of the selected info, so a selection the
		// repository gives no id for also fails.
		result.retarget = retargetItem == null ? null : (repository.getRetargetId(retargetItem.value));
		boolean isRetarget = result.retarget != null;
		retargetCheck.setSelected(isRetarget);
		isValid &= isRetarget;

		// Worked case: a valid id, a model with a skeleton and a motion but no retarget give
		// isValid false. result then becomes null and the error label shows the field-not-valid
		// text.
		this.result = isValid ? result : null;

		if (!isValid)
			errorLabel.setText(EditorText.fieldNotValid.getText());
		else
			errorLabel.setText(null);

		if (messageBox != null) {
			messageBox.setRunCallbackAsync(true);
			messageBox.setValid(isValid);
		}
	}

	@Override
	public boolean onChoose(Buttons type, Choice choosed) {
		switch (choosed) {
		case Yes:
			return confirm(true);
		case No:
			return confirm(false);
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Returns true after cancelling or after passing the draft to onValid. Returns false only when
	 * the loaded model turns out to have no skeleton, after showing a notice and refreshing the
	 * fields.
	 */
	private boolean confirm(boolean accept) {
		refresh();
		if (!accept || result == null)
			callback.onCancel();
		else {
			WaitDialog.run(screen, EditorText.waitSaveTitle, EditorText.waitSave, () -> {
				AsyncModel asyncModel = result.model.getAsyncModel();
				// Polls with a yield until the model is available or its load has failed, so the
				// following refresh can inspect the loaded skeleton.
				while (asyncModel.get() == null && !asyncModel.isFailed()) {
					ParserUtils.yield();
				}
			});
			refresh();
			if (result == null) {
				screen.getHud().showInfo(AssetPicker.notifySkeletonRequiredForRetarget);
				refresh();
				return false;
			}
			else
				callback.onValid(result);
		}
		return true;
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		idLabel.setTextObject(Strings.id);
		modelLabel.setTextObject(Strings.model);
		motionLabel.setTextObject(Strings.motion);
		retargetLabel.setTextObject(EditorText.retargetInfo);

		// A single listener on all four inputs, so any edit recomputes the draft and its validity.
		ChangeListener ev = event -> refresh();
		idField.addChangeListener(ev);
		modelCombo.addChangeListener(ev);
		motionCombo.addChangeListener(ev);
		retargetCombo.addChangeListener(ev);

		retargetAdd.addActionListener(event -> {
			ValidCallback<NamedValue<RetargetInfo>> retargetCallback = new ValidCallback<NamedValue<RetargetInfo>>() {
				@Override
				public void onValid(NamedValue<RetargetInfo> retarget) {
					// Reloads the combo before selecting, so a newly added retarget info is among
					// its elements.
					retargetCombo.setElements(editor.getTextures());
					retargetCombo.setSelectedElement(retarget);
				}
			};
			editor.getHistory().selectRetargetInfo(retargetCallback);
		});

		modelBrowse.addActionListener(event -> {
			ValidCallback<ModelAsset2> callback = new ValidCallback<ModelAsset2>() {
				@Override
				public void onValid(ModelAsset2 model) {
					applyModel(model);
				}

				@Override
				public void onCancel() {
					messageBox.magnify();
				}

				private void applyModel(ModelAsset2 model) {
					messageBox.magnify();
					modelCombo.setSelectedElement(model);
					refresh();
				}
			};

			Array<ModelAsset2> models = listModels();
			assetBrowser.selectPathsWithCallback(models, callback);
			// The box is minified while the browser is open. Both the chosen and the cancelled
			// paths magnify it again, and a choice also updates the combo and refreshes.
			messageBox.minify();
		});
		motionBrowse.addActionListener(event -> {
			ValidCallback<BaseMotionAsset> callback = new ValidCallback<BaseMotionAsset>() {
				@Override
				public void onValid(BaseMotionAsset motion) {
					applyMotion(motion);
				}

				@Override
				public void onCancel() {
					messageBox.magnify();
				}

				private void applyMotion(BaseMotionAsset motion) {
					messageBox.magnify();
					motionCombo.setSelectedElement(motion);
					refresh();
				}
			};

			Array<BaseMotionAsset> splines = listMotions();
			assetBrowser.selectPathsWithCallback(splines, callback);
			messageBox.minify();
		});
	}

}
