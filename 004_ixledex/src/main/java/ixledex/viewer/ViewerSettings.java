/*
 * Holds the viewer's display, lighting and texture preferences as mutable fields, with defaults
 * set in the constructor and then overwritten from an XML settings file in the working directory.
 * After construction, initialize sets box bounding volumes on the render options, creates four
 * lights with only the first left on, and loads the file through ViewerSettingsStore, logging and
 * swallowing any error. Several accessors read the same field under other names: isHidden, isOrtho
 * and setOrtho work on hidden, isEnabled reads smoothShading, and getImportPreferences returns
 * textureParam. setSymmetric is the only setter that also updates the view configuration, by
 * passing its value to setZUp.
 */
package ixledex.viewer;

import app.PostConstruct;
import app.ViewConfiguration;
import app.ViewerController;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.texture.TextureParam;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.File;

public final class ViewerSettings {
    /**
     * Resolved against ".", the process working directory, so which file is read depends on where
     * the tool is launched.
     */
    public static final File settingsFile;
    /**
     * Each of the four volume constants holds VolumeOptions.orientedVisible for one volume type;
     * only boxVolume is applied here, in initialize.
     */
    public static final int cylinderVolume;
    public static final int boxVolume;
    public static final int sphereVolume;
    public static final int capsuleVolume;
    private final ViewerController owner;
    private final ViewConfiguration listener;
    /**
     * Starts true; isVisible and isOrtho return its negation, so by default isOrtho is false.
     */
    private boolean hidden;
    private boolean boundsVisible;
    private boolean wireframe;
    private boolean normalsVisible;
    private boolean gridVisible;
    private boolean skeletonVisible;
    private boolean symmetric;
    private boolean smoothShading;
    private RenderOptions renderOptions;
    private final TextureParam textureParam;
    private Lights<Light> lights;
    private boolean snapToGrid;
    private boolean shadowsEnabled;
    private float scale;
    private String title;
    private String filter;
    @PostConstruct
    private void initialize() {
    	// Applied before the file is read, so the box volume is the starting value.
    	this.renderOptions.setBoundingVolumeOptions(boxVolume);
        this.lights = Lights.create(4);
        // Starts at 1 so light 0 stays enabled; with four lights, indices 1 to 3 are switched off.
        for(int i = 1; i < this.lights.getNumLights(); ++i) {
            this.lights.getLight(i).setEnabled(false);
        }
        final ViewerSettings ownerRef = this;
        // Throwable is caught, Errors included, so a missing or malformed file only logs its
        // message and the object stays usable with whatever values were set.
        try {
            new ViewerSettingsStore(ownerRef).load(new Stream(settingsFile.getAbsolutePath()));
            return;
        }
        catch(Throwable error) {
            Log.println(error.toString());
            return;
        }
    }
    /**
     * Reads the file again onto the current fields, without the light and volume setup done in
     * initialize; errors are logged the same way.
     */
    private final void loadSettingsFile() {
        try {
            new ViewerSettingsStore(this).load(new Stream(settingsFile.getAbsolutePath()));
        }
        catch(Throwable error) {
            Log.println(error.toString());
        }
    }
    public final boolean isVisible() {
        if(!this.hidden) {
            return true;
        }
        return false;
    }
    public final void setSymmetric(boolean symmetric) {
        this.symmetric = symmetric;
        // The symmetric flag drives the view configuration's Z-up setting with the same value.
        this.listener.setZUp(symmetric);
    }
    /**
     * Defaults: hidden, boundsVisible and smoothShading are true, the other flags false, scale 1,
     * title empty and filter "*"; lights stay null until initialize runs.
     */
    private ViewerSettings(ViewerController owner, ViewConfiguration listener) {
        this.hidden = true;
        this.boundsVisible = true;
        this.smoothShading = true;
        this.renderOptions = new RenderOptions();
        this.textureParam = new TextureParam();
        this.scale = 1.0f;
        this.title = "";
        this.filter = "*";
        this.owner = owner;
        this.listener = listener;
    }
    private ViewerController getOwner() {
        return this.owner;
    }
    public final ViewConfiguration getListener() {
        return this.listener;
    }
    public final boolean isBoundsVisible() {
        return this.boundsVisible;
    }
    public final boolean isWireframe() {
        return this.wireframe;
    }
    public final boolean isNormalsVisible() {
        return this.normalsVisible;
    }
    public final boolean isGridVisible() {
        return this.gridVisible;
    }
    public final boolean isSkeletonVisible() {
        return this.skeletonVisible;
    }
    public final TextureParam getTextureParam() {
        return this.textureParam;
    }
    public final Lights<Light> getLights() {
        return this.lights;
    }
    public final boolean isSnapToGrid() {
        return this.snapToGrid;
    }
    public final boolean isShadowsEnabled() {
        return this.shadowsEnabled;
    }
    public final float getScale() {
        return this.scale;
    }
    public final String getTitle() {
        return this.title;
    }
    public final String getFilter() {
        return this.filter;
    }
    public final void setBoundsVisible(boolean boundsVisible) {
        this.boundsVisible = boundsVisible;
    }
    public final void setWireframe(boolean wireframe) {
        this.wireframe = wireframe;
    }
    public final void setNormalsVisible(boolean normalsVisible) {
        this.normalsVisible = normalsVisible;
    }
    public final void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }
    public final void setSkeletonVisible(boolean skeletonVisible) {
        this.skeletonVisible = skeletonVisible;
    }
    private void setRenderOptions(RenderOptions renderOptions) {
        this.renderOptions = renderOptions;
    }
    private void setLights(Lights<Light> lights) {
        this.lights = lights;
    }
    public final void setShadowsEnabled(boolean shadowsEnabled) {
        this.shadowsEnabled = shadowsEnabled;
    }
    public final void setScale(float scale) {
        this.scale = scale;
    }
    public final void setTitle(String title) {
        this.title = title;
    }
    public final void setFilter(String filter) {
        this.filter = filter;
    }
    public final boolean getHidden() {
        return this.hidden;
    }
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    /** The hidden flag is the perspective flag (the "perspective" tag of the settings file). */
    public final boolean isHidden() {
        return this.getHidden();
    }
    /** Orthographic is the inverse of the stored flag; callers pass the inverted value to setOrtho. */
    public final boolean isOrtho() {
        return this.isVisible();
    }
    /**
     * Stores the argument unchanged: setOrtho(false) makes hidden false, so isVisible and isOrtho
     * then return true.
     */
    public final void setOrtho(boolean hidden) {
        this.setHidden(hidden);
    }
    /** The "show axis" option (drawGridAndAxis), which also shows the camera orientation box. */
    public final boolean isEnabled() {
        return this.isSmoothShading();
    }
    /** The texture parameters kept with the settings, given to the import panel. */
    public final TextureParam getImportPreferences() {
        return this.getTextureParam();
    }
    public final boolean isSymmetric() {
        return this.symmetric;
    }
    public final boolean isSmoothShading() {
        return this.smoothShading;
    }
    public final void setSmoothShading(boolean smoothShading) {
        this.smoothShading = smoothShading;
    }
    public final RenderOptions getRenderOptions() {
        return this.renderOptions;
    }
    public final void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }
    static {
        // Evaluated once at class load, before any instance exists, so every instance shares the
        // same file and volume values.
        settingsFile = new File(".", "default.modelviewer.xml");
        cylinderVolume = VolumeOptions.orientedVisible(VolumeType.CYLINDER);
        boxVolume = VolumeOptions.orientedVisible(VolumeType.BOX);
        sphereVolume = VolumeOptions.orientedVisible(VolumeType.SPHERE);
        capsuleVolume = VolumeOptions.orientedVisible(VolumeType.CAPSULE);
    }
}
