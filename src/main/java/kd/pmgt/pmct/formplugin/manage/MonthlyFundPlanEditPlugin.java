/*
 * Edits a monthly fund plan bill that holds four plan grids (incoming and outgoing, each with
 * contract and non-contract rows), a pay-item detail grid and header totals. Operation buttons are
 * handled in beforeDoOperation: they open modal planning, contract-list or import forms, or start
 * an Excel export download. Results from those forms come back through closedCallBack, which
 * writes rows through fill-back or planning services and then recomputes periodplanincome or
 * periodplanoutcome as the contract standard-currency sum plus the non-contract sum.
 * propertyChanged keeps row amounts and header totals consistent, and sets periodfundcost to
 * income minus outcome. Save and submit look for other bills with the same org and period and ask
 * before continuing; a page-cache flag records the answer so that the retried operation passes
 * straight through.
 */
package kd.pmgt.pmct.formplugin.manage;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmct.business.manage.IContractFillBackService;
import kd.pmgt.pmct.business.manage.IContractFundPlanningService;
import kd.pmgt.pmct.business.manage.INonContractFundPlanningService;
import kd.pmgt.pmct.business.manage.InContractFillBackService;
import kd.pmgt.pmct.business.manage.InContractFundPlanningService;
import kd.pmgt.pmct.business.manage.InNonContractFundPlanningService;
import kd.pmgt.pmct.business.manage.MonthlyFundPlanEditService;
import kd.pmgt.pmct.business.manage.MonthlyFundPlanExcelSupport;
import kd.pmgt.pmct.business.manage.OutContractFillBackService;
import kd.pmgt.pmct.business.manage.OutContractFundPlanningService;
import kd.pmgt.pmct.business.manage.OutNonContractFundPlanningService;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 月度资金计划单编辑插件
 */
public class MonthlyFundPlanEditPlugin extends AbstractPmctBillPlugin implements RowClickEventListener,
        BeforeF7SelectListener {
    /**
     * 收款资金计划
     */
    private static final String OPERATION_IN_FUND_PLANING = "infundplaning";
    /**
     * 付款资金计划
     */
    private static final String OPERATION_OUT_FUND_PLANING = "outfundplaning";
    /**
     * 收款已有合同带入
     */
    private static final String OPERATION_IN_SELECT_CONTRACT = "inselectcontract";
    /**
     * 付款已有合同带入
     */
    private static final String OPERATION_OUT_SELECT_CONTRACT = "outselectcontract";
    /**
     * 保存
     */
    private static final String OPERATION_SAVE = "save";
    /**
     * 提交
     */
    private static final String OPERATION_SUBMIT = "submit";
    /**
     * 撤销
     */
    private static final String OPERATION_UN_SUBMIT = "unsubmit";
    /**
     * 反审核
     */
    private static final String OPERATION_UN_AUDIT = "unaudit";
    /**
     * 收入合同事项计划导入
     */
    private static final String OPERATION_IN_IMPORT_EXCEL = "inimportentry";
    /**
     * 收入合同事项计划导出
     */
    private static final String OPERATION_IN_EXPORT_EXCEL = "inexportentry";
    /**
     * 付款合同事项计划导入
     */
    private static final String OPERATION_OUT_IMPORT_EXCEL = "outimportentry";
    /**
     * 付款合同事项计划导出
     */
    private static final String OPERATION_OUT_EXPORT_EXCEL = "outexportentry";
    /**
     * 收入非合同事项计划导入
     */
    private static final String OPERATION_IN_NON_IMPORT_EXCEL = "innonimportdata";
    /**
     * 收入非合同事项计划导出
     */
    private static final String OPERATION_IN_NON_EXPORT_EXCEL = "innonexportdata";
    /**
     * 付款非合同事项计划导入
     */
    private static final String OPERATION_OUT_NON_IMPORT_EXCEL = "outnonimportdata";
    /**
     * 付款非合同事项计划导出
     */
    private static final String OPERATION_OUT_NON_EXPORT_EXCEL = "outnonexportdata";
    /**
     * 收款非合同新增行
     */
    private static final String OPERATION_IN_NON_NEW_ENTRY = "innonnewentry";
    /**
     * 付款非合同新增行
     */
    private static final String OPERATION_OUT_NON_NEW_ENTRY = "outnonnewentry";
    /**
     * 收款合同事项计划删除行
     */
    private static final String OPERATION_IN_CONTRACT_DELETE_ENTRY = "incontractdeleteentry";
    /**
     * 付款合同事项计划删除行
     */
    private static final String OPERATION_OUT_CONTRACT_DELETE_ENTRY = "outcontractdeleteentry";
    /**
     * 收款非合同事项计划删除行
     */
    private static final String OPERATION_IN_NON_DELETE_ENTRY = "innondeleteentry";
    /**
     * 付款非合同事项计划删除行
     */
    private static final String OPERATION_OUT_NON_DELETE_ENTRY = "outnondeleteentry";
    /**
     * 收入合同MultiF7选择合同回调
     */
    private static final String CALLBACK_IN_SELECT_CONTRACT = "inselectcontract";
    /**
     * 付款合同MultiF7选择合同回调
     */
    private static final String CALLBACK_OUT_SELECT_CONTRACT = "outselectcontract";
    /**
     * 收款资金计划回调
     */
    private static final String CALLBACK_IN_PLAN_PLANNING = "inplanplanning";
    /**
     * 付款资金计划回调
     */
    private static final String CALLBACK_OUT_PLAN_PLANNING = "outplanplanning";
    /**
     * 收入合同事项计划Excel导入回调
     */
    private static final String CALLBACK_IMPORT_IN_CONTRACT_PLAN_ENTRY = "inimportincontractplanentry";
    /**
     * 付款合同事项计划Excel导入回调
     */
    private static final String CALLBACK_IMPORT_OUT_CONTRACT_PLAN_ENTRY = "outimportincontractplanentry";
    /**
     * 收入非合同事项计划Excel导入回调
     */
    private static final String CALLBACK_IMPORT_IN_NON_CONTRACT_PLAN_ENTRY = "innonimportincontractplanentry";
    /**
     * 付款非合同事项计划Excel导入回调
     */
    private static final String CALLBACK_IMPORT_OUT_NON_CONTRACT_PLAN_ENTRY = "outnonimportincontractplanentry";
    /**
     * 项目切换回调
     */
    private static final String CALLBACK_PROJECT_CHANGED = "projectchanged";
    /**
     * 期间切换回调
     */
    private static final String CALLBACK_PERIOD_CHANGED = "periodchanged";
    /**
     * 保存并新建回调
     */
    private static final String CALLBACK_SAVE_CREATE_NEW = "savecreatenew";
    /**
     * 提交并新建回调
     */
    private static final String CALLBACK_SUBMIT_CREATE_NEW = "submitcreatenew";
    /**
     * 收入合同计划分录
     */
    private static final String CTRL_IN_CONTRACT_PLAN_ENTITY = "incontractplanentity";
    /**
     * 付款合同计划分录
     */
    private static final String CTRL_OUT_CONTRACT_PLAN_ENTITY = "outcontractplanentity";
    /**
     * 缓存是否需要检查期间和组织可重复性
     */
    private static final String PAGE_CACHE_NEED_CHECK_PERIOD_AND_ORG = "checkperiodandorg";
    /**
     * 需要检查期间点击
     */
    private static final List<String> OPERATIONS_NEED_CHECK_PERIOD = Arrays.asList(OPERATION_SAVE, OPERATION_SUBMIT);

    /**
     * 合同回填服务
     */
    private IContractFillBackService contractFillBackService;
    /**
     * 合同和非合同计算服务
     */
    private IContractFundPlanningService contractFundPlanningService;
    /**
     * 合同和非合同计算服务
     */
    private INonContractFundPlanningService nonContractFundPlanningService;

    /**
     * 月度资金计划单编辑服务
     */
    private MonthlyFundPlanEditService monthlyFundPlanEditService = new MonthlyFundPlanEditService();

    /**
     * Adds this plugin as row-click listener to both contract plan grids, so that entryRowClick
     * can reload the detail rows for the clicked contract. It also wires the two contract lookup
     * fields. The grids are used without a null check, so both grid keys must exist on the form.
     * The contract fields are checked for null, so either one may be missing from the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 付款合同事项计划分录添加行点击事件
        EntryGrid outPlanEntityGrid = this.getControl(CTRL_OUT_CONTRACT_PLAN_ENTITY);
        outPlanEntityGrid.addRowClickListener(this);
        // 收入合同事项计划分录添加行点击事件
        EntryGrid inPlanEntityGrid = this.getControl(CTRL_IN_CONTRACT_PLAN_ENTITY);
        inPlanEntityGrid.addRowClickListener(this);

        // The first argument is the field key on this bill. The second is the bill form whose
        // detail page opens when the user views the contract selected in that field.
        this.changeContractF7ShowForm("incontract", "pmct_incontract");
        this.changeContractF7ShowForm("outcontract", "pmct_outcontract");

    }

    /**
     * Does nothing when the field is not on the view. Otherwise it registers this plugin for
     * before-F7-select events, which beforeF7Select passes to the superclass. It also replaces the
     * default detail view: each view-detail event is cancelled, and the page built by
     * DetailBillUtils.viewDetail for formBillId and the clicked primary key is shown instead.
     */
    private void changeContractF7ShowForm(String contractFormId, String formBillId) {
        BasedataEdit inContract = this.getView().getControl(contractFormId);
        if (inContract != null) {
            inContract.addBeforeF7SelectListener(this);
            inContract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                // Cancelling the event keeps the platform's own detail page from opening, so only
                // the page built from formBillId appears.
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(DetailBillUtils.viewDetail(formBillId, beforeF7ViewDetailEvent.getPkId()));
            });
        }
    }

    /**
     * After the data binds, fills an empty period with the current period from EcPeriodUtils and
     * refreshes that field. Then it clears the model's changed flag, so the defaulted period alone
     * does not count as an edit to the bill. A bill that already has a period is left untouched.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 期间为空时默认取当前期间
        Object billPeriod = getModel().getValue("period");
        if (Objects.isNull(billPeriod)) {
            DynamicObject currentPeriod = EcPeriodUtils.getCurrentPeriod();
            getModel().setValue("period", currentPeriod);
            getView().updateView("period");
        }
        // Runs whether or not the period was defaulted, so any changes made during binding before
        // this point are also marked as unchanged.
        getModel().setDataChanged(false);
    }

    /**
     * Dispatches on the operation key before the operation runs. The period check comes first and
     * applies only to save and submit, so every other operation proceeds even with no period.
     * Apart from that check and beforeSaveAndSubmit, no case here cancels the operation; the
     * others only open a form or start a download.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        Object period = getModel().getValue("period");
        //这里做检查期间,为空不允许保存和提交
        if (Objects.isNull(period) && OPERATIONS_NEED_CHECK_PERIOD.contains(operateKey)) {
            getView().showTipNotification(
                    ResManager.loadKDString(
                            "请选择期间。",
                            "MonthlyFundPlanEditPlugin_11",
                            "pmgt-pmct-formplugin",
                            new Object[0]),
                    3000);
            args.setCancel(true);
            return;
        }
        switch (operateKey) {
            // Sends the current incoming contract rows to the planning form. The result comes back
            // under CALLBACK_IN_PLAN_PLANNING and is written into incontractplanentity.
            case OPERATION_IN_FUND_PLANING:
                FormShowParameter formShowParameter = showFundPlanningView(CTRL_IN_CONTRACT_PLAN_ENTITY,
                        PayDirectionEnum.IN, CALLBACK_IN_PLAN_PLANNING);
                getView().showForm(formShowParameter);
                break;
            case OPERATION_OUT_FUND_PLANING:
                // The outgoing side empties payitementry before the planner opens. The incoming
                // branch above does not clear its own detail grid, subincomeitementity, at this
                // point.
                getModel().deleteEntryData("payitementry");
                formShowParameter = showFundPlanningView(CTRL_OUT_CONTRACT_PLAN_ENTITY,
                        PayDirectionEnum.OUT, CALLBACK_OUT_PLAN_PLANNING);
                getView().showForm(formShowParameter);
                break;
            case OPERATION_IN_SELECT_CONTRACT:
                // The service field is overwritten each time, so it only ever holds the
                // implementation chosen by the latest event. The callback id has the same text as
                // the operation key. They are dispatched in different methods (closedCallBack
                // versus the operation switch), so the two uses do not collide.
                contractFundPlanningService = new InContractFundPlanningService();
                ListShowParameter listShowParameter = contractFundPlanningService.showContractListView(this.getView(),
                        this.getModel(), new CloseCallBack(this, CALLBACK_IN_SELECT_CONTRACT));
                getView().showForm(listShowParameter);
                break;
            case OPERATION_OUT_SELECT_CONTRACT:
                contractFundPlanningService = new OutContractFundPlanningService();
                listShowParameter = contractFundPlanningService.showContractListView(this.getView(),
                        this.getModel(), new CloseCallBack(this, CALLBACK_OUT_SELECT_CONTRACT));
                getView().showForm(listShowParameter);
                break;
            // All four import cases open the same modal form, pmct_fundplanentryimport. They
            // differ only in payDirection, in billType ("contract" or "nonContract") and in the
            // callback id. closedCallBack uses that id to route the returned string to the
            // matching fill-back service. The order of the setter calls does not matter, because
            // everything is set before showForm.
            case OPERATION_IN_IMPORT_EXCEL:
                // 合同事项计划表模板导入
                FormShowParameter importExcelFormParameter = new FormShowParameter();
                importExcelFormParameter.setFormId("pmct_fundplanentryimport");
                importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
                importExcelFormParameter.setCustomParam("payDirection", PayDirectionEnum.IN.getValue());
                importExcelFormParameter.setCustomParam("billType", "contract");
                importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT_IN_CONTRACT_PLAN_ENTRY));
                this.getView().showForm(importExcelFormParameter);
                break;
            case OPERATION_OUT_IMPORT_EXCEL:
                // 合同事项计划表模板导入
                importExcelFormParameter = new FormShowParameter();
                importExcelFormParameter.setFormId("pmct_fundplanentryimport");
                importExcelFormParameter.setCustomParam("payDirection", PayDirectionEnum.OUT.getValue());
                importExcelFormParameter.setCustomParam("billType", "contract");
                importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
                importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT_OUT_CONTRACT_PLAN_ENTRY));
                this.getView().showForm(importExcelFormParameter);
                break;
            // The non-contract imports return through callbacks that use
            // INonContractFundPlanningService.setImportData instead of the contract fill-back
            // service.
            case OPERATION_IN_NON_IMPORT_EXCEL:
                // 非合同资金表模板导入
                importExcelFormParameter = new FormShowParameter();
                importExcelFormParameter.setFormId("pmct_fundplanentryimport");
                importExcelFormParameter.setCustomParam("payDirection", PayDirectionEnum.IN.getValue());
                importExcelFormParameter.setCustomParam("billType", "nonContract");
                importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
                importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT_IN_NON_CONTRACT_PLAN_ENTRY));
                this.getView().showForm(importExcelFormParameter);
                break;
            case OPERATION_OUT_NON_IMPORT_EXCEL:
                // 非合同资金表模板导入
                importExcelFormParameter = new FormShowParameter();
                importExcelFormParameter.setFormId("pmct_fundplanentryimport");
                importExcelFormParameter.setCustomParam("payDirection", PayDirectionEnum.OUT.getValue());
                importExcelFormParameter.setCustomParam("billType", "nonContract");
                importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
                importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT_OUT_NON_CONTRACT_PLAN_ENTRY));
                this.getView().showForm(importExcelFormParameter);
                break;
            // Exports pass a map that names this page as parentpageid, the bill entity and the
            // entry to export. executeExportTask returns a URL, which the view downloads. The four
            // export cases differ only in entryKey: the two contract plan grids and the two
            // non-contract grids.
            case OPERATION_IN_EXPORT_EXCEL:
                MonthlyFundPlanExcelSupport monthlyFundPlanExcelSupport = new MonthlyFundPlanExcelSupport();
                Map<String, Object> params = new HashMap<>();
                params.put("parentpageid", this.getView().getPageId());
                params.put("isExportData", true);
                params.put("entitynumber", "pmct_monthlyfundplan");
                params.put("entryKey", CTRL_IN_CONTRACT_PLAN_ENTITY);

                String url = monthlyFundPlanExcelSupport.executeExportTask(params);
                this.getView().download(url);
                break;
            case OPERATION_OUT_EXPORT_EXCEL:
                monthlyFundPlanExcelSupport = new MonthlyFundPlanExcelSupport();
                params = new HashMap<>();
                params.put("parentpageid", this.getView().getPageId());
                params.put("isExportData", true);
                params.put("entitynumber", "pmct_monthlyfundplan");
                params.put("entryKey", CTRL_OUT_CONTRACT_PLAN_ENTITY);

                url = monthlyFundPlanExcelSupport.executeExportTask(params);
                this.getView().download(url);
                break;
            case OPERATION_IN_NON_EXPORT_EXCEL:
                monthlyFundPlanExcelSupport = new MonthlyFundPlanExcelSupport();
                params = new HashMap<>();
                params.put("parentpageid", this.getView().getPageId());
                params.put("isExportData", true);
                params.put("entitynumber", "pmct_monthlyfundplan");
                params.put("entryKey", "innoncontractplanentity");

                url = monthlyFundPlanExcelSupport.executeExportTask(params);
                this.getView().download(url);
                break;
            case OPERATION_OUT_NON_EXPORT_EXCEL:
                monthlyFundPlanExcelSupport = new MonthlyFundPlanExcelSupport();
                params = new HashMap<>();
                params.put("parentpageid", this.getView().getPageId());
                params.put("isExportData", true);
                params.put("entitynumber", "pmct_monthlyfundplan");
                params.put("entryKey", "outnoncontractplanentity");

                url = monthlyFundPlanExcelSupport.executeExportTask(params);
                this.getView().download(url);
                break;
            // Save and submit pass the period, which is non-null here thanks to the check above.
            // They also pass the confirm callback id that confirmCallBack uses to re-run the same
            // operation after the user agrees.
            case OPERATION_SAVE:
                this.beforeSaveAndSubmit(args, (DynamicObject) period, CALLBACK_SAVE_CREATE_NEW);
                break;
            case OPERATION_SUBMIT:
                this.beforeSaveAndSubmit(args, (DynamicObject) period, CALLBACK_SUBMIT_CREATE_NEW);
                break;
            default:
                break;
        }
    }

    /**
     * Reacts after an operation has run. New non-contract rows get default exchange fields.
     * Deleting a row recomputes the matching header total. Unsubmit and unaudit re-enable the
     * same-org-and-period check. Other keys fall through without effect.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OPERATION_IN_NON_NEW_ENTRY:
                // The service sets default currency, rate table and exchange date in the model.
                // Only those three cells at the grid's current row index are refreshed, so the new
                // values show without redrawing the whole grid.
                int currentRowIndex = getModel().getEntryCurrentRowIndex("innoncontractplanentity");
                nonContractFundPlanningService = new InNonContractFundPlanningService();
                nonContractFundPlanningService.setDefaultExchangeFields(getModel());
                getView().updateView("innoncurrency", currentRowIndex);
                getView().updateView("noninexratetable", currentRowIndex);
                getView().updateView("noninexchangedate", currentRowIndex);
                break;
            case OPERATION_OUT_NON_NEW_ENTRY:
                currentRowIndex = getModel().getEntryCurrentRowIndex("outnoncontractplanentity");
                nonContractFundPlanningService = new OutNonContractFundPlanningService();
                nonContractFundPlanningService.setDefaultExchangeFields(getModel());
                getView().updateView("outnoncurrency", currentRowIndex);
                getView().updateView("nonoutexratetable", currentRowIndex);
                getView().updateView("nonoutexchangedate", currentRowIndex);
                break;
            // Both incoming deletes, contract and non-contract, recompute periodplanincome with
            // the incoming contract service. The total is the contract sum plus the non-contract
            // sum: for example, contract rows of 100 and 50 with a non-contract row of 30 give
            // 180. Writing the total through the model lets the periodplanincome case in
            // propertyChanged update periodfundcost.
            case OPERATION_IN_CONTRACT_DELETE_ENTRY:
            case OPERATION_IN_NON_DELETE_ENTRY:
                contractFundPlanningService = new InContractFundPlanningService();
                // 收入合同事项计划期间合计 = 收入合同期间计划合计（本币） + 收入非合同期间计划合计（本币）
                BigDecimal totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                BigDecimal nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanincome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("periodplanincome");
                break;
            // The outgoing contract delete recomputes periodplanoutcome the same way. Unlike the
            // outgoing non-contract delete below, it also empties payitementry, the detail that
            // entryRowClick loads for an outgoing contract row.
            case OPERATION_OUT_CONTRACT_DELETE_ENTRY:
                contractFundPlanningService = new OutContractFundPlanningService();
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanoutcome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("periodplanoutcome");
                this.getModel().deleteEntryData("payitementry");
                break;
            case OPERATION_OUT_NON_DELETE_ENTRY:
                // 付款合同事项计划期间合计 = 付款合同期间计划合计（本币）+ 付款非合同期间计划合计（本币）
                contractFundPlanningService = new OutContractFundPlanningService();
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanoutcome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("periodplanoutcome");
                break;
            // Puts "true" in the page cache so the next save or submit runs the duplicate-bill
            // check again. This applies even if an earlier confirmation on this page had stored
            // "false".
            case OPERATION_UN_SUBMIT:
            case OPERATION_UN_AUDIT:
                getView().getPageCache().put(PAGE_CACHE_NEED_CHECK_PERIOD_AND_ORG, "true");
                break;
            default:
                break;
        }
    }

    /**
     * Skips the check only when the page cache holds exactly "false". Otherwise the service
     * fetches bills with this org and period. If any of them has a primary key different from this
     * bill's id, the method shows an OK/Cancel confirm and cancels the current operation. For
     * example, with id 1001 and results 1001 and 1002, bill 1002 triggers the prompt. A result of
     * only 1001 means the bill is re-saving itself, and no prompt appears.
     */
    private void beforeSaveAndSubmit(BeforeDoOperationEventArgs args, DynamicObject period, String callbackSymbol) {
        String needCheck = getView().getPageCache().get(PAGE_CACHE_NEED_CHECK_PERIOD_AND_ORG);
        // The id is read and turned into text before the flag test, so it is evaluated even when
        // the check is then skipped.
        String billId = getModel().getValue("id").toString();
        if (StringUtils.equals(needCheck, "false")) {
            return;
        }
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject[] sameOrgAndPeriodBills = monthlyFundPlanEditService.getSameOrgAndPeriodBill(org, period);
        if (sameOrgAndPeriodBills.length > 0) {
            // Compares keys as strings. A match on this bill's own id is ignored, so editing and
            // re-saving an existing bill does not ask.
            boolean hasSame = Arrays.stream(sameOrgAndPeriodBills)
                    .anyMatch(bill -> !StringUtils.equals(bill.getPkValue().toString(), billId));
            if (hasSame) {
                this.getView().showConfirm(
                        ResManager.loadKDString(
                                "本组织当月已编制资金计划，是否需要重新编制？（以新计划为准。）",
                                "MonthlyFundPlanEditPlugin_12",
                                "pmgt-pmct-formplugin",
                                new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(callbackSymbol, this));
                // The operation is retried only through confirmCallBack, and only when the result
                // equals MessageBoxResult.Yes. That callback stores "false" first, so the retry
                // passes straight through. The flag stays "false" for every later save or submit
                // on this page until unsubmit or unaudit resets it.
                args.setCancel(true);
            }
        }
    }

    /**
     * Builds a modal pmct_fundplanning form sized 1500 by 800 pixels. Its parameters are the
     * current rows of the given contract entry, serialized as "selectedcontract"; the header
     * currency primary key as "stdcurrency"; the pay direction; org; project; and the close
     * callback id. The header currency must be set, because its primary key is read without a null
     * check.
     */
    @NotNull
    private FormShowParameter showFundPlanningView(String entryFormId, PayDirectionEnum payDirection, String callbackId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmct_fundplanning");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("800px");
        css.setWidth("1500px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);

        // A new, empty bill object is created only to reach the entry collection's
        // DynamicObjectType. The serializer needs that type to describe the rows taken from the
        // model.
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_monthlyfundplan"))
                .getDynamicObjectCollection(entryFormId).getDynamicObjectType();
        DynamicObjectCollection entryContract = this.getModel().getEntryEntity(entryFormId);
        formShowParameter.setCustomParam("selectedcontract",
                DynamicObjectSerializeUtil.serialize(entryContract.toArray(), dt));
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        formShowParameter.setCustomParam("stdcurrency", currency.getPkValue().toString());
        formShowParameter.setCustomParam("paydirection", payDirection.getValue());
        formShowParameter.setCustomParam("org", this.getModel().getValue("org"));
        formShowParameter.setCustomParam("project", this.getModel().getValue("project"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        return formShowParameter;
    }

    /**
     * Routes on the changed field's name. Period or project asks whether to clear the plans.
     * Contract standard-currency amounts update the header totals. Non-contract exchange inputs
     * and amounts are checked and then recompute the row's standard-currency amount, and writing
     * that amount re-enters this method under its own case. A change to either header total
     * recomputes periodfundcost.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        int curIndex;
        DynamicObject rowEntity, nonCurrency, nonExRateTable;
        Date nonExchangeDate;
        BigDecimal nonPeriodPlanAmtStd;
        String name = e.getProperty().getName();
        // Only the first change record is read, so the old value and the null check below refer to
        // that single change.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        BigDecimal totalPeriodPlanAmt;
        BigDecimal nonContractTotalPeriodPlanAmt;
        boolean flag;
        boolean allEntityIsEmpty;
        switch (name) {
            // The new period is already in the model when the dialog opens. checkAllEntityData
            // returns true when any of the four plan grids has rows, so the prompt only appears
            // then. A Yes clears the grids in confirmCallBack; any other answer leaves the new
            // period and the existing rows as they are.
            case "period":
                allEntityIsEmpty = checkAllEntityData();
                if (allEntityIsEmpty) {
                    this.getView().showConfirm(ResManager.loadKDString("切换期间将清空收入项计划和支付项计划，是否确认切换？",
                                    "MonthlyFundPlanEditPlugin_13",
                                    "pmgt-pmct-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(CALLBACK_PERIOD_CHANGED));
                }
                break;
            // Project uses the same rule as period: it prompts only when some plan grid has rows,
            // and routes the answer to the shared clearing branch in confirmCallBack.
            case "project":
                allEntityIsEmpty = checkAllEntityData();
                if (allEntityIsEmpty) {
                    this.getView().showConfirm(ResManager.loadKDString("切换项目将清空收入项计划和支付项计划，是否确认切换？",
                                    "MonthlyFundPlanEditPlugin_14",
                                    "pmgt-pmct-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(CALLBACK_PROJECT_CHANGED));
                }
                break;
            // 收入合同，期间计划
            case "inperiodplanamtstd":
                // An edit to an incoming contract standard-currency amount recomputes
                // periodplanincome as the contract sum plus the non-contract sum. The new total
                // then flows on into periodfundcost.
                contractFundPlanningService = new InContractFundPlanningService();
                // 收入合同事项计划期间合计 = 收入合同期间计划合计（本币） + 收入非合同期间计划合计（本币）
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanincome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("periodplanincome");
                break;
            case "noninperiodplanamtstd":
                curIndex = this.getModel().getEntryCurrentRowIndex("innoncontractplanentity");
                rowEntity = this.getModel().getEntryRowEntity("innoncontractplanentity", curIndex);
                // The || stops at the first missing input, so a row with neither a rate table nor
                // a date shows only the rate-table tip. When the guard trips, the edited amount is
                // forced to zero and the header totals are not recomputed.
                flag = checkExRateTable(rowEntity, "noninexratetable") || checkExChangeDate(rowEntity, "noninexchangedate");
                if (flag) {
                    this.getModel().setValue("noninperiodplanamtstd", BigDecimal.ZERO);
                    return;
                }
                // 收入合同事项计划期间合计 = 收入合同期间计划合计（本币） + 收入非合同期间计划合计（本币）
                contractFundPlanningService = new InContractFundPlanningService();
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanincome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("periodplanincome");
                break;
            // This is the outgoing counterpart of the incoming contract case: periodplanoutcome
            // becomes the outgoing contract sum plus the outgoing non-contract sum.
            case "outperiodplanamtstd":
                // 付款合同事项计划期间合计=付款合同期间计划合计（本币）+ 付款非合同期间计划合计（本币）
                contractFundPlanningService = new OutContractFundPlanningService();
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanoutcome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("periodplanoutcome");
                break;
            // Same guard as the incoming non-contract case. A missing rate table or exchange date
            // on the current outgoing row resets nonoutperiodplanamtstd to zero and skips the
            // total.
            case "nonoutperiodplanamtstd":
                curIndex = this.getModel().getEntryCurrentRowIndex("outnoncontractplanentity");
                rowEntity = this.getModel().getEntryRowEntity("outnoncontractplanentity", curIndex);
                flag = checkExRateTable(rowEntity, "nonoutexratetable") || checkExChangeDate(rowEntity, "nonoutexchangedate");
                if (flag) {
                    this.getModel().setValue("nonoutperiodplanamtstd", BigDecimal.ZERO);
                    return;
                }
                // 付款合同事项计划期间合计 = 付款合同期间计划合计（本币）+ 付款非合同期间计划合计（本币）
                contractFundPlanningService = new OutContractFundPlanningService();
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanoutcome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("periodplanoutcome");
                break;
            case "innoncurrency":
            case "noninexratetable":
            case "noninexchangedate":
                //判断字段是否为空
                if (e.getChangeSet()[0].getNewValue() == null) {
                    this.getModel().setValue(e.getProperty().getName(), oldValue);
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("%s不能为空。",
                                    "MonthlyFundPlanEditPlugin_10",
                                    "pmgt-pmct-formplugin",
                                    new Object[0]),
                            e.getProperty().getDisplayName().getLocaleValue()));
                    return;
                }
                // The field just changed is non-null, but the other two may still be empty, for
                // example when the currency is chosen before the rate table. In that case nothing
                // is computed yet. Once all three are present, the service derives the
                // standard-currency amount for the row.
                curIndex = this.getModel().getEntryCurrentRowIndex("innoncontractplanentity");
                rowEntity = this.getModel().getEntryRowEntity("innoncontractplanentity", curIndex);
                nonCurrency = rowEntity.getDynamicObject("innoncurrency");
                nonExRateTable = rowEntity.getDynamicObject("noninexratetable");
                nonExchangeDate = rowEntity.getDate("noninexchangedate");
                if (nonCurrency == null) {
                    return;
                }
                if (nonExRateTable == null) {
                    return;
                }
                if (nonExchangeDate == null) {
                    return;
                }
                nonContractFundPlanningService = new InNonContractFundPlanningService();
                nonPeriodPlanAmtStd = nonContractFundPlanningService.calculateNonPeriodPlanAmtStd(this.getModel());
                // Writing the standard-currency amount fires its own case above, which in turn
                // updates periodplanincome. The refresh targets only the current row's cell.
                this.getModel().setValue("noninperiodplanamtstd", nonPeriodPlanAmtStd);
                this.getView().updateView("noninperiodplanamtstd", curIndex);
                break;
            // An edit to the original-currency amount uses the same rate-table and date guard, but
            // it zeroes noninperiodplanamt itself. On success it recomputes the row's
            // standard-currency amount the same way the exchange-input case does.
            case "noninperiodplanamt":
                curIndex = this.getModel().getEntryCurrentRowIndex("innoncontractplanentity");
                rowEntity = this.getModel().getEntryRowEntity("innoncontractplanentity", curIndex);
                flag = checkExRateTable(rowEntity, "noninexratetable") || checkExChangeDate(rowEntity, "noninexchangedate");
                if (flag) {
                    this.getModel().setValue("noninperiodplanamt", BigDecimal.ZERO);
                    return;
                }
                nonContractFundPlanningService = new InNonContractFundPlanningService();
                nonPeriodPlanAmtStd = nonContractFundPlanningService.calculateNonPeriodPlanAmtStd(this.getModel());
                this.getModel().setValue("noninperiodplanamtstd", nonPeriodPlanAmtStd);
                this.getView().updateView("noninperiodplanamtstd", curIndex);
                break;
            // This is the outgoing mirror of the incoming exchange-input case. It restores cleared
            // values, waits until currency, rate table and date are all set, and then writes
            // nonoutperiodplanamtstd for the current row.
            case "outnoncurrency":
            case "nonoutexratetable":
            case "nonoutexchangedate":
                //判断字段是否为空
                if (e.getChangeSet()[0].getNewValue() == null) {
                    this.getModel().setValue(e.getProperty().getName(), oldValue);
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString(
                                    "%s不能为空。",
                                    "MonthlyFundPlanEditPlugin_10",
                                    "pmgt-pmct-formplugin",
                                    new Object[0]),
                            e.getProperty().getDisplayName().getLocaleValue()));
                    return;
                }
                curIndex = this.getModel().getEntryCurrentRowIndex("outnoncontractplanentity");
                rowEntity = this.getModel().getEntryRowEntity("outnoncontractplanentity", curIndex);
                nonCurrency = rowEntity.getDynamicObject("outnoncurrency");
                nonExRateTable = rowEntity.getDynamicObject("nonoutexratetable");
                nonExchangeDate = rowEntity.getDate("nonoutexchangedate");
                if (nonCurrency == null) {
                    return;
                }
                if (nonExRateTable == null) {
                    return;
                }
                if (nonExchangeDate == null) {
                    return;
                }
                nonContractFundPlanningService = new OutNonContractFundPlanningService();
                nonPeriodPlanAmtStd = nonContractFundPlanningService.calculateNonPeriodPlanAmtStd(this.getModel());
                this.getModel().setValue("nonoutperiodplanamtstd", nonPeriodPlanAmtStd);
                this.getView().updateView("nonoutperiodplanamtstd", curIndex);
                break;
            // An edit to an outgoing original-currency amount zeroes it when the rate table or
            // date is missing. Otherwise it recomputes nonoutperiodplanamtstd, which then updates
            // periodplanoutcome.
            case "nonoutperiodplanamt":
                curIndex = this.getModel().getEntryCurrentRowIndex("outnoncontractplanentity");
                rowEntity = this.getModel().getEntryRowEntity("outnoncontractplanentity", curIndex);
                flag = checkExRateTable(rowEntity, "nonoutexratetable") || checkExChangeDate(rowEntity, "nonoutexchangedate");
                if (flag) {
                    this.getModel().setValue("nonoutperiodplanamt", BigDecimal.ZERO);
                    return;
                }
                nonContractFundPlanningService = new OutNonContractFundPlanningService();
                nonPeriodPlanAmtStd = nonContractFundPlanningService.calculateNonPeriodPlanAmtStd(this.getModel());
                this.getModel().setValue("nonoutperiodplanamtstd", nonPeriodPlanAmtStd);
                this.getView().updateView("nonoutperiodplanamtstd", curIndex);
                break;
            case "periodplanincome":
            case "periodplanoutcome":
                BigDecimal periodPlanIncome = (BigDecimal) getModel().getValue("periodplanincome");
                BigDecimal periodPlanOutcome = (BigDecimal) getModel().getValue("periodplanoutcome");
                // The fund cost is income minus outcome. For example, 180 minus 120 gives 60, and
                // the result is negative when outcome is larger. Both values are read as
                // BigDecimal and subtract is called on the income, so periodplanincome must hold a
                // value whenever either total changes.
                getModel().setValue("periodfundcost", periodPlanIncome.subtract(periodPlanOutcome));
                getView().updateView("periodfundcost");
                break;
            default:
                break;
        }
    }

    /**
     * Returns true as soon as any of the four plan grids has at least one row. The detail grids
     * payitementry and subincomeitementity are not counted.
     */
    private boolean checkAllEntityData() {
        DynamicObjectCollection inContractPlanEntities = this.getModel().getEntryEntity("incontractplanentity");
        DynamicObjectCollection outContractPlanEntities = this.getModel().getEntryEntity("outcontractplanentity");
        DynamicObjectCollection inNonContractPlanEntities = this.getModel().getEntryEntity("innoncontractplanentity");
        DynamicObjectCollection outNonContractPlanEntities = this.getModel().getEntryEntity("outnoncontractplanentity");

        return !inContractPlanEntities.isEmpty()
                || !outContractPlanEntities.isEmpty()
                || !inNonContractPlanEntities.isEmpty()
                || !outNonContractPlanEntities.isEmpty();
    }

    /**
     * Returns true when the row has no rate table, after showing a tip. Callers treat true as
     * "stop and zero the edited amount".
     */
    private boolean checkExRateTable(DynamicObject rowEntity, String exRateTableFormId) {
        DynamicObject exRateTable = rowEntity.getDynamicObject(exRateTableFormId);
        if (exRateTable == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇率表。",
                            "MonthlyFundPlanEditPlugin_15",
                            "pmgt-pmct-formplugin",
                            new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Same pattern for the exchange date: true, plus a tip, when the date is missing on the row.
     */
    private boolean checkExChangeDate(DynamicObject rowEntity, String exChangeDateFormId) {
        Date exChangeDate = rowEntity.getDate(exChangeDateFormId);
        if (exChangeDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇率日期。",
                            "MonthlyFundPlanEditPlugin_16",
                            "pmgt-pmct-formplugin",
                            new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row index is ignored. For a real row, the method empties the detail grid of
        // that direction and asks the service to load the clicked row's detail. Incoming rows
        // refill subincomeitementity; outgoing rows refill payitementry.
        int clickRowIndex = evt.getRow();
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        switch (sourceKey) {
            case CTRL_IN_CONTRACT_PLAN_ENTITY:
                if (clickRowIndex >= 0) {
                    getModel().deleteEntryData("subincomeitementity");
                    contractFundPlanningService = new InContractFundPlanningService();
                    contractFundPlanningService.loadPayItemEntry(this.getView(), clickRowIndex);
                }
                break;
            case CTRL_OUT_CONTRACT_PLAN_ENTITY:
                if (clickRowIndex >= 0) {
                    getModel().deleteEntryData("payitementry");
                    contractFundPlanningService = new OutContractFundPlanningService();
                    contractFundPlanningService.loadPayItemEntry(this.getView(), clickRowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes the closed form's result by action id. Contract-list callbacks expect a
     * ListSelectedRowCollection and stop on null. The other callbacks expect a string and stop
     * when it is blank. In every case, the returned rows are written with updateEntryCache before
     * the grid is refreshed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case CALLBACK_IN_SELECT_CONTRACT:
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if (selectedRows == null) {
                    return;
                }
                contractFillBackService = new InContractFillBackService();
                // Rows are built from the selected contracts and written into
                // incontractplanentity. Unlike the planning and import branches, the
                // contract-selection branches do not recompute any header total.
                DynamicObjectCollection contractPlanEntries = contractFillBackService.fillBillEntryByContractF7(this.getView(),
                        this.getModel(), selectedRows);
                getModel().updateEntryCache(contractPlanEntries);
                getView().updateView("incontractplanentity");
                break;
            case CALLBACK_OUT_SELECT_CONTRACT:
                selectedRows = (ListSelectedRowCollection) returnData;
                if (selectedRows == null) {
                    return;
                }
                contractFillBackService = new OutContractFillBackService();
                DynamicObjectCollection outContractPlanEntries = contractFillBackService.fillBillEntryByContractF7(getView(),
                        getModel(), selectedRows);
                getModel().updateEntryCache(outContractPlanEntries);
                getView().updateView("outcontractplanentity");
                break;
            case CALLBACK_IN_PLAN_PLANNING:
                if (StringUtils.isBlank(returnData)) {
                    return;
                }

                contractFillBackService = new InContractFillBackService();
                // The planning result string is turned into incoming contract rows and written to
                // the model before the sums are computed from it. For example, new contract rows
                // totalling 150 plus 30 of non-contract rows set periodplanincome to 180.
                contractPlanEntries = contractFillBackService
                        .fillFundPlanData2BillEntry(this.getView(), this.getModel(), returnData.toString());
                getModel().updateEntryCache(contractPlanEntries);
                // 收入合同事项计划期间合计 = 收入合同期间计划合计（本币） + 收入非合同期间计划合计（本币）
                contractFundPlanningService = new InContractFundPlanningService();
                BigDecimal totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                BigDecimal nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanincome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("incontractplanentity");
                getView().updateView("periodplanincome");
                break;
            case CALLBACK_OUT_PLAN_PLANNING:
                if (StringUtils.isBlank(returnData)) {
                    return;
                }
                // The outgoing planning result follows the same steps. Creating the planning
                // service before the cache update does not change the result, because the sums are
                // read only after updateEntryCache.
                contractFillBackService = new OutContractFillBackService();
                outContractPlanEntries = contractFillBackService.fillFundPlanData2BillEntry(this.getView(), this.getModel(),
                        returnData.toString());
                contractFundPlanningService = new OutContractFundPlanningService();
                getModel().updateEntryCache(outContractPlanEntries);
                // 付款合同事项计划期间合计 = 付款合同期间计划合计（本币）+ 付款非合同期间计划合计（本币）
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanoutcome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("outcontractplanentity");
                getView().updateView("periodplanoutcome");
                break;
            case CALLBACK_IMPORT_IN_CONTRACT_PLAN_ENTRY:
                if (StringUtils.isBlank(returnData)) {
                    return;
                }

                // Imported incoming contract rows are filled through the fill-back service. The
                // header total is then rebuilt exactly as in the planning branch.
                contractFillBackService = new InContractFillBackService();
                contractPlanEntries = contractFillBackService
                        .fillImportData2BillEntry(this.getView(), this.getModel(), returnData.toString());
                getModel().updateEntryCache(contractPlanEntries);
                // 收入合同事项计划期间合计 = 收入合同期间计划合计（本币） + 收入非合同期间计划合计（本币）
                contractFundPlanningService = new InContractFundPlanningService();
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanincome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("incontractplanentity");
                getView().updateView("periodplanincome");
                break;
            case CALLBACK_IMPORT_OUT_CONTRACT_PLAN_ENTRY:
                if (StringUtils.isBlank(returnData)) {
                    return;
                }
                contractFillBackService = new OutContractFillBackService();
                contractPlanEntries = contractFillBackService
                        .fillImportData2BillEntry(this.getView(), this.getModel(), returnData.toString());
                getModel().updateEntryCache(contractPlanEntries);
                // 付款合同事项计划期间合计 = 付款合同期间计划合计（本币）+ 付款非合同期间计划合计（本币）
                contractFundPlanningService = new OutContractFundPlanningService();
                totalPeriodPlanAmt = contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                nonContractTotalPeriodPlanAmt = contractFundPlanningService.calculateNonContractPeriodPlanAmt(this.getModel());
                getModel().setValue("periodplanoutcome", totalPeriodPlanAmt.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("outcontractplanentity");
                getView().updateView("periodplanoutcome");
                break;
            case CALLBACK_IMPORT_IN_NON_CONTRACT_PLAN_ENTRY:
                if (StringUtils.isBlank(returnData)) {
                    return;
                }
                // Non-contract imports total the values from the grid controls' getSum on the
                // standard-currency columns, not from the planning service. For example, a
                // contract column sum of 200 plus an imported non-contract sum of 50 sets
                // periodplanincome to 250.
                nonContractFundPlanningService = new InNonContractFundPlanningService();
                contractPlanEntries = nonContractFundPlanningService.setImportData(getModel(),
                        returnData.toString());
                getModel().updateEntryCache(contractPlanEntries);

                // 收入合同非合同期间计划合计
                nonContractTotalPeriodPlanAmt = ((EntryGrid) this
                        .getControl("innoncontractplanentity")).getSum("noninperiodplanamtstd");
                // 收入合同期间计划合计(本币)
                BigDecimal periodPlanIncome = ((EntryGrid) this.getControl(CTRL_IN_CONTRACT_PLAN_ENTITY))
                        .getSum("inperiodplanamtstd");

                getModel().setValue("periodplanincome", periodPlanIncome.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("innoncontractplanentity");
                getView().updateView("periodplanincome");
                break;
            case CALLBACK_IMPORT_OUT_NON_CONTRACT_PLAN_ENTRY:
                if (StringUtils.isBlank(returnData)) {
                    return;
                }
                // In the outgoing non-contract import, periodPlanIncome is reused to hold the
                // outgoing contract column sum, and the result goes to periodplanoutcome.
                nonContractFundPlanningService = new OutNonContractFundPlanningService();
                contractPlanEntries = nonContractFundPlanningService.setImportData(getModel(),
                        returnData.toString());
                getModel().updateEntryCache(contractPlanEntries);

                // 付款合同非合同期间计划合计
                nonContractTotalPeriodPlanAmt = ((EntryGrid) this
                        .getControl("outnoncontractplanentity")).getSum("nonoutperiodplanamtstd");
                // 付款合同期间计划合计(本币)
                periodPlanIncome = ((EntryGrid) this.getControl(CTRL_OUT_CONTRACT_PLAN_ENTITY))
                        .getSum("outperiodplanamtstd");

                getModel().setValue("periodplanoutcome", periodPlanIncome.add(nonContractTotalPeriodPlanAmt));
                getView().updateView("outnoncontractplanentity");
                getView().updateView("periodplanoutcome");
                break;
            default:
                break;
        }
    }

    /**
     * 公共提示消息确认回调方法
     *
     * @param messageBoxClosedEvent 弹出框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes to the duplicate-bill prompt, stores "false" and re-invokes save or submit, which
        // then skips the check in beforeSaveAndSubmit. On Yes to a period or project change,
        // empties all four plan grids and payitementry and sets both totals to zero. Each zeroing
        // write reaches the periodfundcost case of propertyChanged: for example, income 180 and
        // outcome 120 become 0 minus 120, then 0 minus 0.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case CALLBACK_SAVE_CREATE_NEW:
                if (MessageBoxResult.Yes == result) {
                    this.getView().getPageCache().put(PAGE_CACHE_NEED_CHECK_PERIOD_AND_ORG, "false");
                    this.getView().invokeOperation(OPERATION_SAVE);
                }
                break;
            case CALLBACK_SUBMIT_CREATE_NEW:
                if (MessageBoxResult.Yes == result) {
                    this.getView().getPageCache().put(PAGE_CACHE_NEED_CHECK_PERIOD_AND_ORG, "false");
                    this.getView().invokeOperation(OPERATION_SUBMIT);
                }
                break;
            case CALLBACK_PERIOD_CHANGED:
            case CALLBACK_PROJECT_CHANGED:
                if (MessageBoxResult.Yes == result) {
                    getModel().deleteEntryData(CTRL_IN_CONTRACT_PLAN_ENTITY);
                    getModel().deleteEntryData(CTRL_OUT_CONTRACT_PLAN_ENTITY);
                    getModel().deleteEntryData("innoncontractplanentity");
                    getModel().deleteEntryData("outnoncontractplanentity");
                    getModel().deleteEntryData("payitementry");
                    getModel().setValue("periodplanincome", BigDecimal.ZERO);
                    getModel().setValue("periodplanoutcome", BigDecimal.ZERO);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only passes the event to the superclass. It is registered for both contract fields, so any
     * handling of those lookups before selection comes from the superclass.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
    }

}
