/*
 * Runs an OK/Cancel dialog that collects a name and a parent node for a game object and hands the
 * result to a callback. Each of the three static entry points loads the panel from its XML layout,
 * calls setup and shows it on the HUD. The two edit variants lock the name field and exclude the
 * edited nodes from the parent choices. widgetAutoInit binds the named widgets and subscribes the
 * panel to their changes, so each edit runs refreshState, which copies the name and the parent
 * into a private draft and enables OK only while the draft has a name. When a button is chosen,
 * complete passes that draft to onValid or calls onCancel.
 */
package ixledex.editor.gl.level.gameobject;

import app.AppContext;
import app.SceneNode;
import app.Strings;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.function.Predicate;

@WidgetXml("/ixledex/editor/gl/level/gameobject/newgameobject-panel.ui.xml")
public class NewGameObjectPanel extends Hud.MessageBoxContent implements ChangeListener {

	/**
	 * A mutable pair of a parent and a name; copy and clone both return a new draft that holds the
	 * same two references.
	 */
	public static final class GameObjectDraft {
		public SceneNode target;
		public String name;

		public GameObjectDraft(SceneNode target, String name) {
			this.target = target;
			this.name = name;
		}

		public final GameObjectDraft copy() {
			return new GameObjectDraft(target, name);
		}

		final boolean hasName() {
			return name != null;
		}

		@Override
		public final Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}

	private LevelModeController levelView;

	private GameObjectDraft draft;
	private ValidCallback<GameObjectDraft> callback;
	private MessageBox messageBox;

	@BindToName("newgameobject-namelabel")
	private Label nameLabel;

	@BindToName("newgameobject-name")
	private TextField nameField;

	@BindToName("newgameobject-check")
	private CheckButton nameCheckBox;

	@BindToName("newgameobject-parentlabel")
	private Label parentLabel;

	@BindToName("newgameobject-parent")
	private GameObjectWidget parentWidget;

	@BindToName("newgameobject-error")
	private Label errorLabel;

	public static void newGameObject(BonzaiEditor editor, LevelModeController levelView, GameObjectDraft draft, ValidCallback<GameObjectDraft> callback) {
		AppContext context = editor.getApplication();
		NewGameObjectPanel panel = WidgetLoader.loadWidget(editor, NewGameObjectPanel.class, true);
		panel.setup(editor, levelView, null, draft, callback);
		context.getHud().showContent(panel);
	}

	public static void editGameObject(BonzaiEditor editor, LevelModeController levelView, SceneNode node, ValidCallback<GameObjectDraft> callback) {
		GameObjectDraft draft = new GameObjectDraft(node.getParentNode(), node.getName2());
		// Excluding the node itself keeps it from being offered as its own parent.
		Predicate<SceneNode> filter = c1 -> c1 != node;

		AppContext context = editor.getApplication();
		NewGameObjectPanel panel = WidgetLoader.loadWidget(editor, NewGameObjectPanel.class, true);
		panel.setup(editor, levelView, filter, draft, callback);
		panel.nameField.setEditable(false);
		panel.nameCheckBox.setVisible(false);
		context.getHud().showContent(panel);
	}

	public static void editGameObjects(BonzaiEditor editor, LevelModeController levelView, Array<SceneNode> sceneNodes, ValidCallback<GameObjectDraft> callback) {
		// The placeholder name is non-null, so hasName holds and OK can be enabled even though the
		// name field is locked.
		GameObjectDraft draft = new GameObjectDraft(null, "<selection>");
		Predicate<SceneNode> filter = c1 -> !sceneNodes.contains(c1);

		AppContext context = editor.getApplication();
		NewGameObjectPanel panel = WidgetLoader.loadWidget(editor, NewGameObjectPanel.class, true);
		panel.setup(editor, levelView, filter, draft, callback);
		panel.nameField.setEditable(false);
		panel.nameCheckBox.setVisible(false);
		context.getHud().showContent(panel);
	}

	@Override
	public MessageBox.Buttons getMessageType() {
		return MessageBox.Buttons.OkCancel;
	}

	private void setup(BonzaiEditor editor, LevelModeController levelView, Predicate<SceneNode> filter, GameObjectDraft draft, ValidCallback<GameObjectDraft> callback) {
		this.levelView = levelView;

		// Works on a copy, so edits made in the dialog do not change the caller's draft.
		this.draft = draft.copy();
		this.callback = callback;

		nameField.setText(draft.name);

		// The filter is set before init: the widget's editor is not injected yet, so setFilter
		// only stores the filter and init's first refresh applies it.
		parentWidget.setFilter(filter);
		parentWidget.init(editor, levelView, true);

		parentWidget.set(draft.target);

		refreshState();
	}

	@Override
	public void init(MessageBox messageBox) {
		this.messageBox = messageBox;

		refreshState();
	}

	@Override
	public void valueChanged(ChangeEvent event) {
		refreshState();
	}

	private void refreshState() {

		boolean valid = true;

		// Example: the text " rock " trims to "rock"; if isValidName accepts it, the draft takes
		// "rock" and the field is rewritten to it. Blank text becomes null, and a rejected name
		// leaves the draft with no name, which disables OK.
		if(nameField.isEditable()) {
			String nodeName1 = nameField.getText();
			String nodeName2 = nodeName1.trim();
			if (nodeName2.length() == 0) nodeName2 = null;

			valid = levelView.isValidName(nodeName2);
			nameCheckBox.setSelected(valid);
			draft.name = valid ? nodeName2 : null;

			if(!nodeName1.equals(nodeName2)) nameField.setText(nodeName2);
		}
		else {
			// When the field is locked, its text, such as the existing node name or "<selection>",
			// is used unchanged.
			draft.name = nameField.getText();
		}

		draft.target = parentWidget.get();

		// Guarded against null, unlike the other bound widgets.
		if(errorLabel != null) {
			if(valid) errorLabel.setText(null);
			else errorLabel.setText(EditorText.nameInvalid.getText());
		}

		boolean allow = draft.hasName();

		// messageBox is set only in init(MessageBox), so a call from setup before then skips
		// enabling OK.
		if(messageBox != null) messageBox.setValid(allow);
	}

	@Override
	public boolean onChoose(MessageBox.Buttons messageType, MessageBox.Choice messageButton) {
		// Yes is handled as OK and No as Cancel; any other choice throws.
		switch (messageButton) {
			case Yes   : complete(true); break;
			case No : complete(false); break;
			default :
				throw new IllegalStateException();
		}
		return true;
	}

	private void complete(boolean success) {
		// Re-reads the widgets so that the draft matches the final field contents before it is
		// reported.
		refreshState();

		if (success && draft != null && draft.hasName()) {
			callback.onValid(draft);
		}
		else {
			callback.onCancel();
		}
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		nameLabel.setTextObject(Strings.name);
		parentLabel.setTextObject(Strings.parent);

		nameField.addChangeListener(this);

		parentWidget.addChangeListener(this);
	}
}
