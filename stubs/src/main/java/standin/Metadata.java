// Stand-in of the platform: reads the form and entity metadata (metadata/<id>.json on the class path).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;

public final class Metadata {
    private static final Map<String, Metadata> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final String kind;
    private final String table;
    private final List<String> plugins;
    private final List<String> listPlugins;
    private final String listForm;
    /** The values a list of the entity always filters its rows by, by field. */
    private final Map<String, Object> listFilter = new LinkedHashMap<>();
    private final Map<String, String> controls;
    /** Operations the stand-in runs: key -> {"new" | "insert" | "child" | "delete", entry key}, {"push", target}, {"set", "field=value ..."} (a value $name is the option variable name) or, on a list, {"copybill", form}. */
    private final Map<String, String[]> operations = new LinkedHashMap<>();
    /** Entries whose rows are also records of another entity: entry key -> its store. */
    private final Map<String, EntryStore> entryStores = new LinkedHashMap<>();
    /** Conversion rules from this entity: target entity -> rule. */
    private final Map<String, ConvertRule> convertRules = new LinkedHashMap<>();
    private final MainEntityType mainType;
    /** Every field and entry key of the form, with the entry keys that hold it (empty for the header). */
    private final Map<String, List<String>> paths = new LinkedHashMap<>();
    /** The items of combo fields: field -> {value: caption}. */
    private final JSONObject combos;

    private Metadata(String id, JSONObject json) {
        this.id = id;
        this.kind = json.getString("kind");
        if (!List.of("bill", "base", "form").contains(this.kind)) {
            throw new IllegalStateException("metadata " + id + ": unknown kind " + this.kind);
        }
        this.table = json.containsKey("table") ? json.getString("table") : id;
        this.plugins = strings(json, "plugins");
        this.listPlugins = strings(json, "listPlugins");
        this.listForm = json.getString("listForm");
        if (json.getJSONObject("listFilter") != null) {
            this.listFilter.putAll(json.getJSONObject("listFilter"));
        }
        this.controls = new LinkedHashMap<>();
        JSONObject controlJson = json.getJSONObject("controls");
        if (controlJson != null) {
            controlJson.forEach((key, value) -> this.controls.put(key, value.toString()));
        }
        JSONObject operationJson = json.getJSONObject("operations");
        if (operationJson != null) {
            operationJson.forEach((key, value) -> {
                String[] spec = value.toString().trim().split("\\s+", 2);
                if (spec.length < 2 || !List.of("new", "insert", "child", "delete", "push", "copybill", "set").contains(spec[0])) {
                    throw new IllegalStateException("metadata " + id + ": operation " + key
                            + " is not new/insert/child/delete <entry>, push <target>, copybill <form> or set <field=value ...>");
                }
                this.operations.put(key, spec);
            });
        }
        JSONObject storeJson = json.getJSONObject("entryStores");
        if (storeJson != null) {
            storeJson.forEach((entry, store) -> this.entryStores.put(entry, new EntryStore(
                    ((JSONObject) store).getString("entity"), ((JSONObject) store).getJSONObject("fields"))));
        }
        JSONObject convertJson = json.getJSONObject("convert");
        if (convertJson != null) {
            convertJson.forEach((target, rule) -> this.convertRules.put(target, new ConvertRule(
                    strings((JSONObject) rule, "plugins"), ((JSONObject) rule).getJSONObject("fields"))));
        }
        this.combos = json.getJSONObject("combos");
        this.mainType = new MainEntityType(id);
        JSONObject fields = json.containsKey("fields") ? json.getJSONObject("fields") : new JSONObject();
        if ("bill".equals(this.kind)) {
            fields.putIfAbsent("billno", "text");
            fields.putIfAbsent("billstatus", "combo A");
        } else if ("base".equals(this.kind)) {
            fields.putIfAbsent("number", "text");
            fields.putIfAbsent("name", "text");
        }
        this.mainType.setDisplayName(json.getString("displayName"));
        this.build(this.mainType, fields, List.of(), json.getJSONObject("names"));
    }

    public static Metadata get(String id) {
        return CACHE.computeIfAbsent(id, Metadata::read);
    }

    public static boolean exists(String id) {
        return CACHE.containsKey(id) || Metadata.class.getClassLoader().getResource("metadata/" + id + ".json") != null;
    }

    private static Metadata read(String id) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for form or entity " + id);
            }
            return new Metadata(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }

    private void build(DynamicObjectType type, JSONObject fields, List<String> entryPath, JSONObject names) {
        type.addProperty(new DynamicProperty("id", Kind.LONG, null, null, null));
        if (entryPath.isEmpty()) {
            this.paths.put("id", entryPath);
        } else {
            type.addProperty(new DynamicProperty("seq", Kind.INTEGER, null, null, null));
            if ("treeentry".equals(this.controls.get(entryPath.get(entryPath.size() - 1))) && !fields.containsKey("pid")) {
                type.addProperty(new DynamicProperty("pid", Kind.LONG, null, null, null));
            }
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (this.paths.put(name, entryPath) != null) {
                throw new IllegalStateException("metadata " + this.id + ": field " + name + " is declared twice");
            }
            if (field.getValue() instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                List<String> rowPath = new ArrayList<>(entryPath);
                rowPath.add(name);
                this.build(rowType, (JSONObject) field.getValue(), Collections.unmodifiableList(rowPath), names);
                type.addProperty(named(new EntryProp(name, rowType), names));
                continue;
            }
            String[] spec = field.getValue().toString().trim().split("\\s+", 2);
            Kind fieldKind = "itemclass".equals(spec[0]) ? Kind.BASEDATA : Kind.valueOf(spec[0].toUpperCase());
            String argument = spec.length > 1 ? spec[1] : null;
            DynamicObjectType rowType = null;
            if (fieldKind == Kind.MULBASEDATA) {
                rowType = new DynamicObjectType(name);
                rowType.addProperty(new DynamicProperty("id", Kind.LONG, null, null, null));
                rowType.addProperty(new DynamicProperty("fbasedataid", Kind.BASEDATA, argument, null, null));
            }
            boolean reference = fieldKind == Kind.BASEDATA || fieldKind == Kind.MULBASEDATA;
            if ((reference || "itemclass".equals(spec[0])) && argument == null) {
                throw new IllegalStateException("metadata " + this.id + ": " + name + " names no entity");
            }
            DynamicProperty property;
            if ("itemclass".equals(spec[0])) {
                property = new BasedataProp(name, null);
                property.setTypeField(argument);
            } else if (fieldKind == Kind.BASEDATA) {
                property = new BasedataProp(name, argument);
            } else if (fieldKind == Kind.COMBO) {
                property = new ComboProp(name, argument);
                JSONObject items = this.combos == null ? null : this.combos.getJSONObject(name);
                if (items != null) {
                    ComboProp combo = (ComboProp) property;
                    items.forEach((value, caption) -> combo.getComboItems().add(new ValueMapItem(value, new LocaleString(caption.toString()))));
                }
            } else if (fieldKind == Kind.DATE) {
                property = new DateProp(name);
            } else {
                property = new DynamicProperty(name, fieldKind, reference ? argument : null,
                        fieldKind == Kind.DECIMAL ? argument : null, rowType);
            }
            type.addProperty(named(property, names));
        }
    }

    private static DynamicProperty named(DynamicProperty property, JSONObject names) {
        property.setDisplayName(names == null ? null : names.getString(property.getName()));
        return property;
    }

    private static List<String> strings(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : List.of();
    }

    public String getId() {
        return this.id;
    }

    public String getKind() {
        return this.kind;
    }

    public String getTable() {
        return this.table;
    }

    public List<String> getPlugins() {
        return this.plugins;
    }

    public List<String> getListPlugins() {
        return this.listPlugins;
    }

    /** The values a list of the entity always filters its rows by, by field (a list of one kind of shared rows). */
    public Map<String, Object> getListFilter() {
        return this.listFilter;
    }

    /** The form whose fields a list of this entity has as its own model; null for a plain list. */
    public String getListForm() {
        return this.listForm;
    }

    /** The key as the metadata declares it (a field, entry or control key matched regardless of case); else the key. */
    public String getKey(String key) {
        String declared = key == null || this.paths.containsKey(key) || this.controls.containsKey(key) ? null
                : DynamicObjectType.ignoringCase(this.paths, key);
        declared = declared != null || key == null ? declared : DynamicObjectType.ignoringCase(this.controls, key);
        return declared == null ? key : declared;
    }

    /** Control kinds declared for keys that are not fields (buttons, toolbars, panels...). */
    public String getControlKind(String key) {
        String kind = this.controls.get(key);
        return kind != null || key == null ? kind : this.controls.get(DynamicObjectType.ignoringCase(this.controls, key));
    }

    /** The keys of the controls declared of a kind. */
    public List<String> getControlKeys(String kind) {
        List<String> keys = new ArrayList<>();
        this.controls.forEach((key, declared) -> {
            if (declared.equals(kind)) {
                keys.add(key);
            }
        });
        return keys;
    }

    /** The kind ("new", "insert", "child", "delete", "push") and entry or target of an operation key; null for any other. */
    public String[] getOperation(String operateKey) {
        return this.operations.get(operateKey);
    }

    /** The conversion rule from this entity to the target; null when there is none. */
    public ConvertRule getConvertRule(String target) {
        return this.convertRules.get(target);
    }

    public MainEntityType getType() {
        return this.mainType;
    }

    /** The entry keys holding a field or entry, outermost first; empty for a header field, null when unknown. */
    public List<String> getEntryPath(String key) {
        List<String> path = this.paths.get(key);
        return path != null || key == null ? path : this.paths.get(DynamicObjectType.ignoringCase(this.paths, key));
    }

    /** The entries whose rows are saved as records of another entity too. */
    public Map<String, EntryStore> getEntryStores() {
        return this.entryStores;
    }

    /** Where an entry's rows are saved too: the entity, and the row fields named otherwise there (row -> entity). */
    public static final class EntryStore {
        private final String entity;
        private final Map<String, String> fields = new LinkedHashMap<>();

        private EntryStore(String entity, JSONObject fields) {
            this.entity = entity;
            if (fields != null) {
                fields.forEach((row, target) -> this.fields.put(row, target.toString()));
            }
        }

        public String getEntity() {
            return this.entity;
        }

        public Map<String, String> getFields() {
            return this.fields;
        }
    }

    /** A conversion rule: its plug-ins and its field map (target field -> source property path). */
    public static final class ConvertRule {
        private final List<String> plugins;
        private final Map<String, String> fields = new LinkedHashMap<>();

        private ConvertRule(List<String> plugins, JSONObject fields) {
            this.plugins = plugins;
            if (fields != null) {
                fields.forEach((target, source) -> this.fields.put(target, source.toString()));
            }
        }

        public List<String> getPlugins() {
            return this.plugins;
        }

        public Map<String, String> getFields() {
            return this.fields;
        }
    }

    /** The property of a field or entry key anywhere in the form. */
    public DynamicProperty getProperty(String key) {
        List<String> path = this.getEntryPath(key);
        if (path == null) {
            return null;
        }
        DynamicObjectType type = this.mainType;
        for (String entry : path) {
            type = type.getProperty(entry).getItemType();
        }
        return type.getProperty(key);
    }
}
