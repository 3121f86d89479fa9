/*
 * Keeps an ordered list of MaterialPass objects that share one asset manager and base name.
 * createPass appends a new pass, removePass destroys one pass and drops it, and destroy removes
 * passes from last to first until none remain.
 */
package com.ixledex.effects.utils;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

public class MultiSurface {
	
	private final AssetManager assetManager;
	private final String name;
	private final Array<MaterialPass> passes;
	
	protected MultiSurface(AssetManager assetManager, String name) {
		super();
		
		this.assetManager = assetManager;
		// The hash code suffix tells apart surfaces created with the same name.
		this.name = name + "@" + this.hashCode();
		this.passes = new Array<MaterialPass>();
	}
	
	// ---------------- //
	
	public void destroy() {
		while (!passes.isEmpty()) {
			this.removePass(this.passes.get(this.passes.size()-1));
		}
	}
	
	// ---------------- //
	
	public int getNumPasses() {
		return this.passes.size();
	}
	
	public MaterialPass getPass(int index) {
		return this.passes.get(index);
	}
	
	// ---------------- //
	
	public boolean removePass(MaterialPass pass) {
		// A pass not held in this list is neither destroyed nor removed, and false is returned.
		if (this.passes.contains(pass)) {
			pass.destroy();
			this.passes.remove(pass);
			return true;
		}
		return false;
	}
	
	public MaterialPass createPass() {
		final MaterialPass pass;
		pass = new MaterialPass(this.assetManager, this.name);
		this.passes.add(pass);
		return pass;
	}
	
	// ---------------- //
	
}
