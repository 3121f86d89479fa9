/*
 * Keeps a model's build options by name together with string-keyed lookup tables, and defines the
 * key formats those tables use. Geometry identifies one geometry by mesh-list index, a
 * slash-joined mesh path and a geometry number, and converts between that identity and the model's
 * GeometryData. MaterialProperty builds and parses group/property keys, and packs texture maps
 * into semicolon-separated values. Slashes and semicolons inside names are swapped for fixed
 * tokens before joining and swapped back after splitting.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.TagUtil;
import com.ixledex.material.Map;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.util.TreeMap;
import java.util.TreeSet;

public final class ModelBuildOptionsSet {
	// Separators that occur inside names are escaped so that keys can be split safely.
	private static final String SLASH = "/";
	/**
	 * A name that already contains one of these token texts is turned into a real separator when
	 * it is decoded.
	 */
	private static final String ENCODED_SLASH = "<2215>";
	private static final String SEMICOLON = ";";
	private static final String ENCODED_SEMICOLON = "<3b>";

	private static String encodeSlash(String s) {
		return s.replace(SLASH, ENCODED_SLASH);
	}

	private static String decodeSlash(String s) {
		return s.replace(ENCODED_SLASH, SLASH);
	}

	private static String escapeSemicolon(String s) {
		return s.replace(SEMICOLON, ENCODED_SEMICOLON);
	}

	private static String unescapeSemicolon(String s) {
		return s.replace(ENCODED_SEMICOLON, SEMICOLON);
	}

	/**
	 * Ordering and equality both use the toString text, so a TreeMap sorts geometries by that text
	 * and not numerically.
	 */
	public final static class Geometry implements Comparable {
		public final int index;
		private String name;
		private int geometryIndex;

		/**
		 * The path is kept in the encoded form that pathOf returns: segments are joined by "/" and
		 * any slash inside a mesh name is replaced.
		 */
		public Geometry(int index, String path, int geometryIndex) {
			this.index = index;
			this.name = path;
			this.geometryIndex = geometryIndex;
		}

		@Override
		public final String toString() {
			// Unlike toKey, this shows the path decoded.
			return TagUtil.writeInt(index) + "/" + decodeSlash(name) + "/" + TagUtil.writeInt(geometryIndex);
		}

		private int comparePath(Geometry o) {
			return toString().compareTo(o.toString());
		}

		@Override
		public final int hashCode() {
			// Each field is mixed into a long, and then the high half is folded into the low half;
			// for example, index 2 turns the starting 1 into 1 + (31 + 2) = 34 before the name is
			// added.
			long hash = 1;
			hash += 31 * hash + index;
			hash += 31 * hash + name.hashCode();
			hash += 31 * hash + geometryIndex;
			return (int) (hash ^ (hash >> 32));
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;

			// Comparing the same text that compareTo uses keeps equals consistent with the tree
			// ordering.
			return this.toString().equals(obj.toString());
		}

		/**
		 * Searches each top-level mesh of list index, depth first, for the target. findMeshPath
		 * collects the names below the root from the target upward, and the root's own name is
		 * added last. For example, root A, child B and target C give the sequence C, B, A and the
		 * path "A/B/C". Returns null when the mesh is not found.
		 */
		public static String pathOf(Model model, int index, Mesh mesh) {
			Array<String> sequence = new Array<String>();

			for (Mesh m : model.getMeshes(index)) {
				if (findMeshPath(sequence, m, mesh)) {
					sequence.add(m.name);
					break;
				}
			}

			if (sequence.isEmpty())
				return null;

			boolean isFirst = true;
			String name = null;
			// Walks the sequence backwards so the root comes first; each name is encoded before
			// joining, so a name containing "/" stays one segment.
			for (int i = sequence.size() - 1; i >= 0; i--) {
				if (isFirst)
					name = encodeSlash(sequence.get(i));
				else
					name = name + "/" + encodeSlash(sequence.get(i));

				isFirst = false;
			}

			return name;
		}

		/**
		 * Matches by identity (==). On success, each level appends the child it descended into, so
		 * the deepest name is added first.
		 */
		private static boolean findMeshPath(Array<String> seq, Mesh current, Mesh mesh) {
			if (current == mesh)
				return true;

			for (Mesh m : current.getChilds())
				if (findMeshPath(seq, m, mesh)) {
					seq.add(m.name);
					return true;
				}

			return false;
		}

		/**
		 * Reverses pathOf by splitting the stored path on "/", decoding each segment, matching the
		 * first against top-level mesh names and the rest against children. Top-level meshes with
		 * the same name are tried in turn until one yields the whole path. Returns null when no
		 * mesh matches or geometryIndex is not below the mesh's geometry count.
		 */
		public final GeometryData resolve(Model model) {
			String[] elements = name.split("/");
			for (int i = 0; i < elements.length; i++)
				elements[i] = decodeSlash(elements[i]);

			Mesh mesh = null;
			for (Mesh m : model.getMeshes(index))
				if (elements[0].equals(m.name) && (mesh = findChild(m, elements, 1)) != null)
					break;

			if (mesh == null)
				return null;

			if (geometryIndex >= mesh.getNumGeometries())
				return null;

			return mesh.getGeometries().get(geometryIndex);
		}

		/**
		 * Here index is a position in elements and hides the field of the same name; the first
		 * child whose name matches and whose subtree matches the remaining segments is returned.
		 */
		private Mesh findChild(Mesh mesh, String[] elements, int index) {
			if (index >= elements.length)
				return mesh;

			for (Mesh m : mesh.getChilds()) {
				Mesh check;
				if (!elements[index].equals(m.name) || (check = findChild(m, elements, index + 1)) == null)
					continue;
				return check;
			}

			return null;
		}

		/**
		 * Keeps the path encoded so that parse can split at the first and last "/" and get the
		 * middle back intact, even when the path has several segments.
		 */
		public final String toKey() {
			return TagUtil.writeInt(index) + "/" + name + "/" + TagUtil.writeInt(geometryIndex);
		}

		/**
		 * Everything before the first "/" is the index and everything after the last "/" is the
		 * geometry number. A key with fewer than two slashes makes substring throw
		 * StringIndexOutOfBoundsException.
		 */
		public static Geometry parse(String key) {
			int pos = key.indexOf(SLASH);
			int fss = key.lastIndexOf(SLASH);
			int index = ParserUtils.parseInt(key.substring(0, pos));
			String path = key.substring(pos + 1, fss);
			int geometryIndex = ParserUtils.parseInt(key.substring(fss + 1));

			return new Geometry(index, path, geometryIndex);
		}

		@Override
		public final int compareTo(Object o) {
			return this.comparePath((Geometry) o);
		}
	}

	/**
	 * Ordered only by name through ParserUtils.compare and the type is ignored, so a TreeSet keeps
	 * one key per name whatever its type.
	 */
	public final static class TextureMapKey implements Comparable {
		public final Map.MapType type;
		public String name;

		public TextureMapKey(Map.MapType type, String name) {
			this.type = type;
			this.name = name;
		}

		private int compareName(TextureMapKey o) {
			return ParserUtils.compare(name, o.name);
		}

		@Override
		public final int compareTo(Object o) {
			return ParserUtils.compare(name, ((TextureMapKey) o).name);
		}
	}

	/**
	 * Build options keyed by the name that getAsset and getOptions look up; a name not present
	 * yields null.
	 */
	public final TreeMap<String, ModelBuildOptions> assets = new TreeMap<String, ModelBuildOptions>();
	/**
	 * Keyed by Geometry, so the entries follow Geometry.compareTo.
	 */
	public final TreeMap<Geometry, String> meshPaths = new TreeMap<Geometry, String>();

	public final TreeMap<String, String> textureNames = new TreeMap<String, String>();
	public final TreeMap<String, String> aliases = new TreeMap<String, String>();

	/**
	 * For each key, the texture map keys that use it, kept sorted and unique by name.
	 */
	public final TreeMap<String, TreeSet<TextureMapKey>> usages = new TreeMap<String, TreeSet<TextureMapKey>>();

	public final ModelBuildOptions getAsset(String name) {
		return assets.get(name);
	}

	/** Same as getAsset: the build options of one platform. */
	public final ModelBuildOptions getOptions(String platform) {
		return getAsset(platform);
	}

	private static String escapeSemicolonValue(String s) {
		return s.replace(SEMICOLON, ENCODED_SEMICOLON);
	}

	private static String unescapeSemicolonValue(String s) {
		return s.replace(ENCODED_SEMICOLON, SEMICOLON);
	}

	public enum MaterialProperty {
		ambient,
		diffuse,
		emission,
		specular,
		shininess,
		transparency,
		twoSided,
		receiveLight,
		forceAlphaTest,
		useDiffuseAlpha,
		map;

		/**
		 * The group's slashes are encoded, so the first "/" in the key is always the
		 * group/property separator that parseGroup and parseProperty split on.
		 */
		public final String toPath(String name) {
			return encodeSlash(name) + "/" + this.name();
		}

		/**
		 * A key without "/" makes substring throw, because indexOf returns -1.
		 */
		public static String parseGroup(String key) {
			return decodeSlash(key.substring(0, key.indexOf(SLASH)));
		}

		public static MaterialProperty parseProperty(String key) {
			// valueOf throws IllegalArgumentException when the text after the first "/" is not a
			// property name. A map key names its map type after a second "/".
			return valueOf(key.split(SLASH)[1]);
		}

		/**
		 * Without a map or texture name the value is the bare type name. Otherwise it has six
		 * ";"-separated fields: type, escaped texture name, u and v tiling, then u and v offset.
		 */
		public static String encodeMap(Map.MapType type, Map map) {
			if (map == null || map.getTextureName() == null)
				return type.name();

			return type.name() + ";" +
					escapeSemicolonValue(map.getTextureName()) + ";" +
					TagUtil.writeFloat(map.uTile) + ";" +
					TagUtil.writeFloat(map.vTile) + ";" +
					TagUtil.writeFloat(map.uOffset) + ";" +
					TagUtil.writeFloat(map.vOffset);
		}

		/**
		 * Only a six-field value restores the texture, tiling and offsets; any other count gives a
		 * map of the bare type. split drops trailing empties, so length 0 happens only for a value
		 * made of semicolons alone. An empty string splits to one empty field, which valueOf
		 * rejects.
		 */
		public static Map decodeMap(AssetManager assets, String val) {
			String[] arr = val.split(SEMICOLON);
			if (arr.length == 0)
				return null;

			Map map = new Map(Map.MapType.valueOf(arr[0]));

			if (arr.length == 6) {
				map.setTexture(assets, unescapeSemicolonValue(arr[1]));
				map.uTile = ParserUtils.parseFloat(arr[2]);
				map.vTile = ParserUtils.parseFloat(arr[3]);
				map.uOffset = ParserUtils.parseFloat(arr[4]);
				map.vOffset = ParserUtils.parseFloat(arr[5]);
			}

			return map;
		}
	}

	public ModelBuildOptionsSet() {

	}
}
