package ixledex.tool.ui.modeleditor;

import app.Strings;

import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Panel to display and edit information about a {@link Model}.
 * 
 */
@WidgetXml("/ixledex/tool/ui/modeleditor/model-info.ui.xml")
public class ModelInfoPanel extends Panel {

	/** Parent model editor of this panel. */
	private ModelEditor editor;
	/** Model to display. */
	private Model model;
	/** Model name label. */
	@BindToName("modelinfo-nameLabel")
	private Label nameLabel;
	/** {@link TextField} to enter the name of the {@link #model}. */
	@BindToName("modelinfo-name")
	private TextField nameField;
	/** Label for volume field. */
	@BindToName("modelinfo-volumeLabel")
	private Label volumeLabel;
	/** TextField to display the calculates volume of the {@link #model}. */
	@BindToName("modelinfo-volume")
	private TextField volumeField;
	/** Label for the childs of the {@link #model}. */
	@BindToName("modelinfo-childsLabel")
	private Label childsLabel;
	/** ScrollPane for the list of childs of the {@link #model}. */
	@BindToName("modelinfo-childsSP")
	private ScrollPane childsScrollPane;
	/** List to display all childs of the {@link #model}. */
	@BindToName("modelinfo-childs")
	private List<Model> childsList;
	/** Label for the meshes of the {@link #model}. */
	@BindToName("modelinfo-meshesLabel")
	private Label meshesLabel;
	/** ScrollPane for the list of meshes of the {@link #model}. */
	@BindToName("modelinfo-meshesSP")
	private ScrollPane meshesScrollPane;
	/** List to display the meshes of the {@link #model} at its current LOD level. */
	@BindToName("modelinfo-meshes")
	private List<Mesh> meshesList;

	/**
	 * Initializes this instance with the content from the given {@link Model} from the {@link ModelEditor}.
	 * 
	 * @param editor
	 *            the model editor of this panel.
	 * @param model
	 *            the model to display.
	 */
	public void init(final ModelEditor editor, final Model model) {
		this.editor = editor;
		this.model = model;
		boolean modelAvailed = model != null;
		IVolume modelVolume = null;
		if (modelAvailed) {
			this.nameField.setText(model.name);
			// The volume uses an oriented default volume. If it is unavailable, "0" is shown.
			modelVolume = model.getVolume(VolumeOptions.oriented(VolumeType.DEFAULT));
		} else {
			this.nameField.setText("");
		}
		this.nameField.setEnabled(modelAvailed);
		if (modelVolume != null) {
			this.volumeField.setText(Float.toString(modelVolume.getVolume()));
		} else {
			this.volumeField.setText("0");
		}
		final Array<Model> availableChilds = new Array<>();
		if (modelAvailed) {
			availableChilds.addAll(model.getChilds());
		}
		this.childsList.setElements(availableChilds);
		this.childsList.setEnabled(modelAvailed);
		// Each list's vertical weight equals its element count, so a longer list gets more height.
		// An empty list gets weight 0.
		this.childsScrollPane.getConstraint().weightY = availableChilds.size();

		final Array<Mesh> availableMeshes = new Array<>();
		if (modelAvailed) {
			// Only meshes at the model's current LOD level are listed.
			availableMeshes.addAll(model.getMeshes(model.getLodLevel()));
		}
		this.meshesList.setElements(availableMeshes);
		this.meshesList.setEnabled(modelAvailed);
		this.meshesScrollPane.getConstraint().weightY = availableMeshes.size();
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {
		this.bindTo(this);
		this.nameLabel.setTextObject(Strings.name);
		this.volumeLabel.setTextObject(Strings.volume);

		this.childsLabel.setTextObject(Strings.linkToModelChilds);
		this.meshesLabel.setTextObject(Strings.rootMeshes);

		this.nameField.addChangeListener(ev -> {
			// Only user edits are written back. Text set programmatically in init is ignored.
			if (!this.nameField.isValueAdjusting()) {
				return;
			}
			// The name is written on every keystroke with no change events, and an empty text is
			// accepted.
			ModelInfoPanel.this.model.name = this.nameField.getText();
		});
		this.childsList.addActionListener(ev -> {
			final Model selected = this.childsList.getSelectedElement();
			if (selected != null) {
				// The editor's callback must be set, otherwise this call fails because callback is
				// null.
				ModelInfoPanel.this.editor.callback.onModelSelected(selected);
			}
		});
		this.meshesList.addActionListener(ev -> {
			final Mesh selected = this.meshesList.getSelectedElement();
			if (selected != null) {
				ModelInfoPanel.this.editor.callback.onMeshSelected(selected);
			}
		});
	}
}
