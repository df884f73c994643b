package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;

/**
 * Helpers of the contract pay items (pmbs_contractpayitem) behind a contract's pay plan.
 */
public class ContractPayItemHelper {

    /**
     * Fills the pay item name of each pay plan row (the rows of the form's entry that holds payitemname) from the
     * pay item its conplanitemid names; rows without an item (blank or 0) or whose item is gone are left as they are.
     */
    public static void setBillNameInPayPlanEntry(IDataModel model) {
        ContractCollectItemHelper.setItemNames(model, "payitemname", "pmbs_contractpayitem");
    }

    /**
     * The completion state (TaskCompleteStateEnum value) of the node-setting tasks of the plan rows, by source
     * entity (the row's nodesettingsource, else the task entity) and then by task: each task is found both under
     * its own id and under the id of its source task. The task entity's map is always there, empty or not.
     */
    public static Map<String, Map<Object, String>> getSrcObjCompleteMap(DynamicObject[] planRows) {
        String taskEntity = NodeSettingSourceEnum.PMBS_TASK.getValue();
        Map<Long, String> sourceOfTask = new HashMap<>();
        for (DynamicObject row : planRows) {
            DynamicObject nodeSetting = row.getDynamicObject("nodesetting");
            if (nodeSetting != null) {
                String source = row.getString("nodesettingsource");
                // When two rows share a node setting, the later row's source wins.
                sourceOfTask.put(Long.valueOf(nodeSetting.getPkValue().toString()),
                        StringUtils.isBlank(source) ? taskEntity : source);
            }
        }
        Map<String, Map<Object, String>> result = new HashMap<>();
        result.put(taskEntity, new HashMap<>());
        if (sourceOfTask.isEmpty()) {
            return result;
        }
        QFilter idFilter = new QFilter("id", "in", new ArrayList<>(sourceOfTask.keySet()));
        // Tasks are always read from the task entity. Each state is filed under the source the row
        // named.
        List<DynamicObject> tasks = QueryServiceHelper.query(taskEntity, "id, sourcetask, completionstatus", new QFilter[]{idFilter});
        // Source task ids first, so that a task's own id wins where it is also another task's source.
        for (DynamicObject task : tasks) {
            // 0 means the task has no source task.
            long sourceTask = task.getLong("sourcetask");
            if (sourceTask != 0L) {
                stateMap(result, sourceOfTask.get(task.getLong("id"))).put(sourceTask, getState(task));
            }
        }
        for (DynamicObject task : tasks) {
            // Example, both tasks under the same source: task 7 (source task 3) is complete and
            // task 3 is incomplete. The first pass sets key 3 to complete; this pass resets it to
            // incomplete and sets key 7 to complete.
            stateMap(result, sourceOfTask.get(task.getLong("id"))).put(task.getLong("id"), getState(task));
        }
        return result;
    }

    private static Map<Object, String> stateMap(Map<String, Map<Object, String>> result, String source) {
        return result.computeIfAbsent(source, key -> new HashMap<>());
    }

    private static String getState(DynamicObject task) {
        String completionStatus = task.getString("completionstatus");
        // Only the two complete statuses count. Any other status, null included, is incomplete.
        boolean complete = CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)
                || CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus);
        return complete ? TaskCompleteStateEnum.COMPLETE.getValue() : TaskCompleteStateEnum.INCOMPLETE.getValue();
    }
}
