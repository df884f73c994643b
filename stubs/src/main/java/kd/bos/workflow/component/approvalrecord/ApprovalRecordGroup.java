// Stand-in of the platform: an approval record group read from the stand-in workflow (seed section "_workflow").
package kd.bos.workflow.component.approvalrecord;

public class ApprovalRecordGroup implements IApprovalRecordGroup {
    private final String activityName;
    private final String message;

    public ApprovalRecordGroup(String activityName, String message) {
        this.activityName = activityName;
        this.message = message;
    }

    @Override
    public String getActivityName() {
        return this.activityName;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
