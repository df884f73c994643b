// Stand-in of the platform: conversion (push) of source bills to target bills by the source's rule: fields mapped
// from source property paths or given as constants, the rule's plug-ins' afterConvert, then the targets saved and linked to their sources.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.OperationResult;

public final class Convert {

    private Convert() {
    }

    /**
     * Adds a target entry row per row of the source entry the mapped paths start with ("entry.field"), each field
     * taken from that row (a path not in the entry is read from the source bill).
     */
    private static void addRows(DynamicObject sourceBill, DynamicObjectCollection targetRows, Map<String, String> fields) {
        String sourceEntry = fields.values().stream().filter(path -> path.contains("."))
                .map(path -> path.substring(0, path.indexOf('.'))).filter(entry -> sourceBill.getDynamicObjectType()
                        .getProperty(entry) != null && sourceBill.getDynamicObjectType().getProperty(entry).isCollection())
                .findFirst().orElse(null);
        List<DynamicObject> sourceRows = sourceEntry == null ? List.of(sourceBill) : sourceBill.getDynamicObjectCollection(sourceEntry);
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject targetRow = targetRows.addNew();
            fields.forEach((field, path) -> {
                boolean inEntry = sourceEntry != null && path.startsWith(sourceEntry + ".");
                targetRow.set(field, value(inEntry ? sourceRow : sourceBill, inEntry ? path.substring(sourceEntry.length() + 1) : path));
            });
        }
    }

    /** The value a mapped path reads from the source; a path written =value is that constant. */
    private static Object value(DynamicObject source, String path) {
        if (path.startsWith("=")) {
            return path.substring(1);
        }
        List<Object> values = Filters.values(source, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Converts the sources to targets of the rule from source to target, and saves them. */
    public static List<DynamicObject> push(String source, List<DynamicObject> sources, String target, OperationResult result) {
        Metadata.ConvertRule rule = Metadata.get(source).getConvertRule(target);
        if (rule == null) {
            throw new IllegalStateException("metadata " + source + ": no conversion rule to " + target);
        }
        MainEntityType targetType = Metadata.get(target).getType();
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject sourceBill : sources) {
            DynamicObject targetBill = new DynamicObject(targetType);
            Map<String, Map<String, String>> entryFields = new LinkedHashMap<>();
            for (Map.Entry<String, String> field : rule.getFields().entrySet()) {
                int dot = field.getKey().indexOf('.');
                if (dot > 0 && targetType.getProperty(field.getKey().substring(0, dot)) != null) {
                    entryFields.computeIfAbsent(field.getKey().substring(0, dot), entry -> new LinkedHashMap<>())
                            .put(field.getKey().substring(dot + 1), field.getValue());
                    continue;
                }
                targetBill.set(field.getKey(), value(sourceBill, field.getValue()));
            }
            entryFields.forEach((entry, fields) -> addRows(sourceBill, targetBill.getDynamicObjectCollection(entry), fields));
            targetSet.add(target, new ExtendedDataEntity(targetBill));
            targets.add(targetBill);
        }
        AfterConvertEventArgs args = new AfterConvertEventArgs(targetSet);
        for (String className : rule.getPlugins()) {
            AbstractConvertPlugIn plugin;
            try {
                plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create conversion plug-in " + className, e);
            }
            plugin.setTgtMainType(targetType);
            plugin.afterConvert(args);
        }
        for (int i = 0; i < targets.size(); i++) {
            Operations.save(targets.get(i));
            result.getSuccessPkIds().add(targets.get(i).getPkValue());
            Context.link(source, sources.get(i).getPkValue(), target, targets.get(i).getPkValue());
        }
        return targets;
    }
}
