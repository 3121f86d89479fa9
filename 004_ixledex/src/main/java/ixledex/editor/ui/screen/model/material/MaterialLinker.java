package ixledex.editor.ui.screen.model.material;

import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.ModelBuildOptionsSet.Geometry;

import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the link state for one model: geometry to material connections, and repository standard
 * materials to library assignments. Any edit sets the dirty flag.
 */
final class MaterialLinker {
	private final ModelMaterialScreen screen;
	final ModelAsset2 model;
	
	private final MaterialLinkListener listener;
	
	final Array<Geometry> geometries;
	/**
	 * Values are either a standard material name as a String or some other object; only Strings
	 * are treated as standard names by the add button.
	 */
	final HashMap<Geometry, Object> assignments;
	/** List of material assets available in repo. */
	private final Array<MaterialStandard> repoMaterials;
	/** List of material assets available in the library */
	private final Array<MaterialStandard> libraryMaterials;
	/** Currently selected geometry. */
	private Geometry selectedGeometry;
	/** True if a panel refresh is pending. */
	private boolean pendingRefresh;
	/** True if an edit has occurred. */
	private boolean dirty;
	
	public MaterialLinker(
		final ModelMaterialScreen screen, final ModelAsset2 model,
		final MaterialLinkListener listener, final boolean pendingRefresh,
		final Array<Geometry> geometries, final HashMap<Geometry, Object> assignments,
		final Array<MaterialStandard> repoMaterials, final Array<MaterialStandard> libraryMaterials)
	{
		this.screen = screen;
		this.model = model;
		this.listener = listener;
		
		this.geometries = geometries;
		this.assignments = assignments;
		this.repoMaterials = repoMaterials;
		this.libraryMaterials = libraryMaterials;
		
		this.pendingRefresh = pendingRefresh;
		selectedGeometry = null;
		dirty = false;
	}
	
	public final void releaseAssets() {
		for (MaterialStandard s : repoMaterials) {
			s.unreferenceAssets();
		}
	}
	
	/**
	 * Load 'key -> MaterialPlatformAsset' mappings from the model.
	 * @param target
	 */
	public final void loadMaterials(final Map<Geometry, MaterialPlatformAsset> target) {
		// The target is cleared first, so it ends up holding exactly the model's current geometry
		// assignments.
		target.clear();
		
		for (final Map.Entry<Geometry, String> assignment : model.getConfig().meshPaths.entrySet()) {
			final String materialId;
			MaterialPlatformAsset asset;
			asset = null;
			if ((materialId = assignment.getValue()) != null) {
				asset = screen.getEditor().findGameObject(materialId);
			}
			target.put(assignment.getKey(), asset);
		}
	}
	
	/**
	 * Attach a material asset/platform to a geometry.
	 * @param key
	 * @param asset may be null, but connection will be removed.
	 */
	public final void connect(final Geometry key, final MaterialPlatformAsset asset) {
		beginEdit();
		
		final Map<Geometry, String> assignments;
		assignments = model.getConfig().meshPaths;
		if (asset != null) {
			// Map.put returns the previous path; listeners are only notified when it actually
			// differed, yet the edit still counts as dirty.
			if (Objects.equals(assignments.put(key, asset.getPath()), asset.getPath()) == false) {
				notifyChanged(); // Marked changed
				listener.onConnectChange(key, asset);
			}
		} else {
			if (assignments.remove(key) != null) {
				notifyChanged(); // Marked changed
				listener.onConnectChange(key, asset);
			}
		}
	}
	
	///
	/// Geometry selection state.
	///
	
	/**
	 * Get the currently selected geometry.
	 * @return null if nothing is selected.
	 */
	public final Geometry getSelectedGeometry() {
		return selectedGeometry;
	}
	
	/**
	 * Deselect a specific geometry.
	 * @param key
	 * @return true if the geometry is deselected.
	 */
	public final boolean deselectGeometry(final Geometry key) {
		final boolean matched;
		// Only clears the selection when this key is the one selected, so losing focus on a stale
		// row leaves another row's selection intact.
		if ((matched = Objects.equals(selectedGeometry, key)) == true) {
			selectedGeometry = null;
			listener.onSelectGeometryChange(selectedGeometry);
		}
		
		return matched;
	}
	
	/**
	 * Select a geometry.
	 * @param key
	 * @return true if the selection was changed.
	 */
	public final boolean selectGeometry(final Geometry key) {
		final boolean changed;
		if ((changed = !Objects.equals(selectedGeometry, key)) == true) {
			selectedGeometry = key;
			listener.onSelectGeometryChange(selectedGeometry);
		}
		
		return changed;
	}
	
	/// Standard materials <=> Platform materials.
	
	/**
	 * Get the name of the assigned asset.
	 * 
	 * @param material
	 * @return name (model reference if not null).
	 */
	public final String getAssignedName(final MaterialStandard material) {
		final String name;
		name = material.getName();
		// Null means no library material is assigned to this standard name.
		return model.getConfig().aliases.get(name);
	}
	
	/** Assign an asset to a repository material.
	 * 
	 * @param material Repository material.
	 * @param assignment Platform asset.
	 */
	public final void assign(final MaterialStandard material, final String assignment) {
		// Only apply if the assignment has changed.
		if (Objects.equals(getAssignedName(material), assignment) == false) {
			beginEdit();
			// Copy the material if necessary
			final String name;
			MaterialStandard other;
			name = material.getName();
			final Map<String, String> links;
			links = model.getConfig().aliases;
			if (assignment != null) {
				// A standard material cannot be assigned to itself.
				if (Objects.equals(name, assignment) == true) {
					throw new IllegalArgumentException();
				}
				// Assigning copies from the library material; unassigning restores values from the
				// repository material of the same name.
				other = findLibraryStandard(assignment);
				links.put(name, assignment);
				notifyChanged();
			} else {
				other = findRepoStandard(name);
				links.remove(name);
				notifyChanged();
			}
			// Copy all values from other
			copySurface(material, other);
		}
	}
	
	/**
	 * Always copies the repository values back, even when nothing was assigned.
	 */
	public final void restoreDefault(final MaterialStandard material) {
		if (getAssignedName(material) != null) {
			assign(material, null);
		}
		final MaterialStandard from;
		from = findRepoStandard(material.getName());
		copySurface(material, from);
	}
	
	/** Copy contents of one surface to another.
	 * 
	 * @param material
	 * @param other
	 */
	private void copySurface(final MaterialStandard material, final MaterialStandard other) {
		final SurfaceStandard src;
		src = other.getSurfaceDefault();
		final SurfaceStandard dst = material.getSurfaceDefault();
		dst.getMapList().set(src.getMapList());
		dst.ambient.set(src.ambient);
		dst.diffuse.set(src.diffuse);
		dst.specular.set(src.specular);
		dst.emission.set(src.emission);
		
		dst.setTransparency(src.getTransparency());
		dst.setShininess(src.getShininess());
		dst.setUseDiffuseAlpha(src.isUseDiffuseAlpha());
		dst.setForceAlphaTest(src.isForceAlphaTest());
		dst.setReceiveLight(src.isReceiveLight());
		dst.setTwoSided(src.isTwoSided());
	}
	
	public final void markPending() {
		beginEdit();
	}
	
	/**
	 * Update repository values of assigned platform materials.
	 * @param material
	 */
	public final void refreshAssigned(final MaterialStandard material) {
		// If any assignments match the material name, then change the source material.
		for (final Map.Entry<String, String> e : model.getConfig().aliases.entrySet()) {
			final String key, value;
			key = e.getKey();
			value = e.getValue();
			if (Objects.equals(material.getName(), value)) {
				final MaterialStandard repository;
				repository = findLibraryStandard(key);
				copySurface(repository, material);
			}
		}
	}
	
	/**
	 * Find material-repository material.
	 * 
	 * @param name
	 * @return
	 */
	public final MaterialStandard findRepoStandard(final String name) {
		for (final MaterialStandard m : repoMaterials) {
			// Name must be non-null. The first match wins and null is returned when nothing
			// matches.
			if (name.equals(m.getName()))
				return m;
		}
		return null;
	}
	
	/**
	 * Find material-library material.
	 * 
	 * @param name
	 * @return
	 */
	private MaterialStandard findLibraryStandard(final String name) {
		for (final MaterialStandard m : libraryMaterials) {
			if (name.equals(m.getName()))
				return m;
		}
		return null;
	}
	
	///
	/// Invalidate asset
	///
	
	/**
	 * Notify the model the data has changed.
	 */
	private void notifyChanged() {
		// Passes an empty list together with true.
		model.invalidate(new Array<String>(), true);
	}
	
	///
	/// Dirty flag.
	///
	
	public final boolean isDirty() {
		return dirty;
	}
	
	///
	/// Pending refresh.
	///
	
	private void beginEdit() {
		// The first edit after creation with pendingRefresh clears the editor selection once.
		dirty = true;
		if (pendingRefresh == true) {
			pendingRefresh = false;
			screen.getEditor().clearSelection();
		}
	}
	
	/**
	 * Notified when a link or the geometry selection changes.
	 */
	interface MaterialLinkListener {
		public void onConnectChange(Geometry selectedGeometry, MaterialPlatformAsset newMaterial);
		
		public void onSelectGeometryChange(Geometry selectedGeometry);
	}
}
