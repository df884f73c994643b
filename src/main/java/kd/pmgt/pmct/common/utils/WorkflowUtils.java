package kd.pmgt.pmct.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/**
 * Workflow display on the contract bills.
 */
public class WorkflowUtils {

    /**
     * Fills the approval record control with the bill's approval records (the workflow's record groups of the
     * bill's pk, in order). A bill not stored yet (no pk, or pk 0) has none, so the control is emptied; nothing
     * happens without a control.
     */
    public void setWorkflow(DynamicObject bill, ApprovalRecord approvalRecord) {
        if (approvalRecord == null) {
            return;
        }
        Object pk = bill == null ? null : bill.getPkValue();
        // A missing bill or pk becomes "0", the value an unsaved bill carries, so both take the
        // empty path below.
        String businessKey = pk == null ? "0" : pk.toString();
        List<IApprovalRecordGroup> records = new ArrayList<>();
        // Only a stored bill is looked up. Otherwise the list stays empty, and setArData still
        // runs, so records shown earlier are cleared.
        if (!"0".equals(businessKey) && !businessKey.isEmpty()) {
            List<IApprovalRecordGroup> found = WorkflowServiceHelper.getAllApprovalRecord(businessKey);
            if (found != null) {
                records.addAll(found);
            }
        }
        approvalRecord.setArData(records);
    }
}
