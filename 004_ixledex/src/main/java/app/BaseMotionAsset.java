/*
 * Holds the shared logic for assets whose content is a motion: the motion sits behind an
 * AsyncMotion proxy registered with the owner's asset manager, and is read from a per-platform
 * stream. Subclasses supply the motion task, the per-platform load task and the validity checks.
 * registerMotion must run once, after the subclass has built its motion task, before getMotion,
 * getAsyncMotion users or unloadMotion touch the proxy. prepareAsset deletes a platform's stream
 * and resets its load task so a later load rebuilds it, and for platforms where owner.isPlatform
 * holds it also drops the loaded motion.
 */
package app;

import ixledex.tool.io.FileUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import com.ixledex.util.ReaderSettings;

import java.io.File;

public abstract class BaseMotionAsset extends AssetEntry
{
 /**
  * Reader settings whose stream path also yields the directory path handed to the base entry.
  */
 final ReaderSettings settings;
 /**
  * Stays null until registerMotion runs.
  */
 private AsyncMotion asyncMotion;
 
 protected BaseMotionAsset(AssetRepository owner, ReaderSettings settings)
 {
  super(owner, AssetRepository.toDirPath(settings.stream.getPath()), false);
  this.settings = settings;
 }
 
 final void registerMotion()
 {
  // Rejects a second registration, and a call made before the subclass has created its motion
  // task.
  if (this.asyncMotion != null || this.getMotionTask() == null) throw new IllegalStateException();
  // Any proxy already registered under this id is removed. If it had finished loading, its motion
  // is copied into the new proxy, so content stays available under the new registration.
  final AsyncMotion oldProxy = this.owner.assetManager.motions.remove(this.getAssetId());
  this.asyncMotion = new AsyncMotion(this.owner.assetManager, this.assetName, this.getMotionTask());
  Motion oldContent;
  if (oldProxy != null && (oldContent = oldProxy.getIfLoaded()) != null) this.asyncMotion.set(oldContent);
  this.owner.assetManager.motions.add(this.settings, this.asyncMotion);
 }
 
 /**
  * Opens the platform's local path with the configured stream as the source description.
  */
 final Stream getStream(String platform) {return owner.openStreamAt(this.owner.toLocalPath(platform), this.settings.stream);}
 
 public abstract boolean isDerived();
 protected abstract boolean isUpToDate();
 protected abstract void invalidate(String platform);
 public abstract boolean isValid(String platform);

 /**
  * Deletes and resets the output for every platform the owner lists.
  */
 public final void loadAll() {for (String platform : owner.getPlatforms()) this.prepareAsset(platform);}
 
 final void prepareAsset(String platform)
 {
  // Deleting first makes a file-existence check fail, as RetargetedMotionAsset.isValid does, until
  // the stream is rebuilt.
  FileUtils.deleteStream(this.getStream(platform));
  this.createLoadTask(platform).reset();
  AssetRepository.notifyReset(this, platform);
  // Only the platform the owner reports through isPlatform goes on to unload the motion, since the
  // motion task reads that platform's stream.
  if (!this.owner.isPlatform(platform)) return;
  this.unloadMotion();
 }
 
 private Array<RetargetedMotionAsset> getDependents()
 {
  final Array<RetargetedMotionAsset> dependents = new Array<RetargetedMotionAsset>();
  // Matches by identity on the skeleton asset that each retargeted node resolves.
  for (RetargetedMotionAsset dependent : this.owner.nodes()) if (dependent.getSkeletonAsset() == this) dependents.add(dependent);
  return dependents;
 }
 
 protected abstract Task<Motion> getMotionTask();
 
 public final Motion getMotion() {return this.asyncMotion.get();}
 
 protected abstract void waitForLoad();
 
 private boolean isMotionLoaded() {return this.asyncMotion.getIfLoaded() != null;}
 
 /**
  * Builds fresh reader settings for the platform stream, copying the owner's writer key and this
  * asset's id. notifyRead fires only after the reader returns without throwing.
  */
 final Motion readMotion(String platform) throws Throwable
 {
  this.checkNotStopped();
  final ReaderSettings settings = new ReaderSettings(this.getStream(platform));
  settings.key = this.owner.writerSettings.key;
  settings.id = getAssetId();
  Motion motion = new JafReader().read(settings);
  this.owner.notifyRead(this, platform);
  return motion;
 }
 
 /**
  * When the asset is stopped, the proxy is also unregistered from the manager.
  */
 final void unloadMotion()
 {
  boolean disposed = false;
  if (this.stopped)
  {
   this.owner.assetManager.motions.remove(this.getAssetId());
   disposed = true;
  }
  // Resetting the task makes the next get recompute rather than return the cleared value.
  this.getMotionTask().reset();
  Motion oldMotion = this.asyncMotion.set(null);
  // A refresh is sent only if the proxy was unregistered or actually held a motion.
  if (disposed || oldMotion != null) this.owner.notifyChanged(this, null, AssetChangeListener.ChangeType.refresh);
 }
 
 /**
  * Returns at once. The queued task later fills readyStreams, error and done. done is set in
  * finally, so it becomes true on failure too, and the failure is also rethrown.
  */
 final DefaultAsset exportTo(File folder, String platform)
 {
  this.checkNotStopped();
  final DefaultAsset export = new DefaultAsset(); 
  final Task<Boolean> exportTask = new Task<Boolean>((task) ->
  {
   // The copy keeps this asset's file path relative to the target folder.
   File destFile = new File(folder, this.getFilePath());
   FileUtils.createDirectories(destFile);
   try
   {
    final File file = this.getStream(platform).copyTo(destFile, false);
    export.readyStreams.add(new Stream(file.getAbsolutePath()));
    return true;
   }
   catch (Throwable t) {export.error = t; throw t;}
   finally {export.done = true;}
  });
  this.addDependency(exportTask);
  export.task = exportTask;
  this.owner.enqueue(exportTask, false, false);
  return export;
 }
 
 /**
  * Waits for running work before setting stopped, so checks made after this call see the stopped
  * state.
  */
 final void beginReload()
 {
  this.waitForLoad();
  this.stopped = true;
 }
 
 public final AsyncMotion getAsyncMotion() {return this.asyncMotion;}
 
}
