// Stand-in of the platform: what a bill form is opened with; a pk opens that record.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return this.pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
