/*
 * Saves and loads StudioSettings as a tag tree in XML or JSON, chosen by the file name's
 * extension. write first copies live window state into the settings. It then emits a
 * studio_settings root holding lang, the gui bounds, the dialog replies, and the hud folder and
 * filter tags, and closes the writer even on failure. read drives a JSON or XML parser with a
 * stateless handler that applies each opening tag's attributes straight to the settings object.
 * Both directions throw IllegalArgumentException for any other extension.
 */
package app;

import ixledex.tool.plugin.ui.DialogAction;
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

public final class SettingsFile {
    private final StudioSettings settings;

    private static String xmlFileName = "app.xml";
    private static String jsonFileName = "app.json";


    /**
     * name only selects the format. Its extension check is case-sensitive, unlike read, so a name
     * ending in .XML is rejected here.
     */
    public final void write(OutputStream outputStream, String name) throws IOException {
        settings.captureWindowState();
        ITagWriter writer;
        if (name.endsWith(".xml")) {
            writer = new XmlWriter(outputStream);
        } else if (name.endsWith(".json")) {
            writer = new JsonWriter(outputStream);
        } else {
            // Thrown before the try block is entered, so this method does not close the caller's
            // output stream in that case.
            throw new IllegalArgumentException("Bad format: " + name);
        }
        try {
            settings.captureWindowState();
            writeStudioSettings(writer);
        } finally {
            // Reached even when writing a tag throws.
            writer.close();
        }
    }

    private void writeStudioSettings(ITagWriter writer) throws IOException {
        // Each writeTag in this method and in writeSettingsBody is paired with an endTag, which
        // keeps the tree balanced.
        writer.writeTag(TagName.studio_settings);
        writeSettingsBody(writer);
        writer.endTag();
    }

    private void writeSettingsBody(ITagWriter writer) throws IOException {
        writer.writeTag(TagName.lang);
        writer.writeTagAttribute(TagAttribute.value, settings.getLanguage().name());
        writer.endTag();

        writer.writeTag(TagName.gui);
        // Null bounds are left out of the file. Because a missing tag means its setter is never
        // called on load, the value already in the settings stays as it is.
        if (settings.getWindowX() != null) {
            writer.writeTag(TagName.guiX);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(settings.getWindowX()));
            writer.endTag();
        }
        if (settings.getWindowY() != null) {
            writer.writeTag(TagName.guiY);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(settings.getWindowY()));
            writer.endTag();
        }
        if (settings.getWindowWidth() != null) {
            writer.writeTag(TagName.guiWidth);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(settings.getWindowWidth()));
            writer.endTag();
        }
        if (settings.getWindowHeight() != null) {
            writer.writeTag(TagName.guiHeight);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(settings.getWindowHeight()));
            writer.endTag();
        }
        writer.endTag();

        writer.writeTag(TagName.dialogDefaultReplies);
        // Writes one dialogDefaultReply per stored action, keyed by the action's key string. The
        // order follows HashMap iteration and is unspecified.
        for (Map.Entry<DialogAction, Boolean> entry : settings.getDialogReplies().entrySet()) {
            DialogAction action = entry.getKey();
            boolean value = entry.getValue();
            writer.writeTag(TagName.dialogDefaultReply);
            writer.writeTagAttribute(TagAttribute.name, action.key);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(value));
            writer.endTag();
        }
        writer.endTag();

        writer.writeTag(TagName.hud);
        writer.writeTag(TagName.folder);
        // Folder and filter are always written as attributes, even when they are empty strings.
        writer.writeTagAttribute(TagAttribute.value, settings.getFolderPath());
        writer.endTag();
        writer.writeTag(TagName.filter);
        writer.writeTagAttribute(TagAttribute.value, settings.getFilterPattern());
        writer.endTag();
        writer.endTag();
    }

    /**
     * Synchronized on this SettingsFile instance, so concurrent reads through the same instance
     * run one at a time.
     */
    public final synchronized void read(Stream stream) throws IOException {
        ITagParser<TagName, TagAttribute> tagParser = new SettingsTagParser();
        try {
            // The path is lower-cased first, so files ending in .XML or .Json are accepted.
            String path = stream
                    .getPath()
                    .toLowerCase();
            if (path.endsWith(".json")) {
                JsonTagParser.parse(tagParser, stream.open());
            } else if (path.endsWith(".xml")) {
                XmlTagParser.parse(tagParser, stream.open());
            } else {
                // An unknown extension throws before stream.open is called, and the finally block
                // still closes the stream.
                throw new IllegalArgumentException("Bad format: " + path);
            }
        } finally {
            stream.close();
        }
    }

    public SettingsFile(StudioSettings settings) {
        this.settings = settings;
    }

    /**
     * Keeps no state between callbacks. Each opening tag is applied as soon as it is seen, and the
     * content, end-tag and end-of-document callbacks do nothing.
     */
    private final class SettingsTagParser implements ITagParser<TagName, TagAttribute> {
        private SettingsTagParser() {
        }

        /**
         * Performs the same lookup as getTag, so unknown names map to null through
         * TagName.fromString.
         */
        private TagName lookupTag(String tag) {
            return TagName.fromString(tag);
        }

        /**
         * Reports TagAttribute as the single attribute enum for the parser to use.
         */
        @Override
        public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
            //noinspection unchecked
            return new Class[]{
                    TagAttribute.class
            };
        }

        @Override
        public void parseTagContains(TagName currentTag, TagContains tagContains) {
        }

        private void resetState() {
        }

        @Override
        public void parseTag(TagName currentTag, TagAttributes<TagName, TagAttribute> tagAttributes) {
            applyTag(currentTag, tagAttributes);
        }

        private void flushState() {
        }

        @Override
        public void parseTagEnd(TagName prevTag, TagAttributes<TagName, TagAttribute> tagAttributes) {
        }

        private void applyTag(TagName currentTag, TagAttributes<TagName, TagAttribute> tagAttributes) {
            // Container tags such as gui, hud and dialogDefaultReplies match no case and have no
            // effect.
            switch (currentTag) {
                case studio_settings:
                    // The root tag clears the stored replies first, so the loaded file replaces
                    // them rather than merging with them. Other fields are overwritten only when
                    // their own tag appears.
                    settings.getDialogReplies().clear();
                    break;
                case lang:
                    // Language.valueOf throws IllegalArgumentException for an unknown name, and it
                    // is not caught in this switch.
                    settings.setLanguage(Language.valueOf(tagAttributes.getAttribValueAsString(TagAttribute.value)));
                    break;
                case guiX:
                    settings.setWindowX(ParserUtils.parseInt(tagAttributes.getAttribValueAsString(TagAttribute.value)));
                    break;
                case guiY:
                    settings.setWindowY(ParserUtils.parseInt(tagAttributes.getAttribValueAsString(TagAttribute.value)));
                    break;
                case guiWidth:
                    // setWindowWidth turns 0 or less into null, so a stored value of 0 loads as no
                    // width at all; guiHeight below works the same way.
                    settings.setWindowWidth(ParserUtils.parseInt(tagAttributes.getAttribValueAsString(TagAttribute.value)));
                    break;
                case guiHeight:
                    settings.setWindowHeight(ParserUtils.parseInt(tagAttributes.getAttribValueAsString(TagAttribute.value)));
                    break;
                case dialogDefaultReply:
                    // An IllegalArgumentException from the key lookup or the boolean parse is
                    // logged, and only this one entry is skipped. The remaining tags still load.
                    try {
                        DialogAction key = DialogAction.findByKey(tagAttributes.getAttribValueAsString(TagAttribute.name));
                        boolean value = ParserUtils.parseBool(tagAttributes.getAttribValueAsString(TagAttribute.value));
                        settings.setDialogReply(key, value);
                    } catch (IllegalArgumentException e) {
                        settings.getContext().getLogger().logException(Logger.LogMessage.Error, e);
                    }
                    break;
                case folder:
                    settings.setFolderPath(tagAttributes.getAttribValueAsString(TagAttribute.value));
                    break;
                case filter:
                    settings.setFilterPattern(tagAttributes.getAttribValueAsString(TagAttribute.value));
                    break;
            }
        }

        @Override
        public void parseEnd() {
        }

        @Override
        public TagName getTag(String tagName) {
            return TagName.fromString(tagName);
        }
    }
}
