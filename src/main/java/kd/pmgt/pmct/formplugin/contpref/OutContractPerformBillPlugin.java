/*
 * Drives the entry form of an outgoing-contract performance record bill. It keeps the header
 * contract and project consistent and balances each entry row's amount, tax and tax-exclusive
 * amount, plus their standard-currency copies when multi-currency is on. It also narrows the
 * lookup lists for payment items, contracts and budget items. propertyChanged handles the field
 * cascades and always ends by recomputing bill totals through PerformHelper.setTotalData, which
 * afterBindData also calls once data is bound. beforeDoOperation stops new rows without a contract
 * and stops submit when rows flagged for separate settlement lack required items.
 */
package kd.pmgt.pmct.formplugin.contpref;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmct.business.helper.PerformHelper;
import kd.pmgt.pmct.business.service.ProjectBudgetItemService;
import kd.pmgt.pmct.common.enums.DirectionEnum;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Implements BeforeF7SelectListener so this same instance receives the lookup events for
 * contpayitem, contract and budgetitem that registerListener attaches.
 */
public class OutContractPerformBillPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {

    /**
     * 字段数据改变
     *
     * @param e 参数类
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read; for entry fields its row index locates the row
        // whose amounts are rebalanced below.
        int rowIndex = valueSet[0].getRowIndex();
        Object propValue = valueSet[0].getNewValue();
        // The flag and the three amounts are set only by the amount, notaxamount and tax branches,
        // which fill a complete triple for the write-back below.
        boolean amtChangeFlag = false;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal noTaxAmount = BigDecimal.ZERO;
        if (StringUtils.equals(key, "contract")) {
            // Clearing every entry row keeps rows consistent with the contract, since payment-item
            // and budget-item choices are filtered by the contract.
            this.getModel().deleteEntryData("entryentity");
            DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
            if( null != contract)
            {
                // Loads the full pmct_outcontract record by key so its project can be copied into
                // the header.
                DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                if (singleContract.getDynamicObject("project") != null) {
                    // Setting project raises the project branch below, which compares the new
                    // value with the contract's project.
                    this.getModel().setValue("project", singleContract.getDynamicObject("project").getPkValue());
                }
                else
                {
                    this.getModel().setValue("project",null);
                }
            }
            
        } else if (StringUtils.equals(key, "isneedsettle")) {
            boolean isneedsettle = (boolean) this.getModel().getValue("isneedsettle", rowIndex);
            if (isneedsettle) {
                // The payment item can only be edited on rows that need separate settlement.
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"contpayitem"});
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"contpayitem"});
                // Unchecking also clears the payment item and budget item, so the submit checks
                // for this row no longer apply.
                this.getModel().setValue("contpayitem", null, rowIndex);
                this.getModel().setValue("budgetitem", null, rowIndex);
            }
        } else if (StringUtils.equals(key, "amount")) {
            // Amount includes tax, so the tax-exclusive part is amount minus tax: amount 113 with
            // tax 13 gives 100.
            amtChangeFlag = true;
            amount = (BigDecimal) propValue;
            tax = (BigDecimal) this.getModel().getValue("tax", rowIndex);
            noTaxAmount = amount.subtract(tax);
            // Defaults the budget item from the contract only for a nonzero amount on a row whose
            // budget item is still empty, so a chosen item is never overwritten.
            if (BigDecimal.ZERO.compareTo(amount)!=0 && this.getModel().getValue("budgetitem",rowIndex)==null) {
                DynamicObject  object = (DynamicObject)this.getModel().getValue("contract");
                // 默认带出合同上的项目预算项
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(object.getPkValue(),
                        "pmct_outcontract");
                if(contract!=null && contract.getDynamicObject("budgetitem")!=null)
                {
                    this.getModel().setValue("budgetitem",contract.getDynamicObject("budgetitem").getPkValue(), rowIndex);
                }
            }
        } else if (StringUtils.equals(key, "notaxamount")) {
            amtChangeFlag = true;
            // Editing the tax-exclusive amount keeps tax and rebuilds the total: 100 plus 13 gives
            // 113.
            noTaxAmount = (BigDecimal) propValue;
            tax = (BigDecimal) this.getModel().getValue("tax", rowIndex);
            amount = noTaxAmount.add(tax);
        } else if (StringUtils.equals(key, "tax")) {
            amtChangeFlag = true;
            // Editing tax keeps the tax-exclusive amount: tax 10 with 100 gives 110.
            tax = (BigDecimal) propValue;
            noTaxAmount = (BigDecimal) this.getModel().getValue("notaxamount", rowIndex);
            amount = tax.add(noTaxAmount);
        } else if (StringUtils.equals(key, "project")) {
            DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
            if (contract != null) {
                DynamicObject project = contract.getDynamicObject("project");
                // The contract is cleared unless its project equals the new project; clearing it
                // then empties the entry rows through the contract branch.
                if (project == null || propValue == null || !((DynamicObject)propValue).getPkValue().equals(project.getPkValue())) {
                    this.getModel().setValue("contract", null);
                }
            }
        }
        if (amtChangeFlag) {
            // The writes sit between beginInit and endInit so these setValue calls do not raise
            // change events that would re-enter this method. The view is therefore refreshed by
            // hand afterwards.
            this.getModel().beginInit();
            this.getModel().setValue("amount", amount, rowIndex);
            this.getModel().setValue("notaxamount", noTaxAmount, rowIndex);
            this.getModel().setValue("tax", tax, rowIndex);
            boolean ismulticurrency = (boolean) this.getModel().getValue("ismulticurrency");
            if (ismulticurrency) {
                BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate");
                // Standard-currency values are each amount times the header exchange rate: 113 at
                // rate 7 gives 791.
                BigDecimal stdamount = amount.multiply(exchangerate);
                BigDecimal stdnoTaxAmount = noTaxAmount.multiply(exchangerate);
                BigDecimal stdtax = tax.multiply(exchangerate);
                this.getModel().setValue("stdamount", stdamount, rowIndex);
                this.getModel().setValue("stdnotaxamount", stdnoTaxAmount, rowIndex);
                this.getModel().setValue("stdtax", stdtax, rowIndex);
            }
            this.getModel().endInit();

            this.getView().updateView("amount", rowIndex);
            this.getView().updateView("notaxamount", rowIndex);
            this.getView().updateView("tax", rowIndex);
            if (ismulticurrency) {
                this.getView().updateView("stdamount", rowIndex);
                this.getView().updateView("stdnotaxamount", rowIndex);
                this.getView().updateView("stdtax", rowIndex);
            }
        }
        IFormView view =this.getView();
        // Runs after every field change, not only amount edits, so header totals follow any change
        // to the entries.
        PerformHelper.setTotalData(view);
    }

    /**
     * Returns the projectcostcontrol flag of the first pmas_pro_approval record for the header
     * project. It returns false when no project is set or no approval record exists.
     */
    private boolean checkIsProjectCostControl() {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        boolean projectCostControlFlag = false;
        if (project != null) {
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApp != null && proApp.length > 0) {
                projectCostControlFlag = proApp[0].getBoolean("projectcostcontrol");
            }
        }
        return projectCostControlFlag;
    }

    /**
     * 注册事件
     *
     * @param e 参数类
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contpayitem = (BasedataEdit) this.getControl("contpayitem");
        contpayitem.addBeforeF7SelectListener(this);
        BasedataEdit contract = (BasedataEdit) this.getControl("contract");
        contract.addBeforeF7SelectListener(this);
        BasedataEdit project = (BasedataEdit) this.getView().getControl("project");
        // Replaces the default project detail view with the form from ProjectHelper for the
        // selected key.
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);//拦截原有详情事件
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));//显示新详情页面
        });
        // Replaces the default contract detail view with the pmct_outcontract bill view for the
        // selected key.
        contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {//合同单据详情
            beforeF7ViewDetailEvent.setCancel(true);//拦截原有详情事件
            this.getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));//显示新详情页面
        });
        BasedataEdit budgetitem = (BasedataEdit) this.getView().getControl("budgetitem");
        budgetitem.addBeforeF7SelectListener(this);
    }

    /**
     * 监听F7事件
     *
     * @param event 参数类
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String propertyName = event.getProperty().getName();
        // A payment item can only be chosen once a contract is set; otherwise a tip is shown and
        // the lookup is cancelled.
        if (StringUtils.equals(propertyName,"contpayitem")) {
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            if (contract == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择合同。",
                        "OutContractPerformBillPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            DynamicObject contracttype = contract.getDynamicObject("contracttype");
            // The list is narrowed by contract type only when the contract has one; otherwise no
            // filter is set here.
            if(null != contracttype) {
                QFilter filter4 = getContTypeIdQFilter(contracttype);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                // setFilter sets this filter as the list filter, unlike the budget-item branch,
                // which appends to the existing filters.
                showParameter.getListFilterParameter().setFilter(filter4);
            }
        } 
        else if (StringUtils.equals(propertyName, "contract")) {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            // ContractHelper adjusts the contract list for the outgoing pay direction and the
            // pmct_outperformrecords entity.
            ContractHelper.getContractByStatus("pmct_outperformrecords", parameter, PayDirectionEnum.OUT.getValue());
        } else if(StringUtils.equalsIgnoreCase("budgetitem", propertyName)){
            ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
            DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
            ProjectBudgetItemService budgetItemService = new ProjectBudgetItemService();
            QFilter idFilter = budgetItemService.getBudgetItemFilter(contract);
            // A null filter from the service means the budget-item list is left unrestricted.
            if(idFilter == null){
                return;
            }
            parameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }
    /**
     * 获取支付项参照过滤
     *
     * @param contracttype 合同类型
     * @return QFilter
     */

    protected QFilter getContTypeIdQFilter(DynamicObject contracttype) {
        //排除预置、无方向及计算类支付项
        QFilter ispreitem = new QFilter("ispreitem", "!=", Boolean.TRUE);
        // Drops preset items, items with no direction and computed items, leaving only items a
        // user can settle.
        QFilter direction = new QFilter("direction", "!=", DirectionEnum.NON.getValue());
        QFilter iscompute = new QFilter("iscompute", "!=", Boolean.TRUE);
        QFilter filter1 = ispreitem.and(direction).and(iscompute);
        //状态为启用
        QFilter filter3 = new QFilter("enable", "=", Boolean.TRUE);
        //通过合同类型过滤
        QFilter typeQFilter = new QFilter("contracttype.fbasedataid","in",Collections.singletonList(contracttype.getPkValue())).or("contracttype.fbasedataid","=",null);
        //返回合同支付项
        DynamicObjectCollection collection = QueryServiceHelper.query("pmct_payitem", "id", new QFilter[]{typeQFilter,filter1, filter3});
        // The matching ids are queried up front and turned into an id-in filter, so the lookup
        // shows exactly those enabled items.
        return new QFilter("id", "in", collection.stream().map(obj -> obj.get("id")).collect(Collectors.toSet()));
    }

    /**
     * 新建单据时，给事务记录日期赋默认值
     *
     * @param e 参数类
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills bizdate with the current date only when it is empty, so a value already present is
        // kept.
        if (this.getModel().getValue("bizdate") == null) {
            this.getModel().setValue("bizdate", new Date());
        }
    }

    /**
     * 绑定完成。
     *
     * @param e e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // Recomputes totals after binding so the header matches the entries when a saved bill is
        // opened.
        PerformHelper.setTotalData(view);
    }

    /**
     * 操作拦截入口
     *
     * @param args 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Adding or inserting entry rows needs a contract, with the same tip as the payment-item
        // lookup.
        if (StringUtils.equals("newentry", operateKey)|| StringUtils.equals("insertentry", operateKey)) {
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            if (contract == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择合同。",
                        "OutContractPerformBillPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals("submit", operateKey)) {
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            List<Integer> indexList = new ArrayList<>(10);
            List<Integer> budgetItemIndexList = new ArrayList<>(10);
            // Cost control is looked up once per submit, since it depends only on the header
            // project.
            boolean isProjectCostControlFlag = checkIsProjectCostControl();
            for (int i = 0; i < rowCount; i++) {
                boolean isneedsettle = (boolean) this.getModel().getValue("isneedsettle", i);
                DynamicObject contpayitem = (DynamicObject) this.getModel().getValue("contpayitem", i);
                if (isneedsettle && contpayitem == null) {
                    // Row numbers are reported 1-based: the first row, index 0, is listed as 1.
                    indexList.add(i + 1);
                }
                DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                // The contract is reloaded from pmct_outcontract to read its multipartsettlement
                // and openedcontract flags.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                boolean isOpenedContract = contract.getBoolean("openedcontract");
                // A budget item is required only when the row needs settlement, the project is
                // under cost control, and the contract is neither opened nor settled in multiple
                // parts.
                if (isneedsettle && isProjectCostControlFlag && !isOpenedContract && !multiPartSettlement) {
                    DynamicObject budgetItem = (DynamicObject) this.getModel().getValue("budgetitem", i);
                    if (budgetItem == null) {
                        budgetItemIndexList.add(i + 1);
                    }
                }
            }
            // Both checks run before cancelling, so a user can see both tips at once, with rows
            // listed like [1, 3].
            boolean isStop = false;
            if (indexList.size() > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("事务记录明细分录第%s行，已勾选“需要独立结算”，请选择合同支付项。",
                        "OutContractPerformBillPlugin_6", "pmgt-pmct-formplugin", new Object[0]), indexList.toString()));
                isStop = true;
            }
            if (budgetItemIndexList.size() > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("事务记录明细分录第%s行，已勾选“需要独立结算”，请选择项目预算项。",
                        "OutContractPerformBillPlugin_7", "pmgt-pmct-formplugin", new Object[0]), budgetItemIndexList.toString()));
                isStop = true;
            }
            if (isStop) {
                // Cancelling the submit keeps the bill unsubmitted until the listed rows are
                // completed.
                args.setCancel(true);
                return;
            }
        }
    }
}
