/*
 * copyTree maps a source scene tree onto a result node through NodeCopyFunction. applyComponents
 * applies component fields to each node that Trees.list returns for the given node, using the
 * supplied class loader.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.component.ComponentFieldUtil;

import com.ixledex.util.Trees;

public final class LevelTreeUtil {
  public static void copyTree(BonzaiEditor editor, SceneNode result, SceneNode toCopy,
      LevelModeController controller) {
    Trees.map(toCopy, new NodeCopyFunction(toCopy, result, controller, editor));
  }

  public static void applyComponents(BonzaiEditor editor, SceneNode node,
      ResourceClassLoader classLoader) {
    for (SceneNode subNode : Trees.list(node))
      ComponentFieldUtil.applyComponents(editor, subNode, classLoader);
  }
}
