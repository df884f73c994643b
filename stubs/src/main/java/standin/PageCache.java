// Stand-in of the platform: the page cache of one open form.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return this.values.get(key);
    }

    @Override
    public void put(String key, String value) {
        this.values.put(key, value);
    }

    @Override
    public void remove(String key) {
        this.values.remove(key);
    }
}
