// Stand-in of the platform: calls a product extension point. The stand-in has no extensions registered, so the
// default implementation is the one called.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** The results of the extensions replacing the default, or the default's result when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(this.defaultPlugin));
        return results;
    }
}
