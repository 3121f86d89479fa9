/*
 * Starts the application from command-line arguments and registers the editor module. If a project
 * directory is given, it opens that project and then registers each named plugin class with the
 * project's scripting.
 */
package ixledex.editor;

import app.AppContext;
import app.Action;
import app.ApplicationOptions;
import app.CommandLineParser;
import app.DefaultRenderer;
import app.LaunchSettings;
import app.ValidCallback;

import com.ixledex.io.log.Log;

import java.io.File;

public class WorldEditorApp {

	public static void main(String[] argv) {
		LaunchSettings args = CommandLineParser.parseArgs(argv);
		// The parsed arguments configure the application options before any module is added.
		AppContext context = DefaultRenderer.createApplication(new ApplicationOptions(args));
		registerEditor(context, args);
	}

	private static void registerEditor(AppContext context, LaunchSettings args) {
		// The module is added before it is started; the start action receives the constructed
		// editor.
		context.addModule(BonzaiEditor.class);
		context.startModule(BonzaiEditor.class, (Action<BonzaiEditor>) v -> {
			if (args.projectPath != null) {
				File path = new File(args.projectPath);
				// A path that is missing or is not a directory is silently skipped.
				if (path.isDirectory()) {
					v.getHistory().openProjectFile(path, new ValidCallback() {
						private void loadClasses(Project h) {
							for (String className : args.plugins) {
								// Each plugin class is loaded separately, so a failing class is
								// logged and the rest are still registered.
								try {
									Class<?> clazz = Class.forName(className);
									h.getScripting().register(clazz);
								} catch (Throwable t) {
									Log.printStack(t);
								}
							}
						}

						@Override
						public final void onValid(Object project) {
							Project h = (Project) project;
							loadClasses(h);
						}
					});
				}
			}
		});
	}
}
