/*
 * Keeps one texture, with a sprite built on it, and sizes that sprite to fit the scene view.
 * setTexture keeps reference counts paired by releasing the old texture and calling use on the new
 * one. destroy drops the texture by setting it to null.
 */
package app;

import ixledex.tool.plugin.ui.widget.ViewMode;
import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.Widget;

import java.nio.file.Path;

public final class TextureHolder implements IDestroyable {
  private Texture texture;
  private Sprite sprite;
  private ViewMode fitMode = ViewMode.FitWithRatio;
  private int width;
  private int height;
  private final Size size = new Size();
  private final Vec3 position = new Vec3();

  private void loadTexture(AssetManager assetManager, Path path) {
    // The reference taken by this lookup is released at the end, after setTexture has called use,
    // so the holder's own use is what keeps the texture.
    Texture loadedTexture = assetManager.textures.use(path.toFile().getPath());
    assetManager.readTexture(loadedTexture, null);
    this.setTexture(loadedTexture);
    loadedTexture.release();
  }

  private void setTexture(Texture texture) {
    // The same instance returns early, so no release or use happens and the existing sprite is
    // kept.
    if (this.texture == texture) return;
    if (this.texture != null) this.texture.release();
    this.texture = texture;
    if (this.texture != null) this.texture.use();
    // A fresh 1x1 sprite with empty insets is made for each texture, and updateSprite resizes it
    // later.
    this.sprite = texture == null ? null : new Sprite(texture, 1, 1, new Insets());
  }

  private void updateSprite(SceneView sceneView, Widget widget) {
    Texture tex = this.texture;
    TextureID id = tex != null ? tex.get() : null;
    // With no texture or no texture id yet, the size becomes 0x0 and the sprite is left untouched.
    if (id == null) {
      this.size.set(0, 0);
      return;
    }
    // The fit mode writes the computed size and position into the shared fields, then the sprite
    // and the optional widget take that size.
    this.fitMode.fit(sceneView, id, 0, 0, this.size, this.position);
    this.sprite.resize(this.size.width, this.size.height);
    if (widget != null) widget.setSize(this.size.width, this.size.height);
  }

  @Override
  public void destroy(IGLApi iGLApi) {
    this.setTexture((Texture)null);
  }

  private boolean hasTexture() {
    return this.texture != null && this.texture.get() != null;
  }

  private Sprite getSprite() {
    return this.sprite;
  }

  private ViewMode getFitMode() {
    return this.fitMode;
  }

  private void setFitMode(ViewMode fitMode) {
    this.fitMode = fitMode;
  }

  private Size getSize() {
    return this.size;
  }

  private Vec3 getPosition() {
    return this.position;
  }
}
