/*
 * Base for previews that show a fixed sprite on a centred, style-less button instead of a rendered
 * asset. It always counts as loaded, never fails, and has nothing to update, rebuild or free.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.NamedPath;

import ixledex.editor.BonzaiEditor;

import com.ixledex.font.Anchor;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.widget.Button;

abstract class PreviewItemPlaceholder<Asset extends NamedPath> extends PreviewItemPanel<Asset> {

  /**
   * No initializer, so the button created by registerWidgets during the base constructor survives
   * until the sprite is set in the constructor.
   */
  private Button backgroundButton;

  PreviewItemPlaceholder(BonzaiEditor editor, Asset assetPath, boolean framed, String basePath, Sprite sprite) {
    super(editor, assetPath, framed, basePath);
    backgroundButton.setBackground(sprite);
  }

  @Override
  protected void registerWidgets() {

    backgroundButton = new Button();
    backgroundButton.setStyle(null);
    backgroundButton.setInsets(0, 0, 0, 0);
    backgroundButton.setLocationAnchor(Anchor.Center);
    backgroundButton.setLocationRefAnchor(Anchor.Center);
    backgroundButton.setAutoPack(true);
    add(backgroundButton);
  }

  @Override
  protected boolean isLoaded() {
    return true;
  }

  @Override
  protected boolean isFailed() {
    return false;
  }

  @Override
  protected String getPreviewName(Asset assetPath) {
    return toRelativePath(assetPath.getName4());
  }

  @Override
  public void update(long time) {

  }

  @Override
  protected void onRebuild() {

  }

  @Override
  public final void destroy(IGLApi api) {

  }
}
