// Stand-in of the platform: a child form closed; carries the callback id and the data it returned.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(IFormView view, String actionId, Object returnData) {
        super(view);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return this.actionId;
    }

    public Object getReturnData() {
        return this.returnData;
    }

    public IFormView getView() {
        return (IFormView) this.getSource();
    }
}
