/*
 * Writes and reads a texture asset descriptor file in the repository's JSON directory, as JSON
 * when the repository is bundled and XML otherwise. write emits a textureAsset tag holding one
 * stream tag per stream name, one platformOptions tag per settings entry with eight boolean
 * subtags and an optional size, the texture parameters, and a dot3 marker when set. load feeds the
 * file to TextureAssetParser, whose parseTag and parseTagEnd callbacks rebuild the same pieces and
 * construct the descriptor when the outer tag closes. Writer and parser must pair each boolean
 * field with the same tag for a round trip to hold.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.math.Size;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;
import ixledex.tool.io.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Texture asset descriptor: stream names, per-platform options and texture parameters,
 * stored as XML or JSON.
 */
public final class TextureDescriptorWriter {
    /** Stream names of the asset. */
    public final String[] streams;

    /** Per-platform options and texture parameters. */
    public final TextureSettingsProvider settings;

    /** Whether the dot3 tag is set. */
    public final boolean dot3;

    /**
     * Suffix for unbundled repositories; getStream joins the asset name, a dot and this, so name
     * wood becomes wood.textureasset.xml.
     */
    private static String xmlFileName = "textureasset.xml";

    private final String name;

    /**
     * Suffix used instead when the repository is bundled, giving wood.textureasset.json for the
     * same name.
     */
    private static String jsonFileName = "textureasset.json";

    /**
     * Enum for reading/writing tag names.
     */
    private enum TextureAssetTag {
        /**
         * Incoming tag names are matched to these constants by exact spelling through valueOf in
         * fromName.
         */
        textureAsset, stream, textureParam,
        dot3,

        platformOptions,
        alphaTest,
        lzma,
        mipmap,
        normalMap,
        size,
        textureCompressed,
        opengles,
        removeAlpha,
        forceGrey;

        static TextureAssetTag fromName(String name) {
            // valueOf throws for an unknown or null name; catching it turns any such name into a
            // null tag instead of an exception.
            try {
                return TextureAssetTag.valueOf(name);
            } catch (Throwable ignored) {
            }
            return null;
        }
    }

    /**
     * Creates a descriptor with the given name, streams, settings and dot3 flag.
     */
    public TextureDescriptorWriter(final String name, final String[] streams, final TextureSettingsProvider settings, final boolean dot3) {
        this.name = name;
        this.streams = streams;
        this.settings = settings;
        this.dot3 = dot3;
    }

    /**
     * The format is decided from isBundled on every call, and write, load and delete all go
     * through here, so each works on the file of the repository's current format in its JSON
     * directory.
     */
    private static Stream getStream(AssetRepository cache, String name) {
        return new Stream(
          cache.getJsonDir().getPath(),
          name + "." + (cache.isBundled() ? jsonFileName : xmlFileName)
        );
    }

    private static void delete(AssetRepository cache, String name) {
        FileUtils.deleteStream(getStream(cache, name));
    }

    /**
     * Tags open with writeTag and close with endTag in strict nesting; the outer textureAsset tag
     * stays open until every stream, platform, parameter and dot3 tag is written, and the stream
     * is returned to the caller.
     */
    public final Stream write(final AssetRepository cache) throws IOException {
        final Stream stream = getStream(cache, this.name);
        try (OutputStream out = stream.openOut()) {
            // The writer format follows the same isBundled test as the file extension in
            // getStream, so load picks the matching parser.
            final ITagWriter writer = cache.isBundled() ? new JsonWriter(out) : new XmlWriter(
              out
            );
            writer.writeTag(TextureAssetTag.textureAsset);
            writer.writeTagAttribute(AssetRepo.AttrName.name, this.name);
            for (final String streamName : this.streams) {
                writer.writeTag(TextureAssetTag.stream);
                writer.writeTagAttribute(AssetRepo.AttrName.value, streamName);
                writer.endTag();
            }

            // One platformOptions tag per settings entry; the parser recreates an entry under the
            // same key from each tag's name attribute.
            for (final Map.Entry<String, TextureImportSettings> platformEntry : this.settings.settings.entrySet()) {
                final String platform = platformEntry.getKey();
                final TextureImportSettings settings = platformEntry.getValue();
                TextureDescriptorWriter.writePlatformOptions(writer, platform, settings);
            }

            writer.writeTag(TextureAssetTag.textureParam);
            // The parameters are nested inside textureParam so that on reading that subtree is
            // handed to a TextureParamRW sub-parser and copied back at the closing tag.
            TextureParamRW.writeTextureParam(writer, this.settings.textureParam, false, true);
            writer.endTag();

            // dot3 is written only when true; the reader sets the flag on seeing the empty tag and
            // leaves it false otherwise.
            if (this.dot3) {
                writer.writeTag(TextureAssetTag.dot3);
                writer.endTag();
            }

            // Closes textureAsset; on reading, its end event is what makes the parser build the
            // descriptor.
            writer.endTag();
            writer.close();
        }
        return stream;
    }

    /**
     * Size is optional and written only when non-null, so on reading it remains null when absent;
     * each of the eight flags is always written as a value attribute on its own tag. The parser
     * maps each tag back to the same field, for example alphaTest carries twoSided and lzma
     * carries useDiffuseAlpha, so changing a pairing here needs the same change in parseTag.
     */
    private static void writePlatformOptions(
      final ITagWriter writer,
      final String platform,
      final TextureImportSettings options
    ) throws IOException {
        writer.writeTag(TextureAssetTag.platformOptions);
        writer.writeTagAttribute(AssetRepo.AttrName.name, platform);
        if (options.size != null) {
            writer.writeTag(TextureAssetTag.size);
            writer.writeTagAttribute(AssetRepo.AttrName.width, TagUtil.writeInt(options.size.width));
            writer.writeTagAttribute(AssetRepo.AttrName.height, TagUtil.writeInt(options.size.height));
            writer.endTag();
        }
        writer.writeTag(TextureAssetTag.alphaTest);
        writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(options.twoSided));
        writer.endTag();

        writer.writeTag(TextureAssetTag.mipmap);
        writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(options.transparencyEnabled));
        writer.endTag();

        writer.writeTag(TextureAssetTag.normalMap);
        writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(options.emissionEnabled));
        writer.endTag();

        writer.writeTag(TextureAssetTag.textureCompressed);
        writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(options.receiveLight));
        writer.endTag();

        writer.writeTag(TextureAssetTag.opengles);
        writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(options.forceAlphaTest));
        writer.endTag();

        writer.writeTag(TextureAssetTag.lzma);
        writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(options.useDiffuseAlpha));
        writer.endTag();

        writer.writeTag(TextureAssetTag.forceGrey);
        writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(options.specularEnabled));
        writer.endTag();

        writer.writeTag(TextureAssetTag.removeAlpha);
        writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(options.diffuseEnabled));
        writer.endTag();
        writer.endTag();
    }

    /**
     * Receives open and close events per tag: parseTag on open and parseTagEnd on close. State
     * builds up between the textureAsset open, which resets it, and its close, which assembles the
     * descriptor.
     */
    private static final class TextureAssetParser implements ITagParser<TextureAssetTag, AssetRepo.AttrName> {
        @Override
        public final Enum getTag(String tag) {
            return TextureAssetTag.fromName(tag);
        }


        private TextureDescriptorWriter texture;
        private Array<String> streams;
        private TextureSettingsProvider settings;
        private boolean dot3;
        /**
         * Options of the last opened platformOptions tag; flag and size tags write into it, so
         * they must sit inside a platformOptions tag, otherwise the null set at textureAsset open
         * causes a NullPointerException.
         */
        private TextureImportSettings currentOptions;

        @Override
        public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
            return new Class[]{AssetRepo.AttrName.class};
        }

        private TextureAssetTag toTag(String name) {
            return TextureAssetTag.fromName(name);
        }

        /**
         * Only two closing tags matter: textureParam copies the sub-parser's TextureParam into the
         * settings, and textureAsset builds the descriptor; other tags are ignored here.
         */
        @Override
        public final void parseTagEnd(Enum tag, TagAttributes attribs) {
            final TextureAssetTag sTag = (TextureAssetTag) tag;
            final TagAttributes<TextureAssetTag, AssetRepo.AttrName> attributes = attribs;
            final TextureAssetTag kind = sTag;
            final TextureAssetParser parser = TextureAssetParser.this;
            switch (kind) {
                case textureParam: {
                    final TextureParam textureParam = ((TextureParamRW) attributes.getSubTagParser()).get();
                    parser.settings.textureParam.set(textureParam);
                    return;
                }
                case textureAsset: {
                    String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
                    // Streams collected by stream tags become an array, e.g. two stream tags give
                    // a two-element array.
                    String[] streams = new String[parser.streams.size()];
                    parser.streams.toArray(streams);
                    parser.texture = new TextureDescriptorWriter(name, streams, parser.settings, parser.dot3);
                    break;
                }
            }
        }

        @Override
        public final void parseEnd() {
        }

        /**
         * Returns null if no textureAsset tag was closed, since texture starts null and the
         * opening tag resets it to null.
         */
        final TextureDescriptorWriter build() {
            return texture;
        }

        @Override
        public final void parseTagContains(Enum tag, TagContains contains) {
        }

        @Override
        public final void parseTag(Enum tag, TagAttributes attribs) {
            final TextureAssetTag sTag = (TextureAssetTag) tag;
            final TagAttributes<TextureAssetTag, AssetRepo.AttrName> attributes = attribs;
            final TextureAssetTag kind = sTag;
            final TextureAssetParser parser = TextureAssetParser.this;
            switch (kind) {
                case platformOptions: {
                    final String platform = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
                    parser.currentOptions = new TextureImportSettings();
                    // The options object is stored at open time so later subtags fill the entry in
                    // place; a repeated platform name replaces the earlier entry.
                    parser.settings.settings.put(platform, parser.currentOptions);
                    return;
                }
                case mipmap: {
                    parser.currentOptions.transparencyEnabled = ParserUtils.parseBool(
                      attributes.getAttribValueAsString(AssetRepo.AttrName.value));
                    return;
                }
                case stream: {
                    final String name = attributes.getAttribValueAsString(AssetRepo.AttrName.value);
                    parser.streams.add(name);
                    return;
                }
                case textureParam: {
                    // Installs a fresh TextureParamRW for the nested parameters; parseTagEnd reads
                    // its result when textureParam closes.
                    attributes.setSubTagParser((ITagParser) new TextureParamRW());
                    return;
                }
                case lzma: {
                    parser.currentOptions.useDiffuseAlpha = ParserUtils.parseBool(
                      attributes.getAttribValueAsString(AssetRepo.AttrName.value));
                    return;
                }
                case forceGrey: {
                    parser.currentOptions.specularEnabled = ParserUtils.parseBool(
                      attributes.getAttribValueAsString(AssetRepo.AttrName.value));
                    return;
                }
                case removeAlpha: {
                    parser.currentOptions.diffuseEnabled = ParserUtils.parseBool(
                      attributes.getAttribValueAsString(AssetRepo.AttrName.value));
                    return;
                }
                case normalMap: {
                    parser.currentOptions.emissionEnabled = ParserUtils.parseBool(
                      attributes.getAttribValueAsString(AssetRepo.AttrName.value));
                    return;
                }
                case textureCompressed: {
                    parser.currentOptions.receiveLight = ParserUtils.parseBool(
                      attributes.getAttribValueAsString(AssetRepo.AttrName.value));
                    return;
                }
                case opengles: {
                    parser.currentOptions.forceAlphaTest = ParserUtils.parseBool(
                      attributes.getAttribValueAsString(AssetRepo.AttrName.value));
                    return;
                }
                case alphaTest: {
                    parser.currentOptions.twoSided = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
                    return;
                }
                // Resets all accumulated state, so values from an earlier textureAsset do not
                // carry into this one.
                case textureAsset: {
                    parser.texture = null;
                    parser.streams = new Array();
                    parser.settings = new TextureSettingsProvider();
                    parser.dot3 = false;
                    parser.currentOptions = null;
                    return;
                }
                case size: {
                    final int width = ParserUtils.parseInt(attributes.getAttribValueAsString(AssetRepo.AttrName.width));
                    final int height = ParserUtils.parseInt(attributes.getAttribValueAsString(AssetRepo.AttrName.height));
                    parser.currentOptions.size = new Size(width, height);
                    return;
                }
                case dot3: {
                    parser.dot3 = true;
                    return;
                }
            }
        }
    }

    /**
     * Reads the descriptor with the given name from the repository.
     */
    public static TextureDescriptorWriter load(final AssetRepository cache, final String name) throws IOException {
        final Stream stream = getStream(cache, name);
        return TextureDescriptorWriter.parse(stream, cache.isBundled());
    }

    /**
     * The json flag chooses the parser as write chose the writer; the stream is closed in finally
     * even when parsing throws, and the result is whatever build returns after the events.
     */
    private static TextureDescriptorWriter parse(final Stream stream, final boolean json) throws IOException {
        final TextureAssetParser handler = new TextureAssetParser();
        try {
            if (json) {
                JsonTagParser.parse(handler, stream.open());
            } else {
                XmlTagParser.parse(handler, stream.open());
            }
        } finally {
            stream.close();
        }
        return handler.build();
    }
}
