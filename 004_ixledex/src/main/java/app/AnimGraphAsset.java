/*
 * Stores a named animation graph as one file in an asset repository, as JSON when the repository
 * is bundled and as XML otherwise. save writes an animGraphAsset tag carrying the name attribute
 * and hands the graph body to AnimGraphRW. load opens the same path and feeds it to AssetParser.
 * On the opening tag, the parser installs a fresh AnimGraphRW as sub-parser. On the closing tag,
 * it builds the asset from the name attribute and that sub-parser's graph. Reading and writing
 * both pick the format from isBundled, so a file reads back only while that flag matches the one
 * used to write it.
 */
package app;

import app.AssetRepo.AttrName;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.serialize.AnimGraphRW;
import ixledex.tool.io.FileUtils;

import java.io.IOException;
import java.io.OutputStream;

public final class AnimGraphAsset {
	private static String xmlFileName = "animgraphasset.xml";
	private static String jsonFileName = "animgraphasset.json";
	public final String name;
	public final AnimGraph graph;

	public AnimGraphAsset(String name, AnimGraph graph) {
		this.name = name;
		this.graph = graph;
	}

	private static Stream openAssetStream(AssetRepository repo, String name) {
		// Both formats live under the repository's JSON directory, and the suffix is appended to
		// the asset name. For example, "walk" in a bundled repository becomes
		// "walk.animgraphasset.json", and otherwise "walk.animgraphasset.xml".
		return new Stream(repo.getJsonDir().getPath(), name + "." + (repo.isBundled() ? jsonFileName : xmlFileName));
	}

	public static void deleteAsset(AssetRepository repo, String name) {
		// Only the file for the repository's current format is targeted, so a file written in the
		// other format stays in place.
		FileUtils.deleteStream(openAssetStream(repo, name));
	}

	public final void save(AssetRepository repo) throws IOException {
		try(final OutputStream out = openAssetStream(repo, name).openOut()) {
			final ITagWriter writer = repo.isBundled() ? new JsonWriter(out) : new XmlWriter(out);
			writer.writeTag(AssetTag.animGraphAsset);
			writer.writeTagAttribute(AttrName.name, name);
			// The graph is written as the body of the still-open animGraphAsset tag, so endTag
			// must come after it to close that element.
			AnimGraphRW.writeAnimGraph(writer, graph, false);
			writer.endTag();
			// The writer is closed first, and then try-with-resources closes the underlying output
			// stream.
			writer.close();
		}
	}

	public static AnimGraphAsset load(AssetRepository repo, String name) throws IOException {
		return parseAsset(openAssetStream(repo, name), repo.isBundled());
	}

	private static AnimGraphAsset parseAsset(Stream stream, boolean useJson) throws IOException {
		final AssetParser parser = new AssetParser();
		// The finally block closes the stream even when parsing throws, and the exception still
		// propagates.
		try {
			if(useJson)
				JsonTagParser.parse(parser, stream.open());
			else
				XmlTagParser.parse(parser, stream.open());
		} finally {
			stream.close();
		}
		// The result is null when no animGraphAsset tag was closed, for example when the file has
		// a different root tag.
		return parser.getResult();
	}

	private enum AssetTag {
		animGraphAsset;

		/**
		 * Unknown tag names, and a null name (valueOf throws on null), yield null instead of an
		 * exception, because every Throwable is caught.
		 */
		static AssetTag fromName(String name) {
			try {
				return AssetTag.valueOf(name);
			} catch(Throwable exception) {
				return null;
			}
		}
	}

	private static final class AssetParser implements ITagParser<AssetTag, AttrName> {
		private AnimGraphAsset result;

		private AssetParser() {
		}

		private AssetTag toTag(String name) {
			return AssetTag.fromName(name);
		}

		@Override
		public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
			// Attribute names in parsed tags are matched against the AttrName enum, the same enum
			// save uses for the name attribute.
			return new Class[]{AttrName.class};
		}

		private void beginTag(AssetTag tag, TagAttributes<AssetTag, AttrName> tagAttributes) {
			switch(tag) {
				case animGraphAsset:
					result = null;
					tagAttributes.setSubTagParser(new AnimGraphRW());
					break;
				default:
					break;
			}
		}

		private void reset() {
		}

		private void endTag2(AssetTag tag, TagAttributes<AssetTag, AttrName> tagAttributes) {
			switch(tag) {
				case animGraphAsset:
					final String name = tagAttributes.getAttribValueAsString(AttrName.name);
					final AnimGraph graph = ((AnimGraphRW)tagAttributes.getSubTagParser()).get();
					result = new AnimGraphAsset(name, graph);
					break;
				default:
					break;
			}
		}
		@Override
		public final void parseEnd() {
		}

		final AnimGraphAsset getResult() {
			return result;
		}

		@Override
		public final void parseTagEnd(AssetTag tag, TagAttributes<AssetTag, AttrName> tagAttributes) {
			switch(tag) {
				case animGraphAsset:
					final String name = tagAttributes.getAttribValueAsString(AttrName.name);
					final AnimGraph graph = ((AnimGraphRW)tagAttributes.getSubTagParser()).get();
					result = new AnimGraphAsset(name, graph);
					break;
				default:
					break;
			}
		}

		@Override
		public final void parseTagContains(AssetTag tag, TagContains tagContains) {
		}

		@Override
		public final void parseTag(AssetTag tag, TagAttributes<AssetTag, AttrName> tagAttributes) {
			// Clears any earlier result and routes the nested graph tags to a new AnimGraphRW,
			// which parseTagEnd later reads back through getSubTagParser.
			switch(tag) {
				case animGraphAsset:
					result = null;
					tagAttributes.setSubTagParser(new AnimGraphRW());
					break;
				default:
					break;
			}
		}

		@Override
		public final AssetTag getTag(String name) {
			// Returns null for any tag name that is not animGraphAsset.
			return AssetTag.fromName(name);
		}
	}
}
