package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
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
}
