/*
 * Holds the editor user's name and e-mail and reads and writes them to the project's user file, as
 * JSON when the path ends in user.json in any letter case and as XML otherwise. reload clears both
 * values, then parses the file; the parser calls parseTag, which routes userName and userEmail
 * tags to the setters. Each actual change fires a User settings event and marks the project
 * storage dirty.
 */
package ixledex.editor;

import app.TagAttribute;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * User name and e-mail of the editor user, read from and written to the user file as JSON or XML.
 */
public final class UserProfile implements ITagParser<UserProfile.Tag, TagAttribute> {
	private static String xmlFileName = "user.xml";
	private static String jsonFileName = "user.json";

	private static String DefUserName = "user";
	private static String DefUserMail = "user@unknown.com";

	private final Project editor;

	private String name;
	private String email;

	UserProfile(Project project) {
		this.editor = project;
	}

	/**
	 * Fires a change even when both values were already null.
	 */
	private void reset() {
		this.name = null;
		this.email = null;
		this.notifyChanged();
	}

	private void notifyChanged() {
		this.editor.getEventDispatcher().fireSettingsStateChanged(EditorEventDispatcher.SettingsState.User);
		this.editor.getStorage().markDirty();
	}

	/**
	 * Needs both values non-null and non-empty; an empty string counts as missing.
	 */
	public final boolean isComplete() {
		return this.name != null && this.email != null && this.name.length() > 0 && this.email.length() > 0;
	}

	public final void setName(String value) {
		// Equal values, null over null included, fire nothing.
		if (!Objects.equals(this.name, value)) {
			this.name = value;
			this.notifyChanged();
		}
	}

	public final String getName() {
		return this.name;
	}

	public final void setEmail(String value) {
		if (!Objects.equals(this.email, value)) {
			this.email = value;
			this.notifyChanged();
		}
	}

	public final String getEmail() {
		return this.email;
	}

	/**
	 * Because reset runs first, a parse that fails keeps only the values read before the failure.
	 */
	public final UserProfile reload() throws IOException {
		this.reset();
		this.parseFromStream(this.editor.getPaths().getUserFile());
		return this;
	}

	/**
	 * The writer is closed in finally, even when writing fails.
	 */
	public final void writeToFile() throws IOException {
		Stream stream = this.editor.getPaths().getUserFile();
		ITagWriter writer;
		if (stream.getPath().toLowerCase().endsWith("user.json")) {
			writer = new JsonWriter(stream.openOut());
		} else {
			writer = new XmlWriter(stream.openOut());
		}

		try {
			this.writeTags(writer);
		} finally {
			writer.close();
		}

	}

	/**
	 * Null fields are left out, so a profile with neither value writes only an empty user tag.
	 */
	private void writeTags(ITagWriter writer) throws IOException {
		writer.writeTag(Tag.user);
		if (this.name != null) {
			writer.writeTag(Tag.userName);
			writer.writeTagAttribute(TagAttribute.value, this.name);
			writer.endTag();
		}

		if (this.email != null) {
			writer.writeTag(Tag.userEmail);
			writer.writeTagAttribute(TagAttribute.value, this.email);
			writer.endTag();
		}

		writer.endTag();
	}

	/**
	 * Synchronized on the profile; the stream is closed in finally whether parsing succeeds or
	 * throws.
	 */
	private synchronized void parseFromStream(Stream stream) throws IOException {
		try {
			if (stream.getPath().toLowerCase().endsWith("user.json")) {
				JsonTagParser.parse(this, stream.open());
			} else {
				XmlTagParser.parse(this, stream.open());
			}
		} finally {
			stream.close();
		}
	}

	private Tag tagFromName(String name) {
		return Tag.fromName(name);
	}

	public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		return new Class[]{TagAttribute.class};
	}

	/**
	 * Same routing as parseTag: only userName and userEmail change state.
	 */
	private void applyTag(Tag tag, TagAttributes<Tag, TagAttribute> attributes) {
		// switch to the tag processing depending on the tag type
		switch (tag) {
			case userName:
				this.setName(attributes.getAttribValueAsString(TagAttribute.value));
				break;
			case userEmail:
				this.setEmail(attributes.getAttribValueAsString(TagAttribute.value));
			default:
		}

		return;
	}

	private void onParseStart() {
	}

	private void onParseFinish() {
	}

	public final void parseEnd() {
	}

	public final void parseTagEnd(Tag tag, TagAttributes<Tag, TagAttribute> attributes) {
	}

	public final void parseTagContains(Tag tag, TagContains contains) {
	}

	/**
	 * Tags other than userName and userEmail, the outer user tag included, change nothing.
	 */
	public final void parseTag(Tag tag, TagAttributes<Tag, TagAttribute> attributes) {
		switch (tag) {
			case userName:
				this.setName(attributes.getAttribValueAsString(TagAttribute.value));
				break;
			case userEmail:
				this.setEmail(attributes.getAttribValueAsString(TagAttribute.value));
			default:
		}
	}

	public final Tag getTag(String name) {
		return Tag.fromName(name);
	}

	/**
	 * Tag identifiers used by the user profile parsers.
	 */
	public enum Tag {
		user, userName, userEmail;

		/**
		 * Unknown names, and null, return null instead of throwing.
		 */
		static Tag fromName(String name) {
			try {
				return valueOf(name);
			} catch (Throwable ignored) {
				return null;
			}
		}
	}
}
