/*
 * Saves and loads a motion retarget asset as a JSON or XML tag document in the repository output
 * directory: it names a model, a motion and retarget info, and carries per-platform build options.
 * write opens a motionRetargetAsset root tag and lets writeAsset add the non-null string fields,
 * the ignoreFirstFrame flag and one platformOptions tag per entry with a nested lzma flag. It then
 * closes the root. load resolves the same file name and runs RetargetParser through the tag
 * parser, which resets its fields at the root start, fills them from child tags and builds the
 * asset at the root end.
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

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Natural order compares names only, so two assets with the same name compare as equal whatever
 * their other fields hold.
 */
public final class MotionRetargetAsset implements Comparable<MotionRetargetAsset> {
   public final String name;
   /**
    * Mutable fields; a null model, motion or retargetInfo is simply left out of the written file,
    * while writeAsset dereferences options, so it must be set before write.
    */
   public String model;
   public String motion;
   public String retargetInfo;
   public MotionBuildOptionsSet options;
   private static String xmlFileName = "motionretargetasset.xml";
   private static String jsonFileName = "motionretargetasset.json";

   /**
    * Leaves model, motion, retargetInfo and options null.
    */
   private MotionRetargetAsset(String name) {
      this.name = name;
   }

   public MotionRetargetAsset(String name, String model, String motion, String retargetInfo, MotionBuildOptionsSet options) {
      this.name = name;
      this.model = model;
      this.motion = motion;
      this.retargetInfo = retargetInfo;
      this.options = options;
   }

   /**
    * File location is the output directory plus asset name, a dot and the suffix for the active
    * format; for example, "walk" gives "walk.motionretargetasset.json" in JSON mode.
    */
   private static Stream resolveStream(AssetRepository exportSettings, String assetName) {
      return new Stream(exportSettings.getOutputDir().getPath(), assetName + "." + (exportSettings.isJson() ? jsonFileName : xmlFileName));
   }

   /**
    * Removes only the file for the repository's current format.
    */
   private static void delete(AssetRepository exportSettings, String assetName) {
      FileUtils.deleteStream(resolveStream(exportSettings, assetName));
   }

   /**
    * Same ordering as compareTo, by name alone.
    */
   private int compareName(MotionRetargetAsset o) {
      return this.name.compareTo(o.name);
   }

   /**
    * Writes the asset and returns the stream written to; writer.close runs inside the try, so it
    * completes before the output stream is closed.
    */
   public final Stream write(AssetRepository exportSettings) throws IOException {
      Stream stream = resolveStream(exportSettings, this.name);
      try (OutputStream out = stream.openOut()) {
         ITagWriter writer = exportSettings.isJson() ? new JsonWriter(out) : new XmlWriter(out);
         writer.writeTag(MotionRetargetAsset.RetargetTag.motionRetargetAsset);
         writer.writeTagAttribute(AssetRepo.AttrName.name, this.name);
         writeAsset(writer, this);
         writer.endTag();
         writer.close();
      }

      return stream;
   }

   private static void writeAsset(ITagWriter x, MotionRetargetAsset asset) throws IOException {
      if (asset.model != null) {
         x.writeTag(MotionRetargetAsset.RetargetTag.model);
         x.writeTagAttribute(AssetRepo.AttrName.value, asset.model);
         x.endTag();
      }

      if (asset.motion != null) {
         x.writeTag(MotionRetargetAsset.RetargetTag.motion);
         x.writeTagAttribute(AssetRepo.AttrName.value, asset.motion);
         x.endTag();
      }

      if (asset.retargetInfo != null) {
         x.writeTag(MotionRetargetAsset.RetargetTag.retargetInfo);
         x.writeTagAttribute(AssetRepo.AttrName.value, asset.retargetInfo);
         x.endTag();
      }

      // ignoreFirstFrame is always written; on load it is applied to the options set created at
      // the root start.
      x.writeTag(MotionRetargetAsset.RetargetTag.ignoreFirstFrame);
      x.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(asset.options.isIgnoreFirstFrame()));
      x.endTag();

      // One platformOptions tag per entry, keyed by platform name and holding that entry's lzma
      // flag.
      for (Map.Entry entry : asset.options.entries.entrySet()) {
         x.writeTag(MotionRetargetAsset.RetargetTag.platformOptions);
         x.writeTagAttribute(AssetRepo.AttrName.name, (String)entry.getKey());
         ExportSettings flags = (ExportSettings)entry.getValue();
         writeLzma(x, flags);
         x.endTag();
      }

   }

   private static void writeLzma(ITagWriter x, ExportSettings flags) throws IOException {
      x.writeTag(MotionRetargetAsset.RetargetTag.lzma);
      x.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(flags.lzma));
      x.endTag();
   }

   /**
    * Returns null when parsing finishes without a motionRetargetAsset end tag, since result is set
    * only there.
    */
   public static MotionRetargetAsset load(AssetRepository exportSettings, String name) throws IOException {
      Stream stream = resolveStream(exportSettings, name);
      return parse(stream, exportSettings.isJson());
   }

   /**
    * The stream is closed in finally whether or not parsing throws.
    */
   private static MotionRetargetAsset parse(Stream stream, boolean json) throws IOException {
      MotionRetargetAsset.RetargetParser p = new MotionRetargetAsset.RetargetParser();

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

   @Override
   public final int compareTo(MotionRetargetAsset o) {
      return this.name.compareTo(o.name);
   }

   /**
    * Constant names are the tag names in the file; fromName returns null for a name that matches
    * none.
    */
   private static enum RetargetTag {
      motionRetargetAsset,
      model,
      motion,
      retargetInfo,
      ignoreFirstFrame,
      platformOptions,
      lzma;

      static MotionRetargetAsset.RetargetTag fromName(String name) {
         try {
            return valueOf(name);
         } catch (Throwable e) {
            return null;
         }
      }
   }

   /**
    * Holds the fields of one asset while parsing; platformOption is the ExportSettings created by
    * the latest platformOptions tag, which the nested lzma tag fills.
    */
   private static final class RetargetParser implements ITagParser<MotionRetargetAsset.RetargetTag, AssetRepo.AttrName> {
      private MotionRetargetAsset result;
      private String model;
      private String motion;
      private String retargetInfo;
      private MotionBuildOptionsSet options;
      private ExportSettings platformOption;

      @SuppressWarnings("unchecked")
      public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
         Class<?>[] classes = new Class[]{AssetRepo.AttrName.class};
         return (Class<T>[]) classes;
      }

      /**
       * Optional tags that are absent leave model, motion and retargetInfo at the null set at the
       * root start. A repeated platformOptions name replaces the earlier entry in entries.
       */
      public final void parseTag(MotionRetargetAsset.RetargetTag tag, TagAttributes<MotionRetargetAsset.RetargetTag, AssetRepo.AttrName> attributes) {
         switch(tag) {
         case motionRetargetAsset:
            this.result = null;
            this.model = null;
            this.motion = null;
            this.retargetInfo = null;
            this.options = new MotionBuildOptionsSet();
            this.platformOption = null;
            break;
         case model:
            this.model = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            break;
         case motion:
            this.motion = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            break;
         case retargetInfo:
            this.retargetInfo = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            break;
         case ignoreFirstFrame:
            this.options.setIgnoreFirstFrame(ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepo.AttrName.value)));
            break;
         case platformOptions: {
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            this.platformOption = new ExportSettings();
            this.options.entries.put(name, this.platformOption);
            break;
         }
         case lzma:
            // Depends on a preceding platformOptions tag; before one, platformOption is still null
            // from the root start.
            this.platformOption.lzma = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            break;
         default:
            break;
         }

      }

      /**
       * Builds the result from the collected fields and the name read at the root end; the parsed
       * options set is passed on as is.
       */
      public final void parseTagEnd(MotionRetargetAsset.RetargetTag id, TagAttributes<MotionRetargetAsset.RetargetTag, AssetRepo.AttrName> attributes) {
         switch(id) {
         case motionRetargetAsset:
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            this.result = new MotionRetargetAsset(name, this.model, this.motion, this.retargetInfo, this.options);
            break;
         default:
         }

      }

      /**
       * All values sit in attributes, so element content and document end need no handling.
       */
      public final void parseTagContains(MotionRetargetAsset.RetargetTag tag, ITagParser.TagContains operator) {
      }

      public final void parseEnd() {
      }

      public final MotionRetargetAsset.RetargetTag getTag(String name) {
         return MotionRetargetAsset.RetargetTag.fromName(name);
      }

      final MotionRetargetAsset build() {
         return this.result;
      }

      private void reset() {
      }

      /**
       * Repeats parseTag's start-tag handling case for case.
       */
      private void readStartTag(MotionRetargetAsset.RetargetTag tagId, TagAttributes<MotionRetargetAsset.RetargetTag, AssetRepo.AttrName> attributes) {
         switch(tagId) {
         case motionRetargetAsset:
            this.result = null;
            this.model = null;
            this.motion = null;
            this.retargetInfo = null;
            this.options = new MotionBuildOptionsSet();
            this.platformOption = null;
            break;
         case model:
            this.model = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            break;
         case motion:
            this.motion = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            break;
         case retargetInfo:
            this.retargetInfo = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
            break;
         case ignoreFirstFrame:
            this.options.setIgnoreFirstFrame(ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepo.AttrName.value)));
            break;
         case platformOptions: {
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            this.platformOption = new ExportSettings();
            this.options.entries.put(name, this.platformOption);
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
       * Repeats parseTagEnd's root-end handling.
       */
      private void readEndTag(MotionRetargetAsset.RetargetTag tagId, TagAttributes<MotionRetargetAsset.RetargetTag, AssetRepo.AttrName> attributes) {
         switch(tagId) {
         case motionRetargetAsset:
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            this.result = new MotionRetargetAsset(name, this.model, this.motion, this.retargetInfo, this.options);
            break;
         default:
            break;
         }

      }
   }
}
