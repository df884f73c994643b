/*
 * Drives an incoming-contract performance bill whose header holds a contract and a project and
 * whose entryentity rows carry amounts, a settle flag, a pay item and a budget item. Field changes
 * keep contract and project consistent, enable or clear per-row pay and budget items, and rederive
 * the amount triple of the edited row, recomputing standard-currency values when multicurrency is
 * on. Every property change and every data bind ends by refreshing totals through PerformHelper.
 * F7 pickers for pay item, contract and budget item are narrowed by the current contract or
 * project. Operations refuse new rows without a contract and refuse submit while a settle-flagged
 * row lacks a pay item.
 */
package kd.pmgt.pmct.formplugin.contpref;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;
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
import kd.pmgt.pmct.common.enums.DirectionEnum;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

public class InContractPerformBillPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Row index and new value come from the first change only, so the amount branches
        // recompute one row even if a single event changes several rows.
        int rowIndex = valueSet[0].getRowIndex();
        Object propValue = valueSet[0].getNewValue();
        boolean amtChangeFlag = false;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal noTaxAmount = BigDecimal.ZERO;
        // A new contract empties the detail entry first, then reloads the full contract to copy
        // its project into the header.
        if (StringUtils.equals(key, "contract")) {
            // 清空分录列表
            getModel().deleteEntryData("entryentity");
            // 根据合同填充项目
            DynamicObject contract =  (DynamicObject)getModel().getValue("contract");
            // When the contract is cleared, the entries are still removed but the project and
            // budgetitem visibility are left unchanged.
            if (Objects.nonNull(contract)) {
                DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                // budgetitem is shown only when the loaded contract is tied to a project;
                // otherwise the project is cleared and the column hidden.
                if (singleContract.getDynamicObject("project") != null){
                    getModel().setValue("project", singleContract.getDynamicObject("project").getPkValue());
                    getView().setVisible(true, new  String[]{"budgetitem"});
                }else {
                    getModel().setValue("project", null);
                    getView().setVisible(false, new  String[]{"budgetitem"});
                }
            }
        } else if (StringUtils.equals(key, "isneedsettle")) {
            // isneedsettle is a row field and several rows can change in one event, so each change
            // is handled at its own row index.
            for (ChangeData change : valueSet) {
                int changedRow = change.getRowIndex();
                boolean isNeedSettle = (Boolean) getModel().getValue("isneedsettle", changedRow);
                if (isNeedSettle) {
                    getView().setEnable(Boolean.TRUE, changedRow, new String[]{"contpayitem"});
                    getView().setEnable(Boolean.TRUE, changedRow, new String[]{"budgetitem"});
                } else {
                    getView().setEnable(Boolean.FALSE, changedRow, new String[]{"contpayitem"});
                    getModel().setValue("contpayitem", null, changedRow);
                    getView().setEnable(Boolean.FALSE, changedRow, new String[]{"budgetitem"});
                    getModel().setValue("budgetitem", null, changedRow);
                }
            }
        } else if (StringUtils.equals(key, "amount")) {
            amtChangeFlag = true;
            amount = (BigDecimal) propValue;
            tax = (BigDecimal) getModel().getValue("tax", rowIndex);
            noTaxAmount = amount.subtract(tax);
        } else if (StringUtils.equals(key, "notaxamount")) {
            amtChangeFlag = true;
            noTaxAmount = (BigDecimal) propValue;
            tax = (BigDecimal) getModel().getValue("tax", rowIndex);
            amount = noTaxAmount.add(tax);
        } else if (StringUtils.equals(key, "tax")) {
            amtChangeFlag = true;
            tax = (BigDecimal) propValue;
            noTaxAmount = (BigDecimal) getModel().getValue("notaxamount", rowIndex);
            amount = tax.add(noTaxAmount);
        } else if (StringUtils.equals(key, "project")) {
            // 选择的项目的合同与所选的合同不匹配， 需要先清空合同
            Object contractObj = getModel().getValue("contract");
            if (contractObj != null) {
                DynamicObject contract = (DynamicObject) contractObj;
                DynamicObject project = contract.getDynamicObject("project");
                if (project == null || propValue == null || !((DynamicObject) propValue).getPkValue().equals(project.getPkValue())) {
                    getModel().setValue("contract", null);
                }
            }
        }

        if (amtChangeFlag) {
            // The writes run inside beginInit and endInit so that setting these fields raises no
            // further property-change events; the fields are then refreshed in the view one by
            // one.
            getModel().beginInit();
            getModel().setValue("amount", amount, rowIndex);
            getModel().setValue("notaxamount", noTaxAmount, rowIndex);
            getModel().setValue("tax", tax, rowIndex);
            // 多币种时更新本位币
            boolean ismulticurrency = (boolean) getModel().getValue("ismulticurrency");
            // Standard-currency values are each amount times the header exchangerate, e.g. amount
            // 113 at rate 7 gives stdamount 791.
            if (ismulticurrency) {
                BigDecimal exchangerate = (BigDecimal) getModel().getValue("exchangerate");
                BigDecimal stdamount = amount.multiply(exchangerate);
                BigDecimal stdnoTaxAmount = noTaxAmount.multiply(exchangerate);
                BigDecimal stdtax = tax.multiply(exchangerate);
                getModel().setValue("stdamount", stdamount, rowIndex);
                getModel().setValue("stdnotaxamount", stdnoTaxAmount, rowIndex);
                getModel().setValue("stdtax", stdtax, rowIndex);
            }
            getModel().endInit();
            getView().updateView("amount", rowIndex);
            getView().updateView("notaxamount", rowIndex);
            getView().updateView("tax", rowIndex);
            if (ismulticurrency) {
                getView().updateView("stdamount", rowIndex);
                getView().updateView("stdnotaxamount", rowIndex);
                getView().updateView("stdtax", rowIndex);
            }
        }
        //设置合计值
        IFormView view = this.getView();
        // Totals are recomputed after every property change, whether or not it touched an amount.
        PerformHelper.setTotalData(view);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 支付项
        BasedataEdit contpayitem = getControl("contpayitem");
        contpayitem.addBeforeF7SelectListener(this);
        // 查看合同/项目
        BasedataEdit contract = getControl("contract");
        contract.addBeforeF7SelectListener(this);
        BasedataEdit project = this.getView().getControl("project");
        // Viewing details of the project, contract or budget item cancels the default view and
        // opens the detail form for the clicked pk id instead.
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(DetailBillUtils.viewDetail("pmct_incontract",
                    beforeF7ViewDetailEvent.getPkId()));
        });
        BasedataEdit budgetItem = this.getView().getControl("budgetitem");
        budgetItem.addBeforeF7SelectListener(this);
        budgetItem.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(DetailBillUtils.viewDetail("pmas_projectbudget",
                    beforeF7ViewDetailEvent.getPkId()));
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String propertyName = event.getProperty().getName();
        if (StringUtils.equals(propertyName, "contpayitem")) {
            // 按合同类型过滤支付项
            DynamicObject contract = (DynamicObject) getModel().getValue("contract");
            // Pay items are filtered by contract type, so the picker is refused until a contract
            // is chosen.
            if (contract == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择合同。", "InContractPerformBillPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            DynamicObject contracttype = contract.getDynamicObject("contracttype");
            // Without a contract type no filter is set and the whole pay-item list is offered.
            if (null != contracttype) {
                QFilter filter4 = getContTypeIdQFilter(contracttype);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter4);
            }
        } else if (StringUtils.equals(propertyName, "contract")) {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            // Contract candidates are narrowed by the helper using this bill's form id and the
            // incoming pay direction.
            ContractHelper.getContractByStatus("pmct_inperformrecords", parameter, PayDirectionEnum.IN.getValue());
        } else if (StringUtils.equalsIgnoreCase("budgetitem", propertyName)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Budget items are limited to the header project with sourcetype IN; with no project
            // the list stays unfiltered.
            String sourceTypeIn = "IN";
            DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("project");
            if (Objects.nonNull(dynamicObject)) {
                QFilter contStatusFilter = new QFilter("project", "=", dynamicObject.getPkValue());
                QFilter typeFilter = new QFilter("sourcetype", "=", sourceTypeIn);
                contStatusFilter.and(typeFilter);
                showParameter.getListFilterParameter().getQFilters().add(contStatusFilter);
            }
        }
    }

    /**
     * Runs the pay-item query up front and returns an id-in filter over its results: enabled items
     * that are not pre-items, not computed and whose direction is not NON, and that are bound to
     * the given contract type or have no contract type. The query runs on each pay-item picker
     * open; no match yields an id-in filter over an empty set.
     */
    protected QFilter getContTypeIdQFilter(DynamicObject contracttype) {
        QFilter ispreitem = new QFilter("ispreitem", "!=", Boolean.TRUE);
        QFilter direction = new QFilter("direction", "!=", DirectionEnum.NON.getValue());
        QFilter iscompute = new QFilter("iscompute", "!=", Boolean.TRUE);
        QFilter filter1 = ispreitem.and(direction).and(iscompute);
        QFilter filter3 = new QFilter("enable", "=", Boolean.TRUE);
        QFilter typeQFilter = new QFilter("contracttype.fbasedataid", "in", Collections.singletonList(contracttype.getPkValue()))
                .or("contracttype.fbasedataid", "=", null);
        DynamicObjectCollection collection = QueryServiceHelper.query("pmct_payitem", "id", new QFilter[]{typeQFilter, filter1, filter3});
        return new QFilter("id", "in", collection.stream().map(obj -> obj.get("id")).collect(Collectors.toSet()));
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // bizdate defaults to the current time only when the new bill has none, so a value already
        // set is kept.
        if (getModel().getValue("bizdate") == null) {
            getModel().setValue("bizdate", new Date());
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据合同是否关联项目控制预算项可见
        Object contractObj = getModel().getValue("contract");
        // Loaded bills follow the same visibility rule as a contract change: budgetitem shows only
        // when the stored contract has a project, and is hidden when there is no contract.
        if(Objects.nonNull(contractObj)) {
            DynamicObject contract = (DynamicObject) contractObj;
            DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            getView().setVisible(singleContract.getDynamicObject("project") != null, new  String[]{"budgetitem"});
        }else{
            getView().setVisible(false, new  String[]{"budgetitem"});
        }
        //设置合计值
        IFormView view = this.getView();
        // Totals are also computed on bind so a loaded bill shows them before any field is edited.
        PerformHelper.setTotalData(view);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject contract = (DynamicObject) getModel().getValue("contract");
        // Adding or inserting detail rows is cancelled until a contract is chosen.
        if ((StringUtils.equals("newentry", operateKey) || StringUtils.equals("insertentry", operateKey))) {
            if (contract == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择合同。", "InContractPerformBillPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals("submit", operateKey)) {
            // 提交校验，勾选需要独立结算的事务记录明细分录，合同支付项必录
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            // The settle check runs only when a contract is set; it stops at the first flagged row
            // without a pay item and reports it 1-based, so index 2 is shown as row 3.
            if (Objects.nonNull(contract)) {
                for (int i = 0; i < rowCount; i++) {
                    boolean isneedsettle = (boolean) this.getModel().getValue("isneedsettle", i);
                    DynamicObject contpayitem = (DynamicObject) getModel().getValue("contpayitem", i);
                    if (isneedsettle && contpayitem == null) {
                        String msg = String.format(
                                ResManager.loadKDStringExt(
                                        "事务记录明细分录第%s行，已勾选“需要独立结算”，请选择合同支付项。", "InContractPerformBillPlugin_4", "pmgt-pmct-formplugin",
                                        new Object[0]),
                                (i + 1));
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
