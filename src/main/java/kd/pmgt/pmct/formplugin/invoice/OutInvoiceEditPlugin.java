/*
 * Edit-form logic for outgoing invoices (pmct_outinvoice). propertyChanged keeps the data
 * consistent: choosing a contract sets isclaimed and the project, and entry edits to tax rate,
 * quantity, price or amount fall through a switch into the inherited computeEntry and
 * computeTotal. Edits to the header totals are reconciled without triggering one another.
 * beforeF7Select narrows the contract, reverse invoice and seller pickers. View-detail listeners
 * open the project or contract's own detail form. Before save or submit, an attached picture whose
 * file name exceeds 200 characters cancels the operation.
 */
package kd.pmgt.pmct.formplugin.invoice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctInvoicePlugin;

public class OutInvoiceEditPlugin extends AbstractPmctInvoicePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering contract, reverseinvoice and seller here is what routes their picker events
        // to beforeF7Select below.
        BasedataEdit contract = this.getControl("contract");
        contract.addBeforeF7SelectListener(this);
        BasedataEdit reverseInvoice = this.getControl("reverseinvoice");
        reverseInvoice.addBeforeF7SelectListener(this);
        BasedataEdit project = (BasedataEdit) this.getView().getControl("project");
        // 查看详情时改为打开项目/合同的详情界面
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // Cancelling the event stops the standard base-data view, so only the form shown next
            // opens.
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });

        contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(DetailBillUtils.viewDetail("pmct_incontract", beforeF7ViewDetailEvent.getPkId()));
        });
        BasedataEdit seller = (BasedataEdit) this.getControl("seller");
        seller.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // Only the first entry of the change set is read; its row index addresses the entry row
        // for the field writes below.
        ChangeData changeData = args.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // 主单表体金额合计字段
        BigDecimal totaltax = this.getModel().getDataEntity().getBigDecimal("totaltax");
        BigDecimal totalamount = this.getModel().getDataEntity().getBigDecimal("totalamount");
        BigDecimal totaloftaxamount = this.getModel().getDataEntity().getBigDecimal("totaloftaxamount");
        switch (propertyName) {
            case "contract":
                onChangeContract();
                break;
            // No break: after taxvalue is set, control falls into computeEntry and then
            // computeTotal, so the new rate reaches row amounts and totals.
            case "taxrate":
                // 税率变更后，带出对应的税率值
                DynamicObject taxRate = (DynamicObject)this.getModel().getValue("taxrate", rowIndex);
                if (taxRate != null) {
                    this.getModel().setValue("taxvalue", taxRate.get("taxrate"), rowIndex);
                } else {
                    this.getModel().setValue("taxvalue", null);
                }
            case "qty":
            case "oftaxprice":
            case "price":
            case "oftaxamount":
                // 计算金额
                this.computeEntry(propertyName, rowIndex);
            case "tax":
            case "amount":
                computeTotal();
                break;
            case "totalamount":
            case "totaltax":
                // Wrapping the write in beginInit/endInit keeps it from entering the
                // totaloftaxamount case, and updateView then shows the new value; e.g. amount 100
                // plus tax 13 gives 113.
                this.getModel().beginInit();
                this.getModel().setValue("totaloftaxamount", NumberHelper.add(totalamount, totaltax));
                this.getModel().endInit();
                this.getView().updateView("totaloftaxamount");
                break;
            case "totaloftaxamount":
                this.getModel().beginInit();
                // When both parts are non-zero, a typed gross total is kept as entered and neither
                // part changes.
                if(totaltax.compareTo(BigDecimal.ZERO) != 0 && totalamount.compareTo(BigDecimal.ZERO) != 0){
                    this.getModel().endInit();
                    return;
                }else if(totaltax.compareTo(BigDecimal.ZERO) != 0 && totalamount.compareTo(BigDecimal.ZERO) == 0){
                    // Only the zero part is derived: tax 13, amount 0, gross 113 gives amount 100.
                    // If both are zero, nothing is set.
                    this.getModel().setValue("totalamount",totaloftaxamount.subtract(totaltax));
                }else if(totaltax.compareTo(BigDecimal.ZERO) == 0 && totalamount.compareTo(BigDecimal.ZERO) != 0){
                    this.getModel().setValue("totaltax",totaloftaxamount.subtract(totalamount));
                }
                this.getModel().endInit();
                this.getView().updateView("totalamount");
                this.getView().updateView("totaltax");
                break;
        }
    }

    private void onChangeContract(){
        DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
        // isclaimed is true exactly when a contract is chosen; clearing the contract returns
        // before project is touched, so the project stays as it was.
        this.getModel().setValue("isclaimed", contract != null);
        if (contract == null) {
            return;
        }
        this.getModel().beginInit();
        // The full pmct_incontract record is loaded by primary key to read its project.
        DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        DynamicObject project = singleContract.getDynamicObject("project");
        if(project == null){
            this.getModel().setValue("project", null);
            this.getModel().endInit();
            this.getView().updateView("project");
            return;
        }
        this.getModel().setValue("project", project.getPkValue(), 0);
        this.getModel().endInit();
        this.getView().updateView("project");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if (StringUtils.equalsIgnoreCase("contract", key)) {
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            // Filtering of the contract picker is handed to ContractHelper, passing this entity
            // and the IN pay direction.
            ContractHelper.getContractByStatus("pmct_outinvoice", showParameter, PayDirectionEnum.IN.getValue());
        } else if (StringUtils.equalsIgnoreCase("reverseinvoice", key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Only invoices from the current org are offered or checked for reuse.
            QFilter OrgFilter = new QFilter("org","=",Long.parseLong(org.getPkValue().toString()));
            QFilter billStatusFilter = new QFilter("billstatus","=","C");
            // Loads the reverseinvoice multi-value field of every bill in this org with billstatus
            // "C".
            DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_outinvoice", "reverseinvoice", new QFilter[]{OrgFilter,billStatusFilter});
            Set<Long> reverseInvoiceIds =  new HashSet<>();
            if (bills!=null && bills.length>0)
                reverseInvoiceIds = Arrays.stream(bills).filter(bill -> bill.getDynamicObjectCollection("reverseinvoice")!=null && bill.getDynamicObjectCollection("reverseinvoice").size()>0).flatMap(bill -> bill.getDynamicObjectCollection("reverseinvoice").stream()).map(rev -> rev.getLong("fbasedataid_id")).collect(Collectors.toSet());

            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            // 按单据状态、来源和组织过滤可选的红冲发票
            QFilter filter = new QFilter("billstatus","=","C");
                    filter.and(new QFilter("source","=","00"));
                    filter.and(OrgFilter);
            // The "not in" clause is only added when at least one referenced id was found.
            if (reverseInvoiceIds.size()>0)
                filter.and(new QFilter("id","not in",reverseInvoiceIds));
            showParameter.getListFilterParameter().getQFilters().add(filter);

        } else if (StringUtils.equals("seller", key)) {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // 查询当前用户有权限的所有组织
            List<Long> hashPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(),this.getView().getEntityId(), "47150e89000000ac");
            // An empty permission list becomes an "id = 0" condition instead of an empty "in"
            // list.
            if (hashPermOrgUnits.size() == 0) {
                enableFilter.and(new QFilter("id", "=", 0L));
            } else {
                enableFilter.and(new QFilter("id", "in", hashPermOrgUnits));
            }

            parameter.getListFilterParameter().getQFilters().add(enableFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, OperationEnum.SAVE.getValue())
                || StringUtils.equals(operateKey, OperationEnum.SUBMIT.getValue())) {
            DynamicObjectCollection pictureEntry = this.getModel().getEntryEntity("pictureentry");
            // 发票影像文件名称长度不允许超过200个字符，请修改图片名称。
            if (pictureEntry != null && pictureEntry.size() > 0) {
                // Blank names are skipped; the first name over 200 characters, such as a
                // 201-character one, shows a single tip, cancels the operation and ends the loop.
                for (DynamicObject picture : pictureEntry) {
                    String filename = picture.getString("filename");
                    if (StringUtils.isNotBlank(filename) && filename.length() > 200) {
                        this.getView().showTipNotification(ResManager.loadKDString("发票影像文件名称长度不允许超过200个字符，请修改图片名称。", "OutInvoiceEditPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
