/*
 * Builds the viewer's asset tree under the root node inherited from PathTree, mirroring whatever
 * model the viewer currently holds. createTree clears the root, adds an assets node and four
 * category nodes below it using slash-joined paths made from translatable labels, then calls the
 * four refresh methods. Each refresh looks up its category node by the label's current text
 * through findNode, asks the viewer for the model, and fills that node. The model category is
 * cleared and rebuilt recursively from child models and meshes, while materials, textures and
 * shaders are first collected into arrays and handed to addSorted. Every method that changes the
 * tree is synchronized on the builder, so a refresh cannot interleave with a full rebuild.
 */
package ixledex.viewer.ui;

import app.Strings;
import app.Translatable;
import app.PathTree;

import ixledex.viewer.ModelViewer;
import ixledex.viewer.UiText;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Texture;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.Objects;

/**
 * <p>
 * Builds the asset tree of the viewer: the model, its materials, textures and shaders.
 */
public final class TreeBuilder extends PathTree {

	/**
	 * Labels are read through getText at each use, so the paths built in createTree and the
	 * lookups in the get*Root methods must see the same text for a category node to be found
	 * again.
	 */
	private static final Translatable assetsName = UiText.assets;
	private static final Translatable modelName = Strings.model;
	private static final Translatable materialsName = UiText.materials;
	private static final Translatable texturesName = UiText.textures;
	private static final Translatable shadersName = UiText.shaders;

	private final ModelViewer viewer;

	@Override
	public synchronized Tree<Object> createTree() {
		// Clearing first lets createTree be called again without duplicating the category nodes.
		root.removeChilds();

		// The assets node is added before the four paths that extend it, and each path joins label
		// texts with "/", for example "assets/model" when the labels read that way.
		addValue( root, assetsName.getText(), false, true, false );
		addValue( root, assetsName.getText()+"/"+modelName.getText(), false, true, false );
		addValue( root, assetsName.getText()+"/"+materialsName.getText(), false, true, false );
		addValue( root, assetsName.getText()+"/"+texturesName.getText(), false, true, false );
		addValue( root, assetsName.getText()+"/"+shadersName.getText(), false, true, false );

		// The refresh calls need the category nodes added just above; a refresh that cannot find
		// its node does nothing and returns null.
		refreshModel();
		refreshMaterials();
		refreshTextures();
		refreshShaders();

		return root;
	}
	
	@Override
	protected boolean matches( final Object value, final Object pathToken ) {
		return Objects.equals( value, pathToken );
	}	

	private void fillModel( final Tree<Object> modelRoot, final Model model ) {
		// Cleared before filling, so a null model leaves the model category empty instead of
		// showing the previous model.
		modelRoot.removeChilds();
		if( model != null ) {
			addModelNode( modelRoot, model );
		}
	}

	/**
	 * Recurses depth first: all child models are added under a model node before that model's
	 * meshes, and each child repeats the same order.
	 */
	private void addModelNode( final Tree<Object> modelRoot, final Model model ) {
		Tree<Object> modelNode = new Tree<Object>( model );
		modelRoot.addChild( modelNode );

		for( Model child : model.getChilds() ) {
			addModelNode( modelNode, child );
		}
		// Only meshes at the model's current LOD level are listed, so changing the level needs
		// another refreshModel to show it.
		for( Mesh mesh : model.getMeshes( model.getLodLevel() ) ) {
			addMeshNode( modelNode, mesh );
		}
	}

	private void addMeshNode( final Tree<Object> modelNode, final Mesh mesh ) {
		Tree<Object> meshNode = new Tree<Object>( mesh );
		modelNode.addChild( meshNode );

		for( Mesh child : mesh.getChilds() ) {
			addMeshNode( meshNode, child );
		}
	}

	/**
	 * Returns an empty array, never null, when there is no model, so addSorted always receives a
	 * collection.
	 */
	private static Array<MaterialStandard> listMaterials( final Model model ) {
		Array<MaterialStandard> materials = new Array<MaterialStandard>();
		if( model != null ) {
			materials.addAll( Utils.listMaterials( model, true ) );
		}
		return materials;
	}

	private static Array<Texture> listTextures( final Model model ) {
		Array<Texture> textures = new Array<Texture>();
		// Either a missing model or a missing texture container gives an empty array.
		if( model != null && model.assets.textures != null ) {
			for( Texture t : model.assets.textures.textureIterable() ) {
				textures.add( t );
			}
		}
		return textures;
	}

	private static Array<MaterialShader> listShaders( final Model model ) {
		Array<MaterialShader> shaders = new Array<MaterialShader>();
		// Shaders are read from the model's material assets, so a model without a material
		// container lists no shaders.
		if( model != null && model.assets.materials != null ) {
			for( MaterialShader shader : model.assets.materials.assetsShader() ) {
				shaders.add( shader );
			}
		}
		return shaders;
	}

	/**
	 * Trigger update of the model tree.
	 * 
	 * @return model root node.
	 */
	public synchronized Tree<Object> refreshModel() {
		// Returns null until createTree has added the model category node.
		Tree<Object> modelRoot = getModelRoot();
		if( modelRoot != null ) {
			Model model = viewer.getModel();
			fillModel( modelRoot, model );
		}
		return modelRoot;
	}

	/** The whole asset tree, as built by createTree. */
	public final Tree<Object> getTreeRoot() {
		return getRoot();
	}

	public Tree<Object> getModelRoot() {
		return findNode( modelName.getText() );
	}

	private boolean isModelRoot( final Tree<Object> tree ) {
		// Compares identity against a node looked up afresh, so only that exact node object
		// counts, not another node with an equal value.
		return tree == getModelRoot();
	}

	/**
	 * Trigger update of the materials tree.
	 * 
	 * @return material root node.
	 */
	public synchronized Tree<Object> refreshMaterials() {
		Tree<Object> materialsRoot = getMaterialRoot();
		if( materialsRoot != null ) {
			Model model = viewer.getModel();
			Array<MaterialStandard> materials = listMaterials( model );
			addSorted( materialsRoot, materials );

		}
		return materialsRoot;
	}

	private Tree<Object> getMaterialRoot() {
		return findNode( materialsName.getText() );
	}

	/**
	 * Like the other root checks, true only for the very node that findNode returns for the
	 * materials label.
	 */
	public final boolean isMaterialRoot( final Tree<Object> tree ) {
		return tree == getMaterialRoot();
	}

	/**
	 * Trigger update of the textures tree.
	 * 
	 * @return textures root node.
	 */
	public synchronized Tree<Object> refreshTextures() {
		Tree<Object> texturesRoot = getTextureRoot();
		if( texturesRoot != null ) {
			Model model = viewer.getModel();
			Array<Texture> textures = listTextures( model );
			addSorted( texturesRoot, textures );
		}
		return texturesRoot;
	}

	private Tree<Object> getTextureRoot() {
		return findNode( texturesName.getText() );
	}

	public final boolean isTextureRoot( final Tree<Object> tree ) {
		return tree == getTextureRoot();
	}

	/**
	 * Trigger update of the shaders tree.
	 * 
	 * @return shader root node.
	 */
	public synchronized Tree<Object> refreshShaders() {
		Tree<Object> shadersRoot = getShaderRoot();
		if( shadersRoot != null ) {
			Model model = viewer.getModel();
			Array<MaterialShader> shaders = listShaders( model );
			addSorted( shadersRoot, shaders );
		}
		return shadersRoot;
	}

	private Tree<Object> getShaderRoot() {
		return findNode( shadersName.getText() );
	}

	public final boolean isShaderRoot( final Tree<Object> tree ) {
		return tree == getShaderRoot();
	}

	/**
	 * Creates a builder for the given viewer.
	 * 
	 * @param viewer
	 */
	private TreeBuilder( final ModelViewer viewer ) {
		// The viewer is asked for its current model on every refresh, so each call reflects the
		// model loaded at that moment.
		this.viewer = viewer;
	}
}
