/*
 * Builds a motion by retargeting a skeleton asset's motion onto a model asset's skeleton, using a
 * retarget mapping and build options, and writes one output stream per platform. The model,
 * skeleton and mapping are looked up by name on every use, so the rename methods only need to
 * update the stored names. Each platform's build task skips work when the output's stored
 * timestamp equals computeHash. Otherwise it deletes, rebuilds and restamps the output. The motion
 * task then reads the current platform's output, and the settings themselves are saved as a JSON
 * description stream.
 */
package app;

import ixledex.tool.io.FileTimestamps;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.model.writer.bonzai.JafWriter;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import com.ixledex.util.ReaderSettings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RetargetedMotionAsset extends BaseMotionAsset
{
 private String modelName;
 private String skeletonName;
 private String motionName;
 private MotionBuildOptionsSet retargetSettings;
 
 /**
  * Filled once in the constructor with one build task per platform the owner listed at that time.
  * The key is the platform name.
  */
 private final HashMap<String, Task<Boolean>> tasks;
 private final Task<Motion> motionTask;
 
 RetargetedMotionAsset(AssetRepository owner, String filePath, String modelName, String skeletonName, String motionName, MotionBuildOptionsSet retargetSettings)
 {
  // The output path is the given file path with ".jaf" appended.
  super(owner, new ReaderSettings(new Stream(filePath + ".jaf")));
  if (retargetSettings == null) throw new IllegalArgumentException();
  this.tasks = new HashMap<String, Task<Boolean>>();
  for (String platform : this.owner.getPlatforms())
  {
   this.tasks.put(platform, new Task<Boolean>((task) ->
   {
    // An output whose stamp still matches its inputs is reused without rebuilding.
    if (isValid(platform)) return true;
    this.checkNotStopped();
    // Removes the stale output before it is regenerated.
    this.prepareAsset(platform);
    final Model model = getModelAsset().getAsyncModel().getSync();
    if (model.skeleton == null) throw new IllegalStateException();
    final Motion skelMotion = this.getSkeletonAsset().getAsyncMotion().getSync();
    final RetargetInfo mapping = this.getMapping();
    // The hash is taken before writing and later stored as the output's timestamp.
    final long hash = this.computeHash(platform);
    final ModelInstance instance;
    {
     (instance = new ModelInstance(this.getAssetId())).instanciate(new AsyncModel(model));
     try
     { 
      final Model sharedModel = instance.getInternalModelIfLoaded();
      sharedModel.skeleton = sharedModel.skeleton.duplicate();
      while (sharedModel.skeleton.getNumMotions() > 0) sharedModel.skeleton.removeMotion(sharedModel.skeleton.getMotion(0));
      final TreeMap mappedJoints = mapping.getMappedJoints();
      final TreeSet scaledJoints = mapping.getScaledJoints();
      final Motion retargeted = sharedModel.skeleton.retarget(sharedModel, skelMotion, skelMotion.jointMotion, mappedJoints, scaledJoints, this.retargetSettings.getDefaultOptions(), mapping.getOptions(), true, this.getAssetId());
      final ExportSettings settings = this.retargetSettings.getForPlatform(platform);
      // Per-platform compression and the target stream are set on a clone, so the owner's writer
      // settings are left as they were.
      final WriterSettings writerSettings = this.owner.writerSettings.clone();
      writerSettings.lzmaCompression = settings.lzma;
      writerSettings.stream = this.getStream(platform);
      new JafWriter().write(retargeted, writerSettings);
      // Stamping with the hash makes isValid return true for this output until computeHash yields
      // a different value.
      FileTimestamps.setTimestamp(writerSettings.stream, hash);
     }
     finally {instance.destroyAsync();}
    }
    AssetRepository.notifyBuilt(this, platform);
    return true;
   }));
  }
  // The motion task must be set before registerMotion, which requires it.
  this.motionTask = new Task<Motion>((task) -> readMotion(this.owner.getPlatform()));
  this.addDependency(this.motionTask);
  this.registerMotion();
  this.modelName = modelName;
  this.skeletonName = skeletonName;
  this.motionName = motionName;
  this.retargetSettings = retargetSettings;
  // Runs last, after all names and settings are assigned.
  this.unloadIfMissing();
 }
 
 public final MotionBuildOptionsSet getRetargetSettings() {return this.retargetSettings;}
 
 /**
  * For example, with platforms ["a","b"], where isPlatform holds only for "a", and a motion that
  * was loaded or loading, both outputs are reset and the motion is then unloaded and requested
  * again. If it was not loaded, nothing is reloaded.
  */
 public final void reloadAssets(Array<String> platforms)
 {
  this.unload();
  boolean modified = false;
  // Read after unload(), so this reflects the proxy state at that point.
  final boolean wasLoaded = this.getAsyncMotion().isLoaded() || this.getAsyncMotion().isLoading();
  for (String platform : platforms)
  {
   if (this.owner.isPlatform(platform)) modified |= wasLoaded;
   this.prepareAsset(platform);
  } 
  if (modified) {this.unloadMotion(); this.getMotion();}// touch
 }
 
 /**
  * Stores the new references by id, then resets every platform's output so each one rebuilds
  * against them.
  */
 public final void rebind(ModelAsset2 modelAsset, BaseMotionAsset skeletonAsset, String motionName, MotionBuildOptionsSet retargetSettings)
 {
  this.modelName = modelAsset.getAssetId();
  this.skeletonName = skeletonAsset.getAssetId();
  this.motionName = motionName;
  this.retargetSettings = retargetSettings;
  this.unload();
  this.loadAll();
 }
 
 /**
  * Only the first occurrence of oldBaseNames is replaced. For example, model name "chars/hero"
  * with old "hero" and new "hero2" becomes "chars/hero2". Only the first matching skeleton entry
  * is renamed, and the build tasks are rewired only if something changed.
  */
 final void renameReferences(String anchorPathName, Array<String> entryNames, String newBaseNames, String oldBaseNames)
 {
  boolean modified = false;
  if (this.modelName.equals(anchorPathName))
  {
   // oldBaseNames and newBaseNames are quoted so replaceFirst treats them literally.
   this.modelName = anchorPathName.replaceFirst(Pattern.quote(oldBaseNames), Matcher.quoteReplacement(newBaseNames));
   modified = true;
  } 
  for (String skeletonPathName : entryNames)
  {
   if (this.skeletonName.equals(skeletonPathName))
   {
    this.skeletonName = skeletonPathName.replaceFirst(Pattern.quote(oldBaseNames), Matcher.quoteReplacement(newBaseNames));
    modified = true;
    break;
   } 
  }
  if (modified)
  {
   this.unload();
   this.refreshTasks(null);
  }
 }
 
 /**
  * A change to the mapping name unloads the asset, but unlike rebind it does not reset the
  * outputs.
  */
 final void renameMotion(String fullPathName, String oldPathName)
 {
  if (this.motionName.equals(oldPathName))
  {
   this.motionName = fullPathName;
   this.unload();
  }
 }
 
 /**
  * Every platform is reset only when the changed stream is this asset's mapping.
  */
 final void onStreamChanged(String streamName)
 {
  if (this.motionName.equals(streamName)) this.loadAll();
 }
 
 /**
  * Rewires each platform's build task. Old dependencies are cleared, then the task depends on the
  * model's load task and the skeleton's motion task and is registered with both. Only for the
  * given platform are the model and motion requested, so a null platform requests nothing. A
  * missing model or skeleton asset is skipped.
  */
 private void refreshTasks(String platform)
 {
  final ModelAsset2 modelAsset = this.getModelAsset();
  final BaseMotionAsset skeletonAsset = this.getSkeletonAsset();
  for (String platform2 : this.owner.getPlatforms())
  {
   boolean isPlat = platform2.equals(platform);
   Task<?> task = this.createLoadTask(platform2);
   task.removeDependencies();
   if (modelAsset != null)
   {
    modelAsset.addDependency(task);
    task.addDependency(modelAsset.getLoadTask());
    if (isPlat) modelAsset.getModel();
   }
   if (skeletonAsset != null)
   {
    skeletonAsset.addDependency(task);
    task.addDependency(skeletonAsset.getMotionTask());
    if (isPlat) skeletonAsset.getMotion();
   }
  }
 }
 
 public @Override final boolean isDerived() {return false;}
 public final ModelAsset2 getModelAsset() {return this.owner.getModelAsset(this.modelName);}
 /** The model asset (the name the model assets and the retarget panels use). */
 public final ModelAsset2 isLoaded2() {return getModelAsset();}
 public final BaseMotionAsset getSkeletonAsset() {return this.owner.getBaseMotionAsset(this.skeletonName);}
 public final RetargetInfo getMapping() {return this.owner.getRetargetInfo(this.motionName);}
 
 /**
  * Resets the output, rewires dependencies, then queues this platform's build task.
  */
 public @Override final void invalidate(String platform)
 {
  AssetRepository.notifyInvalidated(this, platform);
  this.checkNotStopped();
  this.prepareAsset(platform);
  this.refreshTasks(platform);
  this.owner.enqueue(this.createLoadTask(platform), true, false);
 }
 
 /**
  * Performs the same retarget and write as the build task, without checking validity first.
  */
 private void writeRetargeted(String platform) throws IOException
 {
  this.checkNotStopped();
  this.prepareAsset(platform);
  final Model model = this.getModelAsset().getAsyncModel().getSync();
  if (model.skeleton == null) throw new IllegalStateException();
  final Motion skelMotion = this.getSkeletonAsset().getAsyncMotion().getSync();
  final RetargetInfo mapping = this.getMapping();
  final long hash = this.computeHash(platform);
  final ModelInstance instance;
  {
   (instance = new ModelInstance(this.getAssetId())).instanciate(new AsyncModel(model));
   try
   { 
    final Model sharedModel = instance.getInternalModelIfLoaded();
    sharedModel.skeleton = sharedModel.skeleton.duplicate();
    while (sharedModel.skeleton.getNumMotions() > 0) sharedModel.skeleton.removeMotion(sharedModel.skeleton.getMotion(0));
    final TreeMap mappedJoints = mapping.getMappedJoints();
    final TreeSet scaledJoints = mapping.getScaledJoints();
    final Motion retargeted = sharedModel.skeleton.retarget(sharedModel, skelMotion, skelMotion.jointMotion, mappedJoints, scaledJoints, this.retargetSettings.getDefaultOptions(), mapping.getOptions(), true, this.getAssetId());
    final ExportSettings settings = this.retargetSettings.getForPlatform(platform);
    final WriterSettings writerSettings = this.owner.writerSettings.clone();
    writerSettings.lzmaCompression = settings.lzma;
    writerSettings.stream = this.getStream(platform);
    new JafWriter().write(retargeted, writerSettings);
    FileTimestamps.setTimestamp(writerSettings.stream, hash);
   }
   finally {instance.destroyAsync();}
  }
  AssetRepository.notifyBuilt(this, platform);
 }
 
 /**
  * A missing output is invalid. Otherwise it is valid only when its stored timestamp equals the
  * current computeHash.
  */
 public @Override final boolean isValid(String platform)
 {
  final Stream stream = this.getStream(platform);
  File file;
  if (!(file = new File(stream.getPath())).exists()) return false;
  if (FileTimestamps.getTimestamp(file) == this.computeHash(platform)) return true;
  return false;
 }
 
 /**
  * Combines the model's resolved stream, the skeleton asset's output stream and this asset's JSON
  * description, so a change to any of the three invalidates the output.
  */
 private long computeHash(String platform)
 {
  this.runLoad();
  return FileTimestamps.getLatestTimestamp
  (
   this.getModelAsset().resolveStream(platform),
   this.getSkeletonAsset().getStream(platform),
   this.openStream()
  );
 }
 
 protected @Override final Task<?> createLoadTask(String platform) {return this.tasks.get(platform);}
 /**
  * Starts a rebuild only if the current platform's task is idle and its output is invalid. It then
  * waits, returning false if the task is still computing after TaskWaiter's timeout.
  */
 protected @Override final boolean isUpToDate()
 {
  final String platform = this.owner.getPlatform();
  Task<?> task;
  if (!(task = this.createLoadTask(platform)).isComputing() && !this.isValid(platform)) this.invalidate(platform);
  return TaskWaiter.waitWithTimeout(task);
 }
 
 /**
  * Loops until no build task and not the motion task is computing, yielding between passes.
  */
 protected @Override final void waitForLoad()
 {
  while (true)
  {
   boolean ruins = false;
   Iterator<Task<Boolean>> value2 = this.tasks.values().iterator();
   while (value2.hasNext()) if ((ruins |= value2.next().isComputing())) break;
   if (!ruins && !this.motionTask.isComputing()) break;
   ParserUtils.yield();
  }
 }
 
 private boolean isBusy()
 {
  Iterator<Task<Boolean>> i = this.tasks.values().iterator();
  while (i.hasNext()) if (i.next().isComputing()) return true;
  return false;
 }
 
 protected @Override final void postLoad()
 {
  this.beginReload();
  this.loadAll();
  this.closeStream();
 }
 
 private void onDispose()
 {
 }
 
 /**
  * The description file sits in the owner's JSON directory, named assetName +
  * ".motionretargetasset.json".
  */
 protected @Override final Stream openStream() {return new Stream(this.owner.getJsonDir().getPath(), this.assetName + ".motionretargetasset" + ".json");}
 /**
  * Writes the current ids, names and settings as the description and returns the resulting stream.
  */
 protected @Override final Stream createStream() throws IOException {return new MotionRetargetAsset(this.getAssetId(), this.modelName, this.skeletonName, this.motionName, this.retargetSettings).write(this.owner);}
 
 public final String getModelName() {return this.modelName;}
 public final String getSkeletonName() {return this.skeletonName;}
 public final String getMotionName() {return this.motionName;}
 
 protected @Override final Task<Motion> getMotionTask() {return this.motionTask;}
 
}
