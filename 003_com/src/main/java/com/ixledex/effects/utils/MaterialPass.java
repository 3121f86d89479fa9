/*
 * Wraps one engine Material that has a single surface named "surface"; the material is registered
 * with the asset manager on construction and removed from it in destroy. Shader code is given as
 * either a Stream or a string plus define names. Setting it only marks the pass dirty, and
 * getMaterialSurface later reads any stream to text, prepends the defines and installs a new
 * MaterialShader once both vertex and fragment source exist. Uniforms go into the surface's shader
 * state, and map calls add or remove textures in the surface's map list, selecting the map type by
 * index.
 */
package com.ixledex.effects.utils;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.Surface;
import com.ixledex.math.Int;
import com.ixledex.math.Percent;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.IValueCopy;

import java.io.IOException;

/**
 * This class is used to make multi pass materials easier.<br/>
 * The typical use of a multi pass material involves the usage of {@link #useTexture(AssetManager, String, boolean, boolean)},
 * {@link MultiMaterial#createSurface(String)}, {@link #getMaterialSurface()}, {@link Surface#setAlphaMode(com.ixledex.texture.TextureID.AlphaMode)},
 * {@link #uniform(String, int)}, {@link #uniform(String, float)}, {@link #map(String, int, boolean, boolean)}.<br/>
 * Note that every pass has its own blend mode.
 */
public final class MaterialPass {
	
	private Material material;
	private final String name;
	private final AssetManager assetManager;
	private Surface surface;
	private Stream vertexStream;
	private String vertexSource;
	private String[] vertexDefines;
	private Stream fragmentStream;
	private String fragmentSource;
	private String[] fragmentDefines;
	private boolean dirty;
	
	private final Int intHolder = new Int();
	private final Percent percentHolder = new Percent();
	
	protected MaterialPass(AssetManager assetManager, String name) {
		super();
		this.assetManager = assetManager;
		// This object's hash code is appended to tell apart passes built from the same base name.
		this.name = name + "@" + this.hashCode();
		this.dirty = false;
		
		this.surface = new Surface();
		this.material = new Material(this.name, false);
		this.material.addSurface("surface", this.surface);
		this.assetManager.materials.add(this.material);
	}
	
	// ---------------- //
	
	/**
	 * Returns the engine level material used internally. Ensures the {@link #getMaterialSurface()} was invoked
	 * and therefore all the material surface has been initialized.
	 */
	public final Material getEngineMaterial() {
		// Called for its side effect of building the shader if one is pending.
		this.getMaterialSurface();
		return this.material;
	}
	
	/**
	 * Get rid of the references and unregister everything from the engine. Do not use an instance anymore after calling this method.
	 */
	protected final void destroy() {
		// The null checks and the nulling of fields make a repeated destroy do nothing.
		if (this.surface!=null) {
			MaterialShader shader = this.surface.getShader();
			if (shader!=null) shader.unreferenceAssets();
			this.surface.unreferenceAssets();
			this.surface = null;
		}
		if (this.material!=null) {
			this.getAssetManager().materials.destroy(this.material);
			this.material = null;
		}
	}
	
	// ---------------- //
	
	public final AssetManager getAssetManager() {
		return this.assetManager;
	}
	
	public final void setBlendMode(TextureID.AlphaMode blendMode) {
		this.surface.setAlphaMode(blendMode);
	}
	
	public final TextureID.AlphaMode getBlendMode() {
		return this.surface.getAlphaMode();
	}
	
	// ---------------- //
	
	public final void setVertexShader(Stream vertexSource, String... defines) {
		this.vertexStream = vertexSource;
		// Clearing the cached string makes getMaterialSurface read the stream again, and dirty
		// forces a shader rebuild on its next call.
		this.vertexSource = null;
		this.vertexDefines = defines;
		this.dirty = true;
	}
	
	public final void setFragmentShader(Stream fragmentSource, String... defines) {
		this.fragmentStream = fragmentSource;
		this.fragmentSource = null;
		this.fragmentDefines = defines;
		this.dirty = true;
	}
	
	public final void setVertexShader(String vertexSource, String... defines) {
		this.vertexStream = null;
		this.vertexSource = vertexSource;
		this.vertexDefines = defines;
		this.dirty = true;
	}
	
	public final void setFragmentShader(String fragmentSource, String... defines) {
		this.fragmentStream = null;
		this.fragmentSource = fragmentSource;
		this.fragmentDefines = defines;
		this.dirty = true;
	}
	
	// ---------------- //
	
	public final void uniform(String name, int value) {
		// The int is wrapped in a reused holder field before being handed to the generic overload.
		this.uniform(name, this.intHolder.set(value));
	}
	
	public final void uniform(String name, float value) {
		this.uniform(name, this.percentHolder.set(value));
	}
	
	public final <T extends IValueCopy<T>> void uniform(String name, T value) {
		// Writes to the surface directly rather than through getMaterialSurface, so no shader
		// build is triggered here.
		this.surface.getShaderState().setOrAddUniform(name, value);
	}
	
	// ---------------- //
	
	public final void map(String filepath, int index, boolean clamped, boolean trilinear) {
		// A null path removes the map at that index; otherwise the texture from useTexture is set
		// on a map and then released.
		if (filepath!=null) {
			final Texture texture;
			texture = useTexture(this.assetManager, filepath, clamped, trilinear);
			this.map(texture, index);
			texture.release();
		} else {
			this.map((Texture)null, index);
		}
	}
	
	public final void map(TextureID textureID, int index) {
		Texture texture = null;
		if (textureID!=null) {
			texture = new Texture(textureID);
		}
		this.map(texture, index);
	}
	
	public final void map(Texture texture, int index) {
		// The index selects a MapType by position in valuesCached, so an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		final Map.MapType type = Map.MapType.valuesCached()[index];
		final MapList maps = this.getMaterialSurface().getMapList();
		Map map;
		if (texture!=null) {
			map = new Map(type);
			map.setTexture(texture);
			maps.put(map);
		} else {
			// Removing a map type that is absent returns null and is skipped.
			map = maps.remove(type);
			if (map!=null) {
				map.unreferenceAssets();
			}
		}
	}
	
	public final Map mapAt(int index) {
		final Map.MapType type = Map.MapType.valuesCached()[index];
		return this.getMaterialSurface().getMapList().get(type);
	}
	
	// ---------------- //
	
	public static final Texture useTexture(AssetManager assetManager, String filepath, boolean clamped, boolean trilinear) {
		TextureParam textureParam = null;
		Texture texture;
		
		// With neither flag set, textureParam stays null and null is passed to readTexture.
		if (trilinear || clamped) {
			textureParam = new TextureParam();
			if (trilinear) {
				textureParam.setMipmap(true);
				// GL_LINEAR_MIPMAP_LINEAR
				textureParam.setMinFilter(9987);
				textureParam.setAnisotropicDegree(8);
			}
			if (clamped) {
				// GL_CLAMP_TO_EDGE
				textureParam.setWrapS(33071);
				textureParam.setWrapT(33071);
			}
		}
		
		texture = assetManager.textures.use(filepath);
		// readTexture is called only when asynchronous texture reading is enabled; otherwise the
		// texture is returned as obtained from use.
		if (assetManager.isReadTextureAsync()) {
			assetManager.readTexture(texture, textureParam);
		}
		return texture;
	}
	
	// ---------------- //
	
	public final Surface getMaterialSurface() {
		// A rebuild happens when there is no shader yet or a source changed. If either source is
		// still missing, dirty stays set and the surface keeps its current shader or none.
		if (this.surface.getShader()==null || this.dirty) {
			MaterialShader materialShader;
			// Each stream is read only while its cached string is null, so the text is reused
			// until another set call; if reading fails, the result stays null and the read is
			// retried on the next call.
			if (this.vertexSource==null && this.vertexStream!=null) this.vertexSource = streamToString(this.vertexStream);
			if (this.fragmentSource==null && this.fragmentStream!=null) this.fragmentSource = streamToString(this.fragmentStream);
			if (this.vertexSource!=null && this.fragmentSource!=null) {
				materialShader = new MaterialShader(this.assetManager, this.name);
				materialShader.set(codeWithDefines(this.vertexSource, this.vertexDefines), codeWithDefines(this.fragmentSource, this.fragmentDefines));
				this.surface.setShader(materialShader);
				this.dirty = false;
			}
		}
		return this.surface;
	}
	
	// ---------------- //
	
	public static final String codeWithDefines(String code, String[] defines) {
		if (code!=null && defines!=null) {
			String defs = "";
			for (String define : defines) {
				defs = "#define " + define + "\n" + defs;
			}
			defs += "#line 0\n";
			code = defs + code;
		}
		return code;
	}
	
	public static final String streamToString(Stream stream) {
		try {
			// Open and read errors are logged and null is returned, while close runs in every
			// case.
			stream.open();
			return new String(stream.readFully());
		} catch (IOException e) {
			Log.printStack(e);
		} finally {
			stream.close();
		}
		return null;
	}
	
	// ---------------- //
	
}
