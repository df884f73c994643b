/*
 * Restricts a final-settlement list to one payment direction and, on the outgoing list, blocks
 * status operations on more than one selected row. setFilter picks the direction from the list's
 * bill form id, and beforeDoOperation reads the same id before it checks the selection.
 */
package kd.pmgt.pmct.formplugin.contsettle;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

public class FinalSettleListPlugin extends AbstractPmctListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Base filters are applied first and the direction filter is appended to them, so both
        // hold; any other form id gets no direction filter.
        super.setFilter(e);
        String billFormId = ((ListView)this.getView()).getBillFormId();
        if (billFormId.equals("pmct_infinalsettle")) {
            e.getQFilters().add(new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue()));
        } else if (billFormId.equals("pmct_outfinalsettle")) {
            e.getQFilters().add(new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        String billFormId = ((ListView)this.getView()).getBillFormId();
        // Incoming lists, and any other form id, skip the selection check entirely.
        if (!billFormId.equals("pmct_outfinalsettle")) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
        // The single-row rule covers only these four operation keys; with zero or one selected
        // row, or any other key, the operation goes ahead.
        if (("submit".equals(operateKey) || "audit".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) && selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "FinalSettleListPlugin_1", "pmgt-pmct-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }
}
