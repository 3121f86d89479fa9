/*
 * Owns named MultiSurface objects, keyed by surface name in creation order. createSurface gives
 * each new surface a name made from this material's name and the key, and throws if the key is
 * already used. destroySurface and destroy remove surfaces from the map and destroy each one.
 */
package com.ixledex.effects.utils;

import com.ixledex.model.asset.AssetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MultiMaterial {
	
	private final AssetManager assetManager;
	private final String name;
	private final HashMap<String, MultiSurface> surfaces;
	
	public MultiMaterial(AssetManager assetManager, String name) {
		super();
		
		this.assetManager = assetManager;
		this.name = name;
		// The linked map keeps creation order, which getSurface(int) relies on for indexing.
		this.surfaces = new LinkedHashMap<String, MultiSurface>();
	}
	
	// ---------------- //
	
	public void destroy() {
		while (!surfaces.isEmpty()) {
			// Takes the first remaining key each round, because removing entries while iterating
			// the key set would break that iteration.
			this.destroySurface(this.surfaces.keySet().iterator().next());
		}
	}
	
	// ---------------- //
	
	public String getName() {
		return this.name;
	}
	
	public int getNumSurfaces() {
		return this.surfaces.size();
	}
	
	public MultiSurface getSurface(int index) {
		// Copies all values into a new list on each call, and an out-of-range index throws.
		return new ArrayList<MultiSurface>(this.surfaces.values()).get(index);
	}
	
	public MultiSurface getSurface(String name) {
		return this.surfaces.get(name);
	}
	
	public MultiSurface getSurfaceDefault() {
		return this.getSurface("surface");
	}
	
	// ---------------- //
	
	public MultiSurface createSurfaceDefault() {
		return this.createSurface("surface");
	}
	
	public MultiSurface createSurface(String name) {
		if (this.getSurface(name)==null) {
			MultiSurface ret = new MultiSurface(this.assetManager, this.name + "@" + name);
			this.surfaces.put(name, ret);
			return ret;
		} else {
			// A duplicate name throws rather than replacing or returning the existing surface.
			throw new IllegalStateException();
		}
	}
	
	public boolean destroySurface(String name) {
		MultiSurface surface;
		if ((surface=this.surfaces.remove(name))!=null) {
			surface.destroy();
		}
		// True only when a surface existed under that name.
		return surface!=null;
	}
	
	// ---------------- //
	
}
