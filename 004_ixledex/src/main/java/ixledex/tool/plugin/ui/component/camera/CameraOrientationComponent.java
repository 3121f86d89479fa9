/*
 * Draws a small orientation gizmo: a set of axes and a textured cube, rotated by the assigned
 * camera's look-at matrix and centred in this square widget. renderGL opens an orthographic
 * projection over the UI area and overwrites the top modelview matrix with the camera rotation
 * plus a translation to the widget centre. It then draws the axes and the cube and closes the
 * projection. setCamera must be called before the first render, because renderGL reads the camera
 * without a check. The cube texture is loaded on first use and kept in cubemapSprite.
 */
package ixledex.tool.plugin.ui.component.camera;

import app.AppContext;
import app.Strings;
import app.Eager;
import app.Bound;
import app.SpriteFactory;
import app.ViewConfiguration;
import app.PostConstruct;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Cubemap2d;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Widget;

@Eager
public class CameraOrientationComponent extends Widget {
	
	private static final float CUBE_SIZE = 40.0f;
	
	private static final String CUBEMAP_TEXT_PATH = "/ixledex/tool/plugin/ui/component/camera/cubemap_text.png";
	
	@Bound
	private AppContext engine;
	
	@Bound
	private SpriteFactory textureLoader;
	
	@Bound
	private ViewConfiguration projectSettings;
	
	private ICamera camera;
	
	private Sprite cubemapSprite;
	
	@PostConstruct
	private void initLayout() {
		int size = UI.scale(75);
		setSize(size, size);

		initTooltip();
	}
	
	private void initTooltip() {
		Label tipLabel = new Label();
		tipLabel.setTextObject(Strings.cameraBoxTip);
		tipLabel.setStyle("labelWithBorder-default");
		
		setTooltip(tipLabel);
	}

	@Override
	protected void renderGL(UI ui) {
		// Nothing is drawn while any dialog is open or while the widget is not rendering and
		// enabled.
		if (!canRender(ui)) {
			return;
		}
		
		super.renderGL(ui);

		SpriteRenderer spriteRenderer = ui.getSpriteRenderer();
		IGLApi glc = spriteRenderer.getGLApi();

		IGL gl = glc.getGL();

		MatrixStack modelview = gl.getGLc().getModelview();

		LocalMemory memory = LocalMemory.get();

		Viewport viewport = getViewportInternal();
		int x = viewport.x;
		int y = viewport.y;
		int width = viewport.width;
		int height = viewport.height;
		
		boolean isZUp = projectSettings.isZUp();

		ViewHelper.beginOrtho(glc, spriteRenderer.getUiArea(), -100.0f, 100.0f);

		// getLookAt writes the camera rotation into the matrix on top of the modelview stack, so
		// both shapes below are drawn with that rotation.
		Mat4x4 view = modelview.peek();
		camera.getLookAt(view);

		// center the gizmo inside this widget
		view.setTranslationWorld(memory.vec_1.set(x + width / 2.0f, y +  height / 2.0f, 0.0f));

		// The axes are drawn with thicker lines, and the width is set back to 1 straight after so
		// that later line drawing is unaffected.
		gl.glLineWidth(2.0f);
		ShapeRenderer.renderShape(glc, true, null, new IShapeRepresentation[] { new Axis(CUBE_SIZE) });
		gl.glLineWidth(1.0f);

		TextureID texture = loadCubemapTexture();
		if (texture != null) {
			// The cube edge follows the UI scale and is centred on the origin: with UI.SCALE 1.5,
			// realSize is 60 and offset is 30, so the box spans -30 to 30 on each axis.
			float realSize = UI.SCALE * CUBE_SIZE;
			float offset = realSize / 2.0f;

			Vec3 boxPosition = new Vec3(-offset, -offset, -offset);
			Vec3 boxSize = new Vec3(realSize, realSize, realSize);
			Cubemap2d model = new Cubemap2d(boxPosition, boxSize);
			Vec3 translation = Vec3.ZERO;

			// In Z-up projects the cube is turned by Orientation.AXIS_Z; otherwise it is drawn
			// with the identity rotation.
			ShapeRenderer.renderShape(glc, texture, 2, null,
					new IShapeRepresentation[] { model.at(translation, isZUp ? Orientation.AXIS_Z : Quat.IDENTITY) });
		}

		ViewHelper.endOrtho(glc);
	}

	private TextureID loadCubemapTexture() {
		// The sprite is created and its texture read only on the first call; later frames reuse
		// cubemapSprite. renderGL skips the cube whenever the returned id is null.
		if (cubemapSprite == null) {
			cubemapSprite = textureLoader.createSprite(CUBEMAP_TEXT_PATH);

			engine.getApplication().getUi().getAssets().readTexture(cubemapSprite.texture, null);
		}

		return cubemapSprite.getTextureID();
	}

	private boolean canRender(UI ui) {
		if (ui.getNumDialogs() != 0 || !isRenderingAndEnabled()) {
			return false;
		}

		return true;
	}

	public void setCamera(ICamera camera) {
		this.camera = camera;
	}

}
