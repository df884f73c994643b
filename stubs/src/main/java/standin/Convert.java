// Stand-in of the platform: conversion (push) of source bills to target bills by the source's rule: fields mapped
// from source property paths, the rule's plug-ins' afterConvert, then the targets saved and linked to their sources.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.OperationResult;

public final class Convert {

    private Convert() {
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
            for (Map.Entry<String, String> field : rule.getFields().entrySet()) {
                List<Object> values = Filters.values(sourceBill, field.getValue());
                targetBill.set(field.getKey(), values.isEmpty() ? null : values.get(0));
            }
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
