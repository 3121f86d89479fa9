/*
 * Loads a mesh file picked in a file dialog into the collision panel's imported geometry. The read
 * and the conversion run as a task on the application's scheduler, and the file name is shown on
 * the panel's import label.
 */
package ixledex.editor.ui.screen.model.collision;

import app.ValidCallback;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.util.PhysicUtil;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.threading.Task;

import java.io.File;

final class ImportMeshCallback implements ValidCallback {
    
    private ModelCollisionStudioPanel owner;
    
    ImportMeshCallback (ModelCollisionStudioPanel panel) { this.owner = panel; }
    
    private void loadFile(File file) {
        owner.application.getTaskScheduler().schedule(new Task(task -> {
            ModelReaderSettings settings = new ModelReaderSettings();
            settings.stream = new Stream(file.getPath());
            AssetManager assets = Utils.simpleAssets();
            Model model = IxleDex.get().read(assets, settings);
            // Level 0 is converted here, unlike the panel's own cache, which uses the last level;
            // the geometry is used at the next default fit while the imported source is selected.
            owner.importedGeometry = PhysicUtil.modelToGeometry(model, 0);
            if (owner.importNameLabel != null) {
                owner.importNameLabel.setText(settings.stream.getName());
            }

            return true;
        }));
    }

    @Override
    public void onValid(Object data) { loadFile((File) data); }
}
