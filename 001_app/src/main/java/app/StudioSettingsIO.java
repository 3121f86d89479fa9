/*
 * Saves and loads StudioSettings as a tag tree in XML or JSON, choosing the format from the file
 * name's extension. save captures the window state and then writes a studio_settings root. The
 * root holds the language, window position and size, dialog default replies, and the folder and
 * filter values, and the writer is closed even when writing fails. load feeds tags to
 * SettingsParser, which sets each setting as its tag is read. Reading the root tag clears the
 * stored dialog replies first, so loaded replies replace earlier ones rather than merging with
 * them.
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

import ixledex.tool.plugin.ui.DialogAction;

import lombok.val;

import java.io.IOException;
import java.io.OutputStream;

public final class StudioSettingsIO {
	private static String xmlPath= "app.xml";
	private static String jsonPath= "app.json";

	public final void save(OutputStream stream, String name) throws IOException {
		settings.captureWindowState();

		ITagWriter writer;
		// This check is case-sensitive, unlike load: "app.XML" is rejected here but read by load.
		// An unknown extension throws before any writer is made.
		if(name.endsWith(".xml")) {
			writer= new XmlWriter(stream);
		} else if(name.endsWith(".json")) {
			writer= new JsonWriter(stream);
		} else throw new IllegalArgumentException("Bad format: "+name);

		// The writer is closed in finally, whether or not writing succeeds.
		try {
			settings.captureWindowState();
			writeSettings(writer);
		} finally {
			writer.close();
		}
	}

	private void writeSettings(ITagWriter writer) throws IOException {
		// Indentation mirrors the nesting, and every writeTag must be matched by an endTag.
		writer.writeTag(SettingsTag.studio_settings);
			writeGuiSettings(writer);
		writer.endTag();
	}

	private void writeGuiSettings(ITagWriter writer) throws IOException {
		writer.writeTag(SettingsTag.lang);
			writer.writeTagAttribute(TagAttribute.value, settings.getLanguage().name());
		writer.endTag();

		writer.writeTag(SettingsTag.gui);
			// A null window value is left out of the file, so a later load keeps whatever the
			// settings held for it.
			if(settings.getWindowX()!=null) {
				writer.writeTag(SettingsTag.guiX);
					writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(settings.getWindowX()));
				writer.endTag();
			}
			if(settings.getWindowY()!=null) {
				writer.writeTag(SettingsTag.guiY);
					writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(settings.getWindowY()));
				writer.endTag();
			}
			if(settings.getWindowWidth()!=null) {
				writer.writeTag(SettingsTag.guiWidth);
					writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(settings.getWindowWidth()));
				writer.endTag();
			}
			if(settings.getWindowHeight()!=null) {
				writer.writeTag(SettingsTag.guiHeight);
					writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(settings.getWindowHeight()));
				writer.endTag();
			}
		writer.endTag();

		writer.writeTag(SettingsTag.dialogDefaultReplies);
		// Each entry becomes one dialogDefaultReply tag, with the action's key as its name and the
		// boolean as its value.
		for(var entry: settings.getDialogReplies().entrySet()) {
			val type= entry.getKey();
			val reply= entry.getValue();
			writer.writeTag(SettingsTag.dialogDefaultReply);
				writer.writeTagAttribute(TagAttribute.name, type.key);
				writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(reply));
			writer.endTag();
		}
		writer.endTag();

		writer.writeTag(SettingsTag.hud);
			writer.writeTag(SettingsTag.folder);
				writer.writeTagAttribute(TagAttribute.value, settings.getFolderPath());
			writer.endTag();
			writer.writeTag(SettingsTag.filter);
				writer.writeTagAttribute(TagAttribute.value, settings.getFilterPattern());
			writer.endTag();
		writer.endTag();
	}

	public final synchronized void load(Stream stream) throws IOException {
		// The method is synchronized, so two loads on the same instance run one after the other.
		val parser= new SettingsParser();
		try {
			// Lowercasing makes the extension check ignore case; for example "App.JSON" is parsed
			// as JSON.
			String path= stream.getPath().toLowerCase();
			if(path.endsWith(".json")) {
				JsonTagParser.parse(parser, stream.open());
			} else if(path.endsWith(".xml")) {
				XmlTagParser.parse(parser, stream.open());
			} else throw new IllegalArgumentException("Bad format: "+path);
		} finally {
			// The stream is closed whether parsing succeeds or throws.
			stream.close();
		}
	}

	/**
	 * save reads from this object and load writes into it directly.
	 */
	private final StudioSettings settings;

	private final class SettingsParser implements ITagParser<SettingsTag, TagAttribute> {

		private SettingsTag parseTagName(String name) {
			// Unknown tag names map to null.
			return SettingsTag.fromName(name);
		}

		@Override public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
			return new Class[] {TagAttribute.class};
		}

		private void applyAttributes(SettingsTag tag, TagAttributes<SettingsTag, TagAttribute> attr) {
			// Container tags gui, dialogDefaultReplies and hud have no case and pass through
			// untouched; only the root clears the reply map.
			switch(tag) {
				case studio_settings:
					settings.getDialogReplies().clear();
					break;

				case lang:
					// Language.valueOf throws on an unknown name, and this method does not catch
					// it.
					settings.setLanguage(Language.valueOf(attr.getAttribValueAsString(TagAttribute.value)));
					break;

				case guiX:
					// A window value changes only when its tag is present; parseInt errors are not
					// caught here.
					settings.setWindowX(ParserUtils.parseInt(attr.getAttribValueAsString(TagAttribute.value)));
					break;
				case guiY:
					settings.setWindowY(ParserUtils.parseInt(attr.getAttribValueAsString(TagAttribute.value)));
					break;
				case guiWidth:
					settings.setWindowWidth(ParserUtils.parseInt(attr.getAttribValueAsString(TagAttribute.value)));
					break;
				case guiHeight:
					settings.setWindowHeight(ParserUtils.parseInt(attr.getAttribValueAsString(TagAttribute.value)));
					break;

				case dialogDefaultReply:
					// An IllegalArgumentException from looking up the key or parsing the value is
					// logged, and only that entry is skipped.
					try {
						DialogAction popup= DialogAction.findByKey(attr.getAttribValueAsString(TagAttribute.name));
						boolean reply= ParserUtils.parseBool(attr.getAttribValueAsString(TagAttribute.value));
						settings.setDialogReply(popup, reply);
					} catch(IllegalArgumentException ex) {
						settings.getContext().getLogger().logException(Logger.LogMessage.Error, ex);
					}
					break;

				case folder:
					settings.setFolderPath(attr.getAttribValueAsString(TagAttribute.value));
					break;
				case filter:
					settings.setFilterPattern(attr.getAttribValueAsString(TagAttribute.value));
					break;
			}
		}

		@Override public Enum getTag(String name) {
			return parseTagName(name);
		}

		private void onStart() {
		}

		/**
		 * Each opening tag is applied at once from its attributes; tag content and end tags are
		 * ignored.
		 */
		@Override public void parseTag(Enum __tag, TagAttributes __attr) {
			SettingsTag tag= (SettingsTag) __tag;
			TagAttributes<SettingsTag, TagAttribute> attr= __attr;
			applyAttributes(tag, attr);
		}

		@Override public void parseTagContains(Enum tag, TagContains data) {
		}

		@Override public void parseTagEnd(Enum tag, TagAttributes attr) {
		}

		@Override public void parseEnd() {
			onFinish();
		}

		private void onFinish() {
		}
	}

	public StudioSettingsIO(StudioSettings settings) {
		this.settings= settings;
	}
}
