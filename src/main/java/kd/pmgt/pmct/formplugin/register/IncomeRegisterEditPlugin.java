/*
 * Records receipts against income contracts. The header holds org, project and period, and the
 * "entryentity" grid holds one row per contract, with cumulative settled, received and pre-applied
 * amounts, this receipt's amounts and rates, and a per-row "subentryentity" split by budget item.
 * Rows come from the "autofetch" operation, which merges the period's income applications, or from
 * a contract list picked under "selectcontract" and returned through closedCallBack; both paths
 * fill each row with setAllAmount and then setSplitEntryData. propertyChanged keeps a row's
 * tax-inclusive amount, net amount, tax and receipt rates consistent, using beginInit/endInit
 * where a dependent value must be written without firing its own change branch. The page cache
 * carries state between calls: the old contract project pk from propertyChanged to
 * confirmCallBack, and changed contract names from beforeDoOperation to afterDoOperation.
 */
package kd.pmgt.pmct.formplugin.register;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmct.business.manage.ContractSelectSupport;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.common.utils.InComeUtils;
import kd.pmgt.pmct.common.utils.WorkflowUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

public class IncomeRegisterEditPlugin extends AbstractPmctBillPlugin
        implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Comma-joined field list "entryentity,entrycontract,applyoftaxamount" used as the selector
     * when autofetch loads pmct_incomeapply, so mergeInComeApplys can read each application's
     * entry contracts and applyoftaxamount.
     */
    private static String incomeApplySelector = Stream.of("entryentity", "entrycontract", "applyoftaxamount").collect(Collectors.joining(","));

    /**
     * Entry field key for the row's contract currency, written from the contract's currency in
     * both the autofetch and closedCallBack paths.
     */
    private static final String CONTCURRENCY = "contcurrency";
    /**
     * Serves two roles: the callback id of the contract-project confirmation and the page-cache
     * key that holds the previous contract project pk while that confirmation is open.
     */
    public static final String CONFIRMCALLBACK_CONT_PRO_CHANGE = "contprochange";
    /**
     * Operation key handled only in afterDoOperation, where a successful run on a pushed bill
     * resets the status and re-saves.
     */
    private static final String OP_RECCONFIRM = "recconfirm";

    /**
     * New bills get today's business date, an initial right-panel flex status, and the current
     * accounting period when EcPeriodUtils returns one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("bizdate", new Date());
        SplitContainer sContainer = this.getControl("splitcontainerap");
        // Same flex status that afterBindData applies when the bill has no approval history and no
        // running workflow.
        sContainer.changeFlexStatus(SplitDirection.right, true);
        // 设置会计期间
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        // With no current period the field stays empty, and both autofetch and selectcontract then
        // stop with a prompt to choose a period.
        if (period != null) {
            this.getModel().setValue("period", period.getPkValue());
        }
    }

    /**
     * After data is bound, decides the right-panel flex status from workflow state and locks or
     * unlocks each row's contract project according to its contract.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        onChangeSourceType(false);
        SplitContainer sContainer = this.getControl("splitcontainerap");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // When the bill is shown inside the workflow approval page, the panel gets flex status
        // true without any workflow lookup.
        if ("wf_approvalpage_bac".equals(formShowParameter.getParentFormId())) {
            sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
        } else {
            DynamicObject bill = this.getModel().getDataEntity(true);
            String billPk = ObjectUtils.nullSafeToString(bill.getPkValue());
            boolean inProcess = false;
            // The workflow lookup runs only when the primary key does not render as "0"; otherwise
            // inProcess stays false and only the approval records decide.
            if (!"0".equals(billPk)) {
                inProcess = WorkflowServiceHelper.inProcess(billPk);
            }
            ApprovalRecord record = this.getControl("approvalrecordap");
            List<IApprovalRecordGroup> arData = record.getArData();
            // True only when there are no approval record groups and no running process; for
            // example, one record group, or an active process with no records, both give false.
            if ((arData == null || arData.size() <= 0) && !inProcess) {
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
            } else {
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
            }
        }
        // 按合同控制各分录行的合同项目是否可编辑
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        // Each row is checked separately because the enable result depends on that row's contract
        // as well as the header project.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            getView().setEnable(ContractHelper.getContractProjectEnable(project,
                            entry.getDynamicObject("entrycontract")),
                    i, "contpro");
        }
    }

    /**
     * Shows "advconap", hides "itempanel" and makes the header project optional; with clearData
     * true it also deletes every contract row first, and afterBindData calls it with false so
     * bound rows are kept.
     */
    private void onChangeSourceType(boolean clearData) {
        if (clearData) {
            // 清空分录数据
            this.getModel().deleteEntryData("entryentity");
        }
        // 控制字段显示隐藏
        this.getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"itempanel"});
        // 项目不必输
        FieldEdit project = this.getControl("project");
        project.setMustInput(false);
    }

    /**
     * Dispatches on the changed property's name, and every branch reads only the first entry of
     * the change set. Several branches write other fields outside init mode on purpose, so those
     * writes re-enter this method and cascade into the matching branch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Read before branching because only the contpro branch needs the previous value, to allow
        // restoring it if the user cancels.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Editing the tax-inclusive receipt splits it into net and tax and refreshes the end rate.
        // Example: 113 at rate 13 gives net 113 / 1.13 = 100.000000 and tax 13.000000; with
        // cumulative received 387 and cumulative settled 1000, end rate = (113 + 387) / 1000 × 100
        // = 50.
        if (propertyName.equals("receiptoftaxamount")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal applyOfTaxAmount = (BigDecimal) changeData.getNewValue();
            BigDecimal totalSettleOfTaxAmount = (BigDecimal) this.getModel()
                    .getValue("totalsettleoftaxamount", rowIndex);
            BigDecimal totalRealOfTaxAmount = (BigDecimal) this.getModel().getValue("totalrealoftaxamount", rowIndex);
            // The zero check avoids dividing by zero; when the settled total is zero the end rate
            // keeps its previous value. Both cumulative totals are expected to hold values, which
            // setAllAmount writes.
            if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                // Written outside init mode, so the endreceiptrate branch runs next and recolors
                // the start and end rate cells.
                this.getModel().setValue("endreceiptrate",
                        applyOfTaxAmount.add(totalRealOfTaxAmount).divide(totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN)
                                .multiply(BigDecimal.valueOf(100)), rowIndex);
            }
            // With no tax-rate object on the row the rate is zero, so net equals the tax-inclusive
            // amount; the object's taxrate is a percentage, such as 13 for 13%.
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) this.getModel().getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            // Net = inclusive / (1 + rate/100) at scale 6 with HALF_DOWN. Dividing the rate by 100
            // never needs rounding because 100 has only the prime factors 2 and 5.
            BigDecimal receiptAmount = applyOfTaxAmount
                    .divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))), 6, BigDecimal.ROUND_HALF_DOWN);
            BigDecimal receiptTaxAmount = applyOfTaxAmount.subtract(receiptAmount);
            // Init mode stops these two writes from entering the receiptamount and
            // receipttaxamount branches, which would recompute the tax-inclusive amount the user
            // just typed.
            this.getModel().beginInit();
            this.getModel().setValue("receiptamount", receiptAmount, rowIndex);
            this.getModel().setValue("receipttaxamount", receiptTaxAmount, rowIndex);
            this.getModel().endInit();
            // Values written in init mode are not pushed to the client, so both cells are
            // refreshed explicitly.
            this.getView().updateView("receiptamount", rowIndex);
            this.getView().updateView("receipttaxamount", rowIndex);
        } else if (propertyName.equals("project")) {
            // 如果切换项目 则清除掉选中的合同
            DynamicObject project = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
            // The entry collection is cleared on the data entity itself and the grid is refreshed;
            // this happens even when the project is cleared, before the null check returns.
            entryColl.clear();
            this.getView().updateView("entryentity");
            if (project == null) {
                return;
            }
            // Collects the project pk of each remaining row's contract; a contract with no
            // project, or more than one distinct project once the new header project is added,
            // deletes every row.
            Set<Object> projectSet = new HashSet<>();
            DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryObject = entry.get(i);
                if (entryObject != null) {
                    DynamicObject contract = entryObject.getDynamicObject("entrycontract");
                    if (contract != null) {
                        DynamicObject contractProject = contract.getDynamicObject("project");
                        if (contractProject == null) {
                            getModel().deleteEntryData("entryentity");
                            return;
                        }
                        projectSet.add(contractProject.getPkValue());
                    }
                }
            }
            // Example: rows whose contracts all belong to project P and a new header project Q
            // give the set {P, Q} of size 2, so all rows are deleted; if every contract belongs to
            // Q the set stays {Q} and the rows are kept.
            projectSet.add(project.getPkValue());
            if (projectSet.size() > 1) {
                getModel().deleteEntryData("entryentity");
            }
        } else if (propertyName.equals("period")) {
            // 如果切换期间 则清除掉选中的合同
            this.getModel().deleteEntryData("entryentity");
        } else if (StringUtils.equals(propertyName, "startreceiptrate")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal startReceiptRate = (BigDecimal) changeData.getNewValue();
            BigDecimal endReceiptRate = (BigDecimal) this.getModel().getValue("endreceiptrate", rowIndex);
            updateEndStartRate(startReceiptRate, endReceiptRate, rowIndex);
        } else if (StringUtils.equals(propertyName, "endreceiptrate")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal endReceiptRate = (BigDecimal) changeData.getNewValue();
            BigDecimal startReceiptRate = (BigDecimal) this.getModel().getValue("startreceiptrate", rowIndex);
            updateEndStartRate(startReceiptRate, endReceiptRate, rowIndex);
        } else if (StringUtils.equals(propertyName, "receiptamount")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal receiptamount = (BigDecimal) changeData.getNewValue();
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) this.getModel().getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            // This product is not rounded, so its scale is the net amount's scale plus the scale
            // of rate/100.
            BigDecimal receipttaxamount = receiptamount.multiply(taxRate.divide(BigDecimal.valueOf(100)));
            BigDecimal receiptoftaxamount = receiptamount.add(receipttaxamount);
            // Init mode keeps the tax-inclusive write from entering its own branch, which would
            // divide back into the net amount the user is editing.
            this.getModel().beginInit();
            this.getModel().setValue("receiptoftaxamount", receiptoftaxamount, rowIndex);
            this.getModel().setValue("receipttaxamount", receipttaxamount, rowIndex);
            this.getModel().endInit();
            BigDecimal totalSettleOfTaxAmount = (BigDecimal) this.getModel()
                    .getValue("totalsettleoftaxamount", rowIndex);
            BigDecimal totalRealOfTaxAmount = (BigDecimal) this.getModel().getValue("totalrealoftaxamount", rowIndex);
            if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                // Set outside init mode, so the endreceiptrate branch also runs and recolors the
                // rate cells.
                this.getModel().setValue("endreceiptrate",
                        receiptoftaxamount.add(totalRealOfTaxAmount).divide(totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN)
                                .multiply(BigDecimal.valueOf(100)), rowIndex);
            }
            this.getView().updateView("receiptoftaxamount", rowIndex);
            this.getView().updateView("receipttaxamount", rowIndex);
            this.getView().updateView("endreceiptrate", rowIndex);
        } else if (StringUtils.equals(propertyName, "taxrate")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) this.getModel().getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            BigDecimal applyOfTaxAmount = (BigDecimal) this.getModel().getValue("receiptoftaxamount", rowIndex);
            BigDecimal applyAmount = (BigDecimal) this.getModel().getValue("receiptamount", rowIndex);
            // When both amounts are zero or empty nothing is recalculated.
            if (applyOfTaxAmount != null && applyOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                this.getModel().setValue("receiptamount", applyOfTaxAmount
                        .divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))), 6, BigDecimal.ROUND_HALF_DOWN));
            } else if (applyAmount != null && applyAmount.compareTo(BigDecimal.ZERO) != 0) {
                // Example: net 100 with the rate changed to 6 gives tax-inclusive 100 × 1.06 =
                // 106.
                this.getModel().setValue("receiptoftaxamount",
                        applyAmount.multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))));
            }
        } else if (StringUtils.equals(propertyName, "receipttaxamount")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal receiptoftaxamount = (BigDecimal) this.getModel().getValue("receiptoftaxamount", rowIndex);
            BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("receipttaxamount", rowIndex);
            // Init mode keeps the net write out of the receiptamount branch, which would recompute
            // the tax the user just typed from the tax rate.
            this.getModel().beginInit();
            this.getModel().setValue("receiptamount", receiptoftaxamount.subtract(taxAmount), rowIndex);
            this.getModel().endInit();
            this.getView().updateView("receiptamount", rowIndex);
            BigDecimal totalSettleOfTaxAmount = (BigDecimal) this.getModel()
                    .getValue("totalsettleoftaxamount", rowIndex);
            BigDecimal totalRealOfTaxAmount = (BigDecimal) this.getModel().getValue("totalrealoftaxamount", rowIndex);
            // The end rate is recomputed from the unchanged tax-inclusive amount, so a tax edit
            // alone changes it only if the cumulative totals changed.
            if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                this.getModel().setValue("endreceiptrate",
                        receiptoftaxamount.add(totalRealOfTaxAmount).divide(totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN)
                                .multiply(BigDecimal.valueOf(100)), rowIndex);
            }
            this.getView().updateView("receiptoftaxamount", rowIndex);
            this.getView().updateView("receipttaxamount", rowIndex);
            this.getView().updateView("endreceiptrate", rowIndex);
        } else if (StringUtils.equals(propertyName, "receiptamt") || StringUtils.equals(propertyName, "receiptshareamount")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal receiptAmt = (BigDecimal) this.getModel().getValue("receiptamt", rowIndex);
            BigDecimal receiptShareAmount = (BigDecimal) this.getModel().getValue("receiptshareamount", rowIndex);
            this.getModel().setValue("tatolreceiptamount", receiptAmt.add(receiptShareAmount), rowIndex);
            this.getView().updateView("tatolreceiptamount", rowIndex);
        } else if (StringUtils.equals(propertyName, "budgetitem")) {
            // 通过界面选择的实际数据
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().getEntryEntity("entryentity");
            DynamicObject budgetItemObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (budgetItemObject == null) {
                return;
            }
            // 当前分录行的合同
            DynamicObject entryContract = ((DynamicObject) (this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity")).get(entryCurrentRowIndex))
                    .getDynamicObject("entrycontract");
            // Looks up the contract's budget performance record for the chosen budget item; only
            // the first match is used when several exist.
            QFilter contFilter = new QFilter("contract", "=", entryContract.getPkValue());

            QFilter budgetFilter = new QFilter("budgetitem", "=", budgetItemObject.getPkValue());

            contFilter.and(budgetFilter);
            DynamicObject[] contractBudgetEntry = BusinessDataServiceHelper
                    .load("pmbs_incontractbudgetperf",                String.join(",", "id", "budgetitem",
                                    "contractauditamtex", "settleauditamtex", "actualauditamtex"),
                            new QFilter[]{contFilter});
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Copies audited contract, settled and actual amounts into the split row, or clears
            // all three when no record matches. The receiptamt write is outside init mode, so the
            // receiptamt branch then updates the row total.
            if (contractBudgetEntry.length > 0) {
                this.getModel().setValue("contractamount",
                        contractBudgetEntry[0].getBigDecimal("contractauditamtex"), rowIndex);
                this.getModel().setValue("settleamount",
                        contractBudgetEntry[0].getBigDecimal("settleauditamtex"), rowIndex);
                this.getModel().setValue("receiptamt",
                        contractBudgetEntry[0].getBigDecimal("actualauditamtex"), rowIndex);
            } else {
                this.getModel().setValue("contractamount", null, rowIndex);
                this.getModel().setValue("settleamount", null, rowIndex);
                this.getModel().setValue("receiptamt", null, rowIndex);
            }
        } else if (StringUtils.equals(propertyName, "contpro")) {
            // The previous project pk is stored as a string, or null when the field was empty,
            // because the page cache holds strings; confirmCallBack reads it back to undo the
            // change.
            this.getPageCache().put(CONFIRMCALLBACK_CONT_PRO_CHANGE, oldValue == null ? null:
                    String.valueOf(((DynamicObject) oldValue).getPkValue()));
            // Asks before applying the new contract project, since confirming deletes and rebuilds
            // that row's receipt split rows.
            this.getView()
                    .showConfirm(ResManager.loadKDString("切换或清除项目将删除现有项目的“收款分摊”信息，是否继续？",
                                    "IncomeRegisterEditPlugin_13", "pmgt-pmct-formplugin", new Object[]{}),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(CONFIRMCALLBACK_CONT_PRO_CHANGE, this));
        }
    }

    /**
     * 确认回调
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String message = messageBoxClosedEvent.getCallBackId();
        if (message.equals(CONFIRMCALLBACK_CONT_PRO_CHANGE)) {
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            // Only the Yes result applies the change; any other result puts the old project back.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject contract = getModel().getEntryRowEntity("entryentity", row)
                        .getDynamicObject("entrycontract");
                // 重新加载合同最新数据
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                DynamicObject entryContPro = getModel().getEntryRowEntity("entryentity", row)
                        .getDynamicObject("contpro");
                // 设置累计结算含税金额、累计实收含税金额、累计预申请含税金额、累计未收含税金额、起始收款比例
                setAllAmount(org, period, contract, entryContPro, row);
                // 重新设置下收款分摊子分录
                this.getModel().deleteEntryData("subentryentity");
                setSplitEntryData(contract, entryContPro, row);
            } else {
                String contPro = this.getPageCache().get(CONFIRMCALLBACK_CONT_PRO_CHANGE);
                // The old value is restored in init mode so the restore does not re-enter the
                // contpro branch and show the confirmation again.
                this.getModel().beginInit();
                // The cached string is parsed back to a long pk; a null entry clears the field.
                this.getModel().setValue("contpro", contPro == null ? null : Long.parseLong(contPro), row);
                this.getModel().endInit();
                this.getView().updateView("contpro", row);
            }
        }
    }

    /**
     * Connects F7 selection on the contract, budget item, income item and contract project fields
     * to beforeF7Select, and replaces the default detail view of contracts, projects and budget
     * items with the detail forms named in each lambda. Only the contract and contract-project
     * controls are null-checked; the others must exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contract = ((BasedataEdit) this.getView().getControl("entrycontract"));
        if (contract != null) {
            contract.addBeforeF7SelectListener(this);
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                // Cancelling the default view stops the built-in detail form from opening
                // alongside the custom one.
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(DetailBillUtils.viewDetail("pmct_incontract", beforeF7ViewDetailEvent.getPkId()));
            });
        }

        BasedataEdit project = ((BasedataEdit) this.getView().getControl("project"));
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit budgetItem = ((BasedataEdit) this.getView().getControl("budgetitem"));
        budgetItem.addBeforeF7SelectListener(this);
        budgetItem.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(DetailBillUtils.viewDetail("pmas_projectbudget", beforeF7ViewDetailEvent.getPkId()));
        });

        // 分录行单击监听
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        // 收入项选择前过滤
        BasedataEdit incomeItem = this.getView().getControl("incomeitem");
        incomeItem.addBeforeF7SelectListener(this);

        BasedataEdit contPro = this.getView().getControl("contpro");
        if (contPro != null) {
            contPro.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Required by RowClickEventListener and registered on the grid, but it takes no action on a
     * row click.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    /**
     * Runs checks and preparation before each operation, keyed by operation key; setCancel stops
     * the operation when a precondition fails.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Autofetch needs both project and period; it then finds income contracts allowed for this
        // org and project, loads their income applications for the period with billstatus "C", and
        // turns them into one row per contract.
        if (key.equals("autofetch")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            if (project == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择项目。", "IncomeRegisterEditPlugin_14",
                                        "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (period == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择期间。", "IncomeRegisterEditPlugin_2",
                                        "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            QFilter periodFilter = new QFilter("period", "=", period.getPkValue());
            QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
            ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
            // Income-direction contract filter for this form, the bill's org and the header
            // project; the null operation key differs from the one selectcontract passes.
            QFilter contractFilter = contractSelectSupport.getContractFilter(this.getView().getEntityId(), null, PayDirectionEnum.IN,
                    Collections.singletonList(org.getLong("id")), project);
            DynamicObject[] inContracts = BusinessDataServiceHelper.load("pmct_incontract",
                    "id", new QFilter[]{contractFilter});
            List<Object> inContractIDs = Arrays.stream(inContracts).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Keeps applications that have at least one entry row pointing at one of the allowed
            // contracts.
            QFilter conEntryFilter = new QFilter("entryentity.entrycontract", "in", inContractIDs);
            QFilter[] filters1 = new QFilter[]{conEntryFilter, periodFilter, billstatusFilter};
            DynamicObject[] incomeApplys = BusinessDataServiceHelper.load("pmct_incomeapply",
                    incomeApplySelector, filters1);
            // With no matching application the user is told, but the operation is not cancelled
            // and existing rows are kept.
            if (incomeApplys.length < 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请添加该期间的请款单。", "IncomeRegisterEditPlugin_15", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }

            new MultiSettleAmtService();
            HashMap<Object, DynamicObject> contractMap = new HashMap<>();
            // 使用map统计合同申请含税金额
            HashMap<Object, BigDecimal> sumApplyamountMap = new HashMap<>();
            mergeInComeApplys(incomeApplys, contractMap, sumApplyamountMap);

            // 先删除分录数据防止重复自动获取后，分录数据重复
            this.getModel().deleteEntryData("entryentity");
            // Rows follow HashMap iteration order, not the order of the applications.
            contractMap.forEach((object, contract) -> {
                int row = this.getModel().createNewEntryRow("entryentity");
                // The contract is set outside init mode so its normal change handling runs; the
                // contract project then goes in through init mode to avoid the contpro
                // confirmation.
                this.getModel().setValue("entrycontract", contract.getPkValue(), row);
                // 以初始化方式设置合同项目，不触发值改变事件
                this.getModel().beginInit();
                this.getModel().setValue("contpro", project, row);
                this.getModel().endInit();
                // Needed because the init-mode write above is not shown on the client.
                this.getView().updateView("contpro", row);
                this.getView()
                        .setEnable(ContractHelper.getContractProjectEnable(project, contract), row,
                                "contpro");
                // The contract's currency is read without a null check, so every fetched contract
                // must carry one.
                this.getModel().setValue(CONTCURRENCY, contract.getDynamicObject("currency").getPkValue(), row);
                // Single-rate contracts take the rate object's percentage, while multi-rate
                // contracts take lstavgtaxrate.
                if (!contract.getBoolean("ismultirate")) {
                    this.getModel().setValue("conttaxrate",
                            contract.getDynamicObject("lsttaxrate").getBigDecimal("taxrate"), row);
                } else {
                    this.getModel().setValue("conttaxrate", contract.getBigDecimal("lstavgtaxrate"), row);
                }
                this.getModel().setValue("totaloftaxamount", contract.get("totaloftaxamount"), row);
                // 设置累计结算含税金额、累计实收含税金额、累计预申请含税金额、累计未收含税金额、起始收款比例
                setAllAmount(org, period, contract, project, row);
                // Written outside init mode after setAllAmount, so the tax-inclusive branch can
                // split the summed amount into net and tax and compute the end rate from the
                // cumulative totals that setAllAmount just wrote.
                this.getModel().setValue("receiptoftaxamount", sumApplyamountMap.get(object), row);
                // The header project is passed as the row's contract project, matching the value
                // written into contpro above.
                setSplitEntryData(contract, project, row);
            });
        } else if (key.equals("selectcontract")) {
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (period == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择期间。", "IncomeRegisterEditPlugin_2",
                                        "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            // The true argument asks for a multi-select list, so several contracts can be added at
            // once.
            ListShowParameter parameter = ShowFormHelper.createShowListForm("pmct_contractf7", true, 2);
            parameter.setShowUsed(true);
            parameter.setShowApproved(true);
            // The org pk is converted through its string form to a long for the org list that the
            // filter helper expects.
            long pkValue = Long.parseLong(org.getPkValue().toString());
            List<Long> orgs = new ArrayList<>();
            orgs.add(pkValue);
            ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
            QFilter contractFilter = contractSelectSupport.getContractFilter(this.getView().getEntityId(), key, PayDirectionEnum.IN, orgs, project);
            parameter.getListFilterParameter().getQFilters().add(contractFilter);
            CloseCallBack callBack = new CloseCallBack(this, "pmct_incontract");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        } else if (key.equals("refresh")) {
            ApprovalRecord record = this.getControl("approvalrecordap");
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            WorkflowUtils workflowUtils = new WorkflowUtils();
            workflowUtils.setWorkflow(dynamicObject, record);
            SplitContainer sContainer = this.getControl("splitcontainerap");
            boolean inProcess = WorkflowServiceHelper.inProcess(ObjectUtils.nullSafeToString(dynamicObject.getPkValue()));
            List<IApprovalRecordGroup> arData = record.getArData();
            if ((arData == null || arData.size() <= 0) && !inProcess) {
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
            } else {
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
            }
        } else if ("save".equals(key) || "submit".equals(key) || "unsubmit".equals(key) || "audit".equals(key)
                || "unaudit".equals(key)) {
            // 检查分录中合同累计金额是否有变更；若有，则记录下来以便提示用户。
            updateContractData();

        } else if ("sharenewentry".equals(key)) {
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] rows = grid.getEntryState().getSelectedRows();
            if (rows.length != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条合同收款信息记录。", "IncomeRegisterEditPlugin_16",
                                "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    // 按合同最新数据更新分录中的累计金额，并记录累计金额有变动的合同名称
    private void updateContractData() {
        DynamicObjectCollection contractInComeCollection = getModel().getEntryEntity("entryentity");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String contractName = "";
        if (contractInComeCollection.size() > 0) {
            for (DynamicObject contractPay : contractInComeCollection) {
                boolean flag = false;
                DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                DynamicObject entryContPro = contractPay.getDynamicObject("contpro");
                // Rows without a contract are skipped and never flagged.
                if (contract != null) {
                    // 重新加载合同最新数据
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_incontract"));
                    // compareTo ignores scale, so 100 and 100.00 count as equal and do not flag
                    // the row.
                    if (contractPay.getBigDecimal("totaloftaxamount")
                            .compareTo(contract.getBigDecimal("totaloftaxamount")) != 0) {
                        flag = true;
                        contractPay.set("totaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
                    }
                    // 更新累计结算含税金额、实收含税金额、预申请含税金额、未收含税金额
                    boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                    String multiPayType = contract.getString("multipaytype");
                    BigDecimal totalSettleOfTaxAmount, totalRealOfTaxAmount, totalApplyOfTaxAmount;
                    // The same choice of amount source as setAllAmount: separately paid multi-part
                    // settlement uses the row's contract project, and any other case uses contract
                    // and period only. Both must change together or the refreshed totals will
                    // differ from those first written.
                    if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                        MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                        totalSettleOfTaxAmount = multiSettleAmtService
                                .getMultiSettleAmount(org, entryContPro, contract, period, null);
                        totalRealOfTaxAmount = multiSettleAmtService
                                .getMultiIncomeAmount(org, entryContPro, contract, period);
                        totalApplyOfTaxAmount = multiSettleAmtService
                                .getMultiIncomeApplyAmount(org, entryContPro, contract, period);
                    } else {
                        InComeUtils inComeUtils = new InComeUtils();
                        totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, null);

                        totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, null);
                        totalApplyOfTaxAmount = inComeUtils.totalApplyOfTaxAmount(contract, period, null);
                    }
                    if (contractPay.getBigDecimal("totalsettleoftaxamount").compareTo(totalSettleOfTaxAmount) != 0) {
                        flag = true;
                        contractPay.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                    }
                    if (contractPay.getBigDecimal("totalrealoftaxamount").compareTo(totalRealOfTaxAmount) != 0) {
                        flag = true;
                        contractPay.set("totalrealoftaxamount", totalRealOfTaxAmount);
                    }
                    if (contractPay.getBigDecimal("preapplyoftaxamtsum").compareTo(totalApplyOfTaxAmount) != 0) {
                        flag = true;
                        contractPay.set("preapplyoftaxamtsum", totalApplyOfTaxAmount);
                    }
                    // 累计未收含税金额
                    contractPay.set("totalunreceiptamount",
                            totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
                }
                if (flag) {
                    if (StringUtils.isNotEmpty(contractName)) {
                        // Uses the reloaded contract's bill name; a comma separates names after
                        // the first, for example "A,B".
                        contractName = contractName + "," + contract.getString("billname");
                    } else {
                        contractName = contractName + contract.getString("billname");
                    }
                }
            }

            if (StringUtils.isNotEmpty(contractName)) {
                getModel().updateEntryCache(contractInComeCollection);
                this.getView().getPageCache().put("contractName", contractName);
            }
        }
    }


    /**
     * After save, submit or audit, shows any stale-total warning cached in beforeDoOperation and
     * drives pushed bills on: a successful save invokes audit, a failed save or audit resets the
     * status to temporary save, and a successful recconfirm on a pushed bill sets the unchecked
     * status and invokes save, which leads on to audit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) {
            String contractName = this.getView().getPageCache().get("contractName");
            // The entry is removed before checking it, so a name list is shown at most once.
            this.getView().getPageCache().remove("contractName");
            // Unboxed directly, so "pushed" must hold a value.
            boolean isPush = (boolean) getModel().getValue("pushed");
            if (StringUtils.isNotEmpty(contractName) && !isPush) {
                // Refreshes the grid so the values written directly in updateContractData become
                // visible with the warning.
                this.getView().updateView("entryentity");
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("“收款信息”中合同【%s】的累计金额有变动，请注意调整“本次实收含税总金额”。",
                                "IncomeRegisterEditPlugin_12",
                                "pmgt-pmct-formplugin", new Object[0]), contractName));
            }
            // 下推生成的单据保存成功后自动审核，失败则恢复为暂存
            if (isPush) {
                if ("save".equals(key)) {
                    if (args.getOperationResult().isSuccess()) {
                        this.getView().invokeOperation("audit");
                    } else {
                        this.getModel().setValue("billstatus", StatusEnum.TEMPSAVE.getValue());
                    }
                }

                if ("audit".equals(key)) {
                    if (!args.getOperationResult().isSuccess()) {
                        this.getModel().setValue("billstatus", StatusEnum.TEMPSAVE.getValue());
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。",
                                "IncomeRegisterEditPlugin_18", "pmgt-pmct-formplugin", new Object[0]));
                    }
                }
                // 操作成功时不显示操作结果信息
                if (args.getOperationResult().isSuccess()) {
                    args.getOperationResult().setShowMessage(false);
                }
            }
        }

        if (OP_RECCONFIRM.equals(key)) {
            boolean isPush = (boolean) getModel().getValue("pushed");
            if (args.getOperationResult().isSuccess() && isPush) {
                this.getModel().setValue("billstatus", StatusEnum.UNCHECKED.getValue());
                this.getView().invokeOperation("save");
            }
        }
    }

    /**
     * Adds one row per contract picked in the selectcontract list. Rows are appended after
     * existing ones, and contracts already on the bill are not checked. Each row gets its contract
     * project, currency, total, single tax rate, cumulative amounts and split rows, in the same
     * order as autofetch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals("pmct_incontract")) {
            if (event.getReturnData() != null) {
                ListSelectedRowCollection rows = ((ListSelectedRowCollection) event.getReturnData());
                List<Object> selectedIds = new ArrayList<>(10);
                for (ListSelectedRow row : rows) {
                    selectedIds.add(row.getPrimaryKeyValue());
                }
                DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                for (Object pk : selectedIds) {
                    int row = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("entrycontract", pk, row);
                    DynamicObject contract = BusinessDataServiceHelper.loadSingle(pk, "pmct_incontract");
                    // 根据表头项目和合同确定分录的合同项目
                    DynamicObject entryContPro = ContractHelper.getContractProject(
                            this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(),
                            project, contract);
                    this.getModel().beginInit();
                    this.getModel().setValue("contpro", entryContPro, row);
                    this.getModel().endInit();
                    this.getView().updateView("contpro", row);
                    this.getView()
                            .setEnable(ContractHelper.getContractProjectEnable(project, contract), row,
                                    "contpro");
                    this.getModel().setValue(CONTCURRENCY,
                            contract.getDynamicObject("currency").getPkValue(), row);
                    this.getModel().setValue("totaloftaxamount", contract.get("totaloftaxamount"), row);
                    // A tax-rate object is copied only for single-rate contracts that have one;
                    // multi-rate contracts leave the row's rate empty, so receipt calculations
                    // then use a zero rate.
                    if (!contract.getBoolean("ismultirate") && contract.getDynamicObject("lsttaxrate") != null) {
                        this.getModel().setValue("taxrate", contract.getDynamicObject("lsttaxrate"), row);
                    }
                    // 设置累计结算含税金额、累计实收含税金额、累计预申请含税金额、累计未收含税金额、起始收款比例
                    setAllAmount(org, period, contract, entryContPro, row);
                    // 设置收款分摊子分录
                    setSplitEntryData(contract, entryContPro, row);
                }
            }
        }
    }

    /**
     * Fills the row's cumulative settled, received and pre-applied tax-inclusive amounts, the
     * unreceived amount, and the start rate. Separately paid multi-part settlement contracts take
     * the amounts from MultiSettleAmtService for the row's contract project, and also have their
     * contract-total cell styled; any other contract uses InComeUtils on contract and period.
     */
    private void setAllAmount(DynamicObject org, DynamicObject period, DynamicObject contract, DynamicObject entryContPro, int row) {
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
        String multiPayType = contract.getString("multipaytype");
        BigDecimal totalSettleOfTaxAmount, totalRealOfTaxAmount, totalApplyOfTaxAmount;
        if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
            MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
            totalSettleOfTaxAmount = multiSettleAmtService
                    .getMultiSettleAmount(org, entryContPro, contract, period, null);
            totalRealOfTaxAmount = multiSettleAmtService
                    .getMultiIncomeAmount(org, entryContPro, contract, period);
            totalApplyOfTaxAmount = multiSettleAmtService
                    .getMultiIncomeApplyAmount(org, entryContPro, contract, period);
            this.setCellColor("totaloftaxamount", row);
        } else {
            InComeUtils inComeUtils = new InComeUtils();
            totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, null);
            totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, null);
            totalApplyOfTaxAmount = inComeUtils.totalApplyOfTaxAmount(contract, period, null);
        }
        this.getModel().setValue("totalsettleoftaxamount", totalSettleOfTaxAmount, row);
        this.getModel().setValue("totalrealoftaxamount", totalRealOfTaxAmount, row);
        this.getModel().setValue("preapplyoftaxamtsum", totalApplyOfTaxAmount, row);
        // Example: settled 1200 and received 300 give unreceived 900.
        this.getModel().setValue("totalunreceiptamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount), row);
        // Start rate = received / settled × 100, for example 300 / 1200 = 0.25, giving 25; with
        // zero settled the rate keeps its prior value. Written outside init mode, so the
        // startreceiptrate branch recolors the rate cells.
        if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
            this.getModel().setValue("startreceiptrate",
                    totalRealOfTaxAmount.divide(totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN)
                            .multiply(BigDecimal.valueOf(100)), row);
        }
    }

    /**
     * Sends one cell style to the contract grid: a gray background with black text on the given
     * field of the given row.
     */
    private void setCellColor(String fieldKey, int row) {
        AbstractGrid grid = this.getView().getControl("entryentity");
        List<CellStyle> csList = new ArrayList<>();
        CellStyle cs = new CellStyle();
        cs.setBackColor("gray");
        cs.setForeColor("black");
        cs.setFieldKey(fieldKey);
        cs.setRow(row);
        csList.add(cs);
        grid.setCellStyle(csList);
    }

    /**
     * Fills contractMap with each referenced contract, loaded once per pk, and sumApplyamountMap
     * with the applyoftaxamount summed per contract across all application entries. Example: two
     * applications with rows of 50 and 70 for the same contract give 120. Entries without a
     * contract are skipped.
     */
    private void mergeInComeApplys(DynamicObject[] incomeApplys, HashMap<Object, DynamicObject> contractMap, HashMap<Object, BigDecimal> sumApplyamountMap) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (DynamicObject incomeApply : incomeApplys) {
            entries.addAll(incomeApply.getDynamicObjectCollection("entryentity"));
        }
        for (DynamicObject contractApply : entries) {
            BigDecimal applyoftaxamount = contractApply.getBigDecimal("applyoftaxamount");
            if (null != contractApply.getDynamicObject("entrycontract")) {
                Object pkValue = contractApply.getDynamicObject("entrycontract").getPkValue();
                if (!contractMap.containsKey(pkValue)) {
                    DynamicObject contract = BusinessDataServiceHelper.loadSingle(pkValue, "pmct_incontract");
                    contractMap.put(pkValue, contract);
                }
                if (sumApplyamountMap.containsKey(pkValue)) {
                    applyoftaxamount = sumApplyamountMap.get(pkValue).add(applyoftaxamount);
                }
                sumApplyamountMap.put(pkValue, applyoftaxamount);
            }
        }
    }

    /**
     * Appends a style that sets only the text color of one cell to the caller's list; the grid is
     * updated later in one call.
     */
    private void setCellStyle(String entryKey, int rowIndex, String fieldKey, String color, List<CellStyle> cellStyles) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setForeColor(color);
        cellStyles.add(cellStyle);
    }

    /**
     * Colors each rate cell by comparing it with 100: above 100 uses the first color, and 100 or
     * below uses the second; for example, 100.5 takes the first color while exactly 100 takes the
     * second. Both rates must hold values.
     */
    private void updateEndStartRate(BigDecimal startReceiptRate, BigDecimal endReceiptRate, int rowIndex) {
        EntryGrid grid = this.getView().getControl("entryentity");
        List<CellStyle> cellStyles = new ArrayList<>();
        if (startReceiptRate.compareTo(BigDecimal.valueOf(100)) > 0) {
            setCellStyle("entryentity", rowIndex, "startreceiptrate", "#DC143C", cellStyles);
        } else {
            setCellStyle("entryentity", rowIndex, "startreceiptrate", "#545454", cellStyles);
        }
        if (endReceiptRate.compareTo(BigDecimal.valueOf(100)) > 0) {
            setCellStyle("entryentity", rowIndex, "endreceiptrate", "#DC143C", cellStyles);
        } else {
            setCellStyle("entryentity", rowIndex, "endreceiptrate", "#545454", cellStyles);
        }
        grid.setCellStyle(cellStyles);
    }

    /**
     * Narrows the F7 lists: contracts by income direction and status, budget items to leaf budgets
     * of the row's projects with source type "IN", income items to the current row's contract, and
     * contract projects to those the row's contract allows.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase("entrycontract", key)) {
            // 设置合同过滤条件
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ContractHelper.getContractByStatus("pmct_incomeregister", showParameter,
                    PayDirectionEnum.IN.getValue());
        } else if (StringUtils.equalsIgnoreCase("budgetitem", key)) {
            // The parent of the split collection is the contract row it belongs to, which supplies
            // the contract project or contract.
            DynamicObject entryRowEntity = (DynamicObject) this.getModel().getEntryEntity("subentryentity").getParent();
            //分录上的合同项目
            DynamicObject entryContPro = entryRowEntity.getDynamicObject("contpro");
            // Project scope: the row's contract project if set; otherwise the shareable projects
            // of a multi-part settlement contract, or the single project of any other contract. An
            // empty scope shows a tip and cancels the list.
            Set<Object> proIdSet = null;
            if (entryContPro != null) {
                proIdSet = new HashSet<>(1);
                proIdSet.add(entryContPro.getPkValue());
            } else {
                //取对应的合同
                DynamicObject entryContract = entryRowEntity.getDynamicObject("entrycontract");
                // Reloaded by pk to read the settlement flag and project from the stored contract;
                // the row must already have a contract.
                entryContract = BusinessDataServiceHelper.loadSingle(entryContract.getPkValue(), "pmct_incontract");
                //判断合同是否多次结算
                boolean multipartSettlement = entryContract.getBoolean("multipartsettlement");
                if (multipartSettlement) {
                    //多次结算的合同取可分摊的项目
                    proIdSet = ContractHelper.getSharePermPros(this.getView(), entryContract);
                    if (proIdSet == null || proIdSet.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。", "IncomeRegisterEditPlugin_6",
                                "pmgt-pmct-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(Boolean.TRUE);
                        return;
                    }
                } else {
                    DynamicObject contProject = entryContract.getDynamicObject("project");
                    if (contProject == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。", "IncomeRegisterEditPlugin_6",
                                "pmgt-pmct-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(Boolean.TRUE);
                        return;
                    }
                    proIdSet = new HashSet<>(1);
                    proIdSet.add(contProject.getPkValue());
                }
            }
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("project", "in", proIdSet));

            DynamicObject[] budgetItems = BusinessDataServiceHelper.load("pmas_projectbudget",
                    "parent", qFilters.toArray(new QFilter[0]));

            // 只保留没有下级的预算项
            List<Object> ids = Arrays.stream(budgetItems)
                    .filter(budgetItem -> {
                        // Each candidate budget item costs one extra query, so N budget items
                        // under the projects mean N more loads.
                        QFilter parentFilter = new QFilter("parent", "=", budgetItem.getLong("id"));
                        DynamicObject[] children = BusinessDataServiceHelper.load("pmas_projectbudget", "",
                                new QFilter[]{parentFilter});
                        // An item is kept only when no budget row names it as parent, so only leaf
                        // items can be chosen.
                        return children == null || children.length == 0;
                    })
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());

            QFilter filter = new QFilter("id", "in", ids);
            filter.and(new QFilter("sourcetype", "=", "IN"));

            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("incomeitem".equals(key)) {
            DynamicObject contract = (DynamicObject) this.getModel().getValue("entrycontract",
                    this.getModel().getEntryCurrentRowIndex("entryentity"));
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (null != contract) {
                // Without a contract on the current row the income item list is not filtered.
                QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
                parameter.getListFilterParameter().getQFilters().add(contractFilter);
            }
        } else if (StringUtils.equals(key, "contpro")) {
            DynamicObject contract = (DynamicObject) getModel().getValue("entrycontract",
                    beforeF7SelectEvent.getRow());
            if (contract != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // setFilter replaces the list's filter instead of adding one; the contract is read
                // from the row being edited, so each row gets its own options.
                showParameter.getListFilterParameter()
                        .setFilter(ContractHelper.getEntryProFilter(
                                this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), contract));
            }
        }
    }

    /**
     * Appends one split row per budget performance record of the contract, narrowed by project:
     * the given project if present; otherwise a multi-part settlement contract's non-empty set of
     * shareable projects, or any other contract's own project. With none of these, all of the
     * contract's records are used. Rows are only appended, so callers pass a new row or clear the
     * split rows first.
     */
    private void setSplitEntryData(DynamicObject contract, DynamicObject project, int row) {
        // 设置收款分摊子分录
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        if (project != null) {
            filter.and(new QFilter("budgetitem.project", "=", project.getPkValue()));
        } else {
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            if (multiPartSettlement) {
                Set<Object> proIdSet = ContractHelper.getSharePermPros(this.getView(), contract);
                if (proIdSet != null && !proIdSet.isEmpty()) {
                    filter.and("budgetitem.project", "in", proIdSet);
                }
            } else {
                DynamicObject contPro = contract.getDynamicObject("project");
                if (contPro != null) {
                    filter.and("budgetitem.project", "=", contPro.getPkValue());
                }
            }
        }
        DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_incontractbudgetperf",
                "id", new QFilter[]{filter});
        // The target is the subentry collection of the contract row with the given index on the
        // data entity, not the grid's current row.
        DynamicObjectCollection payApplySplitEntry = ((DynamicObject) getModel()
                .getDataEntity(true).getDynamicObjectCollection("entryentity")
                .get(row)).getDynamicObjectCollection("subentryentity");

        for (int i = 0; i < contractBudgets.length; i++) {
            DynamicObject contractBudget = contractBudgets[i];
            // Each id is reloaded under pmbs_contractbudget to read the budget item and audited
            // amounts, one query per record.
            contractBudget = BusinessDataServiceHelper.loadSingle(contractBudget.getPkValue(), "pmbs_contractbudget");
            DynamicObject payApply = payApplySplitEntry.addNew();
            // Numbering starts at 1 for each call.
            payApply.set("seq", (i + 1));
            payApply.set("budgetitem", contractBudget.getDynamicObject("budgetitem"));
            payApply.set("contractamount",
                    contractBudget.getBigDecimal("contractauditamtex"));
            payApply.set("settleamount",
                    contractBudget.getBigDecimal("settleauditamtex"));
            payApply.set("receiptamt",
                    contractBudget.getBigDecimal("actualauditamtex"));
        }
        // The split rows were added on the data objects directly, so the grid is refreshed to show
        // them.
        this.getView().updateView("subentryentity");
    }
}
