/*
 * Lets the user pick the shader of the edited material and, if wanted, preview it. The combo box
 * always begins with a translatable "no shader" entry, followed by the shaders of the editor's
 * asset manager. Picking an entry writes that shader into the material's surface, or null for the
 * placeholder, and then refreshes the preview area. widgetAutoInit binds the named widgets and
 * wires their listeners. init reads those widgets, so it must run after that binding, and
 * onUpdateShader can be called again later to rebuild the list.
 */
package ixledex.tool.ui.mateditor;

import app.Strings;
import app.Translatable;

import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * Panel to choose the shader of the edited material, with an optional preview.
 */
@WidgetXml("/ixledex/tool/ui/mateditor/mat-shader.ui.xml")
public class MaterialShaderPanel extends Panel implements IDestroyable {
	/**
	 * Placeholder entry kept first in the list; because it is not a MaterialShader,
	 * getSelectedShader maps it to null.
	 */
	private static final Translatable noShader = Strings.noShader;
	private MaterialEditor editor;

	@BindToName("matshader-shaderlabel")
	private Label shaderLabel;
	@BindToName("matshader-shaderlist")
	private ComboBox<Object> shaderList;
	@BindToName("matshader-preview")
	private CheckBox previewCheck;

	@BindToName("matshader-previewarea")
	private MaterialPreviewArea previewArea;

	@BindToName("matshader-open")
	private Label openEditorLabel;
	@BindToName("matshader-opengen")
	private Label openGeneratorLabel;
	@BindToName("matshader-openexternal")
	private CheckBox openExternalCheck;

	public MaterialShaderPanel() {
	}

	public final void init(MaterialEditor editor) {
		this.editor = editor;

		// Without an asset manager there are no shaders to choose from, so the list, the preview
		// toggle and both open links are disabled and the preview area is hidden.
		boolean active = editor.assetManager != null;
		shaderList.setEnabled(active);
		previewCheck.setEnabled(active);
		previewArea.setVisible(active);
		openEditorLabel.setEnabled(active);
		openGeneratorLabel.setEnabled(active);

		onUpdateShader();
	}

	/**
	 * Rebuilds the entries and then selects the shader currently set on the material's surface, or
	 * the placeholder when no material is loaded; the list is never empty because the placeholder
	 * is always added.
	 */
	public final void onUpdateShader() {
		Array<Object> shaders = new Array<Object>();
		shaders.add(noShader);
		AssetManager assetManager = editor.assetManager;
		if (assetManager != null && assetManager.materials != null) {
			for (MaterialShader shader : assetManager.materials.assetsShader()) {
				shaders.add(shader);
			}
		}
		shaderList.setElements(shaders);

		IMaterial material = editor.material;
		boolean materialSet = material != null;
		if (materialSet)
			shaderList.setSelectedElement(material.getSurface(null).getShader());
		else
			shaderList.setSelectedElement(noShader);

		// updatePreview checks isEnabled, so disabling the checkbox here also turns the preview
		// off when there is no material.
		previewCheck.setEnabled(materialSet);
		updatePreview();
	}

	private void fillShaderList() {
		Array<Object> shaders = new Array<Object>();
		shaders.add(noShader);
		AssetManager assetManager = editor.assetManager;
		if (assetManager != null && assetManager.materials != null) {
			for (MaterialShader shader : assetManager.materials.assetsShader()) {
				shaders.add(shader);
			}
		}
		shaderList.setElements(shaders);
	}

	/**
	 * Returns null both when nothing is selected and when the placeholder is selected.
	 */
	private MaterialShader getSelectedShader() {
		Object obj = shaderList.getSelectedElement();
		return obj instanceof MaterialShader ? (MaterialShader) obj : null;
	}

	private void selectCurrentShader() {
		IMaterial material = editor.material;
		boolean materialSet = material != null;
		if (materialSet)
			shaderList.setSelectedElement(material.getSurface(null).getShader());
		else
			shaderList.setSelectedElement(noShader);

		previewCheck.setEnabled(materialSet);
	}

	private void updatePreview() {
		IMaterial material = editor.material;
		// A preview needs all three conditions: the checkbox is enabled, the checkbox is ticked,
		// and a material is set.
		boolean preview = previewCheck.isEnabled() && previewCheck.isSelected() && material != null;
		if (preview) {
			ISurface surface = material.getSurface(null);
			previewArea.init(editor.getTool(), surface, surface.getShader(), null);

		} else {
			// Called with null surface and shader so that the area drops the previous preview
			// before it is hidden.
			previewArea.init(editor.getTool(), null, null);
		}
		previewArea.setVisible(preview);
	}

	@Override
	public void destroy(IGLApi gl) {
		previewArea.destroy(gl);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		shaderLabel.setTextObject(Strings.shader);
		openGeneratorLabel.setTextObject(Strings.openShaderGen);
		openEditorLabel.setTextObject(Strings.openShaderEditor);
		openExternalCheck.setTextObject(Strings.openExternal);
		previewCheck.setTextObject(Strings.preview);

		// The body runs only while isValueAdjusting() is true; other change events leave the
		// material untouched. Choosing the placeholder stores a null shader on the surface and
		// disables the preview toggle.
		shaderList.addChangeListener(event -> {
			if (shaderList.isValueAdjusting()) {
				MaterialShader shader = getSelectedShader();
				previewCheck.setEnabled(shader != null);

				IMaterial material = editor.material;
				if (material != null) {
					ISurface surface = material.getSurface(null);
					surface.setShader(shader);
				}

				updatePreview();
			}
		});
		previewCheck.addChangeListener(event -> {
			updatePreview();
		});

		openGeneratorLabel.addActionListener(event -> {
			this.editor.showShaderGenerator();
		});
		// The shader editor needs a real shader; with the placeholder selected, a HUD message is
		// shown instead.
		openEditorLabel.addActionListener(event -> {
			MaterialShader shader = getSelectedShader();
			if (shader != null)
				this.editor.showShaderEditor(shader, this.editor.material, openExternalCheck.isSelected());
			else
				this.editor.getTool().getHud().showInfo(Strings.noShaderSelected);
		});

	}
}
