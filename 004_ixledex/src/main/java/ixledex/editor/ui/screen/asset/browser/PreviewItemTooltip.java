package ixledex.editor.ui.screen.asset.browser;

import app.NamedPath;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.editor.EditorPanel;

import com.ixledex.font.Anchor;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Panel;

/**
 * Tooltip panel that previews a single asset. The preview panel is created only when the tooltip
 * becomes visible, and it is dropped when the tooltip is hidden or is given a different asset.
 */
public class PreviewItemTooltip extends Panel implements IDestroyable {
  private BonzaiEditor editor;
  private PreviewItemPanel<?> previewPanel;
  private NamedPath asset;

  public PreviewItemTooltip() {
    // The content area is 200 by 200, plus the editor panel insets on each axis.
    setSize(200 + EditorPanel.panelInsets.getWidth(), 200 + EditorPanel.panelInsets.getHeight());
    setLayout(new LinearLayout());
    getConstraint().anchor = Anchor.BotLeft;
    setInsets(EditorPanel.panelInsets);
    super.setVisible(false);
  }

  public final void init(BonzaiEditor editor, NamedPath asset) {
    this.editor = editor;
    // Re-initialising with the same asset keeps the current preview; a different asset discards
    // it. The tooltip always ends hidden.
    if( this.asset!=asset ) {
      this.asset = asset;
      clearPreview(null);
    }
    setVisible(false);
  }

  @Override
  public void setVisible(boolean visible) {
    // Repeated calls with the current state do nothing. Showing first builds the preview, and if
    // that fails the tooltip stays hidden.
    if( visible==isVisible() ) {
      return;
    }
    else if( visible ) {
      if( !showPreview() ) {
        return;
      }
    }
    super.setVisible(visible);
    if( !visible ) {
      clearPreview(null);
    }
  }

  private boolean showPreview() {
    final NamedPath asset;
    PreviewItemPanel panel;

    asset = this.asset;
    try {
      panel = PreviewItemPanel.create(editor, asset, true, asset.getFilePath());
    }
    catch( Throwable t ) {
      return false;
    }
    panel.setInsets(0, 0, 0, 0);
    panel.setSelected(true);
    panel.hideTitle(true);
    final Constraint constraint;
    (constraint = panel.getConstraint()).fillWidth = true;
    constraint.fillHeight = true;
    constraint.weightX = 1;
    constraint.weightY = 1;
    add(panel);
    previewPanel = panel;
    return true;
  }

  /**
   * With a GL context, the preview is destroyed immediately. Without one, destruction is deferred
   * through the preview's editor.
   */
  private void clearPreview(IGLApi gl) {
    final PreviewItemPanel panel;

    if( (panel = previewPanel) != null ) {
      removeAll();
      previewPanel = null;
      if( gl != null ) {
        panel.destroy(gl);
      }
      else {
        panel.editor.destroyLater(panel);
      }
    }
  }

  @Override
  public void destroy(IGLApi gl) {
    clearPreview(gl);
  }
}
