/*
 * Represents a motion asset whose data lives in a stream owned by a parent model asset, so it has
 * no build step of its own. Loading, validity and invalidation are forwarded to the parent model.
 * The motion task, which reads the owner's current platform stream, is registered as a dependency
 * of the parent.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Motion;
import com.ixledex.threading.Task;
import com.ixledex.util.ReaderSettings;

public final class MotionFromStream extends BaseMotionAsset
{
 private final ModelAsset2 parentModel;
 private final Task<Motion> motionTask;
 
 public MotionFromStream(ModelAsset2 parentModel, Stream stream)
 {
  super(parentModel.owner, new ReaderSettings(stream));
  this.parentModel = parentModel;
  // The task must exist before registerMotion, which throws if getMotionTask returns null.
  this.motionTask = new Task<Motion>((task) -> readMotion(owner.getPlatform()));
  parentModel.addDependency(this.motionTask);
  this.registerMotion();
 }
 
 public @Override final boolean isDerived()
 {
  return true;
 }
 
 public @Override final void invalidate(String platform) {parentModel.load(platform);}
 protected @Override final boolean isUpToDate()
 {
  return parentModel.ensureLoaded();
 }
 protected @Override final Task<?> createLoadTask(String platform) {return parentModel.createLoadTask(platform);}
 public @Override final boolean isValid(String platform) {return parentModel.isUpToDate(platform);}
 
 /**
  * Busy-waits, yielding between polls, until the motion read is no longer computing.
  */
 protected @Override final void waitForLoad() {while (this.motionTask.isComputing()) ParserUtils.yield();}
 
 protected @Override final void postLoad()
 {
  this.beginReload();
  this.loadAll();
  this.closeStream();
 }
 
 private void onDispose() {}
 
 /**
  * This asset has no description stream of its own, and createStream always throws.
  */
 protected @Override final Stream openStream() {return null;}
 protected @Override final Stream createStream() {throw new IllegalStateException();}
 
 public final ModelAsset2 getParentModel() {return parentModel;}
 
 protected @Override final Task<Motion> getMotionTask() {return this.motionTask;}
 
}
