/*
 * Tag names of the studio settings file, indented to mirror their nesting.
 */
package app;

public enum SettingsTag {
	studio_settings,
		lang,
		gui,
			guiX,
			guiY,
			guiWidth,
			guiHeight,
		dialogDefaultReplies,
			dialogDefaultReply,
		hud,
			folder,
			filter,
	;

	public static SettingsTag fromName(String name) {
		// Unknown names, and null, return null instead of throwing.
		try {
			return valueOf(name);
		} catch(Throwable cause) {
		}
		return null;
	}
}
