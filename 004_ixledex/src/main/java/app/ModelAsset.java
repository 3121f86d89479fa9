/*
 * Saves and restores a model asset description as a tagged document, in JSON or XML as the
 * AssetRepository chooses, under the repository output directory. write opens a modelAsset root
 * tag, writes the reader settings through ModelRW, then per-platform build options, the material
 * mapping tables, an optional motionOnly marker, textures and motion paths. load resolves the same
 * file name and feeds it to the matching tag parser, which drives AssetParser callbacks.
 * AssetParser gathers fields between the root start and end tags and assembles the ModelAsset at
 * the root end tag.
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
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelRW;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeSet;

/**
 * All fields are final references stored as passed to the constructor, so a caller that keeps the
 * arrays or the options set can still change their contents.
 */
public final class ModelAsset {
   private final String name;
   public final ModelReaderSettings settings;
   public final ModelBuildOptionsSet assetData;
   public final boolean motionOnly;
   public final String[] textures;
   public final Stream[] motions;
   /**
    * Suffix placed after the asset name and a dot; resolveStream picks one of the two by the
    * repository's format.
    */
   private static String xmlFileName = "modelasset.xml";
   private static String jsonFileName = "modelasset.json";

   public ModelAsset(String name, ModelReaderSettings settings, ModelBuildOptionsSet assetData, boolean motionOnly, String[] textures, Stream[] motions) {
      this.name = name;
      this.settings = settings;
      this.assetData = assetData;
      this.motionOnly = motionOnly;
      this.textures = textures;
      this.motions = motions;
   }

   /**
    * Builds the asset's file location from the output directory path and the name, a dot and the
    * format suffix, so asset "hero" becomes "hero.modelasset.xml", or "hero.modelasset.json" when
    * the repository is set to JSON. write and load both go through here, which keeps saved and
    * loaded names identical.
    */
   private static Stream resolveStream(AssetRepository exportSettings, String name) {
      return new Stream(exportSettings.getOutputDir().getPath(), name + "." + (exportSettings.isJson() ? jsonFileName : xmlFileName));
   }

   /**
    * Removes only the file for the repository's current format; a file saved in the other format
    * is left in place.
    */
   private static void delete(AssetRepository exportSettings, String name) {
      FileUtils.deleteStream(resolveStream(exportSettings, name));
   }

   /**
    * Writes the whole asset and returns the stream it went to. writer.close runs inside the try,
    * so it completes before the resource block closes the output stream.
    */
   public final Stream write(AssetRepository exportSettings) throws IOException {
      Stream stream = resolveStream(exportSettings, this.name);
      try (OutputStream out = stream.openOut()) {
         ITagWriter writer = exportSettings.isJson() ? new JsonWriter(out) : new XmlWriter(out);
         writer.writeTag(ModelAsset.AssetTag.modelAsset);
         writer.writeTagAttribute(AssetRepo.AttrName.name, this.name);
         // Model reader settings go directly inside the root tag; on load, AssetParser hands this
         // part to a ModelRW sub-parser.
         ModelRW.writeModel(writer, this.settings, false);

         // One platformOptions tag per assets entry, keyed by platform name and holding only its
         // lzma flag; the parser puts the lzma value back into the entry created by its enclosing
         // tag.
         for (Map.Entry entry : this.assetData.assets.entrySet()) {
            writer.writeTag(ModelAsset.AssetTag.platformOptions);
            writer.writeTagAttribute(AssetRepo.AttrName.name, (String)entry.getKey());
            ModelBuildOptions po = (ModelBuildOptions)entry.getValue();
            writeLzma(writer, po);
            writer.endTag();
         }

         // Geometry keys become strings through toKey and are rebuilt by Geometry.parse on load,
         // so the two must stay inverse.
         for (Map.Entry entry : this.assetData.meshPaths.entrySet()) {
            String geometryName = ((ModelBuildOptionsSet.Geometry)entry.getKey()).toKey();
            String materialName = (String)entry.getValue();
            writer.writeTag(ModelAsset.AssetTag.geometryToMaterial);
            writer.writeTagAttribute(AssetRepo.AttrName.name, geometryName);
            writer.writeTagAttribute(AssetRepo.AttrName.value, materialName);
            writer.endTag();
         }

         // materialDiff, materialReplacement and geometryToMaterial share one shape: name holds
         // the map key and value holds the mapped material name.
         for (Map.Entry entry : this.assetData.textureNames.entrySet()) {
            String diffName = (String)entry.getKey();
            String materialName = (String)entry.getValue();
            writer.writeTag(ModelAsset.AssetTag.materialDiff);
            writer.writeTagAttribute(AssetRepo.AttrName.name, diffName);
            writer.writeTagAttribute(AssetRepo.AttrName.value, materialName);
            writer.endTag();
         }

         for (Map.Entry entry : this.assetData.aliases.entrySet()) {
            String oldMaterialName = (String)entry.getKey();
            String materialName = (String)entry.getValue();
            writer.writeTag(ModelAsset.AssetTag.materialReplacement);
            writer.writeTagAttribute(AssetRepo.AttrName.name, oldMaterialName);
            writer.writeTagAttribute(AssetRepo.AttrName.value, materialName);
            writer.endTag();
         }

         // Each usages entry becomes a materialAdditionalMaps tag with one nested map child per
         // texture map key, giving the map type's enum name and the map name, in the TreeSet's
         // order.
         for (Map.Entry entry : this.assetData.usages.entrySet()) {
            String mergeMaterialName = (String)entry.getKey();
            TreeSet<ModelBuildOptionsSet.TextureMapKey> maps = (TreeSet<ModelBuildOptionsSet.TextureMapKey>)entry.getValue();
            writer.writeTag(ModelAsset.AssetTag.materialAdditionalMaps);
            writer.writeTagAttribute(AssetRepo.AttrName.name, mergeMaterialName);

            for (ModelBuildOptionsSet.TextureMapKey map : maps) {
               writer.writeTag(ModelAsset.AssetTag.map);
               writer.writeTagAttribute(AssetRepo.AttrName.type, map.type.name());
               writer.writeTagAttribute(AssetRepo.AttrName.value, map.name);
               writer.endTag();
            }

            writer.endTag();
         }

         // Written only when true; on load the tag's presence alone sets the flag, and its absence
         // leaves the false set at the root start.
         if (this.motionOnly) {
            writer.writeTag(ModelAsset.AssetTag.motionOnly);
            writer.endTag();
         }

         for (String tex : this.textures) {
            writer.writeTag(ModelAsset.AssetTag.texture);
            writer.writeTagAttribute(AssetRepo.AttrName.name, tex);
            writer.endTag();
         }

         // Motions are stored as path strings and rebuilt as Streams from that path on load.
         for (Stream s : this.motions) {
            writer.writeTag(ModelAsset.AssetTag.motion);
            writer.writeTagAttribute(AssetRepo.AttrName.name, s.getPath());
            writer.endTag();
         }

         // Closes the modelAsset root tag opened at the start.
         writer.endTag();
         writer.close();
      }

      return stream;
   }

   /**
    * Writes the per-platform lzma flag as a value attribute from TagUtil.writeBool; load reads it
    * back with ParserUtils.parseBool.
    */
   private static void writeLzma(ITagWriter x, ModelBuildOptions po) throws IOException {
      x.writeTag(ModelAsset.AssetTag.lzma);
      x.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(po.lzma));
      x.endTag();
   }

   /**
    * Reads the asset called name from the file resolveStream points at. The result comes from
    * AssetParser.build and is null when parsing returns without a modelAsset end tag.
    */
   public static ModelAsset load(AssetRepository exportSettings, String name) throws IOException {
      Stream stream = resolveStream(exportSettings, name);
      return parse(stream, exportSettings.isJson());
   }

   /**
    * Parses with the JSON or XML tag parser. The stream is closed in finally whether parsing
    * succeeds or throws, and build runs only after a normal return.
    */
   private static ModelAsset parse(Stream stream, boolean json) throws IOException {
      ModelAsset.AssetParser p = new ModelAsset.AssetParser();

      try {
         if (json) {
            JsonTagParser.parse(p, stream.open());
         } else {
            XmlTagParser.parse(p, stream.open());
         }
      } finally {
         stream.close();
      }

      return p.build();
   }

   /**
    * Constant names are the tag names in the file, as getTag resolves them by valueOf, so renaming
    * or removing one changes the format that can be read.
    */
   private static enum AssetTag {
      modelAsset,
      texture,
      motion,
      motionOnly,
      platformOptions,
      lzma,
      geometryToMaterial,
      materialDiff,
      materialReplacement,
      materialAdditionalMaps,
      map;

      /**
       * Maps a tag name to its constant and returns null instead of throwing when the name matches
       * no constant or is null.
       */
      static ModelAsset.AssetTag fromName(String name) {
         try {
            return valueOf(name);
         } catch (Throwable e) {
            return null;
         }
      }
   }

   /**
    * Callback target for the tag parsers; its fields gather one asset between the modelAsset start
    * and end tags. platformOption and additionalMaps point at the container being filled, so
    * nested lzma and map tags depend on their enclosing platformOptions or materialAdditionalMaps
    * start tag.
    */
   private static final class AssetParser implements ITagParser<ModelAsset.AssetTag, AssetRepo.AttrName> {
      private ModelAsset asset;
      private ModelBuildOptionsSet assetData;
      private ModelBuildOptions platformOption;
      private boolean motionOnly;
      private Array<String> textures;
      private Array<Stream> motions;
      private TreeSet<ModelBuildOptionsSet.TextureMapKey> additionalMaps;

      /**
       * Tells the tag parser that attributes are named by AssetRepo.AttrName; the unchecked cast
       * only fits the one-element array to the generic return type.
       */
      @SuppressWarnings("unchecked")
      public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
         Class<?>[] classes = new Class[]{AssetRepo.AttrName.class};
         return (Class<T>[]) classes;
      }

      /**
       * The modelAsset case resets every accumulator and installs a fresh ModelRW as sub-tag
       * parser, which later supplies the ModelReaderSettings. Map puts with a repeated key
       * overwrite the earlier entry, so the last occurrence in the file wins.
       */
      public final void parseTag(ModelAsset.AssetTag tag, TagAttributes<ModelAsset.AssetTag, AssetRepo.AttrName> attributes) {
         switch(tag) {
         case modelAsset:
            this.asset = null;
            this.assetData = new ModelBuildOptionsSet();
            this.platformOption = null;
            this.motionOnly = false;
            this.textures = new Array<>();
            this.motions = new Array<>();
            attributes.setSubTagParser((ITagParser) new ModelRW());
            break;
         case motionOnly:
            this.motionOnly = true;
            break;
         case texture:
            this.textures.add(attributes.getAttribValueAsString(AssetRepo.AttrName.name));
            break;
         case motion:
            this.motions.add(new Stream(attributes.getAttribValueAsString(AssetRepo.AttrName.name)));
            break;
         // The new options object goes into assets at once and stays in platformOption so the
         // following lzma tag can fill it.
         case platformOptions: {
            String plat = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            this.platformOption = new ModelBuildOptions();
            this.assetData.assets.put(plat, this.platformOption);
            break;
         }
         case geometryToMaterial: {
            String geometry = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            String material = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            this.assetData.meshPaths.put(ModelBuildOptionsSet.Geometry.parse(geometry), material);
            break;
         }
         case materialDiff: {
            String diffName = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            String materialName = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            this.assetData.textureNames.put(diffName, materialName);
            break;
         }
         case materialReplacement: {
            String oldMaterialName = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            String materialName = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            this.assetData.aliases.put(oldMaterialName, materialName);
            break;
         }
         case materialAdditionalMaps:
            this.additionalMaps = new TreeSet<>();
            break;
         case map: {
            // MapType.valueOf throws IllegalArgumentException when the stored type name matches no
            // constant, which ends the load.
            com.ixledex.material.Map.MapType type = com.ixledex.material.Map.MapType.valueOf(attributes.getAttribValueAsString(AssetRepo.AttrName.type));
            String value = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            this.additionalMaps.add(new ModelBuildOptionsSet.TextureMapKey(type, value));
            break;
         }
         case lzma:
            // Depends on the enclosing platformOptions tag having set platformOption; before any
            // such tag it is still the null set at the root start.
            this.platformOption.lzma = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            break;
         default:
            break;
         }

      }

      /**
       * At the root end the collected textures and motions are copied into arrays sized to their
       * counts, and the settings come from the ModelRW installed at the root start; the
       * ModelBuildOptionsSet is passed on as is.
       */
      public final void parseTagEnd(ModelAsset.AssetTag id, TagAttributes<ModelAsset.AssetTag, AssetRepo.AttrName> attributes) {
         switch(id) {
         case modelAsset: {
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            ModelReaderSettings settings = ((ModelRW)attributes.getSubTagParser()).get();
            String[] texs = new String[this.textures.size()];
            this.textures.toArray(texs);
            Stream[] mots = new Stream[this.motions.size()];
            this.motions.toArray(mots);
            this.asset = new ModelAsset(name, settings, this.assetData, this.motionOnly, texs, mots);
            break;
         }
         case materialAdditionalMaps: {
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            // The set filled by the nested map tags is registered only here, keyed by the
            // materialAdditionalMaps name attribute.
            this.assetData.usages.put(name, this.additionalMaps);
            break;
         }
         default:
            break;
         }

      }

      /**
       * The writer stores every value in attributes, so element content and document end need no
       * handling.
       */
      public final void parseTagContains(ModelAsset.AssetTag tag, ITagParser.TagContains operator) {
      }

      public final void parseEnd() {
      }

      public final ModelAsset.AssetTag getTag(String name) {
         return ModelAsset.AssetTag.fromName(name);
      }

      /**
       * Returns the asset built at the last modelAsset end tag, or null if none was seen.
       */
      final ModelAsset build() {
         return this.asset;
      }

      private void reset() {
      }

      /**
       * Repeats parseTag's start-tag handling case for case.
       */
      private void readStartTag(ModelAsset.AssetTag nameId, TagAttributes<ModelAsset.AssetTag, AssetRepo.AttrName> attributes) {
         switch(nameId) {
         case modelAsset:
            this.asset = null;
            this.assetData = new ModelBuildOptionsSet();
            this.platformOption = null;
            this.motionOnly = false;
            this.textures = new Array<>();
            this.motions = new Array<>();
            attributes.setSubTagParser((ITagParser) new ModelRW());
            break;
         case motionOnly:
            this.motionOnly = true;
            break;
         case texture:
            this.textures.add(attributes.getAttribValueAsString(AssetRepo.AttrName.name));
            break;
         case motion:
            this.motions.add(new Stream(attributes.getAttribValueAsString(AssetRepo.AttrName.name)));
            break;
         case platformOptions: {
            String plat = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            this.platformOption = new ModelBuildOptions();
            this.assetData.assets.put(plat, this.platformOption);
            break;
         }
         case geometryToMaterial: {
            String geometry = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            String material = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            this.assetData.meshPaths.put(ModelBuildOptionsSet.Geometry.parse(geometry), material);
            break;
         }
         case materialDiff: {
            String diffName = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            String materialName = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            this.assetData.textureNames.put(diffName, materialName);
            break;
         }
         case materialReplacement: {
            String oldMaterialName = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            String materialName = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            this.assetData.aliases.put(oldMaterialName, materialName);
            break;
         }
         case materialAdditionalMaps:
            this.additionalMaps = new TreeSet<>();
            break;
         case map: {
            com.ixledex.material.Map.MapType type = com.ixledex.material.Map.MapType.valueOf(attributes.getAttribValueAsString(AssetRepo.AttrName.type));
            String value = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            this.additionalMaps.add(new ModelBuildOptionsSet.TextureMapKey(type, value));
            break;
         }
         case lzma:
            this.platformOption.lzma = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            break;
         default:
            break;
         }

      }

      /**
       * Repeats parseTagEnd's end-tag handling case for case.
       */
      private void readEndTag(ModelAsset.AssetTag nameId, TagAttributes<ModelAsset.AssetTag, AssetRepo.AttrName> attributes) {
         switch(nameId) {
         case modelAsset: {
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            ModelReaderSettings settings = ((ModelRW)attributes.getSubTagParser()).get();
            String[] texs = new String[this.textures.size()];
            this.textures.toArray(texs);
            Stream[] mots = new Stream[this.motions.size()];
            this.motions.toArray(mots);
            this.asset = new ModelAsset(name, settings, this.assetData, this.motionOnly, texs, mots);
            break;
         }
         case materialAdditionalMaps: {
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            this.assetData.usages.put(name, this.additionalMaps);
            break;
         }
         default:
            break;
         }

      }
   }
}
