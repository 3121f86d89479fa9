/*
 * Describes the model formats the editor knows and builds the file-chooser filters for them. A
 * static table holds one entry per format with its read and write abilities and import hints.
 * initFilters must run before getFilters or getSelectedFilter, because the filters list stays null
 * until then. It builds one extension-matching filter per table entry and adds a final all-formats
 * filter. The selected filter is stored as an index into that list, which is shared static state
 * across callers.
 */
package ixledex.tool.ui.importer;

import app.Strings;
import app.Translatable;

import com.ixledex.io.Stream;
import com.ixledex.util.Array;

import java.io.File;
import java.util.function.Predicate;

/** Provides information about formats supported by the editor. */
public final class ModelFormat {
	/** An array that provides information about formats supported by the editor. */
	public static final ModelFormat[] formats = {
		new ModelFormat("3DS - Autodesk 3D Studio Max", "3ds", null, null, true, true, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("AC3D - Inivis AC3D", "ac", null, null, true, false, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("ASE - Autodesk", "ase", null, null, true, false, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("BVH - Biovision Hierarchy", "bvh", null, null, true, true, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("DAE - Collada", "dae", null, null, true, true, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("FBX - Autodesk", "fbx", null, null, true, true, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("JMF - Bonzai Engine model", "jmf", "JAF - Bonzai Engine animation", "jaf", false, false, 32, false, false, true, Strings.jmfImportInfo), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		new ModelFormat("JMA - Bonzai Engine model bundle", "jma", null, null, false, false, 0, false, false, true, Strings.jmaImportInfo), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("KMZ - Google Earth Models", "kmz", null, null, true, false, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("LWO - Lightwave", "lwo", "LWS", "lws", true, false, 1, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		new ModelFormat("MD2 - ID Software/Quake", "md2", null, null, true, true, 0, true, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("MD3 - ID Software/Quake", "md3", null, null, true, true, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("MD5 - ID Software/Quake", "md5mesh", "MD5 Animation", "md5anim", true, false, 64, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		new ModelFormat("MDL7 - 3D Gamestudio", "mdl", null, null, true, true, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("MS3D - Milkshape 3D", "ms3d", null, null, true, true, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("OBJ - Alias/Wavefront", "obj", null, null, true, false, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("OSGJS - OpenSceneGraph JS", "osgjs", null, null, true, false, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("STL - Stereolithography", "stl", null, null, true, false, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("X3D - Web3D", "x3d", null, null, true, false, 0, false, false, false, null), //$NON-NLS-1$ //$NON-NLS-2$
		new ModelFormat("* - Heightmap image", "*", null, null, true, false, 0, true, true, false, null), //$NON-NLS-1$ //$NON-NLS-2$
	};
	/**
	 * Entry with empty description and extension, readable but not writable, for when no table
	 * format applies.
	 */
	public static final ModelFormat none = new ModelFormat("", "", null, null, true, false, 0, false, false, false, null);

	final String description;
	public final String extension;
	private final String animationDescription;
	public final String animationExtension;
	public final boolean canRead;
	public final boolean canWrite;
	public final int maxBones;
	public final boolean hasTangents;
	public final boolean hasVertexColors;
	public final boolean hasImportInfo;
	public final Translatable importInfo;
	/**
	 * Stays -1 until initFilters clamps it into range.
	 */
	private static int selectedIndex = -1;

	/**
	 * hasVertexColors comes before hasTangents here, unlike the field order. The table's eighth
	 * argument is therefore vertex colors, so MD2 gets vertex colors only and the heightmap entry
	 * gets both.
	 */
	private ModelFormat (
		String description,
		String extension,
		String animationDescription,
		String animationExtension,
		boolean canRead,
		boolean canWrite,
		int maxBones,
		boolean hasVertexColors,
		boolean hasTangents,
		boolean hasImportInfo,
		Translatable importInfo
	) {
		this.description = description;
		this.extension = extension;
		this.animationDescription = animationDescription;
		this.animationExtension = animationExtension;
		this.canRead = canRead;
		this.canWrite = canWrite;
		this.hasVertexColors = hasVertexColors;
		this.maxBones = maxBones;
		this.hasTangents = hasTangents;
		
		this.hasImportInfo = hasImportInfo;
		this.importInfo = importInfo;
	}

	/** Filter accepting directories and files of any listed format except the heightmap entry. */
	private static Predicate<File> createAllFormatsFilter()
	{
		// The predicate is raw, so test takes an Object and casts it to File. Passing anything
		// else throws ClassCastException.
		return new Predicate() {
			@Override public final String toString() {
				String list = "";
				// The heightmap's "*" entry is skipped, so the label lists the 19 real extensions,
				// e.g. "3ds,ac,ase,...,x3d".
				for (ModelFormat m : formats) if (! m.extension.equals("*")) {
					if (list.length() > 0) list = list + ",";
					list = list + m.extension.toLowerCase();
				}
				return Strings.supportedModels.format(list);
			}
									
			// Directories always pass. A file passes when its extension equals any listed
			// extension, ignoring case, so "MODEL.OBJ" matches "obj".
			private boolean accepts(File file) {
				if (file.isDirectory()) return true;
				String name = file.getName();
				String extension = new Stream(name).getExtension();
				for (ModelFormat m : formats) 
					if (! m.extension.equals("*"))
						if (extension.equalsIgnoreCase(m.extension))
							return true;					
				return false;
			}
			
			@Override public final boolean test(Object file) {
				return this.accepts((File)file);
			}
		};
	}
	private static Array<Predicate<File>> filters = null;
	/**
	 * The list order follows the table, so filter i belongs to formats[i]. The all-formats filter
	 * comes last.
	 */
	static void initFilters() {
		Array<Predicate<File>> filt = new Array();
		for (ModelFormat m : formats) {
			Predicate<File> item = createFilter(m);
			filt.add(item);
		}
		Predicate<File> item = createAllFormatsFilter();
		filt.add(item);
		filters = filt;
		// With 20 table entries the list holds 21 filters, indices 0 to 20. An unset (-1) or
		// out-of-range index becomes 20, the all-formats filter, while an in-range earlier choice
		// is kept.
		if (selectedIndex < 0 || selectedIndex >= filters.size())
		{
			selectedIndex = filters.size() - 1;
		}
	}

	static Array<Predicate<File>> getFilters() {
		return filters;
	}

	static Predicate<File> getSelectedFilter() {
		return filters.get(selectedIndex);
	}

	/**
	 * A filter not in the list falls back to index 0, which is the 3DS filter, not the all-formats
	 * one.
	 */
	static void setSelectedFilter(Predicate<File> item) {
		int index = filters.indexOf(item);
		if (index < 0) index = 0;
		selectedIndex = index;
	}
	/**
	 * The chooser label comes from the format's description through toString. Directories always
	 * pass, and files pass only on a case-insensitive match with this one format's extension.
	 */
	static Predicate<File> createFilter(ModelFormat format)
	{
		return new Predicate<File>() {
			@Override public final String toString() {
				return format.description;
			}

			@Override public final boolean test(File file) {
				if (file.isDirectory()) return true;
				String name = file.getName();
				String extension = new Stream(name).getExtension();
				return extension.equalsIgnoreCase(format.extension);
			}
		};
	}
}
