package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Contract helpers shared by the contract bills.
 */
public class ContractHelper {

    /**
     * Narrows a contract pick list to the contracts a bill of the given form may be raised on: audited contracts in
     * a status that allows it, of the given pay direction when one is given.
     */
    public static void getContractByStatus(String billFormId, ListShowParameter parameter, String payDirection) {
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        if (StringUtils.isNotBlank(payDirection)) {
            filters.add(new QFilter("paydirection", "=", payDirection));
        }
        filters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filters.add(new QFilter("contractstatus.number", "in",
                Arrays.asList(ContractStatusEnum.APPROVED.getValue(), ContractStatusEnum.RUNNING.getValue())));
    }

    /**
     * The contracts (pmct_contract) marked for multi-party settlement (multipartsettlement) that a settlement of the
     * project and org may be raised on. A given project must be the contract's project or one of its shared projects
     * (contproscope.multisettlepro); a given org must be the contract's org or one of its shared orgs
     * (contorgscope.multisettleorg). A null argument does not restrict.
     */
    public static DynamicObject[] getContractByMultiPartSettle(Long projectId, Long orgId) {
        QFilter filter = new QFilter("multipartsettlement", "=", Boolean.TRUE);
        if (projectId != null) {
            filter.and(new QFilter("project", "=", projectId).or("contproscope.multisettlepro", "=", projectId));
        }
        if (orgId != null) {
            filter.and(new QFilter("org", "=", orgId).or("contorgscope.multisettleorg", "=", orgId));
        }
        return BusinessDataServiceHelper.load("pmct_contract", "id,billno,billname,project,org,multipartsettlement",
                filter.toArray());
    }
}
