/*
 * Shows a texture inside a 3D panel and lets the user inspect and drag UV mappings drawn over it.
 * Each frame, update refreshes the info labels and menu states, then render takes one of three
 * paths: a rotatable skybox for cube-map textures, UV wireframes plus picking when geometry is
 * attached, or a plain quad laid out by the current ViewMode. Presses and drags share dragStart;
 * for cube maps they rotate the view, otherwise they move the selected face or vertex UVs or pan
 * in real-size mode. A mouse release stores pendingClick, which the next render turns into a
 * picking pass that sets the selection.
 */
package ixledex.tool.ui.texeditor;

import app.AppContext;
import app.LoadingIndicator;
import app.Strings;

import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.plugin.ui.widget.ViewMode;

import com.ixledex.camera.Projection;
import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.material.Map;
import com.ixledex.math.Area;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.shape.geometry.Skybox;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;

import java.util.Set;

/** <p>A preview area for textures, with support to display UV mappings </p>
 * */
public class TexturePreviewArea extends Panel3D
  implements ISceneViewRenderable {

  /**
   * Gates the cube-map branch in render; when false, cube maps fall through to the geometry or
   * plain-texture paths.
   */
  private static final boolean ENABLED = true;

  /**
   * Set by init and read only when drawing the loading indicator, which needs its timer and UI;
   * while null the indicator is skipped.
   */
  private AppContext context;

  /** The texture that is being rendered */
  private Texture texture;
  /** Whether the texture shall be rendered with alpha channel support or not */
  private boolean showAlphaChannel;
  /** The ratio at which the texture is rendered */
  private ViewMode ratio = ViewMode.FitWithRatio;

  /** The x offset of the texture within the viewport. Only relevant if "isScrollable()" returns true */
  private int offsetX;

  /** The y offset of the texture within the viewport. Only relevant if "isScrollable()" returns true */
  private int offsetY;

  /**
   * Supplies uTile and vTile, which scale every UV coordinate before it is mapped onto the
   * displayed texture size.
   */
  private Map uvMapping;
  /**
   * Holds null rather than an empty array, as setUv normalizes it, so a single null check tells
   * whether UV overlays are active.
   */
  private GeometryData[] geometries;
  /**
   * Selects the UV set via getTexCoords: 1 reads texCoords2, any other value reads texCoords.
   */
  private int uvChannel;
  private Color3 uvColor;
  /**
   * When true, faces are drawn as filled triangles over a solid background, and the picker refuses
   * clicks, so nothing can be selected or moved.
   */
  private boolean uvLocked;

  /**
   * The last picked face or vertex. A vertexIndex of -1 means the whole face and 0 to 2 mean one
   * corner; it is set and cleared only by the picker callbacks.
   */
  private FaceSelection selection;
  /**
   * Written by onMouseReleased and consumed by the next render, because picking needs the GL
   * context that only exists during rendering.
   */
  private Point pendingClick;

  /**
   * Both flags are combined in update with whether a texture is loaded and whether the mouse
   * hovers, to decide the info panel's visibility.
   */
  private boolean showInfos;
  private boolean infosOnHoverOnly;
  private final Panel infosPanel = new Panel();
  private final Label formatLabel = new Label();
  private final Label pixelSizeLabel = new Label();
  private final Label byteSizeLabel = new Label();

  private final CheckBox showAlphaCheckBox;
  private final Menu ratioMenu;
  private final RadioGroup ratioGroup;
  private final RadioButton fitButton;
  private final RadioButton fitWithRatioButton;
  private final RadioButton realSizeButton;

  /**
   * Only controls whether the loading overlay is drawn; whether it counts as active is decided
   * separately by loadingIndicator.isActive.
   */
  private boolean loading;
  private final LoadingIndicator loadingIndicator;

  /**
   * x is changed by vertical drags and applied as an X rotation, y by horizontal drags as a Y
   * rotation, both only for cube maps.
   */
  private final Vec2 rotation = new Vec2();
  /**
   * The last mouse position of a left-button drag; each drag event rewrites it, so deltas are per
   * event rather than from the original press.
   */
  private Point dragStart;
  /**
   * The picker draws the same faces as the normal pass, tagged with color ids, and maps the hit
   * back to a FaceSelection.
   */
  private final Picker picker = new Picker(new Pickable() {
    @Override public boolean pickEvent (final IGLApi gl, final PickingEvent e, final Area area) {
      // Accuracy is reset on every event before picking proceeds; the event is accepted only for
      // left clicks on unlocked, present geometry.
      picker.setPickAccuracy(5);
      return geometries != null && e == PickingEvent.LeftClick && !uvLocked;
    }
    @Override public void pickMissed (final IGLApi gl, final PickingEvent e, final Area area) {
      selection = null;
    }
    @Override public void renderObjects (final IGLApi gl, final SceneView sceneView, final Picker picker) {
      // Passes the picker into renderFaces, which makes it switch into its picking mode with color
      // ids and extra z offsets.
      renderFaces(gl, sceneView, TexturePreviewArea.this.picker);
    }
    @Override public void processPicked (final IGLApi gl, final PickingEvent e,
                                         final Area area, final Object obj, final Set<Object> others) {
      // Objects registered with the picker are always FaceSelection instances built in
      // batchWireframe and batchVertices, so this cast holds.
      selection = (FaceSelection)obj;
    }
  });

  /**
   * Builds the info panel, the ratio radio buttons and the popup menu, and registers this panel as
   * its own scene renderable so render and update are driven by the SceneView.
   */
  public TexturePreviewArea () {
    final SceneView sceneView = getSceneView();
    sceneView.getProjection().getOrthographicMatrix();
    sceneView.getProjection().getPerspective().setZNear(0.8f);
    sceneView.setRenderable(this);
    setClearAuto(true);

    this.formatLabel.getConstraint().anchor = Anchor.Right;
    this.pixelSizeLabel.getConstraint().anchor = Anchor.Right;
    this.byteSizeLabel.getConstraint().anchor = Anchor.Right;
    // Places the info panel 5 scaled units inside the panel's bottom-right corner, with the labels
    // stacked downward and right-aligned.
    this.infosPanel.setLocation(-UI.scale(5), UI.scale(5));
    this.infosPanel.setLocationAnchor(Anchor.BotRight);
    this.infosPanel.setLocationRefAnchor(Anchor.BotRight);
    this.infosPanel.setLayout(new LinearLayout(Orientation.verticalDown));
    this.infosPanel.add(this.formatLabel);
    this.infosPanel.add(this.byteSizeLabel);
    this.infosPanel.add(this.pixelSizeLabel);
    add(this.infosPanel);

    // The same three button instances go into both the radio group and the ratio menu, so choosing
    // one in the menu fires the group's change listener below.
    this.fitButton = new RadioButton(new Label());
    this.fitButton.setTextObject(ViewMode.Fit);
    this.fitButton.setCheckStyle("menuRadioButton-default");
    this.fitWithRatioButton = new RadioButton(new Label());
    this.fitWithRatioButton.setTextObject(ViewMode.FitWithRatio);
    this.fitWithRatioButton.setCheckStyle("menuRadioButton-default");
    this.realSizeButton = new RadioButton(new Label());
    this.realSizeButton.setTextObject(ViewMode.RealSize);
    this.realSizeButton.setCheckStyle("menuRadioButton-default");

    this.ratioGroup = new RadioGroup();
    this.ratioGroup.add(this.fitButton);
    this.ratioGroup.add(this.fitWithRatioButton);
    this.ratioGroup.add(this.realSizeButton);
    this.ratioGroup.addChangeListener((ChangeEvent e) -> {
      final RadioButton selected;
      if ((selected = this.ratioGroup.getSelected()) == this.fitButton) setRatio(ViewMode.Fit);
      else if (selected == this.fitWithRatioButton) setRatio(ViewMode.FitWithRatio);
      else if (selected == this.realSizeButton) setRatio(ViewMode.RealSize);
    });
    // Matches the initial selection to the default ratio field value, FitWithRatio.
    this.ratioGroup.setSelected(this.fitWithRatioButton);

    this.showAlphaCheckBox = new CheckBox(new Label());
    this.showAlphaCheckBox.setTextObject(Strings.showAlpha);
    this.showAlphaCheckBox.setCheckStyle("menuCheckButton-default");
    // The checkbox writes the field directly, so its state is the only source of showAlphaChannel
    // in the shown code.
    this.showAlphaCheckBox.addChangeListener((ChangeEvent e)
      -> TexturePreviewArea.this.showAlphaChannel = this.showAlphaCheckBox.isSelected());
    this.ratioMenu = new Menu();
    this.ratioMenu.setTextObject(Strings.ratio);
    this.ratioMenu.add(this.fitButton);
    this.ratioMenu.add(this.fitWithRatioButton);
    this.ratioMenu.add(this.realSizeButton);

    final MenuPopup popup = new MenuPopup();
    popup.add(this.showAlphaCheckBox);
    popup.add(this.ratioMenu);
    setMenuPopup(popup);

    // Reports itself active while a texture is assigned but its TextureID is not yet available.
    this.loadingIndicator = new LoadingIndicator(false) {
      @Override public final boolean isActive () {
        final Texture t;
        if ((t = TexturePreviewArea.this.texture) != null && t.get() == null) return true;
        return false;
      }
      @Override public final String getLabel () {
        return Strings.loading.getText();
      }
    };
  }

  /**
   * Must be called before rendering a texture. Offsets survive only in RealSize mode, so a new
   * texture keeps its scroll position there; the cube-map rotation is always reset.
   */
  public final void init (final AppContext context, final Texture texture) {
    this.context = context;
    this.texture = texture;
    if (!isScrollable()) this.offsetX = this.offsetY = 0;
    this.rotation.set(0, 0);
  }
  private void setShowAlphaChannel (final boolean enable) {
    this.showAlphaChannel = enable;
  }
  public final boolean isShowAlphaChannel () {
    return this.showAlphaChannel;
  }

  /**
   * Keeps the radio group in step when the ratio is set programmatically. It is also called from
   * the group's own listener, which selects the button that is already selected.
   */
  private void setRatio (final ViewMode ratio) {
    this.ratio = ratio;
    switch(this.ratio) {
    case Fit:
      this.ratioGroup.setSelected(this.fitButton);
      break;
    case FitWithRatio:
      this.ratioGroup.setSelected(this.fitWithRatioButton);
      break;
    case RealSize:
      this.ratioGroup.setSelected(this.realSizeButton);
    }
  }
  public final ViewMode getRatio () {
    return this.ratio;
  }

  public final void setShowAlphaVisible (final boolean visible) {
    this.showAlphaCheckBox.setVisible(visible);
  }
  /**
   * A null or empty geometry array is stored as null, which turns off UV drawing, picking and UV
   * dragging. uvMapping must be non-null whenever geometries are given, since its tiling is read
   * on every draw.
   */
  public final void setUv (final Map uvMapping, final GeometryData[] geometries, final int uvChannel,
                           final Color3 color, final boolean locked) {
    this.uvMapping = uvMapping;
    this.geometries = geometries != null && geometries.length > 0 ? geometries : null;
    this.uvChannel = uvChannel;
    this.uvColor = color;
    this.uvLocked = locked;
  }

  public final void setShowInfos (final boolean show, final boolean onHoverOnly) {
    this.showInfos = show;
    this.infosOnHoverOnly = onHoverOnly;
  }
  public final Panel getInfosPanel () {
    return this.infosPanel;
  }

  public final void setShowLoading (final boolean show) {
    this.loading = show;
  }

  /**
   * Bounds-checks the stored selection against the current geometries, because the geometries can
   * be replaced after a selection was picked.
   */
  public final boolean hasFaceSelection () {
    return this.geometries != null && this.selection != null && this.selection.meshIndex >= 0
      && this.selection.meshIndex < this.geometries.length
      && this.selection.faceIndex >= 0 && this.selection.faceIndex < this.geometries[this.selection.meshIndex].getFaceData().faces.getNumFaces();
  }
  public final boolean isScrollable () {
    return this.ratio == ViewMode.RealSize;
  }

  private Vec2Array getTexCoords (final VertexData vertexData) {
    return this.uvChannel == 1 ? vertexData.texCoords2 : vertexData.texCoords;
  }

  /**
   * Info labels are filled only while visible. The byte size uses integer division, so 1536 bytes
   * shows as "1 kb". Cube maps switch the projection to perspective, and all other textures use
   * orthographic.
   */
  @Override public void update (final UI ui, final long t) {
    final boolean hasTexture = this.texture != null && this.texture.get() != null;
    final boolean showInfos = hasTexture && this.showInfos &&
      (!this.infosOnHoverOnly || isMouseOver());
    this.infosPanel.setVisible(showInfos);
    if (showInfos) {
      final TextureID textureID = this.texture.get();
      this.formatLabel.setText(GlConstants.PixelFormat.fromCode(textureID.getFormat()).name());
      this.byteSizeLabel.setText(textureID.getSizeInBytes()/1024 + " kb");
      this.pixelSizeLabel.setText(textureID.getWidth() + " x " + textureID.getHeight() + " pixels");
    }
    if (hasTexture) {
      final TextureID textureID = this.texture.get();
      // 34067 = GL_TEXTURE_CUBE_MAP
      final boolean isCubeMap = textureID.target == 34067;
      final Projection projection = getSceneView().getProjection();
      if (isCubeMap) projection.getPerspectiveMatrix();
      else projection.getOrthographicMatrix();

      final boolean hasAlpha = textureID.hasAlphaChannel();
      // Ratio choice does not apply to cube maps, and the alpha toggle is offered only for
      // non-cube textures that have an alpha channel.
      this.ratioMenu.setEnabled(!isCubeMap);
      this.showAlphaCheckBox.setEnabled(!isCubeMap && hasAlpha);
    }
    else {
      this.ratioMenu.setEnabled(false);
      this.showAlphaCheckBox.setEnabled(false);
    }
    super.update(ui, t);
  }
  /**
   * With no loaded texture, only the loading overlay may be drawn, and only if
   * setShowLoading(true) was called and init supplied a context.
   */
  @Override public void render (final IGLApi gl, final SceneView sceneView) {
    final TextureID textureID = this.texture != null ? this.texture.get() : null;
    if (textureID == null) {
      if (this.loading && this.context != null) {
        this.loadingIndicator.update(this.context.getTimer());
        this.loadingIndicator.renderOverlay(gl, sceneView.getViewport(), this.context.getUI());
      }
      return;
    }
    // The skybox is viewed from a fixed translation of -1.7071 on z; the X rotation is set first
    // and the Y rotation is multiplied in after it, and the modelview is pushed and popped around
    // the draw.
    if (ENABLED && textureID.target == 34067) {
      final MatrixStack modelview = gl.getGL().getGLc().getModelview();
      modelview.push();
      final LocalMemory mem;
      final Mat4x4 mtx;
      (mtx = (mem = LocalMemory.get()).mtx_1).setIdentity();
      mtx.setTranslationWorld(mem.vec_1.set(0, 0, -1.7071f));
      mtx.setRotationX(this.rotation.x);
      modelview.set(mtx);
      mtx.setIdentity();
      mtx.setRotationY(this.rotation.y);
      modelview.multiply3x4(mtx);

      ShapeRenderer.renderShape(gl, textureID, 3, null, new Skybox(Vec3.ZERO, 1));
      modelview.pop();
    }
    else if (this.geometries != null) {
      // Runs the deferred click as a zero-size picking area at the stored point, then clears it so
      // each click is picked once.
      if (this.pendingClick != null) {
        this.picker.processPicking(gl, sceneView, PickingEvent.LeftClick, new Area(this.pendingClick.x, this.pendingClick.y, 0, 0));
        this.pendingClick = null;
      }
      renderFaces(gl, sceneView, null);
    }
    else renderTexture(gl, sceneView);
  }
  /**
   * Draws the texture as one quad sized and offset by the current ViewMode. With alpha shown it
   * draws twice: first with Vec2.ZERO as the quad's third argument, then with Vec2.ONE after
   * glEnable(3042) and glBlendFunc(0, 770). Afterwards 3042 is disabled and the blend function set
   * to (770, 771).
   */
  private void renderTexture (final IGLApi gl, final SceneView sceneView) {
    final IGL gl2 = gl.getGL();
    final Size pixelSize = new Size();
    final Vec3 offset = new Vec3();
    this.ratio.computeLayout(sceneView, this.texture.get(), this.offsetX, this.offsetY, pixelSize, offset);

    if (this.showAlphaChannel) {
      ShapeRenderer.renderShape(gl, this.texture.get(), 2, null,
                                new Quad(new Vec3(pixelSize.width, 0, 0), new Vec3(0, pixelSize.height, 0), Vec2.ZERO).at(offset));
      gl2.glEnable(3042);
      gl2.glBlendFunc(0, 770);
    }
    ShapeRenderer.renderShape(gl, this.texture.get(), 2, null,
                              new Quad(new Vec3(pixelSize.width, 0, 0), new Vec3(0, pixelSize.height, 0), Vec2.ONE).at(offset));
    if (this.showAlphaChannel) {
      gl2.glDisable(3042);
      gl2.glBlendFunc(770, 771);
    }
  }
  /**
   * One routine serves both the visible pass (picker null) and the picking pass. In picking, the
   * background is skipped, every geometry is shifted by 0.25 on z inside a push/pop, and wireframe
   * edges and vertex points carry color ids.
   */
  private void renderFaces (final IGLApi gl, final SceneView sceneView, final Picker picker) {
    final boolean picking = picker != null;
    final IGL gl2;
    final MatrixStack modelview = (gl2 = gl.getGL()).getGLc().getModelview();
    final TextureID textureID = this.texture.get();
    final Size pixelSize = new Size();
    final Vec3 offset = new Vec3();
    this.ratio.computeLayout(sceneView, textureID, this.offsetX, this.offsetY, pixelSize, offset);
    final int width = pixelSize.width, height = pixelSize.height;
    final int x = (int)offset.x, y = (int)offset.y;

    if (!picking) {
      final IShapeRepresentation bgQuad = new Quad(new Vec3(width, 0, 0), new Vec3(0, height, 0), Vec2.ONE).at(offset);
      // A locked mapping hides the texture behind a solid-colored quad, so the filled UV triangles
      // drawn next stand out against it.
      if (this.uvLocked) ShapeRenderer.renderShape(gl, true, null, bgQuad.withColor(new Color4b().set(1, 0, 0, 1)));
      else ShapeRenderer.renderShape(gl, textureID, 2, null, bgQuad);
    }

    final LocalMemory mem = LocalMemory.get();
    if (picking) {
      final Mat4x4 mtx;
      (mtx = mem.mtx_1).setIdentity();
      mtx.setTranslationWorld(mem.vec_1.set(0,0, 0.25f));
      modelview.push();
      modelview.multiply3x4(mtx);
    }

    final BatchUtil batchUtil = BatchUtil.get();
    final Batch batch = Renderer.get().getBatch();
    for (int meshIndex = 0; meshIndex < this.geometries.length; ++meshIndex) {
      final GeometryData data = this.geometries[meshIndex];
      final VertexData vertexData = data.getVertices();
      final Faces faces = data.getFaceData().faces;
      final Vec2Array texCoords = getTexCoords(vertexData);
      // Meshes without faces are skipped before any batch is reserved.
      if (faces.getNumFaces() == 0) continue;
      final int numFaces = faces.getNumFaces();
      if (this.uvLocked) batchTriangles(gl, batch, faces, texCoords, width, height, x, y);
      else {
        if (picking) gl2.glLineWidth(2);
        batchWireframe(gl, batch, faces, texCoords, width, height, x, y, meshIndex, picker);
        if (picking) gl2.glLineWidth(1);

        if (picking) {
          final Mat4x4 mtx;
          (mtx = mem.mtx_1).setIdentity();
          mtx.setTranslationWorld(mem.vec_1.set(0,0, 0.25f));
          modelview.multiply3x4(mtx);
          gl2.glPointSize(5);
          batchVertices(gl, batch, faces, texCoords, meshIndex, width, height, x, y, picker);
          gl2.glPointSize(1);
        }
        // The highlight is drawn only on the selected mesh and only while its face index is still
        // in range for that mesh.
        if (this.selection != null && this.selection.meshIndex == meshIndex && this.selection.faceIndex >= 0
            && this.selection.faceIndex < numFaces) {
          final int[] face = batchUtil.face;
          faces.get(this.selection.faceIndex, face);
          gl2.glLineWidth(2);
          gl2.glPointSize(6);
          batchSelection(gl, batch, texCoords, face, width, height, x, y);
          gl2.glPointSize(1);
          gl2.glLineWidth(1);
        }
      }
    }
    if (picking) modelview.pop();
  }
  /**
   * Emits each triangle as three separate line segments. The loop visits corners 0, 1, 2, 0,
   * writing corners 1 and 2 twice, which gives 1+2+2+1 = 6 vertices per face and matches the
   * reservation of numFaces * 6.
   */
  private void batchWireframe (final IGLApi gl, final Batch batch, final Faces faces, final Vec2Array texCoords,
                               final int width, final int height, final int x, final int y, final int meshIndex,
                               final Picker picker) {
    final BatchUtil batchUtil = BatchUtil.get();
    final int numFaces = faces.getNumFaces();
    batch.reserve(numFaces * 6, numFaces * 6, Batch.PolygonType.LINES);
    batch.alloc(false, false, true);
    for (int faceIndex = 0; faceIndex < numFaces; ++faceIndex) {
      faces.get(faceIndex, batchUtil.face);
      int color = -1;
      // In picking, every edge of a face shares one color id whose selection has vertexIndex -1,
      // so hitting any edge selects the whole face.
      if (picker != null) color = picker.getColorId(new FaceSelection(meshIndex, faceIndex, -1));
      // each edge as a separate line: inner vertices are emitted twice
      for (int i = 0; i <= 3; ++i) {
        final int i2;
        final Vec2 uv = texCoords.get(batchUtil.face[i2 = i % 3], batchUtil.uv);
        final float u = wrapUnit(uv.x), v = wrapUnit(uv.y);
        // A UV maps to pixels as offset plus wrapped UV times tile times size. For example, u =
        // 0.5, uTile = 2, width = 256, x = 10 gives 10 + 256 = 266.
        batch.putVertex(batchUtil.pos(x + (int)(u * this.uvMapping.uTile * width),
                                      y + (int)(v * this.uvMapping.vTile * height), 0), (Vec3)null, (Vec2)null, batchUtil.c(color));
        if (i2 != 0) batch.putVertex(batchUtil.pos(x + (int)(u * this.uvMapping.uTile * width),
                                                   y + (int)(v * this.uvMapping.vTile * height), 0), (Vec3)null, (Vec2)null, batchUtil.c(color));
      }
    }
    batch.putLines();
    if (batch.rewind()) batch.render(gl, false, false);
    batch.free();
  }
  /**
   * Used only for locked mappings. It emits three vertices per face with no per-vertex color,
   * filling each UV triangle.
   */
  private void batchTriangles (final IGLApi gl, final Batch batch, final Faces faces, final Vec2Array texCoords,
                               final int width, final int height, final int x, final int y) {
    final BatchUtil batchUtil = BatchUtil.get();
    final int numFaces = faces.getNumFaces();
    batch.reserve(3 * numFaces, 3 * numFaces, Batch.PolygonType.TRIANGLES);
    batch.alloc(false, false, false);
    for (int faceIndex = 0; faceIndex < numFaces; ++faceIndex) {
      faces.get(faceIndex, batchUtil.face);
      for (final int index : batchUtil.face) {
        final Vec2 uv = texCoords.get(index, batchUtil.uv);
        final float u = wrapUnit(uv.x), v = wrapUnit(uv.y);
        batch.putVertex(batchUtil.pos(x + (int)(u * this.uvMapping.uTile * width),
                                      y + (int)(v * this.uvMapping.vTile * height), 0), (Vec3)null, (Vec2)null, (byte[])null);
      }
    }
    batch.putTriangles();
    if (batch.rewind()) batch.render(gl, false, false);
    batch.free();
  }
  /**
   * Emits one point per face corner, each with its own color id (vertexIndex 0 to 2), so the
   * picker can select a single vertex rather than the whole face.
   */
  private void batchVertices (final IGLApi gl, final Batch batch, final Faces faces, final Vec2Array texCoords,
                              final int meshIndex, final int width, final int height, final int x, final int y,
                              final Picker picker) {
    final BatchUtil batchUtil = BatchUtil.get();
    final int numFaces = faces.getNumFaces();
    batch.reserve(3 * numFaces, 3 * numFaces, Batch.PolygonType.POINTS);
    batch.alloc(false, false, true);
    for (int faceIndex = 0; faceIndex < numFaces; ++faceIndex) {
      faces.get(faceIndex, batchUtil.face);
      for (int i = 0; i < 3; ++i) {
        int color = -1;
        if (picker != null) color = picker.getColorId(new FaceSelection(meshIndex, faceIndex, i));

        final Vec2 uv = texCoords.get(batchUtil.face[i], batchUtil.uv);
        final float u = wrapUnit(uv.x), v = wrapUnit(uv.y);
        batch.putVertex(batchUtil.pos(x + (int)(u * this.uvMapping.uTile * width),
                                      y + (int)(v * this.uvMapping.vTile * height), 0), (Vec3)null, (Vec2)null, batchUtil.c(color));
      }
    }
    batch.putPoints();
    if (batch.rewind()) batch.render(gl, false, false);
    batch.free();
  }
  /**
   * With a vertex selected, only that corner is drawn as one point; otherwise the face outline is
   * drawn as a closed line loop. Both use the color set by batchUtil.c(1, 0, 0, 1).
   */
  private void batchSelection (final IGLApi gl, final Batch batch, final Vec2Array texCoords, final int[] face,
                               final int width, final int height, final int x, final int y) {
    final BatchUtil batchUtil = BatchUtil.get();
    if (this.selection.vertexIndex >= 0 && this.selection.vertexIndex < 3) {
      final Vec2 uv = texCoords.get(face[this.selection.vertexIndex], batchUtil.uv);
      final float u = wrapUnit(uv.x), v = wrapUnit(uv.y);
      batch.reserve(1, 1, Batch.PolygonType.POINTS);
      batch.alloc(false, false, true);
      batch.putVertex(batchUtil.pos(x + (int)(u * this.uvMapping.uTile * width),
                                    y + (int)(v * this.uvMapping.vTile * height), 0), (Vec3)null, (Vec2)null,
                      batchUtil.c(1, 0, 0, 1));
      batch.putPoint(0);
      if (batch.rewind()) batch.render(gl, false, false);
      batch.free();
    }
    else {
      batch.reserve(3, 3 * 2, Batch.PolygonType.LINES);
      batch.alloc(false, false, true);
      for (final int index : face) {
        final Vec2 uv = texCoords.get(index, batchUtil.uv);
        final float u = wrapUnit(uv.x), v = wrapUnit(uv.y);
        batch.putVertex(batchUtil.pos(x + (int)(u * this.uvMapping.uTile * width),
                                      y + (int)(v * this.uvMapping.vTile * height), 0), (Vec3)null, (Vec2)null,
                        batchUtil.c(1, 0, 0, 1));
      }
      batch.putLineLoop();
      if (batch.rewind()) batch.render(gl, false, false);
      batch.free();
    }
  }
  /**
   * Folds a coordinate into the range 0 to 1 by whole steps. For example, -0.25 becomes 0.75 and
   * 1.5 becomes 0.5, while exactly 1 is kept and 2.0 ends at 1.0.
   */
  private float wrapUnit (float value) {
    while (value < 0) value += 1;
    while (value > 1) value -= 1;
    return value;
  }

  /**
   * Any press first clears dragStart. A left press then starts a drag, except when a non-cube
   * texture has no geometries and is not in RealSize, where dragging has no effect.
   */
  @Override protected boolean onMousePressed (final UI ui, final MouseEvent e) {
    boolean consumed = super.onMousePressed(ui, e);
    this.dragStart = null;
    if (!updateProjection() && this.geometries == null && this.ratio != ViewMode.RealSize) return consumed;
    if (e.getButton() == 1) this.dragStart = e.getPoint();
    return consumed;
  }
  @Override protected boolean onMouseDragged (final UI ui, final MouseEvent e) {
    final boolean consumed = super.onMouseDragged(ui, e);
    if (updateProjection()) {
      if (this.dragStart != null) {
        final int dx = e.getX() - this.dragStart.x;
        final int dy = e.getY() - this.dragStart.y;
        this.dragStart.set(e.getX(), e.getY());
        // Vertical motion changes the X rotation, clamped to ±1.5707964; horizontal motion changes
        // Y, kept within ±6.2831855 by the remainder. Dragging 50 pixels down lowers x by 0.5.
        final float clampedX = MathFunc.clamp(this.rotation.x - dy / 100f, -1.5707964f, 1.5707964f);
        final float modY = (this.rotation.y + dx / 100f) % 6.2831855f;
        this.rotation.set(clampedX, modY);
      }
    }
    else {
      final SceneView sceneView = getSceneView();
      if (this.geometries == null && this.ratio != ViewMode.RealSize) return consumed;
      if (this.dragStart != null) {
        final int dx = e.getX() - this.dragStart.x;
        final int dy = e.getY() - this.dragStart.y;
        this.dragStart.set(e.getX(), e.getY());

        if (hasFaceSelection()) {
          final Size pixelSize = new Size();
          final Vec3 offset = new Vec3();
          this.ratio.computeLayout(sceneView, this.texture.get(), this.offsetX, this.offsetY, pixelSize, offset);

          // Converts the pixel delta to a fraction of the displayed texture size. For example, dx
          // = 10 on a 200-pixel-wide display gives 0.05, which moveSelection then divides by the
          // tiling.
          moveSelection((float)dx / pixelSize.width, (float)dy / pixelSize.height);
        }
        else if (isScrollable()) {
          this.offsetX += dx;
          this.offsetY += dy;
          // Returns true only when the drag was used for UV editing or panning; other drags leave
          // the superclass result as the return value.
          clampOffset(sceneView);
        }
        else return consumed;
        return true;
      }
    }
    return consumed;
  }
  /**
   * Limits how far the texture can move away from the viewport edges on each axis. For example,
   * with viewport 800, texture 1000 and offsetX 50, it subtracts min(50, 250) and offsetX becomes
   * 0; with offsetX -300 the right edge sits at 700, so it adds min(300, 100) and offsetX becomes
   * -200.
   */
  private void clampOffset (final SceneView sceneView) {
    final Viewport viewPort = sceneView.getViewport();
    final int bw = viewPort.width, bh = viewPort.height;
    final TextureID textureID = this.texture.get();
    final int tw = textureID.getWidth(), th = textureID.getHeight();

    if (this.offsetX > 0 && this.offsetX + tw > bw) this.offsetX -= MathFunc.min(this.offsetX, this.offsetX + tw - bw);
    if (this.offsetX < 0 && this.offsetX + tw < bw) this.offsetX += MathFunc.min(-this.offsetX, bw - this.offsetX - tw);
    if (this.offsetY > 0 && this.offsetY + th > bh) this.offsetY -= MathFunc.min(this.offsetY, this.offsetY + th - bh);
    if (this.offsetY < 0 && this.offsetY + th < bh) this.offsetY += MathFunc.min(-this.offsetY, bh - this.offsetY - th);
  }

  /**
   * Divides the change by the tile factor, since drawing multiplies UVs by it. For example, 0.05
   * with uTile 2 moves u by 0.025. Results are clamped to 0 to 1, and moving a face shifts all
   * three of its corners.
   */
  private void moveSelection (final float uDiff, final float vDiff) {
    final GeometryData data = this.geometries[this.selection.meshIndex];
    final VertexData vertexData = data.getVertices();
    final Faces faces = data.getFaceData().faces;
    final Face face = faces.get(this.selection.faceIndex, new Face());
    final Vec2Array array = getTexCoords(vertexData);
    final float uChange = uDiff / this.uvMapping.uTile;
    final float vChange = vDiff / this.uvMapping.vTile;
    final Vec2 uv = new Vec2();
    if (this.selection.vertexIndex >= 0 && this.selection.vertexIndex < 3) {
      final int vertexIndex = face.getIndice(this.selection.vertexIndex);
      array.get(vertexIndex, uv);
      uv.add(uChange, vChange);
      uv.set(MathFunc.clamp(uv.x, 0f, 1f),
             MathFunc.clamp(uv.y, 0f, 1f));
      array.set(vertexIndex, uv);
    }
    else
      for (int i = 0; i < 3; ++i) {
        final int vertexIndex = face.getIndice(i);
        array.get(vertexIndex, uv);
        uv.add(uChange, vChange);
        uv.set(MathFunc.clamp(uv.x, 0f, 1f),
               MathFunc.clamp(uv.y, 0f, 1f));
        array.set(vertexIndex, uv);
      }
    // Tells the geometry that its vertex data was modified in place after the UV array was
    // written.
    data.onVerticesChanged(false);
  }

  /**
   * Only left releases over the panel with geometry attached queue a pick; the actual selection
   * happens during the next render.
   */
  @Override protected boolean onMouseReleased (final UI ui, final MouseEvent e) {
    boolean consumed = super.onMouseReleased(ui, e);
    if (isMouseOver() && e.getButton() == 1 && this.texture != null && this.geometries != null)
      this.pendingClick = e.getPoint();
    return consumed;
  }
  /**
   * Returns true when the loaded texture is a cube map, which routes drags to rotation instead of
   * UV editing or panning.
   */
  private boolean updateProjection () {
    if (this.texture != null && this.texture.get() != null && this.texture.get().target == 34067)
      return true;
    return false;
  }
  /**
   * Identifies a picked element by mesh, face and corner. equals and hashCode use all three
   * fields, so a face pick (corner -1) and a vertex pick on the same face are distinct.
   */
  static final class FaceSelection {
    final int meshIndex;
    final int faceIndex;
    final int vertexIndex;
    FaceSelection (final int meshIndex, final int faceIndex, final int vertexIndex) {
      this.meshIndex = meshIndex;
      this.faceIndex = faceIndex;
      this.vertexIndex = vertexIndex;
    }
    @Override public final boolean equals (final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final FaceSelection sel;
      if ((sel = (FaceSelection)o).meshIndex != this.meshIndex ||
          sel.faceIndex != this.faceIndex ||
          sel.vertexIndex != this.vertexIndex) return false;
      return true;
    }
    @Override public final int hashCode () {
      long result = 31L + this.meshIndex;
      result = result * 31L + this.faceIndex;
      result = result * 31L + this.vertexIndex;
      // Combines the fields in a long with the factor 31, then folds the high 32 bits into the low
      // ones by XOR to produce the int hash.
      return (int)(result ^ (result>>32));
    }
  }
}
