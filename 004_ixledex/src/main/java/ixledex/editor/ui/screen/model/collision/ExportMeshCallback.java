package ixledex.editor.ui.screen.model.collision;

import app.ValidCallback;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.threading.Task;

import java.io.File;

/**
 * Writes the collision mesh built from the current shape to the file chosen in the save dialog,
 * as OBJ.
 */
final class ExportMeshCallback implements ValidCallback {
    
    private ModelCollisionStudioPanel owner;
    private Model meshData;
    
    ExportMeshCallback (ModelCollisionStudioPanel panel, Model meshData) {
        this.owner = panel;
        this.meshData = meshData;
    }
    
    private void saveFile(File file) {
        // Writing runs on the task scheduler; only the geometry is written, no texture.
        owner.application.getTaskScheduler().schedule(new Task(task -> {
            ModelWriterSettings settings = new ModelWriterSettings();
            settings.setTextureWriterIgnore();
            // The stream is made inside the task, so the path is opened only when the scheduler
            // runs it.
            settings.stream = new Stream(file.getPath());
            new ObjWriter().write(meshData, settings);
            return true;
        }));
    }

    /**
     * The save dialog passes the chosen File as data; any other type fails the cast with a
     * ClassCastException.
     */
    @Override
    public void onValid(Object data) { saveFile((File) data); }
}
