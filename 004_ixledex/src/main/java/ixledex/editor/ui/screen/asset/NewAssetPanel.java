/*
 * Dialog content that asks for the name of a new asset of one given type and reports the result to
 * a callback. It rechecks the name on every edit against the naming rules and the assets already
 * in the active world's repository. show loads the widget from its XML, setup fills the label and
 * field for the type, and the HUD shows it; init later hands over the message box whose validity
 * validate sets. Choosing a button calls finish, which revalidates and then calls either onValid
 * with the full name or onCancel.
 */
package ixledex.editor.ui.screen.asset;

import app.SceneNode;
import app.RetargetInfo;
import app.ValidCallback;
import app.AppContext;
import app.Strings;
import app.AssetRepository;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.spline.Spline;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/ui/screen/asset/newasset-panel.ui.xml")
public class NewAssetPanel extends Hud.MessageBoxContent {
	private BonzaiEditor editor;
	/**
	 * Holds the full field text only while it passes validation and null otherwise; finish relies
	 * on this to choose between valid and cancel.
	 */
	private String assetName;
	/**
	 * Each finish call invokes exactly one of onValid or onCancel.
	 */
	private ValidCallback<String> callback;
	private Class<?> assetType;
	private MessageBox messageBox;

	@BindToName("newasset-label") private Label newAssetLabel;
	@BindToName("newasset-asset") private TextField nameField;
	@BindToName("newasset-check") private CheckButton validCheck;
	@BindToName("newasset-error") private Label errorLabel;

	/**
	 * @param interactive when false and the name is valid, the box is confirmed at once.
	 */
	public static void show(BonzaiEditor editor, String assetName,
			boolean interactive, ValidCallback<String> callback, Class<?> assetType) {
		AppContext context = editor.getApplication();
		NewAssetPanel content = WidgetLoader.loadWidget(editor, NewAssetPanel.class, true);

		content.setup(editor, assetName, callback, assetType);

		MessageBox messageBox = context.getHud().showContent(content);

		// With interactive false the box is confirmed at once if it is already marked valid;
		// otherwise it stays open for the user.
		if (!interactive && messageBox.isValid()) {
			messageBox.onChoose(MessageBox.Choice.Yes);
		}
	}

	@Override
	public MessageBox.Buttons getMessageType() {
		return MessageBox.Buttons.OkCancel;
	}

	private void setup(BonzaiEditor editor, String assetName,
			ValidCallback<String> callback, Class<?> assetType) {
		this.editor = editor;
		this.assetName = assetName;
		this.callback = callback;
		this.assetType = assetType;

		// A model name is required (null throws IllegalArgumentException) and is split into a
		// folder shown as a fixed prefix and a file name the user edits.
		if (assetType == ModelAsset2.class) {
			if (this.assetName == null) {
				throw new IllegalArgumentException();
			}

			this.assetName = AssetRepository.normalizePath(this.assetName);

			newAssetLabel.setTextObject(EditorText.modelName);
			// Model folder
			nameField.setPrepender(AssetRepository.getLocation2(this.assetName));
			// Model name
			nameField.setText(AssetRepository.getName3(this.assetName));
		}
		else {
			// Normalize the name if one is given
			if (this.assetName != null) {
				this.assetName = AssetRepository.normalizePath(this.assetName);
			}

			// Other types may start with no name; the label names the type, and a type not listed
			// throws IllegalStateException, as validate also does.
			if (assetType == AnimGraph.class) {
				newAssetLabel.setTextObject(EditorText.animGraphName);
			}
			else if (assetType == MaterialAsset2.class) {
				newAssetLabel.setTextObject(EditorText.materialGraphName);
			}
			else if (assetType == MaterialPlatformAsset.class) {
				newAssetLabel.setTextObject(EditorText.materialName);
			}
			else if (assetType == RetargetInfo.class) {
				newAssetLabel.setTextObject(EditorText.retargetInfoName);
			}
			else if (assetType == Spline.class) {
				newAssetLabel.setTextObject(EditorText.splineName);
			}
			else if (assetType == SceneNode.class) {
				newAssetLabel.setTextObject(EditorText.gameObject);
			}
			else {
				throw new IllegalStateException();
			}

			nameField.setPrepender(null);
			nameField.setText(this.assetName);
		}

		// messageBox is still null here, so only the check button and error label are updated
		// until init runs.
		validate();
	}

	@Override
	public void init(MessageBox messageBox) {
		this.messageBox = messageBox;
		validate();
	}

	private void validate() {
		AssetRepository repository = editor.getActiveWorld().getAssetRepository();
		// The full text includes the prefix; the model branch instead passes prefix and file name
		// separately, so isModelNameValid can reject a slash typed into the file name.
		String text = nameField.getFullText();
		boolean valid = false;

		if (assetType == ModelAsset2.class) {
			valid = isModelNameValid(editor, nameField.getPrepender(), nameField.getText());
		}
		else if (assetType == AnimGraph.class) {
			valid = AssetRepository.isNormalizedFile(text)
				&& repository.findAnimGraph(text) == null;
		}
		else if (assetType == MaterialAsset2.class) {
			valid = isMaterialNameValid(editor, text);
		}
		else if (assetType == MaterialPlatformAsset.class) {
			valid = AssetRepository.isNormalizedFile(text) && repository.findMaterial(text) == null;
		}
		else if (assetType == RetargetInfo.class) {
			valid = AssetRepository.isNormalizedFile(text) && repository.findRetargetInfo(text) == null;
		}
		else if (assetType == Spline.class) {
			valid = isSplineNameValid(editor, text);
		}
		else if (assetType == SceneNode.class) {
			valid = isGameObjectBankNameValid(editor, text);
		}
		else {
			throw new IllegalStateException();
		}

		if (validCheck != null) {
			validCheck.setSelected(valid);
		}

		// Keep the name only while it is valid
		this.assetName = valid ? nameField.getFullText() : null;

		// The same name-in-use text is shown whichever check failed, including for a name that is
		// not normalized.
		if (!valid) {
			errorLabel.setText(Strings.nameInUse.getText());
		}
		else {
			errorLabel.setText(null);
		}

		if (messageBox != null) {
			messageBox.setValid(valid);
		}
	}

	@Override
	public boolean onChoose(MessageBox.Buttons type, MessageBox.Choice choice) {
		// Yes confirms and No cancels; any other choice throws, and true is returned after either.
		switch (choice) {
		case Yes:
			finish(true);
			break;
		case No:
			finish(false);
			break;
		default:
			throw new IllegalStateException();
		}

		return true;
	}

	private void finish(boolean confirmed) {
		// Revalidating first makes assetName match the final field text, so a name that has become
		// taken or invalid since the last edit is reported as a cancel.
		validate();

		if (!confirmed || assetName == null) {
			callback.onCancel();
		}
		else {
			callback.onValid(assetName);
		}
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		// Every change to the field reruns validate, so the check button, error label and OK state
		// follow the text.
		nameField.addChangeListener(e -> validate());
	}

	public static boolean isModelNameValid(BonzaiEditor editor,
			String folder, String fileName) {
		AssetRepository repository = editor.getActiveWorld().getAssetRepository();
		// Concatenating with the empty string turns a null folder into the text null. For example,
		// folder chars/ and file hero give chars/hero, while a file name of a/hero fails the slash
		// test.
		String fullName = "" + folder + fileName;

		return AssetRepository.isNormalizedFile(fullName)
			&& repository.findModel(fullName) == null
			&& !fileName.contains("/")
		;
	}

	/**
	 * Used for MaterialAsset2 names, so the name is looked up among material graphs.
	 */
	public static boolean isMaterialNameValid(BonzaiEditor editor, String fullName) {
		AssetRepository repository = editor.getActiveWorld().getAssetRepository();

		return AssetRepository.isNormalizedFile(fullName)
			&& repository.findMaterialGraph(fullName) == null;
	}

	public static boolean isSplineNameValid(BonzaiEditor editor, String fullName) {
		AssetRepository repository = editor.getActiveWorld().getAssetRepository();

		return AssetRepository.isNormalizedFile(fullName)
			&& repository.findSpline(fullName) == null;
	}

	public static boolean isGameObjectBankNameValid(BonzaiEditor editor, String fullName) {
		AssetRepository repository = editor.getActiveWorld().getAssetRepository();

		return AssetRepository.isNormalizedFile(fullName)
			&& repository.findGameObject(fullName) == null;
	}
}
