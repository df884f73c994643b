/*
 * Stops a second invoice download setting from being created for an organization that already has
 * one. registerListener attaches this class to the org field, so beforeF7Select can remove from
 * the org picker every organization already referenced by a stored pmct_invoiceconfig record.
 * beforeDoOperation is a second check at save time: for a record not yet in the database, save or
 * saveandnew is cancelled with a tip naming the organization when a configuration for the chosen
 * org is found. Records that are already stored skip that check.
 */
package kd.pmgt.pmct.formplugin.invoice;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

public class InvoiceConfigEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // The field must be registered here for beforeF7Select below to receive the org picker
        // event.
        BasedataEdit accountOrg = this.getControl("org");
        accountOrg.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject bill = this.getModel().getDataEntity();
        // When the primary key is already found in pmct_invoiceconfig, the form is editing a
        // stored configuration, so the duplicate check is skipped and only unsaved records reach
        // it.
        if (bill!=null && QueryServiceHelper.exists("pmct_invoiceconfig",bill.getPkValue()))
            return;
        if (StringUtils.equals("save", operateKey) || StringUtils.equals("saveandnew", operateKey)) {

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");

            if (org != null) {
                // The org primary key goes through its string form into a Long so it compares
                // against the stored org reference.
                QFilter qFilter = new QFilter("org","=",Long.parseLong(org.getPkValue().toString()));

                DynamicObject[] configs = BusinessDataServiceHelper.load("pmct_invoiceconfig", "id", new QFilter[]{qFilter});

                // Any hit cancels the operation; for example, if org A already has a setting,
                // saving a new one for A shows "A已存在发票下载设置。" and stops.
                if (configs != null && configs.length > 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已存在发票下载设置。","InvoiceConfigEditPlugin_0", "pmgt-pmct-formplugin", new Object[0]), org.getString("name")));
                    args.setCancel(true);
                }
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        if ("org".equals(key)) {
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            // Orgs equal to 0 are excluded, so only configurations with a real org take part in
            // the exclusion list.
            QFilter qFilter = new QFilter("org","!=",0L);
            DynamicObject[] configs = BusinessDataServiceHelper.load("pmct_invoiceconfig", "org", new QFilter[]{qFilter});
            if (configs!=null && configs.length>0){
                // The Set merges duplicate orgs, and the result is appended to the picker's
                // existing filters as "id not in", leaving only organizations without a
                // configuration.
                Set<Long> hashSetOrgs = Arrays.stream(configs).map(o->Long.parseLong(o.getDynamicObject("org").getPkValue().toString())).collect(Collectors.toSet());
                if (hashSetOrgs.size()>0)
                    qFilters.add(new QFilter("id","not in",hashSetOrgs));
            }
        }

    }
}
