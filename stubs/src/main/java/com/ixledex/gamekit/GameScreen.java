// Stand-in for the engine's com.ixledex.gamekit.GameScreen: one screen (level) of a game: its scene graph, physics
// world and asset managers, filled by its loader.
package com.ixledex.gamekit;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.physics.PhysicWorld;

import java.io.IOException;

public class GameScreen
{
    private final String name;
    private final ILoader<GameScreen> loader;
    private final GameObject sceneGraph = new GameObject();
    private final PhysicWorld physic = new PhysicWorld();
    private final AssetManager assets = AssetManager.create(true);
    private final AssetManager uiAssets = AssetManager.create(true);
    private boolean loaded;

    public GameScreen(String name, ILoader<GameScreen> loader)
    {
        this.name = name;
        this.loader = loader;
        sceneGraph.setName(name);
    }

    public String getName()
    {
        return name;
    }

    public GameObject getSceneGraph()
    {
        return sceneGraph;
    }

    public PhysicWorld getPhysic()
    {
        return physic;
    }

    public AssetManager getAssets()
    {
        return assets;
    }

    public AssetManager getUiAssets()
    {
        return uiAssets;
    }

    /** Whether the renderer sorts its draw packets (by material and depth). */
    public boolean isRendererSortPackets()
    {
        return true;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /** Runs the loader once. */
    public void load() throws IOException
    {
        if (loaded) return;
        loaded = true;
        loader.load(this);
    }
}
