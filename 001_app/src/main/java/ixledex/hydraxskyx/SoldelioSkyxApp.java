package ixledex.hydraxskyx;

import app.AppFactory;
import app.ArgumentParser;
import app.SceneApp;

/**
 * Entry point for launcher
 */
public class SoldelioSkyxApp
{

	public static void main(String[] args)
	{

		// Modules must be loaded into the registry before start, which throws on a second call.
		SceneApp app = AppFactory.create(ArgumentParser.parseArgs(args));
		app.loadModule(SoldelioSkyxModule.class);
		// An empty callback; start queues loading and returns at once.
		app.start(SoldelioSkyxModule.class, module -> {});
	}

	private static void launchModule(SceneApp app)
	{
		app.loadModule(SoldelioSkyxModule.class);
		app.start(SoldelioSkyxModule.class, module -> {});
	}
}
