// Stand-in of the platform: the approval record control of a bill; it shows the record groups given to it.
package kd.bos.workflow.component;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {
    private List<IApprovalRecordGroup> arData;

    public List<IApprovalRecordGroup> getArData() {
        return this.arData;
    }

    public void setArData(List<IApprovalRecordGroup> arData) {
        this.arData = arData;
    }
}
