/*
 * Tag names for the settings file. fromString returns null for unknown or differently cased names
 * instead of throwing.
 */
package app;

@SuppressWarnings("unused")
public enum TagName {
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
    filter;

    public static TagName fromString(String tagName) {
        try{
            return valueOf(tagName);
        }catch (Throwable t){
            return null;
        }
    }
}
