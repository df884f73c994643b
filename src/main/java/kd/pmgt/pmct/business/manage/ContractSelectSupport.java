package kd.pmgt.pmct.business.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Which contracts a contract bill (application, register) may be raised on.
 */
public class ContractSelectSupport {

    /**
     * The filter, on the contract table (pmct_contract and the lists on it), of the contracts a bill may take: of
     * the pay direction (paydirection; any when null), audited (billstatus C), approved or running
     * (contractstatus.number 03 / 04), of one of the orgs or, for a multi-party settlement contract
     * (multipartsettlement), sharing one of them (contorgscope.multisettleorg); when a project is given, of that
     * project or, for a multi-party settlement contract, sharing it (contproscope.multisettlepro). No org given
     * matches no contract. The rules are the same whatever bill (entityId) and operation (opKey) asks.
     */
    public QFilter getContractFilter(String entityId, String opKey, PayDirectionEnum payDirection, List<Long> orgIds,
            DynamicObject project) {
        // A bill can be raised on approved or running contracts; closed ones are left out.
        QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        if (payDirection != null) {
            filter.and(new QFilter("paydirection", "=", payDirection.getValue()));
        }
        filter.and(new QFilter("contractstatus.number", "in",
                Arrays.asList(ContractStatusEnum.APPROVED.getValue(), ContractStatusEnum.RUNNING.getValue())));
        // A null list counts as no org. The filter gets its own copy of the list.
        List<Long> orgs = orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds);
        QFilter sharedOrgFilter = new QFilter("multipartsettlement", "=", Boolean.TRUE)
                .and(new QFilter("contorgscope.multisettleorg", "in", orgs));
        // An empty org list matches neither branch, so no contract passes.
        filter.and(new QFilter("org", "in", orgs).or(sharedOrgFilter));
        // Without a project, contracts of every project of the orgs pass.
        if (project != null) {
            Object projectId = project.getPkValue();
            QFilter sharedProjectFilter = new QFilter("multipartsettlement", "=", Boolean.TRUE)
                    .and(new QFilter("contproscope.multisettlepro", "=", projectId));
            // A shared project counts only on multi-party settlement contracts, like a shared org
            // does.
            filter.and(new QFilter("project", "=", projectId).or(sharedProjectFilter));
        }
        return filter;
    }
}
