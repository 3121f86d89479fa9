/*
 * Gathers overlay elements on a 3D panel and acts as their single render, destroy and picking
 * target. attach installs this object as the panel's renderable and makes its own picker the scene
 * view's only picker, then hands each element the shared PickLock and the panel. In pickEvent,
 * elements are only tested while the mouse is over or down on the panel, and those that report a
 * hit are remembered. renderObjects, processPicked and pickMissed then act only on those
 * remembered elements, so pickEvent must run before them.
 */
package app;

import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.io.log.Check;
import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.util.List;
import java.util.Set;

public final class Overlay3D  implements IDestroyable, Pickable, ISceneViewRenderable
{
  public interface OverlayElement extends IDestroyable, ISceneViewRenderable
  {
    /**
     * Default no-ops, so an element only overrides the hooks it uses; a null pickable means the
     * element is never picked.
     */
    default void setPickLock(PickLock lock){};
    default void attachWidget(Widget widget){};
    public default Pickable getPickable(){return null;};
  }

  private Panel3D panel;
  private final Picker picker;
  /**
   * Elements should be added before attach, since only elements present then get the lock and the
   * panel.
   */
  private final List<OverlayElement> elements = new Array<>();
  /**
   * Refilled by each pickEvent and read by the later picking callbacks.
   */
  private final List<Pickable> pickedElements = new Array<>();
  private final PickLock pickLock = new PickLock();

  public Overlay3D()
  {
    picker = new Picker(this);
    // The picker keeps its results after picking rather than clearing them.
    picker.setClearAfterPicking(false);
  }
  
  
  public final void addElement(OverlayElement element)
  {
    elements.add(element);
  }



  public final void attach(Panel3D panel)
  {
    this.panel = panel;
    panel.setRenderable(this); 
    
    final SceneView sceneView = panel.getSceneView();
    // Any pickers already on the scene view are dropped, so this picker is the only one.
    sceneView.removePickers();
    sceneView.addPicker(picker);
    
    for (OverlayElement element : elements)
    {
      element.setPickLock(pickLock);
      element.attachWidget(panel);
    }
  }

  @Override
  public final void render(IGLApi api, SceneView sv)
  {
    for (OverlayElement element : elements)
    {
      element.render(api, sv);
    }
  }


  @Override
  public final void destroy(IGLApi api)
  {
    for (OverlayElement element : elements)
    {
      element.destroy(api);
    }
  }


  @Override
  public final boolean pickEvent(IGLApi api, PickingEvent event, Area area)
  {
    pickedElements.clear();
    
    // pickEvent reads panel, so attach has to have run first.
    if (panel.isMouseOverOrDown())
    {
      for (OverlayElement element : elements)
      {
        Pickable pickable = element.getPickable();
        // An element is skipped while the lock is owned by another element.
        if (pickable != null && pickLock.canPick(element))
        {
          final boolean picked = pickable.pickEvent(api, event, area);
          if (picked)
          {
            pickedElements.add(pickable);
          }
        }
      }
    }
    
    return !pickedElements.isEmpty();
  }

  @Override
  public final void renderObjects(IGLApi api, SceneView sv, Picker picker)
  {
    for (Pickable pickable : pickedElements)
    {
      pickable.renderObjects(api, sv, picker);
    }
  }

  @Override
  public final void processPicked(IGLApi api, PickingEvent event, Area area, Object obj, Set<Object> obj3d)
  {
    for (Pickable pickable : pickedElements)
    {
      // Each remembered pickable is asked again for this event, and only those that still accept
      // it get the callback.
      if (pickable.pickEvent(api, event, area))
      {
        pickable.processPicked(api, event, area, obj, obj3d);
      }
    }
  }

  @Override
  public final void pickMissed(IGLApi api, PickingEvent event, Area area)
  {
    for (Pickable pickable : pickedElements)
    {
      if (pickable.pickEvent(api, event, area))
      {
        pickable.pickMissed(api, event, area);
      }
    }
  }
  

  /**
   * Lets one element claim picking exclusively, for example during a drag, so the others are
   * skipped until it releases the claim.
   */
  public final class PickLock
  {
    private OverlayElement element;
    
    public boolean canPick(OverlayElement element)
    {
      // Free when there is no owner; otherwise only the owner may pick.
      if (this.element == null || this.element == element)
      {
        return true;
      }
      
      return false;
    }
    
    public void setOwner(OverlayElement element)
    {
      // Claiming while a different element owns the lock fails the argument check; claiming again
      // as the current owner is allowed.
      Check.checkArgument(this.element == null || this.element == element);
      this.element = element;
    }
    
    public void clearOwner(OverlayElement element)
    {
      // Only the current owner, or anyone when there is no owner, may release the lock.
      Check.checkArgument(this.element == null || this.element == element);
      this.element = null;
    }
  }
}
