/*
 * Saves and loads a named material, which maps platform names to MaterialMap entries, as a tag
 * document in JSON or XML depending on the repository's isJson flag. save writes one root tag and
 * passes each platform entry through writePlatform and writeMap. load runs the matching tag parser
 * over the file, which calls back into MaterialAssetParser. That parser keeps state across calls:
 * the root tag starts a fresh PlatformMaterials, each platformOptions tag creates the MaterialMap
 * that later child tags fill, and the asset is built only when the root tag closes.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.texture.TextureID;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Materials are constructed from a materialgraph and a set of textures.
 * 
 *
 */
public final class MaterialAsset {
	/**
	 * Each suffix is joined to the asset name by a dot, so name "brick" with isJson false gives
	 * brick.materialasset.xml in the repository directory.
	 */
	private static String xmlFileName = "materialasset.xml";
	private static String jsonFileName = "materialasset.json";
	
	public final String name;
	public final PlatformMaterials materials;

	public MaterialAsset(String name, PlatformMaterials materials) {
		this.name = name;
		this.materials = materials;
	}

	/**
	 * Save, load and delete all take their path from here, so switching format between save and
	 * load makes load look for a different file.
	 */
	private static Stream assetStream(AssetRepository settings, String name) {
		return new Stream(settings.getDirectory().getPath(), name + "." + (settings.isJson() ? jsonFileName : xmlFileName));
	}
	
	private static void delete(AssetRepository settings, String name) {
		Stream stream = assetStream(settings, name);
		ixledex.tool.io.FileUtils.deleteStream(stream);
	}
	
	/**
	 * Writes the root tag with the asset name, then one platformOptions block per entry in the
	 * map's iteration order, and returns the Stream it wrote to.
	 */
	public final Stream save(AssetRepository settings) throws IOException {
		Stream stream = assetStream(settings, name);
		try(OutputStream out = stream.openOut()) {
			ITagWriter tw = settings.isJson() ? new JsonWriter(out) : new XmlWriter(out);
			tw.writeTag(MaterialAssetTag.materialAsset);
			tw.writeTagAttribute(AssetRepo.AttrName.name, name);
			
			for(Map.Entry<String, MaterialMap> entry : materials.entries.entrySet()) {
				writePlatform(tw, entry.getKey(), entry.getValue());
			}
			
			tw.endTag();
			tw.close();
		}
		return stream;
	}
	
	private static void writePlatform(ITagWriter tw, String name, MaterialMap mm) throws IOException {
		tw.writeTag(MaterialAssetTag.platformOptions);
		tw.writeTagAttribute(AssetRepo.AttrName.name, name);
		
		// A platform that copies another stores only the source platform's name. Its graph, maps
		// and alpha mode are not written, so on load they keep whatever a new MaterialMap holds.
		if(mm.copyOfPlatform != null) {
			tw.writeTag(MaterialAssetTag.copyOfPlatform);
			tw.writeTagAttribute(AssetRepo.AttrName.name, mm.copyOfPlatform);
			tw.endTag();

		} else {
			if(mm.materialGraph != null) {
				tw.writeTag(MaterialAssetTag.materialGraph);
				tw.writeTagAttribute(AssetRepo.AttrName.name, mm.materialGraph);
				tw.endTag();
			}
			
			for(com.ixledex.material.Map m : mm.maps) {
				writeMap(tw, m);
			}
			
			// This tag is written for every platform that is not a copy, so alphaMode must be
			// non-null here; load turns the name back into a value with AlphaMode.valueOf.
			tw.writeTag(MaterialAssetTag.alphaMode);
			tw.writeTagAttribute(AssetRepo.AttrName.value, mm.alphaMode.name());
			tw.endTag();
		}
		
		tw.endTag();
	}
	
	private static void writeMap(ITagWriter tw, com.ixledex.material.Map m) throws IOException {
		// Maps with no texture name are left out of the file, so they do not come back on load.
		String name = m.getTextureName();
		if(name == null)
			return;

		tw.writeTag(MaterialAssetTag.map);
		tw.writeTagAttribute(AssetRepo.AttrName.name, name);
		tw.writeTagAttribute(AssetRepo.AttrName.type, m.type.name());
		
		tw.endTag();
	}
	
	/**
	 * Returns null if the root tag never closes, because the parser builds the asset only at that
	 * point; the stream is closed in finally even when parsing throws.
	 */
	public static MaterialAsset load(AssetRepository settings, String name) throws IOException {
		Stream stream = assetStream(settings, name);
		MaterialAssetParser importer = new MaterialAssetParser(settings);
		try {
			if(settings.isJson())
				JsonTagParser.parse(importer, stream.open());
			else
				XmlTagParser.parse(importer, stream.open());
		} finally {
			stream.close();
		}
		return importer.asset();
	}
	
	private static final class MaterialAssetParser implements ITagParser<MaterialAssetTag, AssetRepo.AttrName> {
		private final AssetRepository context;
		
		MaterialAssetParser(AssetRepository context) {
			this.context = context;
		}

		private MaterialAsset asset;
		
		private PlatformMaterials materials;
		
		@Override
		public final void parseTag(Enum<?> tagEnum, TagAttributes<?, ?> attributes) {
			TagAttributes<MaterialAssetTag, AssetRepo.AttrName> ta = (TagAttributes<MaterialAssetTag, AssetRepo.AttrName>)attributes;
			MaterialAssetTag tag = (MaterialAssetTag)tagEnum;
			switch(tag) {
				// The root tag resets all parser state, so each root starts from an empty
				// PlatformMaterials.
				case materialAsset:
					asset = null;
					materials = new PlatformMaterials();
					platform = null;
					break;

				// This block becomes the current platform that the child tags below write into, so
				// those tags must appear inside a platformOptions block.
				case platformOptions: {
					String name = ta.getAttribValueAsString(AssetRepo.AttrName.name);
					platform = new MaterialMap();
					materials.entries.put(name, platform);
					break;
				}
				
				case copyOfPlatform:
					platform.copyOfPlatform = ta.getAttribValueAsString(AssetRepo.AttrName.name);
					break;
					
				case materialGraph:
					platform.materialGraph = ta.getAttribValueAsString(AssetRepo.AttrName.name);
					break;
					
				case map: {
					String name = ta.getAttribValueAsString(AssetRepo.AttrName.name);
					// Enum.valueOf throws IllegalArgumentException for a type name that is not in
					// MapType.
					com.ixledex.material.Map.MapType type = com.ixledex.material.Map.MapType.valueOf(ta.getAttribValueAsString(AssetRepo.AttrName.type));
					com.ixledex.material.Map m = new com.ixledex.material.Map(type);
					m.setTexture(context.getAssetManager(), name);
					platform.maps.put(m);
					break;
				}
				
				case alphaMode:
					platform.alphaMode = TextureID.AlphaMode.valueOf(ta.getAttribValueAsString(AssetRepo.AttrName.value));
					break;
			}
		}

		private MaterialMap platform;
		@Override
		public final void parseTagContains(Enum<?> Tag, TagContains contains) {
			
		}
		@Override
		public final void parseTagEnd(Enum<?> tagEnum, TagAttributes<?, ?> attributes) {
			TagAttributes<MaterialAssetTag, AssetRepo.AttrName> ta = (TagAttributes<MaterialAssetTag, AssetRepo.AttrName>)attributes;
			MaterialAssetTag tag = (MaterialAssetTag)tagEnum;
			switch(tag) {
				case materialAsset:
					// The name is read from the root's attributes when the root ends, after all
					// platforms have been added to materials.
					String name = ta.getAttribValueAsString(AssetRepo.AttrName.name);
					asset = new MaterialAsset(name, materials);
					break;
			}
		}
		@Override
		public final void parseEnd() {
		}
		
		
		@Override
		public final Enum<?> getTag(String name) {
			return MaterialAssetTag.byName(name);
		}
		
		@Override
		public final<T extends Enum<T>>Class<T>[] getAttributeClasses() {
			return new Class[] {AssetRepo.AttrName.class};
		}
		
		final MaterialAsset asset() {
			return asset;
		}
	}

	private static enum MaterialAssetTag {
		materialAsset,
		platformOptions,
		copyOfPlatform,
		materialGraph,
		map,
		alphaMode;
		
		/**
		 * An unknown tag name gives null instead of the IllegalArgumentException that valueOf
		 * throws.
		 */
		static MaterialAssetTag byName(String name) {
			try{
				return valueOf(name);
			}
			catch(Throwable t){
				return null;
			}
		}
	};
}
