// Stand-in of the platform: remembers which resource key produced a text, so a shown message can be named by key.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class Texts {
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

    private Texts() {
    }

    public static String load(String text, String key, Object... args) {
        KEYS.put(text, key);
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The resource key of a message: loaded as it is, formatted from a loaded text, or holding one; null if none. */
    public static String keyOf(String message) {
        if (message == null) {
            return null;
        }
        String key = KEYS.get(message);
        if (key != null) {
            return key;
        }
        for (Map.Entry<String, String> entry : KEYS.entrySet()) {
            String template = entry.getKey();
            if (template.contains("%") || template.contains("{0")) {
                String regex = Pattern.quote(template).replaceAll("%(\\d+\\$)?[sdf]|\\{\\d+}", "\\\\E.*\\\\Q");
                if (Pattern.compile(regex, Pattern.DOTALL).matcher(message).matches()) {
                    return entry.getValue();
                }
            }
        }
        String longest = null;
        for (String template : KEYS.keySet()) {
            if (message.contains(template) && (longest == null || template.length() > longest.length())) {
                longest = template;
            }
        }
        return longest == null ? null : KEYS.get(longest);
    }
}
