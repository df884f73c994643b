/*
 * Runs the edit form of a contract status-change bill. On a new bill it fills the contract,
 * currency and old status from parameters passed by the opening form. The closing panel and the
 * budget entry grid are shown only while the new status is the closed status; choosing it fills
 * the grid from the contract's budget records. F7 lists are filtered so the new status differs
 * from the old one and only contracts outside four listed statuses can be picked. A contract with
 * another unchecked change bill is rejected, and unaudit is allowed only on the newest change bill
 * of its contract.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;

public class ContStatusChangeEditPlugin extends AbstractPmgtBillPlugin implements BeforeF7SelectListener {

    /**
     * Reads the custom parameters "contractId" and "contstatusId"; without a contract id the
     * contract, currency and lock steps are skipped.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long contractId = (Long) this.getView().getFormShowParameter().getCustomParam("contractId");
        Long contStatusId = (Long) this.getView().getFormShowParameter().getCustomParam("contstatusId");
        if (contractId != null) {
            String formId = this.getView().getFormShowParameter().getFormId();
            String contractFormId = "";
            // Form id "pmct_contractstatus" loads the contract as "pmct_outcontract"; any other
            // form id loads it as "pmct_incontract".
            if (StringUtils.equals(formId, "pmct_contractstatus")) {
                contractFormId = "pmct_outcontract";
            } else {
                contractFormId = "pmct_incontract";
            }
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, contractFormId);
            this.getModel().setValue("contract", contractId);
            this.getModel().setValue("currency", contract.getDynamicObject("currency").getPkValue());
            // The contract arrives from the caller, so the field is locked against edits.
            this.getView().setEnable(false, new String[]{"contract"});
        }
        // Runs after the contract is set, so the passed status replaces whatever the contract
        // change wrote to oldstatus.
        if (contStatusId != null) {
            this.getModel().setValue("oldstatus", contStatusId);
        }
        // The closing panel starts hidden until a closed new status is chosen.
        this.getView().setVisible(false, new String[]{"finlflexpanelap"});
    }

    /**
     * Restores visibility when a saved bill is shown: panel only for the closed status, and the
     * grid hidden when there is no contract or the contract has no budget records. Rows are only
     * counted here, not rebuilt.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        DynamicObject newStatus = (DynamicObject) this.getModel().getValue("newstatus");
        // 结案状态
        if (newStatus != null && ContractStatusEnum.CLOSED.getValue().equals(newStatus.getString("number"))) {
            this.getView().setVisible(true, new String[]{"finlflexpanelap"});
            if (contract == null) {
                this.getView().setVisible(false, new String[]{"entryentity"});
            } else {
                QFilter filter = new QFilter("contract", "=", contract.getPkValue());
                DynamicObject[] contBudgetInfo = BusinessDataServiceHelper.load("pmbs_contractbudget",
                        "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt," +
                                " settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt," +
                                " occupyamtex, performamtex, contractsubmitamtex, contractauditamtex," +
                                " settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex",
                        new QFilter[]{filter});
                if (contBudgetInfo.length <= 0) {
                    this.getView().setVisible(false, new String[]{"entryentity"});
                }
            }
        } else {
            this.getView().setVisible(false, new String[]{"finlflexpanelap"});
        }
    }

    /**
     * One listener serves both fields; beforeF7Select tells them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit selectEntry = this.getControl("newstatus");
        BasedataEdit contract = this.getControl("contract");
        selectEntry.addBeforeF7SelectListener(this);
        contract.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        final String propName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Hides the entry whose number equals the old status, so the new status cannot repeat it;
        // with no old status the list is unfiltered.
        if ("newstatus".equals(propName)) {
            DynamicObject oldStatus = (DynamicObject) this.getModel().getValue("oldstatus");
            if (oldStatus != null) {
                QFilter filter = new QFilter("number", "!=", oldStatus.getString("number"));
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }

        // Only contracts whose status number is none of the four listed values can be picked.
        if (StringUtils.equals("contract", propName)) {
            final List<String> statusNums = Stream
                    .of(ContractStatusEnum.INDRAFT.getValue(), ContractStatusEnum.INAUDIT.getValue(),
                            ContractStatusEnum.APPROVED.getValue(), ContractStatusEnum.CLOSED.getValue())
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("contractstatus.number", "not in", statusNums);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * On unaudit, loads all change bills of the same contract newest first by createtime; if any
     * exist and the first is not this bill, the operation is cancelled with a tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("unaudit", operateKey)) {
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            QFilter filter = new QFilter("contract", "=", contract.getPkValue());
            DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_statuschange", "id", new QFilter[]{filter}, "createtime desc");
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (bills.length > 0 && !pkValue.equals(bills[0].getPkValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有最新的状态变更单，才能反审核。", "ContStatusChangeEditPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the set is read.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        // 切换状态值
        if ("newstatus".equals(propName)) {
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (newValue != null && ContractStatusEnum.CLOSED.getValue().equals(newValue.getString("number"))) {
                this.getView().setVisible(true, new String[]{"finlflexpanelap"});
                getBudgetInfo(contract);
            } else {
                this.getView().setVisible(false, new String[]{"finlflexpanelap"});
                this.getModel().deleteEntryData("entryentity");
                this.getModel().setValue("appamount", null);
                this.getModel().setValue("apptax", null);
                this.getModel().setValue("apptaxamount", null);
                this.getModel().setValue("description", null);
            }
        }

        // 选择合同
        if (StringUtils.equals(propName, "contract") && contract != null) {
            QFilter contFilter = new QFilter("contract", "=", contract.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
            Object billPk = this.getModel().getDataEntity().getPkValue();
            // A saved bill is excluded by id so it does not count itself as an open change.
            if (billPk != null) {
                contFilter.and("id", "!=", billPk);
            }
            DynamicObject[] staChanges = BusinessDataServiceHelper.load("pmct_statuschange", "id", new QFilter[]{contFilter, statusFilter});
            // For example, another bill of the same contract whose billstatus is not the checked
            // value is found, so the contract reverts to the old value and oldstatus is left
            // untouched.
            if (staChanges.length > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该合同存在未审核的状态变更记录，请查看变更记录。",
                        "ContStatusChangeEditPlugin_1", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().setValue("contract", changeData.getOldValue());
                return;
            }
            // 赋值原始状态
            DynamicObject contractStatus = contract.getDynamicObject("contractstatus");
            this.getModel().setValue("oldstatus", contractStatus);
        }
    }

    /**
     * Rebuilds the budget grid from the contract's pmbs_contractbudget records, one row per
     * record. Old rows are deleted first so repeated status changes do not stack rows.
     */
    private void getBudgetInfo(DynamicObject contract) {
        this.getModel().deleteEntryData("entryentity");
        // 未选合同时无预算信息可取
        if (contract == null) {
            this.getView().setVisible(false, new String[]{"entryentity"});
            this.getView().updateView("entryentity");
            return;
        }
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        DynamicObject[] contBudgetInfo = BusinessDataServiceHelper.load("pmbs_contractbudget",
                "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt," +
                        " settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt," +
                        " occupyamtex, performamtex, contractsubmitamtex, contractauditamtex," +
                        " settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex",
                new QFilter[]{filter});
        if (contBudgetInfo.length > 0) {
            this.getView().setVisible(true, new String[]{"entryentity"});
            // Each row copies audited ex amounts: contract to itemamount, settlement to
            // itemsettaomunt, pay application to itempayaomunt, actual to itemreceiptsamt, and
            // occupied to itemappamount; three budget records yield three rows.
            for (DynamicObject budgetInfo : contBudgetInfo) {
                BigDecimal contractAuditAmtEx = budgetInfo.getBigDecimal("contractauditamtex");
                BigDecimal settleAuditAmtEx = budgetInfo.getBigDecimal("settleauditamtex");
                BigDecimal payApplyAuditAmtEx = budgetInfo.getBigDecimal("payapplyauditamtex");
                BigDecimal actualAuditAmtEx = budgetInfo.getBigDecimal("actualauditamtex");
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("budgetitem", budgetInfo.getDynamicObject("budgetitem").getPkValue(), rowIndex);
                this.getModel().setValue("itemamount", contractAuditAmtEx, rowIndex);
                this.getModel().setValue("itemsettaomunt", settleAuditAmtEx, rowIndex);
                this.getModel().setValue("itempayaomunt", payApplyAuditAmtEx, rowIndex);
                this.getModel().setValue("itemreceiptsamt", actualAuditAmtEx, rowIndex);
                this.getModel().setValue("itemappamount", budgetInfo.getBigDecimal("occupyamtex"), rowIndex);
            }
        } else {
            this.getView().setVisible(false, new String[]{"entryentity"});
        }
        // Refreshes the grid so the rebuilt rows and visibility show on the client.
        this.getView().updateView("entryentity");
    }
}
