// Stand-in of the platform: localised texts. It gives the text as written and remembers the resource key
// that produced it, so notifications can be told apart by key.
package kd.bos.dataentity.resource;

import standin.Texts;

public class ResManager {

    public static String loadKDString(String text, String key, String module, Object... args) {
        return Texts.load(text, key, args);
    }

    public static String loadKDStringExt(String text, String key, String module, Object... args) {
        return Texts.load(text, key, args);
    }
}
