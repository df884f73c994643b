package kd.pmgt.pmct.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * Project budget items a contract's bills may book on.
 */
public class ProjectBudgetItemService {

    /** The sourcetype of income budget items. */
    private static final String IN_SOURCE_TYPE = "IN";

    /**
     * An id filter of the budget items of the contract's project on the contract's side (income budgets for an
     * incoming contract, expense budgets for an outgoing one); null when no contract or project restricts them.
     */
    public QFilter getBudgetItemFilter(DynamicObject contract) {
        if (contract == null) {
            return null;
        }
        // The contract is reloaded so its project and paydirection are read even if the passed
        // object lacks them.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl");
        DynamicObject project = loaded == null ? null : loaded.getDynamicObject("project");
        // A contract without a project returns null, meaning no restriction, not an empty filter.
        return project == null ? null : getBudgetItemFilterByProject(project, loaded.getString("paydirection"));
    }

    /**
     * An id filter of the project's budget items (pmas_projectbudget) on one side: sourcetype IN for the pay
     * direction "in", any other sourcetype (or none) for "out"; another direction does not restrict the side. Null
     * when there is no project.
     */
    public QFilter getBudgetItemFilterByProject(DynamicObject project, String payDirection) {
        if (project == null) {
            return null;
        }
        QFilter filter = new QFilter("project", "=", project.getPkValue());
        // The comparison ignores case, so "in" and "IN" both match. A null or other direction
        // leaves the sourcetype unrestricted.
        if (PayDirectionEnum.IN.getValue().equalsIgnoreCase(payDirection)) {
            filter.and("sourcetype", "=", IN_SOURCE_TYPE);
        } else if (PayDirectionEnum.OUT.getValue().equalsIgnoreCase(payDirection)) {
            filter.and("sourcetype", "!=", IN_SOURCE_TYPE);
        }
        List<Object> ids = new ArrayList<>();
        // The budget ids are queried now, so the filter is fixed at call time and does not change
        // with later budgets.
        QueryServiceHelper.query("pmas_projectbudget", "id", filter.toArray()).forEach(row -> ids.add(row.get("id")));
        // When no budget matches, an empty id list is still returned as a filter, unlike the null
        // for no project.
        return new QFilter("id", "in", ids);
    }
}
