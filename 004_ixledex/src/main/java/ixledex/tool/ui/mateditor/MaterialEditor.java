package ixledex.tool.ui.mateditor;

import app.AppContext;
import app.Strings;

import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Tabbed editor for one material, with tabs for properties, maps, shader and used-by. It forwards
 * requests from its panels to an EditorCallback.
 */
@WidgetXml("/ixledex/tool/ui/mateditor/mat-editor.ui.xml")
public class MaterialEditor extends TabPanel implements MapListPanel.MapListCallback, IDestroyable
{
	private AppContext tool;
	
	Model model;
	
	AssetManager assetManager;

	/** the edited material */
	IMaterial material;
	
	/**
	 * Connection to code that can react upon events from the MaterialEditor
	 * like properties changing.
	 */
	private EditorCallback callback;
	
	@BindToName("mateditor-properties")
	private MaterialProperties properties;
	@BindToName("mateditor-maps")
	private MapListPanel mapsPanel;
	@BindToName("mateditor-shader")
	private MaterialShaderPanel shaderPanel;
	@BindToName("mateditor-usedby")
	private MaterialUsedBy usedByPanel;
	
	public MaterialEditor ()
	{
	}

	
	/**
	 * setCallback must be called before this, otherwise an IllegalStateException is thrown.
	 * Passing a null material or model is allowed and disables the editing widgets.
	 */
	public void init (AppContext tool, Model model, IMaterial material)
	{
		if (callback == null)
			throw new IllegalStateException();
		
		this.tool = tool;
		this.model = model;
		this.material = material;
		assetManager = (model != null) ? model.assets : null;
		
		properties.bindEditor(this, callback);

		mapsPanel.init(tool,
			material != null ? material.getSurface(null).getMapList() : null,
			model != null ? model.assets : null);

		shaderPanel.init(this);
		usedByPanel.init(this);
		
		// Tab 2 is the shader tab, which needs an asset manager. The index must match the titles
		// set in widgetAutoInit.
		setTabEnabled(2, assetManager != null);
		
	}
	
	
	
	/**
	 * Updates only the shader. This can be used from the outside to
	 * notify the editor about changed shaders.
	 */
	public final void updateShaders ()
	{
		shaderPanel.onUpdateShader();
	}
	
	/**
	 * Updates only the textures. This can be used from the outside to
	 * notify the editor about changed textures etc.
	 */
	public final void updateTextures ()
	{
		mapsPanel.onUpdateTexture();
	}

	
	/**
	 * Sets the callback that receives the events of this editor.
	 */
	public final void setCallback (EditorCallback callback)
	{
		this.callback = callback;
	}
	
	public final EditorCallback getCallback ()
	{
		return callback;
	}

	public final void showMeshDialog (Mesh mesh)
	{
		if (callback != null)
			callback.openMeshDialog(mesh);
	}
	
	public final void showShaderGenerator ()
	{
		if (callback != null)
			callback.openShaderGenerator();
	}
	
	public final void showShaderEditor (MaterialShader shader, IMaterial mat, boolean showLibrary)
	{
		if (callback != null)
			callback.openShaderEditor(shader, mat, showLibrary);
	}
	
	/**
	 * When the name of a material was changed, the parent tree will need to be updated.
	 * This method notifies callback listeners that such a change occured. It is to be called
	 * by the {@link MaterialProperties} widget
	 */
	public final void updateMaterialTree ()
	{
		if (callback != null)
			callback.refreshMaterialTree();
	}
	
	
	
	/**
	 * Only the shader panel holds GL resources that need to be freed.
	 */
	@Override
	public void destroy (IGLApi gl)
	{
		shaderPanel.destroy(gl);
	}


	@Override
	public void onTextureSelected (Texture texture)
	{
		// nothing to do here
	}


	@Override
	public final void refreshShader ()
	{
		if (callback != null)
			callback.onMaterialChanged();
	}

	
	@BindAutoInit
	public final void widgetAutoInit ()
	{
		bindTo(this);
		setTabTitle(0, Strings.properties);
		setTabTitle(1, Strings.maps);
		setTabTitle(2, Strings.shader);
		setTabTitle(3, Strings.usedBy);
		
		// Registered at widget creation, so MapListPanel sees this callback before init enables
		// its texture open button.
		mapsPanel.setCallback(this);
	}


	/**
	 * Returns the tool reference passed to this editor.
	 */
	public final AppContext getTool ()
	{
		return tool;
	}
	
	
	
	
	
	/**
	 * Interface that provides connection to code that can react upon events from the MaterialEditor
	 * like changing properties.
	 */
	public static interface EditorCallback
	{
		/**
		 * Called when properties of the edited {@link IMaterial} were adjusted.
		 * The owner of the editor is supposed to react to this, e.g. by renewing
		 * applied materials so material changes will be visible. 
		 */
		public void onMaterialChanged();
		
		/**
		 * Called to open a dialog for the given mesh.
		 */
		public void openMeshDialog(Mesh mesh);
		
		/**
		 * Called to request opening a shader generator dialog.
		 */
		public void openShaderGenerator();
		
		/**
		 * Called to request opening a shader editor dialog.
		 */
		public void openShaderEditor(MaterialShader mat, IMaterial material, boolean alowFileSave);
		
		/**
		 * Called when the name of a material was changed. 
		 */
		public void refreshMaterialTree();
	}
	
	
	
}
