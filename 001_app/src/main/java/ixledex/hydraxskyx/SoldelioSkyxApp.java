/*
 * Launcher entry point. It builds the application from the parsed command-line options, then adds
 * and starts the SoldeLio/SkyX module with an empty launch callback.
 */
package ixledex.hydraxskyx;

import app.AppContext;
import app.ApplicationOptions;
import app.CommandLineParser;
import app.DefaultRenderer;

/**
 * Entry point for launcher
 */
public class SoldelioSkyxApp
{

	public static void main(String[] args)
	{

		AppContext app = DefaultRenderer.createApplication(new ApplicationOptions(CommandLineParser.parseArgs(args)));
		app.addModule(SoldelioSkyxModule.class);
		app.startModule(SoldelioSkyxModule.class, module -> {});
	}

	/**
	 * Repeats main's add-then-start steps on an existing context.
	 */
	private static void launchModule(AppContext app)
	{
		app.addModule(SoldelioSkyxModule.class);
		app.startModule(SoldelioSkyxModule.class, module -> {});
	}
}
