/*
 * Guards unaudit on the status-change bill list. The operation needs exactly one selected row;
 * that bill is loaded to find its contract, all change bills of that contract are loaded newest
 * first by createtime, and the operation is cancelled with a tip unless the selected bill is the
 * first of them.
 */
package kd.pmgt.pmct.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

public class ContStatusChangeListPlugin extends AbstractPmctListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListView listView = (ListView) this.getView();
        if (StringUtils.equals("unaudit", operateKey)) {
            // Selecting no row or more than one row is refused, because the latest-bill check below
            // works on a single bill.
            int rows = listView.getSelectedRows().getBillListSelectedRowCollection().size();
            if (rows != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                        "ContStatusChangeListPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Exactly one row is selected at this point, so get(0) is safe.
            ListSelectedRow row = ((ListView) this.getView()).getSelectedRows()
                    .getBillListSelectedRowCollection().get(0);
            // The full bill is loaded because the selected row carries only its primary key, and
            // the contract is needed for the lookup.
            DynamicObject changeBill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pmct_statuschange");
            QFilter filter = new QFilter("contract", "=", changeBill.getDynamicObject("contract").getPkValue());
            DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_statuschange", "id", new QFilter[]{filter}, "createtime desc");
            // The sort puts the newest bill at index 0; an older selected bill, for example the
            // second of three, fails the comparison and is cancelled.
            if (!changeBill.getPkValue().equals(bills[0].getPkValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有最新的状态变更单，才能反审核。",
                        "ContStatusChangeListPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
