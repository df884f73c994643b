// Stand-in of the platform: the workflow service. No workflow engine runs here: the bills in a workflow and their
// approval records are seeded (section "_workflow": [{"businessKey", "inProcess", "records": [{"activity",
// "message"}]}]).
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import standin.Context;

public class WorkflowServiceHelper {

    /** Whether the bill of that pk is in a running workflow. */
    public static boolean inProcess(String businessKey) {
        return Context.isInProcess(businessKey);
    }

    /** The approval record groups of the bill of that pk, in order; empty when it has none. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return Context.getApprovalRecords(businessKey);
    }
}
