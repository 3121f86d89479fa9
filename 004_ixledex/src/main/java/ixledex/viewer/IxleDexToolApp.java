/*
 * Starts the interactive tool. Command-line arguments are parsed into launch settings, interactive
 * mode is forced on, and an application context is created from them through the default renderer.
 * The model viewer and shader editor modules are both registered, and then one of them is started
 * according to the tool option. The shader editor starts with a default shader command. The model
 * viewer starts with an action that, when a model path was given, builds reader settings from that
 * path and the animation and lighting flags and loads the model into the viewer. configure runs
 * the same register-and-start sequence on a context and settings passed in by the caller.
 */
package ixledex.viewer;

import app.Action;
import app.AppContext;
import app.ApplicationOptions;
import app.CommandLineParser;
import app.DefaultRenderer;
import app.DefaultShaderCommand;
import app.LaunchSettings;
import app.Module;
import app.ModelLoadCommand;
import app.ShaderEditor;

import com.ixledex.io.Stream;
import com.ixledex.model.reader.ModelReaderSettings;

public class IxleDexToolApp {
	public static void main(String[] arguments) {
		LaunchSettings options = CommandLineParser.parseArgs(arguments);
		// Set after parsing, so the parsed value is always overridden to true before the context
		// is built.
		options.interactive = true;
		AppContext application = DefaultRenderer.createApplication(new ApplicationOptions(options));
		application.addModule(ModelViewer.class);
		application.addModule(ShaderEditor.class);
		// Default choice: only "shader" changes it, so "viewer", a null tool (equals on a literal
		// is false for null) or any other tool name starts the model viewer.
		Class moduleType = ModelViewer.class;
		{
			if("viewer".equals(options.tool)) {
				moduleType = ModelViewer.class;
			}
			else if("shader".equals(options.tool)) {
				moduleType = ShaderEditor.class;
			}
		}
		if(moduleType == ModelViewer.class) {
			application.startModule(ModelViewer.class, (Action<ModelViewer>)(ModelViewer modelViewer) ->{
				final ModelReaderSettings modelReaderSettings;
				// Without a model path the reader settings stay null and the action loads nothing
				// into the viewer.
				if(options.modelPath == null) {
					modelReaderSettings = null;
				}
				else {
					ModelReaderSettings modelReaderSettings1;
					(modelReaderSettings1 = new ModelReaderSettings()).stream  = new Stream(options.modelPath);
					modelReaderSettings1.animated = options.animated;
					modelReaderSettings1.lighting = options.lighting;
					modelReaderSettings = modelReaderSettings1;
				}
				if(modelReaderSettings != null) {
					new ModelLoadCommand(modelReaderSettings).loadModel(modelViewer);
				}
			});
		}
		else if(moduleType == ShaderEditor.class) {
			application.startModule(ShaderEditor.class, new DefaultShaderCommand());
		}
		else {
			application.startModule(moduleType, (Action<Module>)(Module module) ->{
			});
		}
	}
	
	/**
	 * Makes the same module choice as main, for a context and settings the caller supplies; both
	 * modules are registered before either is started.
	 */
	private static void configure(AppContext application, LaunchSettings options) {
		application.addModule(ModelViewer.class);
		application.addModule(ShaderEditor.class);
		Class moduleType = ModelViewer.class;
		{
			if("viewer".equals(options.tool)) {
				moduleType = ModelViewer.class;
			}
			else if("shader".equals(options.tool)) {
				moduleType = ShaderEditor.class;
			}
		}
		if(moduleType == ModelViewer.class) {
			application.startModule(ModelViewer.class, (Action<ModelViewer>)(ModelViewer modelViewer) ->{
                final ModelReaderSettings modelReaderSettings;
                if(options.modelPath == null) {
                    modelReaderSettings = null;
                }
                else {var modelReaderSettings1 = new ModelReaderSettings();modelReaderSettings1.stream  = new Stream(options.modelPath);
                modelReaderSettings1.animated = options.animated;
                modelReaderSettings1.lighting = options.lighting;
                modelReaderSettings = modelReaderSettings1;
                }
                if(modelReaderSettings != null) {
                    new ModelLoadCommand(modelReaderSettings).loadModel(modelViewer);
                }
            });
		}
		else if(moduleType == ShaderEditor.class) {
			application.startModule(ShaderEditor.class, new DefaultShaderCommand());
		}
		else {
                application.startModule(moduleType, (Action<Module>) (Module module) -> {});
            }
		
	}
}
