/*
 * Previews a texture asset through a TexturePreviewArea, which is sized to this panel's viewport
 * on every update. The area's own popup menu is moved into this panel's popup as a "Preview"
 * submenu. The item counts as loaded once the texture handle yields a value, and as failed when
 * the asset's load task failed. destroy re-inits the area with no texture.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.Strings;
import app.TextureAsset;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.asset.popup.TexturePopup;
import ixledex.tool.ui.texeditor.TexturePreviewArea;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.Texture;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

final class PreviewItemTexture extends PreviewItemPanel<TextureAsset>  {

  private final Texture texture;
  private TexturePreviewArea previewArea;

  public PreviewItemTexture(BonzaiEditor editor, TextureAsset asset, boolean bordered, String basePath) {
    super(editor, asset, bordered, basePath);
    setInfoText(Strings.texture);
    texture = asset.getTexture();
    // previewArea already exists here, because registerWidgets built it during the base
    // constructor.
    previewArea.init(editor.getApplication(), texture);
    hideTitle(false);
  }

  @Override
  public final void hideTitle(boolean hidden) {
    super.hideTitle(hidden);
    previewArea.setShowInfos(true, !hidden);
    // The infos panel sits 20 scaled units down when the title shows and 5 when it is hidden.
    previewArea.getInfosPanel().setLocation(-UI.scale(5), UI.scale(hidden ? 5 : 20));
  }

  @Override
  protected final void registerWidgets() {

    previewArea = new TexturePreviewArea();
    previewArea.setShowLoading(true);

    // getMenuPopup() already returns the popup from createPopup, because the base constructor
    // creates that popup before calling registerWidgets.
    final MenuPopup popup = previewArea.getMenuPopup();
    previewArea.setMenuPopup(null);

    final Menu toBeAttached = popup.toMenu();
    toBeAttached.setTextObject("Preview");

    final MenuPopup menuPopup = getMenuPopup();
    menuPopup.addSeparator();
    menuPopup.add(toBeAttached);

    add(previewArea);
  }

  @Override
  protected final boolean isLoaded() {
    if (texture.get() != null) {
      return true;
    }
    return false;

  }

  @Override
  protected final boolean isFailed() {
    if (asset.getLoadTask().getState() == Task.TaskState.Failed) {
      return true;
    }

    return false;
  }

  @Override
  protected final String getPreviewName(TextureAsset textureAsset) {
    return toRelativePath(textureAsset.getName4());
  }

  @Override
  public final void update(long time) {
    final Viewport viewport = getViewportInternal();
    previewArea.setSize(viewport.width, viewport.height);
  }

  @Override
  public final void destroy(IGLApi api) {
    previewArea.init(editor.getApplication(), null);
  }

  @Override
  protected final void onRebuild() {
  }

  @Override
  protected final MenuPopup createPopup() {
    final TexturePopup popup = new TexturePopup();
    popup.init(editor, asset);
    popup.setShowPreview(false);
    return popup;
  }
}
