/*
 * Folder tree for the asset browser, with a single `/` node under the tree root that holds every
 * asset. `createTree` resets the root, adds that node and fills it from the controller's asset
 * set; `getAssetNode` adds one asset under the same node. The public build and add methods are
 * synchronized so they do not interleave.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.NamedPath;
import app.PathTree;

import com.ixledex.util.Tree;

final class FolderTree extends PathTree {
  private static final String ROOT_PATH = "/";

  final synchronized Tree<Object> getAssetNode(NamedPath asset) {
    Tree<Object> node;

    if( ( node = findNode(ROOT_PATH) ) != null ) {
      // Returns null when `/` does not exist yet, that is, before `createTree` has run.
      return addValue(node, asset, false, false, true);
    }
    return null;
  }

  // rebuilds the children of the root node from all known assets
  final synchronized Tree<Object> rebuildTree() {
    Tree<Object> node;

    if( ( node = findNode(ROOT_PATH) ) != null ) {
      node.removeChilds();
      for( NamedPath asset : controller.getAssets() ) {
        addValue(node, asset, false, false, true);
      }
    }
    return node;
  }

  private Tree<Object> getRootFolder() {
    return findNode(ROOT_PATH);
  }

  private boolean isRoot(Tree<Object> node) {
    if( node == findNode(ROOT_PATH) ) {
      return true;
    }
    return false;
  }

  /**
   * Two values match when they are the same object or equal strings, so two distinct asset objects
   * never match each other.
   */
  @Override
  protected final boolean matches(Object value, Object value2) {
    if( value == value2 ) {
      return true;
    }
    if( value instanceof String ) {
      return ((String) value).equals(value2);
    }
    return false;
  }

  @Override
  public final synchronized Tree<Object> createTree() {
    // The `/` node must exist before `rebuildTree`, which otherwise adds nothing.
    root.removeChilds();
    root.addChild(new Tree<Object>(ROOT_PATH));
    rebuildTree();
    return root;
  }

  private final AssetBrowserController controller;

  public FolderTree(AssetBrowserController controller) {
    this.controller = controller;
  }
}
