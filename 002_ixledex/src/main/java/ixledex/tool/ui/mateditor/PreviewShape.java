/*
 * Supplies the material editor's preview meshes. Each built-in constant loads its own OBJ resource
 * with a per-shape lighting mode and caches the model on the constant itself, so all callers share
 * it. The custom constant uses whatever AsyncModel was placed in customModel. createInstance
 * either loads or reuses the model, then wraps it in a new ModelInstance.
 */
package ixledex.tool.ui.mateditor;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.renderer.RenderOptions;

import java.util.Arrays;

public enum PreviewShape {
    teapot,
    sphere,
    cube,
    quad,
    room,
    custom;

    /**
     * Stays null until a load succeeds. After a failed load it is still null, so the next call
     * tries the load again.
     */
    private Model model;
    AsyncModel customModel;

    final ModelInstance createInstance(AssetManager assets) {
        AsyncModel amodel = null;
        if ((this == custom))
            amodel = this.customModel;
        else {
            // Only the first successful call reads the file. Later calls go straight to wrapping
            // the cached model.
            if (model == null)
                try {
                    ModelReaderSettings settings = new ModelReaderSettings();
                    switch (this) {
                        case teapot:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/teapot.obj");
                            settings.lighting = LightingMode.Default;
                            break;
                        case sphere:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/sphere.obj");
                            settings.lighting = LightingMode.PerVertex;
                            break;
                        case cube:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/cube.obj");
                            settings.lighting = LightingMode.PerFace;
                            break;
                        case quad:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/quad.obj");
                            settings.lighting = LightingMode.PerFace;
                            break;
                        case room:
                            settings.stream = new Stream("/ixledex/tool/ui/mateditor/room.obj");
                            settings.lighting = LightingMode.PerFace;
                            break;
                        case custom:
                            throw new IllegalStateException();
                    }
                    Model m = assets.loadModelSync(settings);
                    // The model is recentred on its bounding-box centre. Tangents are then
                    // switched on for every geometry of each listed mesh, so normal-mapped
                    // materials can be previewed on any shape.
                    Utils.moveToOrigin(m, Utils.BoxPosition.Center, false);

                    // create normal mapped mesh
                    for (Mesh mesh : Utils.listMeshes(m, 0, true)) {
                        boolean[] b = new boolean[mesh.getNumGeometries()];
                        Arrays.fill(b, true);
                        mesh.useTangents(b);
                    }

                    model = m;
                } catch (Throwable ex) {
                    // Any failure, such as an unreadable resource, is only logged. The model stays
                    // null and the method returns null below.
                    Log.printStack(ex);
                }

            if (model != null)
                amodel = new AsyncModel(model);
        }

        // Null here means either custom with no customModel set, or a built-in shape whose load
        // threw.
        if (amodel == null)
            return null;
        
        // Even though the model is shared, every call gets a new instance with fresh default
        // render options.
        ModelInstance instance = new ModelInstance("PreviewBank");
        instance.instanciate(amodel, true, true, false);
        instance.renderOptions = new RenderOptions();
        return instance;
    }

}
