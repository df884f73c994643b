package kd.pmgt.pmct.formplugin.base;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;

/**
 * Base of the contract bill edit plug-ins.
 */
public abstract class AbstractPmctBillPlugin extends AbstractPmgtBillPlugin {

    /**
     * A new bill belongs to the current organisation: its accounting org field, when the form has one and it is
     * empty, takes the current org.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        String orgKey = this.getAccountingOrg();
        // The property check lets forms without this field use the base. An org already filled in
        // is kept.
        if (model.getDataEntityType().getProperty(orgKey) != null && model.getValue(orgKey) == null) {
            // The value is written as initial data, not as a user edit.
            model.beginInit();
            model.setValue(orgKey, RequestContext.get().getOrgId());
            model.endInit();
        }
    }

    /**
     * The header field holding the accounting organisation of the bill.
     */
    protected String getAccountingOrg() {
        // Subclasses whose org field has another key override this.
        return "org";
    }
}
