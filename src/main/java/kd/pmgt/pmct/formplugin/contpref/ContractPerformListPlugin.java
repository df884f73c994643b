/*
 * Filters the performance-record list by pay direction and, on the outgoing list only, restricts
 * submit, audit, unsubmit and unaudit to a single selected row. Both steps read the bill form id
 * from the list view, so one plugin serves both the incoming and the outgoing record forms.
 */
package kd.pmgt.pmct.formplugin.contpref;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

public class ContractPerformListPlugin extends AbstractPmctListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String billFormId = ((ListView) this.getView()).getBillFormId();
        // Any other form id adds no paydirection filter, so rows of every direction stay visible.
        if (billFormId.equals("pmct_inperformrecords")) {
            e.getQFilters().add(new QFilter("paydirection", "=",  PayDirectionEnum.IN.getValue()));
        } else if (billFormId.equals("pmct_outperformrecords")) {
            e.getQFilters().add(new QFilter("paydirection", "=",  PayDirectionEnum.OUT.getValue()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String billFormId = ((ListView) this.getView()).getBillFormId();
        // The incoming list skips the single-row rule, so these operations still run there on many
        // rows.
        if (!billFormId.equals("pmct_outperformrecords")) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
        // Only these four keys are limited; zero or one selected row passes through.
        if (("submit".equals(operateKey) ||
                "audit".equals(operateKey) ||
                "unsubmit".equals(operateKey) ||
                "unaudit".equals(operateKey)) &&
                selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。",
                    "ContractPerformListPlugin_1", "pmgt-pmct-formplugin", new Object[0]));
            // Cancelling stops the operation for the whole selection once the tip has been shown.
            args.setCancel(true);
        }
    }
}
