package kd.pmgt.pmct.formplugin.revision;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

/**
 * Contract revision list: opened as a contract's revision history (custom params "contractId" and "paydirection"),
 * it lists that contract's revisions only.
 */
public class ContractRevisionListPlugin extends AbstractPmctListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object contractId = parameter.getCustomParam("contractId");
        // Without contractId no filter is added, and every revision is listed.
        if (contractId != null) {
            e.getQFilters().add(new QFilter("contract", "=", contractId));
            // Both conditions apply together. The pay direction is read from the revision's
            // contract.
            e.getQFilters().add(new QFilter("contract.paydirection", "=", parameter.getCustomParam("paydirection")));
        }
    }
}
