package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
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

    /**
     * Cumulative tax-inclusive payable amount (entryentity.thispayableamount) of the contract's lines on audited
     * payment applies (pmct_paymentapply); all periods when period is null, else only applies of that period.
     */
    public static BigDecimal getPaymentApplyThisPayableAmount(Object contractPk, Object period) {
        return sumApplyEntryAmount("pmct_paymentapply", "thispayableamount", contractPk, period);
    }

    /**
     * Cumulative tax-inclusive applied amount (entryentity.applyoftaxamount) of the contract's lines on audited
     * income applies (pmct_incomeapply); all periods when period is null, else only applies of that period.
     */
    public static BigDecimal getInComeApplyApplyOfTaxAmount(Object contractPk, Object period) {
        return sumApplyEntryAmount("pmct_incomeapply", "applyoftaxamount", contractPk, period);
    }

    /**
     * Untaxed amount (applypaytotal) of the contract's audited one-off payment applies (pmct_applymentpay).
     */
    public static BigDecimal getSingleContractPaymentApplyCurPayAmount(Object contractPk) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject apply : loadAuditedApplymentPays(contractPk)) {
            total = total.add(zeroIfNull(apply.getBigDecimal("applypaytotal")));
        }
        return total;
    }

    /**
     * Tax (curpaytotal - applypaytotal) of the contract's audited one-off payment applies (pmct_applymentpay).
     */
    public static BigDecimal getSingleContractPaymentApplyTax(Object contractPk) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject apply : loadAuditedApplymentPays(contractPk)) {
            total = total.add(zeroIfNull(apply.getBigDecimal("curpaytotal"))
                    .subtract(zeroIfNull(apply.getBigDecimal("applypaytotal"))));
        }
        return total;
    }

    private static BigDecimal sumApplyEntryAmount(String entityId, String amountField, Object contractPk,
            Object period) {
        BigDecimal total = BigDecimal.ZERO;
        if (contractPk == null) {
            return total;
        }
        QFilter filter = new QFilter("entryentity.entrycontract", "=", pkOf(contractPk));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        if (period != null) {
            filter.and(new QFilter("period", "=", pkOf(period)));
        }
        DynamicObject[] applies = BusinessDataServiceHelper.load(entityId,
                "id,entryentity.entrycontract,entryentity." + amountField, filter.toArray());
        String contractId = pkOf(contractPk).toString();
        for (DynamicObject apply : applies) {
            for (DynamicObject entry : apply.getDynamicObjectCollection("entryentity")) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                if (contract != null && contractId.equals(contract.getPkValue().toString())) {
                    total = total.add(zeroIfNull(entry.getBigDecimal(amountField)));
                }
            }
        }
        return total;
    }

    private static DynamicObject[] loadAuditedApplymentPays(Object contractPk) {
        if (contractPk == null) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("contract", "=", pkOf(contractPk));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        return BusinessDataServiceHelper.load("pmct_applymentpay", "id,applypaytotal,curpaytotal", filter.toArray());
    }

    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
