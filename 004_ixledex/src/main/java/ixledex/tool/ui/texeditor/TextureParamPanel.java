/*
 * Edits the sampling and format parameters of one texture and pushes each edit back to that
 * texture. The annotation names the widget layout; widgetAutoInit binds and labels the widgets,
 * fills the fixed option lists and registers the listeners, and init later stores the context,
 * asset manager, texture and params and copies the params into the widgets. Each listener writes a
 * changed value into the shared params object after calling beforeChange, then either applies the
 * sampling state on the GL thread or queues a full reload through the asset manager. While a
 * callback is set, it takes over both the apply and the reload.
 */
package ixledex.tool.ui.texeditor;

import app.AppContext;
import app.Strings;

import ixledex.tool.ui.texeditor.GlConstants.TextureMagFilter;
import ixledex.tool.ui.texeditor.GlConstants.TextureMinFilter;
import ixledex.tool.ui.texeditor.GlConstants.TextureTarget;
import ixledex.tool.ui.texeditor.GlConstants.WrapMode;

import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.Dds.DdsFormat;
import com.ixledex.texture.Dds.DdsSwizzling;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml ("/ixledex/tool/ui/texeditor/tex-param.ui.xml")
public class TextureParamPanel extends Panel {
	public interface TextureParamListener {
		/** Called before any changes to the texture params are done. */
		public void beforeChange();
		
		/**
		 * Called when modified texture params need to be applied or the texture reloaded.
		 * While a callback is set, the panel leaves this work to it.
		 */
		public boolean handleReload();
	}

	// Context used to reach the GL thread, the task queue and the notifier; it is null until init
	// has run.
	private AppContext c;
	// Set by widgetAutoInit and cleared by the first renderGL, which shows or hides the LOD bias
	// row once the GL API can be queried.
	private boolean needsVisibilityUpdate;
	private AssetManager assetManager;
	private Texture texture;
	// Params shared by every listener and helper; null disables the editing widgets, and the
	// listeners read it without a null check.
	private TextureParam tp = null;
	// When non-null, applyTextureParams and reloadTexture hand the work to this listener and do
	// nothing themselves; its handleReload result is ignored.
	private TextureParamListener callback;
	
	@BindToName ("texparams-targetlabel") private Label targetLabel;
	@BindToName ("texparams-target") private ComboBox<TextureTarget> targetCombo;
	@BindToName ("texparams-mipmaplabel") private Label mipmapLabel;
	@BindToName ("texparams-mipmap") private CheckButton mipmapCheck;
	@BindToName ("texparams-anisolabel") private Label anisoLabel;
	@BindToName ("texparams-aniso") private TextField anisoField;
	@BindToName ("texparams-minfilterlabel") private Label minFilterLabel;
	@BindToName ("texparams-minfilter") private ComboBox<TextureMinFilter> minFilterCombo;
	@BindToName ("texparams-magfilterlabel") private Label magFilterLabel;
	@BindToName ("texparams-magfilter") private ComboBox<TextureMagFilter> magFilterCombo;
	@BindToName ("texparams-wrapslabel") private Label wrapSLabel;
	@BindToName ("texparams-wraps") private ComboBox<WrapMode> wrapSCombo;
	@BindToName ("texparams-wraptlabel") private Label wrapTLabel;
	@BindToName ("texparams-wrapt") private ComboBox<WrapMode> wrapTCombo;
	@BindToName ("texparams-lodbiaslabel") private Label lodBiasLabel;
	@BindToName ("texparams-lodbias") private TextField lodBiasField;
	@BindToName ("texparams-bitslabel") private Label bitsLabel;
	@BindToName ("texparams-bits") private ComboBox<Integer> bitsCombo;
	@BindToName ("texparams-tresholdlabel") private Label thresholdLabel;
	@BindToName ("texparams-treshold") private TextField thresholdField;
	@BindToName ("texparams-compressionlabel") private Label compressionLabel;
	@BindToName ("texparams-compression") private ComboBox<DdsFormat> compressionCombo;
	@BindToName ("texparams-swizzlelabel") private Label swizzleLabel;
	@BindToName ("texparams-swizzle") private ComboBox<DdsSwizzling> swizzleCombo;
	
	public TextureParamPanel() {}
	
	/** Initializes the panel with the texture and its params. */
	public final void init(AppContext c, AssetManager assetManager, Texture texture, TextureParam tp) {
		// Fields are stored before any widget is touched, because updateSwizzleOptions and
		// updateAnisoEnabled read tp.
		this.c = c;
		this.assetManager = assetManager;
		this.texture = texture;
		this.tp = tp;
		
		boolean enabled = this.tp != null;
		targetCombo.setEnabled(enabled);
		// The && keeps getTarget from being called on null params; mipmapping can be toggled only
		// for the Texture2D target.
		mipmapCheck.setEnabled(enabled && this.tp.getTarget() == TextureTarget.Texture2D.getGLValue());
		anisoField.setEnabled(enabled);
		minFilterCombo.setEnabled(enabled);
		magFilterCombo.setEnabled(enabled);
		wrapSCombo.setEnabled(enabled);
		wrapTCombo.setEnabled(enabled);
		thresholdField.setEnabled(enabled);
		lodBiasField.setEnabled(enabled);
		bitsCombo.setEnabled(enabled);
		compressionCombo.setEnabled(enabled);
		
		// Params present: each widget shows its value, with GL enum ints turned back into combo
		// entries through fromGLValue.
		if (enabled) {
			targetCombo.setSelectedElement(TextureTarget.fromGLValue(this.tp.getTarget()));
			mipmapCheck.setSelected(this.tp.isMipmap());
			anisoField.setText(Float.toString(this.tp.getAnisotropicDegree()));
			minFilterCombo.setSelectedElement(TextureMinFilter.fromGLValue(this.tp.getMinFilter()));
			magFilterCombo.setSelectedElement(TextureMagFilter.fromGLValue(this.tp.getMagFilter()));
			wrapSCombo.setSelectedElement(WrapMode.fromGLValue(this.tp.getWrapS()));
			wrapTCombo.setSelectedElement(WrapMode.fromGLValue(this.tp.getWrapT()));
			lodBiasField.setText(Float.toString(this.tp.getLodBias()));
			bitsCombo.setSelectedElement(this.tp.getNumChannelBits());
			thresholdField.setText(Integer.toString(this.tp.getAlphaTestThreshold()));
			compressionCombo.setSelectedElement(DdsFormat.get(this.tp.getCompression()));
		} else {
			// Without params the text fields show neutral defaults: "1.0" for anisotropy and "0"
			// for LOD bias and threshold.
			anisoField.setText(Float.toString(1));
			lodBiasField.setText("0");
			thresholdField.setText("0");
		}
		// This must follow the compression selection above, because the swizzle choices depend on
		// the selected compression format.
		updateSwizzleOptions();
		// Runs after the enable pass above, so the LOD bias field ends up enabled only when params
		// exist and the mipmap box is checked.
		updateAnisoEnabled();
	}
	
	public void setCallback(TextureParamListener callback) {
		this.callback = callback;
	}
	
	/** Hide texture format relevant settings. */
	public void setOpenGLParamsOnly() {
		setTargetVisible(false);
		bitsLabel.setVisible(false);
		bitsCombo.setVisible(false);
		thresholdLabel.setVisible(false);
		thresholdField.setVisible(false);
		compressionLabel.setVisible(false);
		compressionCombo.setVisible(false);
		swizzleLabel.setVisible(false);
		swizzleCombo.setVisible(false);
	}
	
	/** Sets whether target params should be shown. */
	public void setTargetVisible(boolean visible) {
		targetLabel.setVisible(visible);
		targetCombo.setVisible(visible);
	}
	
	/** Sets whether the mipmap param check box should be displayed. */
	public void setMipmapVisible(boolean visible) {
		mipmapLabel.setVisible(visible);
		mipmapCheck.setVisible(visible);
	}
	
	private void notifyBeforeChange() {
		if (callback != null) {
			callback.beforeChange();
		}
	}
	
	/** Applies all changed texture params to the texture. */
	private void applyTextureParams() {
		// With a callback set, nothing is written to GL here; the callback applies the new params
		// or reloads.
		if (callback != null) {
			// Give control to the callback.
			callback.handleReload();
			return;
		}
		
		// The fields are copied into final locals so the GL-thread lambda captures the texture and
		// params as they are now.
		final Texture texture = this.texture;
		final TextureParam tp = this.tp;
		if (texture == null || tp == null) return;
		
		final TextureID txId;
		// A null ID means the texture has no GL object yet, so there is nothing to update.
		if ((txId = texture.get()) == null) {
			return;
		}

		// GL calls must run on the GL thread; the texture is bound, the loader writes the sampling
		// params from tp, and the texture is unbound again.
		c.runOnGLThread(api -> {
			final TextureLoader loader = new TextureLoader();
			
			final IGL gl = api.getGL();
			txId.bind(gl);
			loader.loadTextureParams(api, txId, tp);
			txId.unbind(gl);
		});
	}
	
	// Used for edits that change the texture data itself (target, mipmaps, bits, threshold,
	// compression, swizzling), so the image is read again instead of only having its params
	// reapplied.
	private void reloadTexture() {
		if (callback != null) {
			callback.handleReload();
			return;
		}
		
		final AssetManager assetManager = this.assetManager;
		final Texture texture = this.texture;
		final TextureParam tp = this.tp;
		if (assetManager == null || texture == null || tp == null) return;
		// A texture that has not been loaded yet is not reloaded.
		if (texture.get() == null) return;
		
		// The read runs as a queued task off this thread, using the asset manager's texture finder
		// and the edited params.
		c.getTaskQueue().submit(new Task<Boolean>(task -> {
			assetManager.textures.read(assetManager.getTextureFinder(), texture, tp, true);
			return true;
		}));
	}
	
	@Override
	protected void renderGL(UI ui) {
		// The flag is cleared before the query, so LOD bias support is checked once per
		// widgetAutoInit and not on every frame.
		if (this.needsVisibilityUpdate) {
			this.needsVisibilityUpdate = false;
			IGLApi glApi = ui.getSpriteRenderer().getGLApi();
			// The LOD bias row is shown only when the GL in use reports the textureParamLodBias
			// extension.
			boolean supportsLodBias = glApi.getGL().isSupported(GLApiExt.textureParamLodBias);
			lodBiasLabel.setVisible(supportsLodBias);
			lodBiasField.setVisible(supportsLodBias);
		}
		
		super.renderGL(ui);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		// Binding must come first: every @BindToName field used below is null until it has been
		// bound.
		bindTo(this);
		
		bitsLabel.setTextObject(Strings.channelBits);
		targetLabel.setTextObject(Strings.target);
		mipmapLabel.setTextObject(Strings.mipmap);
		anisoLabel.setTextObject(Strings.anisotropic);
		magFilterLabel.setTextObject(Strings.magFilter);
		minFilterLabel.setTextObject(Strings.minFilter);
		wrapSLabel.setTextObject(Strings.wrapS);
		wrapTLabel.setTextObject(Strings.wrapT);
		thresholdLabel.setTextObject(Strings.alphaTestThreshold);
		compressionLabel.setTextObject(Strings.compression);
		swizzleLabel.setTextObject(Strings.swizzling);
		lodBiasLabel.setTextObject(Strings.lodBias);
		
		targetCombo.setElements(TextureTarget.values());
		minFilterCombo.setElements(TextureMinFilter.values());
		magFilterCombo.setElements(TextureMagFilter.values());
		wrapSCombo.setElements(WrapMode.values());
		wrapTCombo.setElements(WrapMode.values());
		// Fixed choices offered for the channel bit count; each entry is passed to
		// setNumChannelBits as is.
		bitsCombo.setElements(new Integer[]{-1, 2, 4, 5, 8});
		compressionCombo.setElements(DdsFormat.values());
		// A placeholder list; updateSwizzleOptions replaces it once a compression format is
		// selected.
		swizzleCombo.setElements(new DdsSwizzling[] { DdsSwizzling.NoSwizzling });
		
		// GL support can only be queried while rendering, so the LOD bias row visibility is
		// deferred to renderGL.
		this.needsVisibilityUpdate = true;
		
		registerListeners();
	}

	private void registerListeners() {		
		// Every listener follows the same steps: it returns early unless the widget reports
		// isValueAdjusting, writes to tp only when the value really differs, and calls
		// notifyBeforeChange before that write.
		targetCombo.addChangeListener(event -> {
			if (!targetCombo.isValueAdjusting()) return;
			TextureTarget t = targetCombo.getSelectedElement();
			if (t != null) {
				int newVal = t.getGLValue();
				if (tp.getTarget() != newVal) {
					notifyBeforeChange();
					tp.setTarget(newVal);
					reloadTexture();
				}
			}
		});
		
		// A mipmap toggle reloads the texture, and switching mipmaps off also rewrites a mipmap
		// min filter; for example LinearMipmapLinear becomes Linear in both tp and the combo.
		mipmapCheck.addChangeListener(event -> {
			if (!mipmapCheck.isValueAdjusting()) return;
			boolean newVal = mipmapCheck.isSelected();
			if (tp.isMipmap() != newVal) {
				notifyBeforeChange();
				tp.setMipmap(newVal);

				// If mipmap gets disabled, set min filter to GL_LINEAR or GL_NEAREST if its set to a mipmap parameter
				TextureMinFilter minFilter = toNonMipmapFilter(TextureMinFilter.fromGLValue(tp.getMinFilter()));
				tp.setMinFilter(minFilter.getGLValue());
				minFilterCombo.setSelectedElement(minFilter);

				reloadTexture();
			}
			// Runs even when the value did not change, so the LOD bias field always follows the
			// checkbox state.
			updateAnisoEnabled();
		});
		
		anisoField.addChangeListener(event -> {
			if (!anisoField.isValueAdjusting()) return;
			// The current degree is passed as the fallback value; when the result equals it,
			// nothing is notified or applied.
			float newVal = anisoField.getTextAsFloatOrSet(tp.getAnisotropicDegree());
			if (tp.getAnisotropicDegree() != newVal) {
				notifyBeforeChange();
				tp.setAnisotropicDegree(newVal);
				applyTextureParams();
			}
		});
		
		// A mipmap min filter picked while mipmapping is off is stored as its non-mipmap form. For
		// example, NearestMipmapLinear is stored as Nearest, the combo is reset to Nearest and a
		// notice is shown.
		minFilterCombo.addChangeListener(event -> {
			if (!minFilterCombo.isValueAdjusting()) return;
			TextureMinFilter f = minFilterCombo.getSelectedElement();
			if (f != null) {
				TextureMinFilter newVal = toNonMipmapFilter(f);
				boolean hasInvalidFilter = f != newVal;
				int newValI = newVal.getGLValue();
				if (tp.getMinFilter() != newValI) {
					notifyBeforeChange();
					tp.setMinFilter(newValI);
					applyTextureParams();
				}
				// The correction and the notice happen even when tp already held the corrected
				// filter and nothing was written.
				if (hasInvalidFilter) {
					minFilterCombo.setSelectedElement(newVal);
					c.getNotifier().show(Strings.filterForMipmap);
				}
			}
		});
		
		magFilterCombo.addChangeListener(event -> {
			if (!magFilterCombo.isValueAdjusting()) return;
			TextureMagFilter f = magFilterCombo.getSelectedElement();
			if (f != null) {
				int newVal = f.getGLValue();
				if (tp.getMagFilter() != newVal) {
					notifyBeforeChange();
					tp.setMagFilter(newVal);
					applyTextureParams();
				}
			}
		});
		
		wrapSCombo.addChangeListener(event -> {
			if (!wrapSCombo.isValueAdjusting()) return;
			WrapMode s = wrapSCombo.getSelectedElement();
			if (s != null) {
				int newVal = s.getGLValue();
				if (tp.getWrapS() != newVal) {
					notifyBeforeChange();
					tp.setWrapS(newVal);
					applyTextureParams();
				}
			}
		});
		
		wrapTCombo.addChangeListener(event -> {
			if (!wrapTCombo.isValueAdjusting()) return;
			WrapMode t = wrapTCombo.getSelectedElement();
			if (t != null) {
				int newVal = t.getGLValue();
				if (tp.getWrapT() != newVal) {
					notifyBeforeChange();
					tp.setWrapT(newVal);
					applyTextureParams();
				}
			}
		});
		
		lodBiasField.addChangeListener(event -> {
			if (!lodBiasField.isValueAdjusting()) return;
			float newVal = lodBiasField.getTextAsFloatOrSet(tp.getLodBias());
			if (tp.getLodBias() != newVal) {
				notifyBeforeChange();
				tp.setLodBias(newVal);
				applyTextureParams();
			}
		});
		
		bitsCombo.addChangeListener(event -> {
			if (!bitsCombo.isValueAdjusting()) return;
			// The selected Integer is unboxed here.
			int newVal = bitsCombo.getSelectedElement();
			if (tp.getNumChannelBits() != newVal) {
				notifyBeforeChange();
				tp.setNumChannelBits(newVal);
				reloadTexture();
			}
		});
		
		thresholdField.addChangeListener(event -> {
			if (!thresholdField.isValueAdjusting()) return;
			int newVal = thresholdField.getTextAsIntOrSet(tp.getAlphaTestThreshold());
			if (tp.getAlphaTestThreshold() != newVal) {
				notifyBeforeChange();
				tp.setAlphaTestThreshold(newVal);
				reloadTexture();
			}
		});
		
		// The new compression format needs new swizzle choices, so the options are rebuilt and the
		// swizzle selected afterwards is written to tp before the reload.
		compressionCombo.addChangeListener(event -> {
			if (!compressionCombo.isValueAdjusting()) return;
			DdsFormat f = compressionCombo.getSelectedElement();
			// Formats are stored in tp by their FourCC code, which DdsFormat.get maps back when
			// the widgets are filled.
			int newVal = f.getFourCC();
			if (tp.getCompression() != newVal) {
				notifyBeforeChange();
				tp.setCompression(newVal);
				updateSwizzleOptions();
				DdsSwizzling s = swizzleCombo.getSelectedElement();
				tp.setCompressionSwizzling(s.getRgbBitCount());
				reloadTexture();
			}
		});
		
		swizzleCombo.addChangeListener(event -> {
			if (!swizzleCombo.isValueAdjusting()) return;
			DdsSwizzling s = swizzleCombo.getSelectedElement();
			// Swizzle modes are stored in tp by their RGB bit count, which DdsSwizzling.get maps
			// back to a mode.
			int newVal = s.getRgbBitCount();
			if (tp.getCompressionSwizzling() != newVal) {
				notifyBeforeChange();
				tp.setCompressionSwizzling(newVal);
				reloadTexture();
			}
		});
	}
	
	/** Refreshes all widgets from the current texture params. */
	private void refreshFromParam() {
		// Repeats init's widget pass for the current params, without changing the stored context,
		// texture or params.
		boolean enabled = tp != null;
		targetCombo.setEnabled(enabled);
		mipmapCheck.setEnabled(enabled && tp.getTarget() == TextureTarget.Texture2D.getGLValue());
		anisoField.setEnabled(enabled);
		minFilterCombo.setEnabled(enabled);
		magFilterCombo.setEnabled(enabled);
		wrapSCombo.setEnabled(enabled);
		wrapTCombo.setEnabled(enabled);
		thresholdField.setEnabled(enabled);
		lodBiasField.setEnabled(enabled);
		bitsCombo.setEnabled(enabled);
		compressionCombo.setEnabled(enabled);
		
		if (enabled) {
			targetCombo.setSelectedElement(TextureTarget.fromGLValue(tp.getTarget()));
			mipmapCheck.setSelected(tp.isMipmap());
			anisoField.setText(Float.toString(tp.getAnisotropicDegree()));
			minFilterCombo.setSelectedElement(TextureMinFilter.fromGLValue(tp.getMinFilter()));
			magFilterCombo.setSelectedElement(TextureMagFilter.fromGLValue(tp.getMagFilter()));
			wrapSCombo.setSelectedElement(WrapMode.fromGLValue(tp.getWrapS()));
			wrapTCombo.setSelectedElement(WrapMode.fromGLValue(tp.getWrapT()));
			lodBiasField.setText(Float.toString(tp.getLodBias()));
			bitsCombo.setSelectedElement(tp.getNumChannelBits());
			thresholdField.setText(Integer.toString(tp.getAlphaTestThreshold()));
			compressionCombo.setSelectedElement(DdsFormat.get(tp.getCompression()));
		} else {
			anisoField.setText(Float.toString(1));
			lodBiasField.setText("0");
			thresholdField.setText("0");
		}
		updateSwizzleOptions();
		updateAnisoEnabled();
	}

	/** Enables the LOD bias field only while mipmapping is selected. */
	private void updateAnisoEnabled() {
		// The check state is read from the widget, not from tp, so it reflects the checkbox even
		// when the two differ.
		boolean enabled = tp != null && mipmapCheck.isSelected();
		
		lodBiasField.setEnabled(enabled);
	}
	
	/** Updates the available swizzle options. */
	private void updateSwizzleOptions() {
		boolean swizzleEnabled;
		DdsSwizzling[] swizzling;
		// Which swizzle modes are offered depends only on the compression format selected in the
		// combo, not on the value stored in tp.
		DdsFormat format = compressionCombo.getSelectedElement();
		switch (format) {
		// These formats allow no swizzling: the combo offers only NoSwizzling and is disabled.
		case NoCompression:
		case DXT1:
		case DXT3:
		case ETC1:
		case ATI1:
			swizzleEnabled = false;
			swizzling = new DdsSwizzling[] { DdsSwizzling.NoSwizzling };
			break;
		// ATI2 offers NoSwizzling and A2XY.
		case ATI2:
			swizzleEnabled = true;
			swizzling = new DdsSwizzling[] {
					DdsSwizzling.NoSwizzling,
					DdsSwizzling.A2XY};
			break;
		// DXT5 offers eight choices, NoSwizzling among them.
		case DXT5:
			swizzleEnabled = true;
			swizzling = new DdsSwizzling[] {
					DdsSwizzling.NoSwizzling,
					DdsSwizzling.RBxG,
					DdsSwizzling.RGxB,
					DdsSwizzling.RxBG,
					DdsSwizzling.xGBR,
					DdsSwizzling.xGxR,
					DdsSwizzling.xRBG,
					DdsSwizzling.A2D5};
			break;
		// Any other format is logged and handled like the formats without swizzling.
		default:
			Log.println("Format not supported: " + format);
			swizzleEnabled = false;
			swizzling = new DdsSwizzling[] { DdsSwizzling.NoSwizzling };
		}
		
		swizzleCombo.setEnabled(swizzleEnabled);
		swizzleCombo.setElements(swizzling);
		// With params, the stored swizzle is selected again after the list is rebuilt; without
		// params, the first entry (NoSwizzling) is selected.
		if (tp != null) {
			swizzleCombo.setSelectedElement(DdsSwizzling.get(tp.getCompressionSwizzling()));
		} else {
			swizzleCombo.setSelectedIndex(0);
		}
	}
	
	/**
	 * Returns the passed {@link MinFilter}, if it is a valid filter for the texture.
	 * If the supplied filter needs a mipmap and the texture's mipmap is disabled, the closest non-mipmap
	 * filter equivalent is returned.
	 */
	private TextureMinFilter toNonMipmapFilter(TextureMinFilter minFilter) {
		// Reads tp, so callers must have params set; while mipmapping is on, every filter is
		// returned unchanged.
		if (!tp.isMipmap()) {
			switch (minFilter) {
			case NearestMipmapNearest:
			case NearestMipmapLinear:
				return TextureMinFilter.Nearest;
			case LinearMipmapNearest:
			case LinearMipmapLinear:
				return TextureMinFilter.Linear;
			default:
				break;
			}
		}
		return minFilter;
	}
	
}
