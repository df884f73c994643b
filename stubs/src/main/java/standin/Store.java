// Stand-in of the platform: the in-memory database (entity table -> id -> record), copied on save and on load,
// seeded from a JSON file of records by entity id; a seed with an "_invoiceservice" section starts the invoice
// service replacement and has "${invoiceservice}" anywhere in it replaced by that server's base URL.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * Ids here count up from this number, and saving a record whose id is at or above the counter
     * moves the counter past it; the platform's ORM generates its own long ids instead.
     */
    private static final long FIRST_ID = 100001L;
    /** The seed section of the invoice service replacement. */
    private static final String INVOICE_SERVICE = "_invoiceservice";
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
    /** The entities that saved records, by table. */
    private static final Map<String, String> ENTITIES = new LinkedHashMap<>();
    private static final List<String> CHANGES = new ArrayList<>();
    private static long nextId = FIRST_ID;
    private static long lastStamp;

    private Store() {
    }

    /** Empties the store and its change log. */
    public static synchronized void reset() {
        TABLES.clear();
        ENTITIES.clear();
        CHANGES.clear();
        nextId = FIRST_ID;
        Context.reset();
        SimOriginalBillService.reset();
        CodeRuleServiceHelper.reset();
        FileService.reset();
    }

    public static void seedFile(Path file) throws IOException {
        seed(Files.readString(file, StandardCharsets.UTF_8));
    }

    /**
     * Adds the records of a JSON object {entity id: [record, ...]}; basedata are given by id. With an
     * "_invoiceservice" section, "${invoiceservice}" in the text stands for the invoice service's base URL.
     */
    public static synchronized void seed(String json) {
        JSONObject seed = JSON.parseObject(json, Feature.OrderedField);
        if (seed.containsKey(INVOICE_SERVICE)) {
            seed = JSON.parseObject(json.replace("${invoiceservice}", InvoiceService.start()), Feature.OrderedField);
        }
        for (Map.Entry<String, Object> entity : seed.entrySet()) {
            if ("_sim".equals(entity.getKey())) {
                SimOriginalBillService.seed((JSONObject) entity.getValue());
                continue;
            } else if (entity.getKey().startsWith("_")) {
                Context.seed(entity.getKey(), entity.getValue());
                continue;
            }
            DynamicObjectType type = Metadata.get(entity.getKey()).getType();
            for (Object item : (JSONArray) entity.getValue()) {
                DynamicObject record = new DynamicObject(type);
                ((JSONObject) item).forEach(record::set);
                save(record);
            }
        }
        CHANGES.clear();
    }

    /** Numbers the rows of each entry (at any depth) in their order: seq 1..n. */
    private static void numberRows(DynamicObject record) {
        for (DynamicProperty property : record.getDynamicObjectType().getPropertyList()) {
            if (property.getKind() == DynamicProperty.Kind.ENTRY) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(property.getName());
                DataModel.number(rows);
                rows.forEach(Store::numberRows);
            }
        }
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** A copy of the stored record of the entity, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        Map<String, Object> record = table(entity).get(toId(id));
        return record == null ? null : fromRecord(Metadata.get(entity).getType(), record);
    }

    /** A new, unsaved bill holding a record's values: no id, status A, its entry rows new ids and a tree's pid the copy of its parent. */
    public static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = fromRecord(record.getDynamicObjectType(), toRecord(record));
        newIds(copy, new HashMap<>());
        copy.set("id", 0L);
        if (copy.getDynamicObjectType().getProperty("billstatus") != null) {
            copy.set("billstatus", "A");
        }
        copy.getDataEntityState().setFromDatabase(false);
        return copy;
    }

    /** Gives the entry rows new ids, one per source id (rows of two entries sharing an id share its copy). */
    private static void newIds(DynamicObject object, Map<Long, Long> copies) {
        for (DynamicProperty property : object.getDynamicObjectType().getPropertyList()) {
            if (property.getKind() == DynamicProperty.Kind.ENTRY) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : rows) {
                    row.set("id", copies.computeIfAbsent(row.getLong("id"), id -> newId()));
                    newIds(row, copies);
                }
                for (DynamicObject row : rows) {
                    if (row.getDynamicObjectType().getProperty("pid") != null && copies.containsKey(row.getLong("pid"))) {
                        row.set("pid", copies.get(row.getLong("pid")));
                    }
                }
            }
        }
    }

    /** Copies of the entity's records that meet the filters, in the given order (else in insertion order). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Metadata.get(entity).getType();
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> record : new ArrayList<>(table(entity).values())) {
            DynamicObject object = fromRecord(type, record);
            if (Filters.matchesAll(object, filters)) {
                result.add(object);
            }
        }
        result.sort(Filters.order(orderBy));
        return result;
    }

    /** Writes the entity to its table, giving it (and its entry rows) ids and a creation time when missing; entry rows are numbered seq 1..n. */
    public static synchronized void save(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        Metadata metadata = Metadata.get(type.getName());
        if ("form".equals(metadata.getKind())) {
            throw new IllegalStateException(type.getName() + " is a dynamic form and is not stored");
        }
        DynamicProperty createTime = type.getProperty("createtime");
        if (createTime != null && createTime.getKind() == DynamicProperty.Kind.DATE && object.get("createtime") == null) {
            long now = Math.max(System.currentTimeMillis(), lastStamp + 1);
            lastStamp = now;
            object.set("createtime", new Date(now));
        }
        numberRows(object);
        Map<String, Object> record = toRecord(object);
        Map<Long, Map<String, Object>> table = table(type.getName());
        Map<String, Object> stored = table.computeIfAbsent((Long) record.get("id"), id -> new LinkedHashMap<>());
        stored.putAll(record);
        object.getDataEntityState().setFromDatabase(true);
        CHANGES.add("saved " + type.getName() + " " + record.get("id"));
        metadata.getEntryStores().forEach((entry, entryStore) -> saveRows(object, metadata.getEntryPath(entry), entry, entryStore));
    }

    /** Saves each row of an entry (at any depth) as a record of the entity its entry store names, by the same id. */
    private static void saveRows(DynamicObject owner, List<String> path, String entry, Metadata.EntryStore entryStore) {
        List<DynamicObject> owners = List.of(owner);
        for (String parent : path) {
            List<DynamicObject> rows = new ArrayList<>();
            owners.forEach(item -> rows.addAll(item.getDynamicObjectCollection(parent)));
            owners = rows;
        }
        DynamicObjectType target = Metadata.get(entryStore.getEntity()).getType();
        for (DynamicObject item : owners) {
            for (DynamicObject row : item.getDynamicObjectCollection(entry)) {
                DynamicObject record = find(entryStore.getEntity(), row.getPkValue());
                record = record == null ? new DynamicObject(target) : record;
                for (DynamicProperty property : row.getDynamicObjectType().getPropertyList()) {
                    String name = entryStore.getFields().getOrDefault(property.getName(), property.getName());
                    if (target.getProperty(name) != null && !property.isCollection()) {
                        record.set(name, property.getKind() == DynamicProperty.Kind.BASEDATA
                                ? row.getReferenceId(property.getName()) : row.get(property.getName()));
                    }
                }
                save(record);
                row.set("id", record.getPkValue());
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        boolean removed = table(entity).remove(toId(id)) != null;
        if (removed) {
            CHANGES.add("deleted " + entity + " " + id);
        }
        return removed;
    }

    /** What was saved and deleted since the seed, in order. */
    public static synchronized List<String> changes() {
        return new ArrayList<>(CHANGES);
    }

    /** Deletes the rows of that entry (at any depth) with those pks from every stored record holding them. */
    public static synchronized void deleteEntryRows(String entry, Object[] pks) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(toId(pk));
        }
        for (String entity : new ArrayList<>(ENTITIES.values())) {
            List<String> path = Metadata.get(entity).getEntryPath(entry);
            DynamicProperty property = Metadata.get(entity).getProperty(entry);
            if (path == null || property == null || property.getKind() != DynamicProperty.Kind.ENTRY) {
                continue;
            }
            for (DynamicObject record : select(entity, null, null)) {
                List<DynamicObject> owners = List.of(record);
                for (String parent : path) {
                    List<DynamicObject> rows = new ArrayList<>();
                    owners.forEach(item -> rows.addAll(item.getDynamicObjectCollection(parent)));
                    owners = rows;
                }
                boolean removed = false;
                for (DynamicObject owner : owners) {
                    removed = owner.getDynamicObjectCollection(entry).removeIf(row -> ids.contains(toId(row.getPkValue()))) || removed;
                }
                if (removed) {
                    table(entity).remove(toId(record.getPkValue()));
                    save(record);
                }
            }
        }
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        ENTITIES.putIfAbsent(Metadata.get(entity).getTable(), entity);
        return TABLES.computeIfAbsent(Metadata.get(entity).getTable(), name -> new LinkedHashMap<>());
    }

    private static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    private static Map<String, Object> toRecord(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || ((Number) id).longValue() == 0L) {
            object.set("id", newId());
        } else if (((Number) id).longValue() >= nextId) {
            nextId = ((Number) id).longValue() + 1;
        }
        Map<String, Object> record = new LinkedHashMap<>();
        for (DynamicProperty property : object.getDynamicObjectType().getPropertyList()) {
            String name = property.getName();
            switch (property.getKind()) {
                case BASEDATA:
                    record.put(name, object.getReferenceId(name));
                    break;
                case MULBASEDATA:
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                        ids.add(row.getReferenceId("fbasedataid"));
                    }
                    record.put(name, ids);
                    break;
                case ENTRY:
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                        rows.add(toRecord(row));
                    }
                    record.put(name, rows);
                    break;
                case DATE:
                    Date date = object.getDate(name);
                    record.put(name, date == null ? null : new Date(date.getTime()));
                    break;
                default:
                    record.put(name, object.get(name));
            }
        }
        return record;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRecord(DynamicObjectType type, Map<String, Object> record) {
        DynamicObject object = new DynamicObject(type);
        object.getDataEntityState().setFromDatabase(true);
        for (DynamicProperty property : type.getPropertyList()) {
            String name = property.getName();
            if (!record.containsKey(name)) {
                continue;
            }
            Object value = record.get(name);
            if (property.getKind() == DynamicProperty.Kind.ENTRY) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(fromRecord(property.getItemType(), row));
                }
            } else if (value instanceof Date) {
                object.set(name, new Date(((Date) value).getTime()));
            } else {
                object.set(name, value);
            }
        }
        return object;
    }
}
