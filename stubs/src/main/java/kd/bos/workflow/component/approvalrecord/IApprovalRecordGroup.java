// Stand-in of the platform: one group of a bill's approval records (a workflow node and what was decided there).
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordGroup {

    String getActivityName();

    String getMessage();
}
