package kd.pmgt.pmbs.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Contract type helpers.
 */
public class ContractTypeUtils {

    /**
     * The listing-model configs of a contract type, one row per listing model (the row id is the listing model's
     * id) with its tab name and compute rule; null without a type.
     */
    public static DynamicObjectCollection getListConfigs(DynamicObject contractType) {
        if (contractType == null) {
            return null;
        }
        // The type is reloaded by pk so that listconfigs is present even if the passed object
        // lacks it. The result is null when the type is no longer stored.
        DynamicObject type = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
        return type == null ? null : type.getDynamicObjectCollection("listconfigs");
    }

    /**
     * The ids (Long) of the contract body templates (pmct_conttemplate) linked to the contract type and passing the
     * filter (null: no further filter). A template is linked to a type through its contract attribute: the
     * template's group (pmct_conttemplate.group) is the type's attribute (pmct_conttype.contattr). Templates without
     * a group (meant for every type) are not among them; empty without a type, for a type no longer stored or for
     * a type without an attribute.
     */
    public static Set<Object> getContTplList(Object contractTypeId, QFilter templateFilter) {
        Set<Object> templateIds = new LinkedHashSet<>();
        // A blank id or "0" is treated as no type, so no query is made.
        if (contractTypeId == null || contractTypeId.toString().trim().isEmpty()
                || "0".equals(contractTypeId.toString().trim())) {
            return templateIds;
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingle(contractTypeId, "pmct_conttype");
        DynamicObject contAttr = type == null ? null : type.getDynamicObject("contattr");
        if (contAttr == null) {
            return templateIds;
        }
        // Templates without a group never equal the attribute's pk, so they are left out.
        QFilter groupFilter = new QFilter("group", "=", contAttr.getPkValue());
        // The two filters are combined with AND, so the caller's filter can only narrow the group
        // match.
        QFilter[] filters = templateFilter == null ? new QFilter[]{groupFilter} : new QFilter[]{groupFilter, templateFilter};
        for (DynamicObject template : QueryServiceHelper.query("pmct_conttemplate", "id", filters)) {
            // The ids are stored as Long, although the set is typed Object, so a caller's lookup
            // must use Long keys.
            templateIds.add(template.getLong("id"));
        }
        return templateIds;
    }
}
