/*
 * Lists the model file formats the importer knows and keeps static state: the file filters built
 * from that list and which filter is selected. buildFilters must run before getFilters,
 * getSelectedFilter or setSelectedFilter, because filters starts null. The list holds one
 * FormatFilter per table entry in table order, then a final combined filter that accepts every
 * listed extension except the wildcard. A selected index survives a rebuild while it is still in
 * range; otherwise it falls back to that combined filter.
 */
package ixledex.tool.ui.importer;

import app.ModelImportInfo;
import app.UiStrings;

import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.File;
import java.util.function.Predicate;

final class ModelFormat {
	/**
	 * Order here sets the order of the filter list. Entries with a secondary extension pair a
	 * model file with a companion type, e.g. md5mesh with md5anim. The "*" entry matches any file
	 * in its own filter but is skipped by the combined filter.
	 */
	public static final ModelFormat[] formats = {
			new ModelFormat("3DS - Autodesk 3D Studio Max", "3ds", null, null, true, true, 0, false, false, false, null),
			new ModelFormat("AC3D - Inivis AC3D", "ac", null, null, true, false, 0, false, false, false, null),
			new ModelFormat("ASE - Autodesk", "ase", null, null, true, false, 0, false, false, false, null),
			new ModelFormat("BVH - Biovision Hierarchy", "bvh", null, null, true, true, 0, false, false, false, null),
			new ModelFormat("DAE - Collada", "dae", null, null, true, true, 0, false, false, false, null),
			new ModelFormat("FBX - Autodesk", "fbx", null, null, true, true, 0, false, false, false, null),
			new ModelFormat("JMF - Bonzai Engine model", "jmf", "JAF - Bonzai Engine animation", "jaf", false, false, 32, false, false, true, UiStrings.jmfImportInfo),
			new ModelFormat("JMA - Bonzai Engine model bundle", "jma", null, null, false, false, 0, false, false, true, UiStrings.jmaImportInfo),
			new ModelFormat("KMZ - Google Earth Models", "kmz", null, null, true, false, 0, false, false, false, null),
			new ModelFormat("LWO - Lightwave", "lwo", "LWS", "lws", true, false, 1, false, false, false, null),
			new ModelFormat("MD2 - ID Software/Quake", "md2", null, null, true, true, 0, true, false, false, null),
			new ModelFormat("MD3 - ID Software/Quake", "md3", null, null, true, true, 0, false, false, false, null),
			new ModelFormat("MD5 - ID Software/Quake", "md5mesh", "MD5 Animation", "md5anim", true, false, 64, false, false, false, null),
			new ModelFormat("MDL7 - 3D Gamestudio", "mdl", null, null, true, true, 0, false, false, false, null),
			new ModelFormat("MS3D - Milkshape 3D", "ms3d", null, null, true, true, 0, false, false, false, null),
			new ModelFormat("OBJ - Alias/Wavefront", "obj", null, null, true, false, 0, false, false, false, null),
			new ModelFormat("OSGJS - OpenSceneGraph JS", "osgjs", null, null, true, false, 0, false, false, false, null),
			new ModelFormat("STL - Stereolithography", "stl", null, null, true, false, 0, false, false, false, null),
			new ModelFormat("X3D - Web3D", "x3d", null, null, true, false, 0, false, false, false, null),
			new ModelFormat("* - Heightmap image", "*", null, null, true, false, 0, true, true, false, null),
	};

	/**
	 * Its extension is empty, so its FormatFilter would accept only directories and names ending
	 * in a bare dot.
	 */
	public static final ModelFormat emptyFormat = new ModelFormat("", "", null, null, true, false, 0, false, false, false, null);

	/**
	 * -1 means nothing chosen yet; buildFilters then moves it to the last index, which is the
	 * combined filter.
	 */
	private static int selectedIndex = -1;
	private static Array<Predicate<File>> filters = null;		// list of filters in the same order as {@link formats}


	static void buildFilters () {
		Array<Predicate<File>> f = new Array<>();

		for (ModelFormat format : formats)
			f.add(createFilter(format));


		// main filter accepting any supported file format
		f.add(new Predicate<File> () {
			@Override
			public String toString () {
				// Joins the lowercased extensions with commas, e.g. "3ds,ac,ase,…", skipping "*",
				// and passes the result to the localized supportedModels text.
				String r = "";

				for (ModelFormat i : formats) {
					if (i.extension.equals("*"))
						continue;

					if (r.length() > 0)
						r += ",";

					r += i.extension.toLowerCase();
				}

				return UiStrings.supportedModels.a(r);
			}


			private boolean matchesFile (File f) {
				if (f.isDirectory())
					return true;

				// Takes the extension through Stream.getExtension instead of the endsWith check in
				// FormatFilter. It is compared, ignoring case, with each non-wildcard format.
				String ext = new Stream(f.getName()).getExtension();

				for (ModelFormat i : formats) {
					if (i.extension.equals("*"))
						continue;

					if (ext.equalsIgnoreCase(i.extension))
						return true;
				}


				return false;
			}


			@Override
			public boolean test(File input) {
				return matchesFile(input);
			}
		});

		// With 20 formats the list has 21 entries, so a new or out-of-range index becomes 20, the
		// combined filter.
		filters = f;
		if (selectedIndex < 0 || selectedIndex >= filters.size())
			selectedIndex = filters.size() - 1;
	}

	static Array<Predicate<File>> getFilters () {
		return filters;
	}

	static Predicate<File> getSelectedFilter () {
		// Fails with a NullPointerException if buildFilters has not run yet.
		return filters.get(selectedIndex);
	}

	static void setSelectedFilter (Predicate<File> filter) {
		// A negative indexOf result, as for a filter not in the list, is clamped to 0. That
		// selects the first format (3DS), not the combined filter.
		selectedIndex = MathFunc.max(filters.indexOf(filter), 0);
	}

	static Predicate<File> createFilter (ModelFormat format) {
		return new FormatFilter(format);
	}


	private ModelFormat (String description, String extension, String secondaryDescription, String secondaryExtension, boolean importable, boolean exportable,
			int flags, boolean invertV, boolean hasMaterials, boolean isBundle, ModelImportInfo importInfo) {
		this.description = description;
		this.extension = extension;
		this.secondaryDescription = secondaryDescription;
		this.secondaryExtension = secondaryExtension;
		this.importable = importable;
		this.exportable = exportable;
		this.invertV = invertV;
		this.flags = flags;
		this.hasMaterials = hasMaterials;
		this.isBundle = isBundle;
		this.importInfo = importInfo;
	}


	/**
	 * Returned by FormatFilter.toString as the filter's text.
	 */
	final String description;

	public final String extension;
	private final String secondaryDescription;
	public final String secondaryExtension;
	public final boolean importable;
	public final boolean exportable;

	public final int flags;

	public final boolean hasMaterials;

	public final boolean invertV;
	public final boolean isBundle;
	public final ModelImportInfo importInfo;
}
