/*
 * Saves and loads one named MaterialGraph as a JSON or XML tag document, depending on the
 * repository's isJson flag, at a path built from the name. save writes a root tag holding the name
 * and lets MaterialGraphRW write the graph inside it. load runs the matching tag parser over the
 * file, and MaterialGraphAssetParser hands the nested graph tags to a MaterialGraphRW sub-parser.
 * When the root tag closes, the parser pairs the root's name with the graph that sub-parser built.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.serialize.MaterialGraphRW;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Material Graph
 */
public final class MaterialGraphAsset {
	/**
	 * Each suffix is joined to the asset name by a dot, so name "basic" with isJson true gives
	 * basic.materialgraphasset.json in the repository directory.
	 */
	private static String xmlFileName = "materialgraphasset.xml";
	private static String jsonFileName = "materialgraphasset.json";
	
	public final String name;
	public final MaterialGraph graph;

	public MaterialGraphAsset(String name, MaterialGraph graph) {
		this.name = name;
		this.graph = graph;
	}

	private static Stream assetStream(AssetRepository context, String name) {
		return new Stream(context.getDirectory().getPath(), name+ "." + (context.isJson() ? jsonFileName : xmlFileName));
	}
	
	public static void delete(AssetRepository context, String name) {
		Stream stream = assetStream(context, name);
		ixledex.tool.io.FileUtils.deleteStream(stream);
	}
	
	public final void save(AssetRepository context) throws IOException {
		Stream stream = assetStream(context, name);
		try(OutputStream out = stream.openOut()) {
			ITagWriter tw = context.isJson() ? new JsonWriter(out) : new XmlWriter(out);
			tw.writeTag(MaterialGraphAssetTag.materialGraphAsset);
			tw.writeTagAttribute(AssetRepo.AttrName.name, name);
			
			// The graph is written before endTag so that its tags nest inside the root, which is
			// where load's sub-parser expects them.
			MaterialGraphRW.writeMaterialGraph(tw, graph, false);
			
			tw.endTag();
			tw.close();
		}
	}
	
	/**
	 * Returns null if the root tag never closes; the stream is closed in finally even when parsing
	 * throws.
	 */
	public static MaterialGraphAsset load(AssetRepository context, String name) throws IOException {
		Stream stream = assetStream(context, name);
		MaterialGraphAssetParser importer = new MaterialGraphAssetParser();
		try {
			if(context.isJson())
				JsonTagParser.parse(importer, stream.open());
			else
				XmlTagParser.parse(importer, stream.open());
		} finally {
			stream.close();
		}
		return importer.result();
	}

	private static final class MaterialGraphAssetParser implements ITagParser<MaterialGraphAssetTag, AssetRepo.AttrName> {
		// Results
		private MaterialGraphAsset result;
		
		@Override
		public final void parseTag(Enum<?> tagEnum, TagAttributes<?, ?> attributes) {
			TagAttributes<MaterialGraphAssetTag, AssetRepo.AttrName> ta = (TagAttributes<MaterialGraphAssetTag, AssetRepo.AttrName>)attributes;
			MaterialGraphAssetTag tag = (MaterialGraphAssetTag)tagEnum;
			switch(tag) {
				case materialGraphAsset:
					result = null;
					// A fresh MaterialGraphRW for each root receives the tags nested under it, and
					// parseTagEnd reads its graph back from the same attributes object.
					ta.setSubTagParser(new MaterialGraphRW());
					break;
			}
		}

		@Override
		public final void parseTagContains(Enum<?> Tag, TagContains contains) {
			
		}
		@Override
		public final void parseTagEnd(Enum<?> tagEnum, TagAttributes<?, ?> attributes) {
			TagAttributes<MaterialGraphAssetTag, AssetRepo.AttrName> ta = (TagAttributes<MaterialGraphAssetTag, AssetRepo.AttrName>)attributes;
			MaterialGraphAssetTag tag = (MaterialGraphAssetTag)tagEnum;
			switch(tag) {
				case materialGraphAsset:
					String name = ta.getAttribValueAsString(AssetRepo.AttrName.name);
					// The sub-parser's graph is complete here because every nested tag closes
					// before its root does.
					MaterialGraph graph = ((MaterialGraphRW)ta.getSubTagParser()).get();
					result = new MaterialGraphAsset(name, graph);
					break;
			}
		}
		@Override
		public final void parseEnd() {
		}
		
		
		@Override
		public final Enum<?> getTag(String name) {
			return MaterialGraphAssetTag.byName(name);
		}
		
		@Override
		public final<T extends Enum<T>>Class<T>[] getAttributeClasses() {
			return new Class[] {AssetRepo.AttrName.class};
		}
		
		final MaterialGraphAsset result() {
			return result;
		}
	}

	private enum MaterialGraphAssetTag {
		materialGraphAsset;

		/**
		 * An unknown tag name gives null instead of letting valueOf's IllegalArgumentException
		 * escape.
		 */
		static MaterialGraphAssetTag byName(String name) {
			try{
				return valueOf(name);
			}
			catch(Throwable t){
				return null;
			}
		}
	};
}
