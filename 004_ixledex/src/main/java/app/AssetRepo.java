/*
 * Keeps a project's asset names grouped by kind, plus a list of platform names, and stores them in
 * one repository file per project. Reading goes through parseRepo, which feeds a JSON or XML tag
 * parser into AssetRepoParser. Writing goes through writeRepo, which sorts every list and hands
 * the object to AssetRepoWriter. The bundled flag picks JSON or XML for the file name, the parser
 * and the writer. forEachAsset reads the file, loads each listed asset with the loader for its
 * kind, and passes it to a RepositoryWriter.
 */
package app;

import ixledex.tool.io.FileUtils;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

/**
 * The list of all asset files of a project, they are referenced by the name of their file.
 */
public final class AssetRepo {

    /**
     * Suffixes added to the project's config name; the bundled flag picks which one streamFor
     * uses.
     */
    private static String xmlFileName = "assetrepo.xml";
    private static String jsonFileName = "assetrepo.json";
    /**
     * Written as the version attribute of the root tag.
     */
    private static final int VERSION = 1;

    private String name;
    /**
     * Platform names, written before any asset entries.
     */
    private final Array<String> platforms;
    /**
     * One list per asset kind, each holding bare asset names; the getters return these same lists
     * rather than copies, and the parser fills them that way.
     */
    private final Array<String> models;
    private final Array<String> textures;
    private final Array<String> motionRetargets;
    private final Array<String> splines;
    private final Array<String> retargetInfos;
    private final Array<String> animGraphs;
    private final Array<String> materialGraphs;
    private final Array<String> materials;
    private final Array<String> gameObjects;
    private final Array<String> levels;

/**
 * The constant names are used verbatim as attribute names in written files, and GameObjectAsset's
 * parser uses them too, so renaming one breaks the reading of existing files.
 */
public enum AttrName { name, type, value, version, width, height, model, motion }

	private static boolean streamExists(AssetRepository project) {
		return streamFor(project).exists();
	}

	/**
	 * Returns without doing anything when the repository file is absent. Otherwise it reads the
	 * file, passes the platform names as an array, then loads every listed asset kind by kind and
	 * hands each to the writer. An IOException from any load stops the pass, and assets already
	 * handed over stay handed over.
	 */
	public static void forEachAsset(AssetRepository project, AssetRepository.RepositoryWriter writer) throws IOException {
		if (!streamFor(project).exists()) return;
		AssetRepo repo = parseRepo (streamFor(project), project.isBundled());

		Array<String> platforms = repo.getPlatforms();
		String[] pfs = new String[platforms.size()];
		platforms.toArray(pfs);
		writer.setPlatforms(pfs);

		for (String asset : repo.textures) {
			writer.addModel(asset, TextureDescriptorWriter.load(project, asset));
		}
		for (String asset : repo.models) {
			writer.addPrefab(asset, ModelAsset.load(project, asset));
		}
		for (String asset : repo.retargetInfos) {
			writer.addSpline(RetargetAsset.load(project, asset));
		}
		for (String asset : repo.motionRetargets) {
			writer.addTexture(MotionRetargetAsset.load(project, asset));
		}
		for (String asset : repo.animGraphs) {
			writer.addAnimGraph(AnimGraphAsset.load(project, asset));
		}
		for (String asset : repo.materialGraphs) {
			writer.addMaterial(MaterialGraphAsset.load(project, asset));
		}
		for (String asset : repo.materials) {
			writer.addNode(MaterialAsset.load(project, asset));
		}
		for (String asset : repo.splines) {
			writer.addSplineEntry(SplineAsset.load(project, asset));
		}
		for (String asset : repo.gameObjects) {
			writer.addComponentRef(GameObjectAsset.load(project, asset));
		}
		for (String asset : repo.levels) {
			writer.addComponentSet(LevelAsset.load(project, asset));
		}
	}

/**
 * Every list starts empty; entries come from the parser or from the add methods and live getters.
 */
public AssetRepo(String name) {
		this.name = name;
		platforms = new Array<>();
		models = new Array<>();
		textures = new Array<>();
		motionRetargets = new Array<>();
		splines = new Array<>();
		retargetInfos = new Array<>();
		animGraphs = new Array<>();
		materialGraphs = new Array<>();
		materials = new Array<>();
		gameObjects = new Array<>();
		levels = new Array<>();
	}

	@Override
	public String toString() {
		return name;
	}

	private String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	public void addPlatform(String def) {
		platforms.add(def);
	}

	private Array<String> getPlatforms() {
		return platforms;
	}

	public Array<String> getModels() {
		return models;
	}

	public Array<String> getMotionRetargets() {
		return motionRetargets;
	}

	public Array<String> getTextures() {
		return textures;
	}

	public Array<String> getMaterialGraphs() {
		return materialGraphs;
	}

	public Array<String> getRetargetInfos() {
		return retargetInfos;
	}

	public Array<String> getAnimGraphs() {
		return animGraphs;
	}

	public Array<String> getMaterials() {
		return materials;
	}

	public Array<String> getSplines() {
		return splines;
	}

	public Array<String> getGameObjects() { return gameObjects; }

	public Array<String> getLevels() { return levels; }

	private void sortAll() {
		Collections.sort(platforms);
		Collections.sort(models);
		Collections.sort(textures);
		Collections.sort(motionRetargets);
		Collections.sort(retargetInfos);
		Collections.sort(animGraphs);
		Collections.sort(materialGraphs);
		Collections.sort(materials);
		Collections.sort(splines);
		Collections.sort(gameObjects);
		Collections.sort(levels);
	}

	/**
	 * Builds the repository path in the project root from the config name, a dot and the suffix.
	 * For example, config name "game" gives "game.assetrepo.json" when bundled and
	 * "game.assetrepo.xml" otherwise.
	 */
	public static Stream streamFor(AssetRepository project) {
		return new Stream(project.getRoot().getPath(),
				project.getConfigName() + "." + (project.isBundled() ? jsonFileName : xmlFileName));
	}

	private static void deleteRepo(AssetRepository project) {
		FileUtils.deleteStream(streamFor(project));
	}

	private static AssetRepo readRepo(AssetRepository project) throws IOException {
		return parseRepo(streamFor(project), project.isBundled());
	}

	/**
	 * Parses the whole stream into a fresh AssetRepoParser and closes the stream even if parsing
	 * throws. Returns null when the input held no asset_repository tag, since only that tag
	 * creates the repository.
	 */
	private static AssetRepo parseRepo(Stream stream, boolean json) throws IOException {
    	AssetRepoParser parser = new AssetRepoParser();
    	try {
			if (json) {
				JsonTagParser.parse(parser, stream.open());
			} else {
				XmlTagParser.parse(parser, stream.open());
			}
		} finally {
    		stream.close();
		}
		return parser.getRepo();
	}

	/**
	 * Sorts every list in place first, so the file lists entries in sorted order and this object
	 * also stays sorted afterwards.
	 */
	public void writeRepo(AssetRepository project) throws IOException {
		Collections.sort(platforms);
		Collections.sort(models);
		Collections.sort(textures);
		Collections.sort(motionRetargets);
		Collections.sort(retargetInfos);
		Collections.sort(animGraphs);
		Collections.sort(materialGraphs);
		Collections.sort(materials);
		Collections.sort(splines);
		Collections.sort(gameObjects);
		Collections.sort(levels);

    	// The writer wraps this stream, so the finally block closes the writer before the stream
    	// it writes to.
    	OutputStream stream = streamFor(project).openOut();
    	ITagWriter writer = project.isBundled() ? new JsonWriter(stream) : new XmlWriter(stream);
    	try {
			AssetRepoWriter.writeRepo(writer, this);
		} finally {
    		writer.close();
    		stream.close();
		}
	}

	/**
	 * The constant names are the tag names in the file, so they cannot be renamed without breaking
	 * existing files.
	 */
	private enum TagName {
		asset_repository, platform, asset, id, motion;

		/**
		 * Returns null instead of throwing when a name has no matching constant.
		 */
		static TagName fromName(String name) {
		try {
			return valueOf(name);
		} catch (Throwable th) {
			return null;
		}
	}

	}
	/**
	 * Written as the type attribute of each asset tag and read back with valueOf, so the names
	 * must match exactly; an unknown type in a file makes valueOf throw IllegalArgumentException.
	 */
	private enum AssetType {
		model, texture, motionRetarget, spline, retargetInfo, animGraph, materialGraph, material, gameObject, level
	}

	/**
	 * Builds an AssetRepo from tag events. The asset_repository tag must come before any platform
	 * or asset tag, because those tags add to the repository it creates, and repo is null until
	 * then.
	 */
	private final static class AssetRepoParser implements ITagParser<TagName, AttrName> {
		private AssetRepo repo;

		@Override
		public final TagName getTag(String name) { return TagName.fromName(name); }

		@Override
		public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
			// Holds one attribute enum class, AttrName; the cast is unchecked because the array is
			// generic.
			Class<T>[] attribClasses = new Class[1];
			attribClasses[0] = (Class<T>) AttrName.class;
			return attribClasses;
		}

		@Override
		public final void parseTag(TagName name, TagAttributes<TagName, AttrName> attribs) {
    		switch (name) {
				case asset_repository:
					String n = attribs.getAttribValueAsString(AttrName.name);
					int version = ParserUtils.parseInt(attribs.getAttribValueAsString(AttrName.version));
					repo = new AssetRepo(n);
					break;
				case platform:
					String p = attribs.getAttribValueAsString(AttrName.name);
					repo.addPlatform(p);
					break;
				case asset:
					// The type attribute picks the target list. For example, type "material" with
					// name "stone" appends "stone" to the materials list.
					AssetType assetType = AssetType.valueOf(attribs.getAttribValueAsString(AttrName.type));
					String assetName = attribs.getAttribValueAsString(AttrName.name);
					switch (assetType) {
						case model:
							repo.getModels().add(assetName);
							break;
						case texture:
							repo.getTextures().add(assetName);
							break;
						case motionRetarget:
							repo.getMotionRetargets().add(assetName);
							break;
						case spline:
							repo.getSplines().add(assetName);
							break;
						case retargetInfo:
							repo.getRetargetInfos().add(assetName);
							break;
						case animGraph:
							repo.getAnimGraphs().add(assetName);
							break;
						case materialGraph:
							repo.getMaterialGraphs().add(assetName);
							break;
						case material:
							repo.getMaterials().add(assetName);
							break;
						case gameObject:
							repo.getGameObjects().add(assetName);
							break;
						case level:
							repo.getLevels().add(assetName);
							break;
						default:
							throw new IllegalStateException();
					}
			}
		}

		@Override
		public final void parseTagContains(TagName name, ITagParser.TagContains contains) {
		}

		@Override
		public final void parseTagEnd(TagName name, TagAttributes<TagName, AttrName> attribs) {
		}

		private void onStart() {
		}

		private void onStop() {
		}

		@Override
		public final void parseEnd() {
		}

		final AssetRepo getRepo() {
			return repo;
		}
	}

	/**
	 * Writes the repository as nested tags. The root tag carries name and version, followed by one
	 * platform tag per platform, then one asset tag per asset, grouped by kind in a fixed order.
	 */
	private final static class AssetRepoWriter {

		private static void writePlatform(ITagWriter ps, String s) throws IOException {
			ps.writeTag(TagName.platform);
			ps.writeTagAttribute(AttrName.name, s);
			ps.endTag();
		}

		/**
		 * The type attribute is the enum constant's name, which is exactly the string the parser's
		 * AssetType.valueOf expects.
		 */
		private static void writeAsset(ITagWriter ps, AssetType assetType, String s) throws IOException {
			ps.writeTag(TagName.asset);
			ps.writeTagAttribute(AttrName.type, assetType.name());
			ps.writeTagAttribute(AttrName.name, s);
			ps.endTag();
		}

		static void writeRepo(ITagWriter ps, AssetRepo repo) throws IOException {
			ps.writeTag(TagName.asset_repository);
    		ps.writeTagAttribute(AttrName.name, repo.name);
    		ps.writeTagAttribute(AttrName.version, TagUtil.writeInt(VERSION));

			for (String s : repo.platforms) {
				writePlatform(ps, s);
			}

			for (String s : repo.getModels()) {
				writeAsset(ps, AssetType.model, s);
			}
			for (String s : repo.getTextures()) {
				writeAsset(ps, AssetType.texture, s);
			}
			for (String s : repo.getMotionRetargets()) {
				writeAsset(ps, AssetType.motionRetarget, s);
			}
			for (String s : repo.getRetargetInfos()) {
				writeAsset(ps, AssetType.retargetInfo, s);
			}
			for (String s : repo.getAnimGraphs()) {
				writeAsset(ps, AssetType.animGraph, s);
			}
			for (String s : repo.getMaterialGraphs()) {
				writeAsset(ps, AssetType.materialGraph, s);
			}
			for (String s : repo.getMaterials()) {
				writeAsset(ps, AssetType.material, s);
			}
			for (String s : repo.getSplines()) {
				writeAsset(ps, AssetType.spline, s);
			}

			for (String s : repo.getGameObjects()) {
				writeAsset(ps, AssetType.gameObject, s);
			}

			for (String s : repo.getLevels()) {
				writeAsset(ps, AssetType.level, s);
			}
			ps.endTag();
		}
	}
}
