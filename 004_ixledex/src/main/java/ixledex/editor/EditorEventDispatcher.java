/*
 * Fans editor events out to three listener sets: per-asset update listeners, project-state
 * listeners and settings listeners. Model, motion, material graph, material, retarget-info and
 * texture updates are notified inside a lambda handed to context.runOnGlThread. Anim graph,
 * spline, shader, game-object, level, project-state and settings events notify listeners directly
 * on the calling thread. Each notify step copies its listener set under that set's lock, then
 * calls the listeners outside the lock, logging any Throwable and moving on. fireAllStates replays
 * a fixed sequence of project and settings states, ending with Opened and Restored or with Closed
 * depending on whether the editor has an active world.
 */
package ixledex.editor;

import app.AppContext;
import app.BaseMotionAsset;
import app.AssetChangeListener;
import app.Logger;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.NamedValue;
import app.RetargetInfo;
import app.SceneNode;
import app.TextureAsset;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;
import com.ixledex.util.Sets;

import java.util.Iterator;
import java.util.Set;

public final class EditorEventDispatcher {
   /**
    * Supplies the runOnGlThread runner and the logger that records listener failures.
    */
   private final AppContext context;
   /**
    * Read only in fireAllStates, to check whether a world is active.
    */
   private final BonzaiEditor project;
   /**
    * Each listener set is guarded by synchronizing on the set itself, and its add, remove and copy
    * methods all take that lock.
    */
   private final Set<UpdateListener> updateListeners = Sets.weak();
   private final Set<EditorEventDispatcher.ProjectStateListener> projectListeners = Sets.weak();
   private final Set<EditorEventDispatcher.SettingsListener> settingsListeners = Sets.weak();

   public final void fireModelUpdate(ModelAsset2 modelAsset2, AssetChangeListener.ChangeType type) {
      // The old model is always passed as null, so update listeners only ever see the new asset
      // for model events.
      this.context.runOnGlThread((api) -> {
         this.notifyModelUpdate(modelAsset2, (ModelAsset2) null, type);
      });

   }

   private void notifyModelUpdate(ModelAsset2 newAsset, ModelAsset2 oldAsset, AssetChangeListener.ChangeType type) {
      // Iterating a copy lets a listener add or remove listeners during its callback without
      // disturbing this loop, and no lock is held while callbacks run. A listener removed part way
      // through still receives this event.
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onModelUpdate(newAsset, oldAsset, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireMotionUpdate(BaseMotionAsset newAsset, BaseMotionAsset oldAsset, AssetChangeListener.ChangeType type) {
      // Unlike model and texture events, both the new and the old asset are forwarded.
      this.context.runOnGlThread((api) -> {
         this.notifyMotionUpdate(newAsset, oldAsset, type);
      });

   }

   private void notifyMotionUpdate(BaseMotionAsset newAsset, BaseMotionAsset oldAsset, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onMotionUpdate(newAsset, oldAsset, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireAnimGraphUpdate(NamedValue<AnimGraph> newAsset, NamedValue<AnimGraph> oldAsset, AssetChangeListener.ChangeType type) {
      // Anim graph events skip runOnGlThread and reach listeners on the caller's thread.
      this.notifyAnimGraphUpdate(newAsset, oldAsset, type);
   }

   private void notifyAnimGraphUpdate(NamedValue<AnimGraph> newAsset, NamedValue<AnimGraph> oldAsset, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onAnimGraphUpdate(newAsset, oldAsset, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireMaterialGraphUpdate(MaterialAsset2 newAsset, MaterialAsset2 oldAsset, AssetChangeListener.ChangeType type) {
      this.context.runOnGlThread((api) -> {
         this.notifyMaterialGraphUpdate(newAsset, oldAsset, type);
      });

   }

   private void notifyMaterialGraphUpdate(MaterialAsset2 newAsset, MaterialAsset2 oldAsset, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onMaterialGraphUpdate(newAsset, oldAsset, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireMaterialUpdate(MaterialPlatformAsset newAsset, MaterialPlatformAsset oldAsset, AssetChangeListener.ChangeType type) {
      this.context.runOnGlThread((api) -> {
         this.notifyMaterialUpdate(newAsset, oldAsset, type);
      });

   }

   private void notifyMaterialUpdate(MaterialPlatformAsset newAsset, MaterialPlatformAsset oldAsset, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onMaterialUpdate(newAsset, oldAsset, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireRetargetInfoUpdate(NamedValue<RetargetInfo> newAsset, NamedValue<RetargetInfo> oldAsset, AssetChangeListener.ChangeType type) {
      // Retarget-info events go through runOnGlThread, while anim graph, spline and shader events,
      // which also carry NamedValue payloads, do not.
      this.context.runOnGlThread((api) -> {
         this.notifyRetargetInfoUpdate(newAsset, oldAsset, type);
      });

   }

   private void notifyRetargetInfoUpdate(NamedValue<RetargetInfo> newAsset, NamedValue<RetargetInfo> oldAsset, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onRetargetInfoUpdate(newAsset, oldAsset, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireTextureUpdate(TextureAsset newAsset, AssetChangeListener.ChangeType type) {
      this.context.runOnGlThread((api) -> {
         // As with models, listeners always receive null for the old texture.
         this.notifyTextureUpdate(newAsset, (TextureAsset)null, type);
      });

   }

   private void notifyTextureUpdate(TextureAsset newAsset, TextureAsset oldAsset, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onTextureUpdate(newAsset, oldAsset, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireSplineUpdate(NamedValue<Spline> newAsset, NamedValue<Spline> oldAsset, AssetChangeListener.ChangeType type) {
      // Called directly, so spline listeners run on whatever thread fires the event.
      this.notifySplineUpdate(newAsset, oldAsset, type);
   }

   private void notifySplineUpdate(NamedValue<Spline> newAsset, NamedValue<Spline> oldAsset, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onSplineUpdate(newAsset, oldAsset, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireShaderUpdate(NamedValue<Shader> named, AssetChangeListener.ChangeType type) {
      // Always sends null as the previous shader; relayShaderUpdate is the path that forwards a
      // caller-supplied old value.
      this.notifyShaderUpdate(named, (NamedValue<Shader>)null, type);
   }

   private void notifyShaderUpdate(NamedValue<Shader> named, NamedValue<Shader> last, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onShaderUpdate(named, last, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireGameObjectUpdate(SceneNode node, AssetChangeListener.ChangeType type) {
      // Game-object events carry no old value and are delivered on the caller's thread.
      this.notifyGameObjectUpdate(node, type);
   }

   private void notifyGameObjectUpdate(SceneNode node, AssetChangeListener.ChangeType type) {
      Iterator itr = this.copyUpdateListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.UpdateListener listener = (EditorEventDispatcher.UpdateListener)itr.next();

         try {
            listener.onGameObjectUpdate(node, type);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   public final void fireLevelChange(AssetChangeListener.ChangeType type) {
      this.notifyLevelChange(type);
   }

   private void notifyLevelChange(AssetChangeListener.ChangeType type) {
      // Maps a level change type to a project state: refresh or move fires Level, and add or
      // remove fires Levels. Any other change type fires nothing. For example, an add sends one
      // Levels event to each project listener.
      switch(type) {
      case refresh:
      case move:
         this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Level);
         break;
      case add:
      case remove:
         this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Levels);
      }

   }

   /**
    * Runs on the caller's thread and is also the target of dispatch and of every project-state
    * step in fireAllStates.
    */
   public final void fireProjectStateChanged(EditorEventDispatcher.ProjectState projectState) {
      Iterator itr = this.copyProjectListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.ProjectStateListener listener = (EditorEventDispatcher.ProjectStateListener)itr.next();

         try {
            listener.onProjectStateChanged(projectState);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   /**
    * Package-level alias for fireAllStates.
    */
   final void resendState() {
      this.fireAllStates();
   }

   public final void fireAllStates() {
      // History states go first, then Assets, Levels and Level, so listeners receive the history
      // before the asset and level states.
      this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.HistoryGraph);
      this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.HistoryTags);
      this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.HistoryCurrentVersion);
      this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Assets);
      this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Levels);
      this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Level);
      // Settings are replayed before the open/closed state, so the last event a listener receives
      // in this replay is Restored or Closed.
      this.fireAllSettings();
      // A non-null active world sends Opened followed by Restored; otherwise only Closed is sent.
      if (this.project.getActiveWorld() != null) {
         this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Opened);
         this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Restored);
      } else {
         this.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Closed);
      }

   }

   public final void fireSettingsStateChanged(EditorEventDispatcher.SettingsState settingsState) {
      Iterator itr = this.copySettingsListeners().iterator();

      while(itr.hasNext()) {
         EditorEventDispatcher.SettingsListener listener = (EditorEventDispatcher.SettingsListener)itr.next();

         try {
            listener.onSettingsStateChanged(settingsState);
         } catch (Throwable error) {
            this.context.getLogger().logException(Logger.LogMessage.Error, error);
         }
      }

   }

   // Fires every settings state except ShaderGenerator.
   private void fireAllSettings() {
      EditorEventDispatcher.SettingsState[] states;
      // values() returns the constants in declaration order, so with seven constants this loop
      // fires six events: User, SplineShow, ScriptClasspath, ResourceClasspath, RotationMode and
      // CameraChanged, in that order.
      int length = (states = EditorEventDispatcher.SettingsState.values()).length;

      for(int idx = 0; idx < length; ++idx) {
         EditorEventDispatcher.SettingsState state = states[idx];
         if (state != EditorEventDispatcher.SettingsState.ShaderGenerator) {
            this.fireSettingsStateChanged(state);
         }
      }

   }

   // The names other classes use for the members here.

   public final void addListener(EditorEventDispatcher.ProjectStateListener listener) {
      this.addProjectListener(listener);
   }

   public final void addListener(EditorEventDispatcher.SettingsListener listener) {
      this.addSettingsListener(listener);
   }

   public final void dispatch(EditorEventDispatcher.ProjectState projectState) {
      this.fireProjectStateChanged(projectState);
   }

   /**
    * A scene node change is reported as a game-object update, not a model update, so it reaches
    * onGameObjectUpdate and does not go through runOnGlThread.
    */
   public final void onModelChanged(SceneNode node, AssetChangeListener.ChangeType type) {
      this.fireGameObjectUpdate(node, type);
   }

   public final void addUpdateListener(EditorEventDispatcher.UpdateListener listener) {
      // A listener that is already present leaves the set unchanged, so each listener is called at
      // most once per event.
      synchronized (this.updateListeners) {
         this.updateListeners.add(listener);
      }
   }

   private boolean removeUpdateListener(EditorEventDispatcher.UpdateListener listener) {
      synchronized (this.updateListeners) {
         // Returns whether the listener was registered.
         return this.updateListeners.remove(listener);
      }
   }

   private Array<EditorEventDispatcher.UpdateListener> copyUpdateListeners() {
      // The copy is filled while the lock is held, so it reflects a single state of the set;
      // callers iterate it after the lock is released.
      Array v = new Array();
      synchronized (this.updateListeners) {
         v.addAll(this.updateListeners);
         return v;
      }
   }

   public final void addProjectListener(EditorEventDispatcher.ProjectStateListener listener) {
      synchronized (this.projectListeners) {
         this.projectListeners.add(listener);
      }
   }

   public final boolean removeProjectListener(EditorEventDispatcher.ProjectStateListener listener) {
      synchronized (this.projectListeners) {
         return this.projectListeners.remove(listener);
      }
   }

   private Array<EditorEventDispatcher.ProjectStateListener> copyProjectListeners() {
      Array v = new Array();
      synchronized (this.projectListeners) {
         v.addAll(this.projectListeners);
         return v;
      }
   }

   public final void addSettingsListener(EditorEventDispatcher.SettingsListener listener) {
      synchronized (this.settingsListeners) {
         this.settingsListeners.add(listener);
      }
   }

   public final boolean removeSettingsListener(EditorEventDispatcher.SettingsListener listener) {
      synchronized (this.settingsListeners) {
         return this.settingsListeners.remove(listener);
      }
   }

   private Array<EditorEventDispatcher.SettingsListener> copySettingsListeners() {
      Array v = new Array();
      synchronized (this.settingsListeners) {
         v.addAll(this.settingsListeners);
         return v;
      }
   }

   /**
    * The editor argument is kept only for the active-world check in fireAllStates.
    */
   public EditorEventDispatcher(AppContext context, BonzaiEditor editor) {
      this.context = context;
      this.project = editor;
   }

   private void relayLevelChange(AssetChangeListener.ChangeType changeType) {
      // The relay methods call the notify steps directly, so their listeners run on the caller's
      // thread.
      this.notifyLevelChange(changeType);
   }

   private void relayGameObjectUpdate(SceneNode node, AssetChangeListener.ChangeType type) {
      this.notifyGameObjectUpdate(node, type);
   }

   private void relayShaderUpdate(NamedValue newAsset, NamedValue oldAsset, AssetChangeListener.ChangeType type) {
      // Unlike fireShaderUpdate, the caller's old value is passed through to listeners rather than
      // replaced with null.
      this.notifyShaderUpdate(newAsset, oldAsset, type);
   }

   private void relaySplineUpdate(NamedValue newAsset, NamedValue oldAsset, AssetChangeListener.ChangeType type) {
      this.notifySplineUpdate(newAsset, oldAsset, type);
   }

   private void relayAnimGraphUpdate(NamedValue newAsset, NamedValue oldAsset, AssetChangeListener.ChangeType type) {
      this.notifyAnimGraphUpdate(newAsset, oldAsset, type);
   }

   /**
    * Receives each settings state fired individually and six of the seven states during
    * fireAllSettings.
    */
   public interface SettingsListener {
      void onSettingsStateChanged(EditorEventDispatcher.SettingsState state);
   }

   /**
    * Every method has an empty default, so an implementer overrides only the events it handles,
    * and the dispatcher can call any of them on any listener.
    */
   public interface UpdateListener {
      default void onModelUpdate(ModelAsset2 newAsset, ModelAsset2 oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onMotionUpdate(BaseMotionAsset newAsset, BaseMotionAsset oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onAnimGraphUpdate(NamedValue<AnimGraph> newAsset, NamedValue<AnimGraph> oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onMaterialGraphUpdate(MaterialAsset2 newAsset, MaterialAsset2 oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onMaterialUpdate(MaterialPlatformAsset newAsset, MaterialPlatformAsset oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onRetargetInfoUpdate(NamedValue<RetargetInfo> newAsset, NamedValue<RetargetInfo> oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onTextureUpdate(TextureAsset newAsset, TextureAsset oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onShaderUpdate(NamedValue<Shader> newAsset, NamedValue<Shader> oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onSplineUpdate(NamedValue<Spline> newAsset, NamedValue<Spline> oldAsset, AssetChangeListener.ChangeType type) {
      }

      default void onGameObjectUpdate(SceneNode node, AssetChangeListener.ChangeType type) {
      }
   }

   public interface ProjectStateListener {
      void onProjectStateChanged(EditorEventDispatcher.ProjectState state);
   }

   /**
    * ShaderGenerator is the one constant fireAllSettings leaves out; here it reaches listeners
    * only through an explicit fireSettingsStateChanged call.
    */
   public enum SettingsState {
      User,
      ShaderGenerator,
      SplineShow,
      ScriptClasspath,
      ResourceClasspath,
      RotationMode,
      CameraChanged;
   }

   /**
    * fireAllStates can send nine of these twelve constants; LevelMode, LevelSceneGraph and
    * GameObjectComponents reach listeners only through fireProjectStateChanged or dispatch.
    */
   public enum ProjectState {
      Opened,
      Closed,
      Restored,
      HistoryGraph,
      HistoryCurrentVersion,
      HistoryTags,
      Levels,
      Level,
      LevelMode,
      LevelSceneGraph,
      GameObjectComponents,
      Assets;
   }
}
