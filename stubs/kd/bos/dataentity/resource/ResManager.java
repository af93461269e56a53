// Stand-in for the platform: gives back the text itself (formatted with the args when any are given).
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * resourceId and systemType are ignored here, while the platform's ResManager uses them to
     * look up the text for the current language.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
