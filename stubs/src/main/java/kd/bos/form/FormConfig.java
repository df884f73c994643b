// Stand-in of the platform: the configuration of a form: its plug-ins and the list options users start from.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Object> listUserOption = new LinkedHashMap<>();

    public List<Plugin> getPlugins() {
        return this.plugins;
    }

    public Map<String, Object> getListUserOption() {
        return this.listUserOption;
    }
}
