/*
 * Drives the edit form of a strategic agreement bill (entity pmct_strategicagreement), which can
 * be a normal, changed or cancelled version of an earlier bill. For a new form, beforeBindData
 * reads the agreementbillfrom custom parameter; versionControl then loads the previous bill,
 * copies its number, sets the version and writes agreementbillfrom into the bill itself.
 * afterBindData reads that stored field, so a saved change or cancel bill gets the same layout
 * when reopened without the parameter. propertyChanged keeps panel visibility and required flags
 * in step with checkbox and combo values. beforeDoOperation, afterDoOperation and closedCallBack
 * handle toolbar actions, the tax-rate picker, Excel import and the parent/leaf tree of the
 * price-detail entry. beforeF7Select narrows the lookup lists.
 */
package kd.pmgt.pmct.formplugin.argeement;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.AgreementAdapteScopeEnum;
import kd.pmgt.pmbs.common.enums.AgreementPartBScopeEnum;
import kd.pmgt.pmbs.common.enums.AgreementSrouceEnum;
import kd.pmgt.pmbs.common.enums.AgreementStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmct.common.utils.StrategicExcelUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Registers itself in registerListener as the F7 listener for six basedata fields, so
 * beforeF7Select below filters their lookups. The string fields hold control keys of panels and
 * toolbar items that the show methods and the property handlers make visible or hidden.
 */
public class StrategicAgreementEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {
    /**
     * Compared with the operate key in beforeDoOperation to find the invalidate action. bar_audit
     * is made visible only in changedStatusShow.
     */
    private String bar_invalid = "invalid";
    private String bar_audit = "audit";
    /**
     * Several fields hold the same key: flexpanelap and orgAndProject, advconap2 and
     * partbScopeentry, signImfor and signImforPanel. Hiding or disabling through one of them also
     * affects the control named by the other.
     */
    private String flexpanelap = "flexpanelap";
    private String advconap2 = "advconap2";
    private String baseImfor = "fieldsetpanelap";
    private String orgAndProject = "flexpanelap";
    private String partbScopeentry = "advconap2";
    private String priceDetailentry = "advconap3";
    private String signImfor = "fieldsetpanelap1";
    private String otherImfor = "otherimformation";
    /**
     * These change-type panel keys are shown by changedStatusShow and hidden by normalStatusShow
     * and cancelStatusShow. afterBindData and propertyChanged switch them one by one from the
     * renew* checkboxes.
     */
    private String changeAgreementPanel_ChangeType = "fieldsetpanelap2";
    private String changeAgreementPanel_RenewDetail = "fieldsetpanelap3";
    private String changeAgreementPanel_OrgScopeSetting = "fieldsetpanelap4";
    private String changeAgreementPanel_AdjustOrg = "fieldsetpanelap41";
    private String changeAgreementPanel_SupplierScopeSetting = "fieldsetpanelap6";
    private String changeAgreementPanel_PartBChange = "fieldsetpanelap51";
    private String changeAgreementPanel_DetailPrice = "fieldsetpanelap511";
    /**
     * Filled on the first call to getProCloseStatus and reused afterwards. It is kept per plugin
     * instance, so each form view loads the localized names once.
     */
    private String[] PROJECT_STATUS_FILTER_NAME = null;
    private String CancelAgreementPanel_CancelStatement = "fieldsetpanelap5";
    private String signImforPanel = "fieldsetpanelap1";
    private static final String[] operationStrings = new String[] {"save", "submit", "unsubmit", "audit", "unaudit"};
    /**
     * Passed to StrategicExcelUtils.importFromExcel when the import form closes.
     */
    private static Log logger = LogFactory.getLog(StrategicAgreementEditPlugin.class);

    /**
     * Runs only when a new bill is created, not when a saved bill is loaded. It defaults party A
     * to the org of the current request context; the user can still change it through the parta
     * F7, which beforeF7Select limits to permitted orgs.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("parta", orgId);
    }

    /**
     * Dispatches on the operate key. submit and bar_submitandnew go to summitValid; every other
     * key handled here either throws a KDBizException, which aborts the operation with its
     * message, or calls setCancel to stop it after a tip. Keys not listed pass through to the
     * framework unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) throws KDBizException {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (!"submit".equals(operate.getOperateKey()) && !"bar_submitandnew".equals(operate.getOperateKey())) {
            if (this.bar_invalid.equals(operate.getOperateKey())) {
                String billStatus = (String)this.getModel().getValue("billstatus");
                String agreementStatus = (String)this.getModel().getValue("agreementstate");
                // The invalidate check passes when agreementstate is UNEFFECT, whatever the bill
                // status, or when billstatus is CHECKED and agreementstate is EFFECTING. Any other
                // pair throws; for example, CHECKED with state CANCEL, or an unchecked bill in
                // state EFFECTING.
                if ((!StatusEnum.CHECKED.getValue().equals(billStatus) || !AgreementStatusEnum.EFFECTING.getValue().equals(agreementStatus)) && !AgreementStatusEnum.UNEFFECT.getValue().equals(agreementStatus)) {
                    throw new KDBizException(ResManager.loadKDString("只有审核后待生效或者已生效的协议才允许作废。", "StrategicAgreementEditPlugin_15", "pmgt-pmct-formplugin", new Object[0]));
                }

                // Writes bill status "D" and state CANCEL into the model before the invalidate
                // operation goes on. The operation is not cancelled, so it runs on these new
                // values.
                this.getModel().setValue("billstatus", "D");
                this.getModel().setValue("agreementstate", AgreementStatusEnum.CANCEL.getValue());
            } else if (StringUtils.equals("batchtaxratesetting", operate.getOperateKey())) {
                // Opens the bd_taxrate list with single selection. The chosen row comes back in
                // closedCallBack under the action id batchtaxratesetting, which must match the
                // string checked there.
                ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_taxrate", false, 2);
                parameter.setCloseCallBack(new CloseCallBack(this, "batchtaxratesetting"));
                this.getView().showForm(parameter);
            } else if (StringUtils.equals("importlistdata", operate.getOperateKey())) {
                // Opens the import form as a modal dialog. Its result comes back in closedCallBack
                // under importlistdataform and goes to StrategicExcelUtils.
                FormShowParameter importExcelFormParameter = new FormShowParameter();
                importExcelFormParameter.setFormId("pmct_importlistdataform");
                importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
                importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, "importlistdataform"));
                this.getView().showForm(importExcelFormParameter);
            } else if (StringUtils.equals("save", operate.getOperateKey())) {
                // Rejects a bill number already used by another normal-source bill with the same
                // version whose islatest flag equals '0'. Only bills matching all four conditions
                // count as conflicts.
                String billNo = (String)this.getModel().getValue("billno");
                DynamicObject[] codeConflictCollection = BusinessDataServiceHelper.load("pmct_strategicagreement", "", (new QFilter("billno", "=", billNo)).and("agreementbillfrom", "=", AgreementSrouceEnum.NORMAL.getValue()).and("version", "=", this.getModel().getValue("version")).and("islatest", "=", '0').toArray());
                DynamicObject[] conflictBills = codeConflictCollection;
                int conflictCount = codeConflictCollection.length;

                // The bill's own primary key is skipped, so saving an existing bill again does not
                // conflict with itself. Any other matching bill throws and stops the save.
                for(int i = 0; i < conflictCount; ++i) {
                    DynamicObject object = conflictBills[i];
                    if (!object.getPkValue().toString().equals(this.getModel().getDataEntity().getPkValue().toString())) {
                        throw new KDBizException(ResManager.loadKDString("协议编号已存在，请修改。", "StrategicAgreementEditPlugin_22", "pmgt-pmct-formplugin", new Object[0]));
                    }
                }
            } else if ("deletesupplierentry".equals(operate.getOperateKey())) {
                // Row 0 of the party-B scope entry is the one propertyChanged creates from partb
                // when partbscope switches to SIGNBSCOPE. The partb handler keeps writing into row
                // 0, so it may not be deleted; later rows can be.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("partbscopeentry");
                if (rowIndex == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("该分录行由“签约乙方”默认生成，不可删除。", "StrategicAgreementEditPlugin_19", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if (StringUtils.equals("new", operate.getOperateKey())) {
                // Cancels the framework's own new action and opens a fresh pmct_strategicagreement
                // tab in ADDNEW status instead. The agreementbillfrom custom parameter is first
                // removed from this view, and the new form's parameter map holds only formId, so
                // beforeBindData there has no source value and shows the normal layout.
                args.setCancel(true);
                this.getView().getFormShowParameter().getCustomParams().remove("agreementbillfrom");
                Map<String, Object> map = new HashMap();
                map.put("formId", "pmct_strategicagreement");
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else if (StringUtils.equals("deletecontractentry", operate.getOperateKey())) {
                // Runs before the rows are deleted, so the selected rows and their parents can
                // still be read to fix the parents' leaf flags.
                this.rebuildTreeStructureAfterDelete("pricedetailentry");
            } else if (StringUtils.equals("copy", operate.getOperateKey())) {
                // Only version 1.0 can be copied. compareTo ignores scale, so 1.00 passes, while a
                // changed bill at 2.0 is refused with a tip.
                BigDecimal version = (BigDecimal)this.getModel().getValue("version");
                if (version.compareTo(new BigDecimal("1.0")) != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("变更单据不支持复制。", "StrategicAgreementEditPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        } else {
            this.summitValid(args);
        }

    }

    /**
     * Checks only row 0 of each scope entry. With adaptescope SPECIFY, it throws if row 0 has
     * neither a scope org nor a project. With partbscope SIGNBSCOPE, it throws if row 0 has no
     * supplier. Rows after the first are not examined.
     */
    private void summitValid(BeforeDoOperationEventArgs args) {
        AbstractGrid orgScopeEntry = (AbstractGrid)this.getView().getControl("orgscopeentry");
        SubEntryGrid projectScopeEntry = (SubEntryGrid)this.getView().getControl("projectscopeentry");
        Object adapteScope = this.getModel().getValue("adaptescope");
        if (AgreementAdapteScopeEnum.SPECIFY.getValue().equals(adapteScope.toString()) && orgScopeEntry.getModel().getValue("scopeorg", 0) == null && projectScopeEntry.getModel().getValue("project", 0) == null) {
            throw new KDBizException(ResManager.loadKDString("请设置本协议的使用范围。", "StrategicAgreementEditPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
        } else {
            AbstractGrid partBScopeEntry = (AbstractGrid)this.getView().getControl("partbscopeentry");
            Object partBScope = this.getModel().getValue("partbscope");
            if (null != partBScope && AgreementPartBScopeEnum.SIGNBSCOPE.getValue().equals(partBScope.toString()) && partBScopeEntry.getModel().getValue("supplier", 0) == null) {
                throw new KDBizException(ResManager.loadKDString("请设置本协议的签约乙方范围。", "StrategicAgreementEditPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Handles the results of the two dialogs opened in beforeDoOperation, telling them apart by
     * the action id given to their CloseCallBack.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("batchtaxratesetting", actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Closing the tax-rate list without a selection leaves every row unchanged.
            if (rows == null || rows.size() <= 0) {
                return;
            }

            // Only the first returned row is used as the tax rate.
            Object taxRateId = rows.get(0).getPrimaryKeyValue();
            EntryGrid pricedetailentryCtl = (EntryGrid)this.getControl("pricedetailentry");
            int[] selectRows = pricedetailentryCtl.getSelectRows();
            // If price-detail rows are selected, only the selected leaf rows get the tax.
            // Otherwise every leaf row does. Group rows are skipped either way. For example, with
            // rows 0 (group), 1 and 2 (leaves) and nothing selected, rows 1 and 2 receive the tax
            // and row 0 keeps its value.
            if (selectRows != null && selectRows.length > 0) {
                int pos = 0;

                for(int count = selectRows.length; pos < count; ++pos) {
                    int i = selectRows[pos];
                    if (this.isLeafNode("pricedetailentry", i)) {
                        this.getModel().setValue("tax", taxRateId, i);
                    }
                }
            } else {
                int entryRowCount = this.getModel().getEntryRowCount("pricedetailentry");

                for(int i = 0; i < entryRowCount; ++i) {
                    if (this.isLeafNode("pricedetailentry", i)) {
                        this.getModel().setValue("tax", taxRateId, i);
                    }
                }
            }
        } else if (StringUtils.equals("importlistdataform", actionId)) {
            StrategicExcelUtils.importFromExcel(closedCallBackEvent, logger, this.getView(), this.getModel());
        }

    }

    /**
     * Reads the isleaf flag of the pricedetailentry row at index. A missing row counts as not a
     * leaf.
     */
    private boolean isLeafNode(String entryEntity, int index) {
        DynamicObject pricedetailentry = this.getModel().getEntryRowEntity("pricedetailentry", index);
        return pricedetailentry != null && pricedetailentry.getBoolean("isleaf");
    }

    /**
     * Runs before the data is bound to the controls. The agreementbillfrom custom parameter picks
     * the layout. With no parameter the normal layout is shown; CHANGED and CANCEL show their own
     * panels and copy data from the previous bill.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        this.getModel();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String agreementBillFrom = (String)customParams.get("agreementbillfrom");
        if (null == agreementBillFrom) {
            this.normalStatusShow();
        }

        if (AgreementSrouceEnum.CHANGED.getValue().equals(agreementBillFrom)) {
            this.changedStatusShow();
            // versionControl loads the previous bill from the "previousbill" custom param. It
            // copies its number and stamps the new version before the data is bound, once: a
            // bill already saved keeps its version and previous prices when it is bound again.
            if (!this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                this.versionControl(customParams, "changed");
            }
        }

        // Unlike the changed branch, cancel calls versionControl on every bind. Each bind reloads
        // the previous bill and rewrites previousbill, sourcebill, version and agreementbillfrom.
        if (AgreementSrouceEnum.CANCEL.getValue().equals(agreementBillFrom)) {
            this.cancelStatusShow();
            this.versionControl(customParams, "cancel");
        }

        if (AgreementSrouceEnum.SUSPEND.getValue().equals(agreementBillFrom)) {
        }

    }

    /**
     * Works from the stored agreementbillfrom field rather than the custom parameter, so a saved
     * change or cancel bill keeps its layout when reopened. For both kinds, billno is copied again
     * from the linked previous bill, so previousbill must be set on such bills.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String agreementBillFrom = (String)this.getModel().getValue("agreementbillfrom");
        DynamicObject previousBill;
        String billNo;
        if (AgreementSrouceEnum.CHANGED.getValue().equals(agreementBillFrom)) {
            this.changedStatusShow();
            previousBill = (DynamicObject)model.getValue("previousbill");
            billNo = previousBill.getString("billno");
            model.setValue("billno", billNo);
        } else if (AgreementSrouceEnum.CANCEL.getValue().equals(agreementBillFrom)) {
            this.cancelStatusShow();
            previousBill = (DynamicObject)model.getValue("previousbill");
            billNo = previousBill.getString("billno");
            model.setValue("billno", billNo);
            // The textedit control is hidden only for cancel bills.
            this.getView().setVisible(Boolean.FALSE, new String[]{"textedit"});
        } else if (AgreementSrouceEnum.SUSPEND.getValue().equals(agreementBillFrom)) {
        }

        // The visibility and required flags below repeat what the isagreementamount, verifyvalid,
        // adaptescope and partbscope handlers in propertyChanged set, so a reopened bill looks the
        // same as it did while being edited. The values are read as "true"/"false" through
        // toString.
        Object isAgreementAmount = this.getModel().getValue("isagreementamount");
        AmountEdit agreementAmount = (AmountEdit)this.getControl("agreementamount");
        view.setVisible(Boolean.valueOf(isAgreementAmount.toString()), new String[]{"agreementamount"});
        agreementAmount.setMustInput(Boolean.parseBoolean(isAgreementAmount.toString()));
        Object verifyValid = this.getModel().getValue("verifyvalid");
        DateEdit contractDate = (DateEdit)this.getControl("contractdate");
        contractDate.setMustInput(Boolean.parseBoolean(verifyValid.toString()));
        DateEdit agreementValidDate = (DateEdit)this.getControl("agreementvaliddate");
        DateEdit agreementExpireDate = (DateEdit)this.getControl("agreementexpiredate");
        agreementValidDate.setMustInput(Boolean.parseBoolean(verifyValid.toString()));
        agreementExpireDate.setMustInput(Boolean.parseBoolean(verifyValid.toString()));
        AbstractGrid orgScopeEntry = (AbstractGrid)view.getControl("orgscopeentry");
        SubEntryGrid projectScopeEntry = (SubEntryGrid)view.getControl("projectscopeentry");
        Object adapteScope = this.getModel().getValue("adaptescope");
        // With SPECIFY, the org/project panel is shown and both scope columns are required. Any
        // other scope hides the panel and drops the requirement.
        if (AgreementAdapteScopeEnum.SPECIFY.getValue().equals(adapteScope.toString())) {
            orgScopeEntry.setMustInput("scopeorg", true);
            projectScopeEntry.setMustInput("project", true);
            view.setVisible(Boolean.TRUE, new String[]{this.flexpanelap});
        } else {
            orgScopeEntry.setMustInput("scopeorg", false);
            projectScopeEntry.setMustInput("project", false);
            view.setVisible(Boolean.FALSE, new String[]{this.flexpanelap});
        }

        AbstractGrid partBScopeEntry = (AbstractGrid)view.getControl("partbscopeentry");
        Object partBScope = this.getModel().getValue("partbscope");
        if (null != partBScope && AgreementPartBScopeEnum.SIGNBSCOPE.getValue().equals(partBScope.toString())) {
            partBScopeEntry.setMustInput("supplier", true);
            view.setVisible(Boolean.TRUE, new String[]{this.advconap2});
        } else {
            partBScopeEntry.setMustInput("supplier", false);
            view.setVisible(Boolean.FALSE, new String[]{this.advconap2});
        }

        // Each change-type checkbox shows or hides its own panels. A null value counts as
        // unchecked in changeTypeControl, so new bills start with the panels hidden.
        Boolean reNew = (Boolean)this.getModel().getValue("renew");
        this.changeTypeControl(reNew, new String[]{this.changeAgreementPanel_RenewDetail});
        Boolean reNewPartBScope = (Boolean)this.getModel().getValue("renewpartbscope");
        this.changeTypeControl(reNewPartBScope, new String[]{this.changeAgreementPanel_SupplierScopeSetting, this.changeAgreementPanel_PartBChange});
        Boolean reNewOrgScope = (Boolean)this.getModel().getValue("reneworgscope");
        this.changeTypeControl(reNewOrgScope, new String[]{this.changeAgreementPanel_OrgScopeSetting, this.changeAgreementPanel_AdjustOrg});
        Boolean reNewPriceScope = (Boolean)this.getModel().getValue("renewpricescope");
        this.changeTypeControl(reNewPriceScope, new String[]{this.changeAgreementPanel_DetailPrice});
    }

    /**
     * Boolean.TRUE.equals treats null and false alike, so any panel whose flag is not set to true
     * ends up hidden.
     */
    protected void changeTypeControl(Boolean isShow, String... controlPanel) {
        IFormView view = this.getView();
        if (Boolean.TRUE.equals(isShow)) {
            view.setVisible(Boolean.TRUE, controlPanel);
        } else {
            view.setVisible(Boolean.FALSE, controlPanel);
        }

    }

    /**
     * The six field keys must equal the property names switched on in beforeF7Select, or their
     * lookups go unfiltered.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = (BasedataEdit)this.getControl("project");
        project.addBeforeF7SelectListener(this);
        BasedataEdit supplier = (BasedataEdit)this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
        BasedataEdit materiel = (BasedataEdit)this.getControl("materiel");
        materiel.addBeforeF7SelectListener(this);
        BasedataEdit partA = (BasedataEdit)this.getControl("parta");
        partA.addBeforeF7SelectListener(this);
        BasedataEdit partB = (BasedataEdit)this.getControl("partb");
        partB.addBeforeF7SelectListener(this);
        BasedataEdit partAPerson = (BasedataEdit)this.getControl("partaperson");
        partAPerson.addBeforeF7SelectListener(this);
    }

    /**
     * After inserttaskentry, the inserted price-detail row gets its level and leaf flags. After
     * submit or unsubmit, the view is refreshed only when the operation succeeded. After unaudit,
     * it is always refreshed.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals("inserttaskentry", operateKey)) {
            this.settingTreeStructureAfterNew("pricedetailentry", "isleaf", "level");
        } else if (!StringUtils.equals("submit", operateKey) && !StringUtils.equals("unsubmit", operateKey)) {
            if (StringUtils.equals("unaudit", operateKey)) {
                this.getView().invokeOperation("refresh");
            }
        } else {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * For each selected row that has a parent (pid not 0): if no other row shares that parent, the
     * parent is marked as a leaf, with the enum's value as in settingTreeStructureAfterNew.
     */
    protected void rebuildTreeStructureAfterDelete(String entryName) {
        TreeEntryGrid grid = (TreeEntryGrid)this.getControl(entryName);
        int[] selectRows = grid.getSelectRows();
        // Example: row A (id 10, pid 0) has one child B (pid 10). Deleting B finds no other row
        // with pid 10, so A's isleaf is set to YES. If a sibling C (pid 10) remains, A is left as
        // it is.
        Arrays.stream(selectRows).forEach((index) -> {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryName, index);
            long pid = entryRowEntity.getLong("pid");
            // Root rows (pid 0) have no parent whose flag would change.
            if (pid != 0L) {
                if (!this.hasChildNode(entryName, pid, index)) {
                    int parentNodeIndex = this.getParentNodeIndex(entryName, pid);
                    this.getModel().setValue("isleaf", DefaultEnum.YES.getValue(), parentNodeIndex);
                }
            }
        });
    }

    /**
     * Linear scan over all rows. Returns true as soon as a row other than index has the same pid,
     * which means the parent still has another child.
     */
    private boolean hasChildNode(String entryName, long pid, int index) {
        int rows = this.getModel().getEntryRowCount(entryName);

        for(int i = 0; i < rows; ++i) {
            DynamicObject rowEntry = this.getModel().getEntryRowEntity(entryName, i);
            long curPid = rowEntry.getLong("pid");
            if (pid == curPid && index != i) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the row whose primary key equals pid by parsing each key as a long. When no row
     * matches, it returns 0.
     */
    private int getParentNodeIndex(String entryName, long pid) {
        int rows = this.getModel().getEntryRowCount(entryName);

        for(int i = 0; i < rows; ++i) {
            DynamicObject rowEntry = this.getModel().getEntryRowEntity(entryName, i);
            Long pkValue = Long.parseLong(rowEntry.getPkValue().toString());
            if (pid == pkValue) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Uses only the first selected row; an empty selection does nothing. A root row (pid 0) gets
     * level 1 and is marked a leaf. Otherwise the parent is found by primary key, marked not a
     * leaf, and the row gets the parent's level plus one and is marked a leaf. For example, under
     * a level-2 parent the row becomes level 3.
     */
    protected void settingTreeStructureAfterNew(String entryName, String isleaf, String level) {
        TreeEntryGrid grid = (TreeEntryGrid)this.getControl(entryName);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length != 0) {
            int index = selectRows[0];
            DynamicObject entry = this.getModel().getEntryRowEntity(entryName, index);
            long pid = entry.getLong("pid");
            int rows = this.getModel().getEntryRowCount(entryName);
            if (pid == 0L) {
                this.getModel().setValue(level, 1, index);
                this.getModel().setValue(isleaf, DefaultEnum.YES.getValue(), index);
            } else {
                for(int i = 0; i < rows; ++i) {
                    DynamicObject row = this.getModel().getEntryRowEntity(entryName, i);
                    if (pid == Long.parseLong(row.getPkValue().toString())) {
                        this.getModel().setValue(isleaf, DefaultEnum.NO.getValue(), i);
                        this.getModel().setValue(level, row.getInt(level) + 1, index);
                        this.getModel().setValue(isleaf, DefaultEnum.YES.getValue(), index);
                    }
                }
            }

        }
    }

    /**
     * Only the first entry of the change set is read, so its row index is the one used by the
     * row-level cases below. The four grid controls are fetched once for all cases.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int currentRowIndex = valueSet[0].getRowIndex();
        AbstractGrid orgScopeEntry = (AbstractGrid)view.getControl("orgscopeentry");
        SubEntryGrid projectScopeEntry = (SubEntryGrid)view.getControl("projectscopeentry");
        AbstractGrid partBScopeEntry = (AbstractGrid)view.getControl("partbscopeentry");
        TreeEntryGrid priceDetailEntry = (TreeEntryGrid)view.getControl("pricedetailentry");
        switch(propName) {
            // A chosen material fills the unit from its base unit. It fills listnumber and
            // listname only when they are empty, so values typed by the user are kept. Clearing
            // the material changes nothing.
            case "materiel":
                if (newValue != null) {
                    DynamicObject material = (DynamicObject)newValue;
                    DynamicObject measureUnit = material.getDynamicObject("baseunit");
                    if (measureUnit != null) {
                        this.getModel().setValue("measureunit", measureUnit.getPkValue(), currentRowIndex);
                    }

                    String listNumber = (String)this.getModel().getValue("listnumber", currentRowIndex);
                    String listName = (String)this.getModel().getValue("listname", currentRowIndex);
                    if (StringUtils.isEmpty(listNumber)) {
                        this.getModel().setValue("listnumber", material.getString("number"), currentRowIndex);
                    }

                    if (StringUtils.isEmpty(listName)) {
                        this.getModel().setValue("listname", material.getString("name"), currentRowIndex);
                    }

                    view.updateView("pricedetailentry", currentRowIndex);
                }
                break;
            // Switching to SIGNBSCOPE adds a row holding the current partb and disables the
            // supplier cell of row 0, the row beforeDoOperation refuses to delete. Any other value
            // deletes every party-B scope row and hides the panel.
            case "partbscope":
                if (AgreementPartBScopeEnum.SIGNBSCOPE.getValue().equals(newValue)) {
                    partBScopeEntry.setMustInput("supplier", true);
                    view.setVisible(Boolean.TRUE, new String[]{this.advconap2});
                    DynamicObject partb = (DynamicObject)this.getModel().getValue("partb");
                    int row = this.getModel().createNewEntryRow("partbscopeentry");
                    this.getModel().setValue("supplier", partb, row);
                    view.setEnable(false, 0, new String[]{"supplier"});
                } else {
                    partBScopeEntry.setMustInput("supplier", false);
                    this.getModel().deleteEntryData("partbscopeentry");
                    view.setVisible(Boolean.FALSE, new String[]{this.advconap2});
                }
                break;
            // Leaving SPECIFY deletes all org-scope rows and all project-scope rows, not just
            // hides them, so the scopes set earlier are lost.
            case "adaptescope":
                if (null != partBScopeEntry && AgreementAdapteScopeEnum.SPECIFY.getValue().equals(newValue)) {
                    orgScopeEntry.setMustInput("scopeorg", true);
                    view.setVisible(Boolean.TRUE, new String[]{this.flexpanelap});
                } else {
                    orgScopeEntry.setMustInput("scopeorg", false);
                    this.getModel().deleteEntryData("orgscopeentry");
                    this.getModel().deleteEntryData("projectscopeentry");
                    view.setVisible(Boolean.FALSE, new String[]{this.flexpanelap});
                }
                break;
            // When verifyvalid is checked, the contract date and both validity dates become
            // required. Unchecking it makes them optional again.
            case "verifyvalid": {
                DateEdit contractDate = (DateEdit)this.getControl("contractdate");
                contractDate.setMustInput(Boolean.parseBoolean(newValue.toString()));
                DateEdit agreementValidDate = (DateEdit)this.getControl("agreementvaliddate");
                DateEdit agreementExpireDate = (DateEdit)this.getControl("agreementexpiredate");
                agreementValidDate.setMustInput(Boolean.parseBoolean(newValue.toString()));
                agreementExpireDate.setMustInput(Boolean.parseBoolean(newValue.toString()));
                break;
            }
            case "isagreementamount": {
                AmountEdit agreementAmount = (AmountEdit)this.getControl("agreementamount");
                view.setVisible(Boolean.valueOf(newValue.toString()), new String[]{"agreementamount"});
                agreementAmount.setMustInput(Boolean.parseBoolean(newValue.toString()));
                break;
            }
            // The delay date must be strictly later than the current expiry date. On day D of
            // expiry, a delay date of D or earlier is cleared with a tip, and D+1 is kept.
            case "agreementdelaydate":
                if (null != newValue) {
                    Date AgreementExpireDate = (Date)this.getModel().getValue("agreementexpiredate");
                    if (AgreementExpireDate.compareTo((Date)newValue) >= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("协议延迟日期不能早于原协议结束日期。", "StrategicAgreementEditPlugin_17", "pmgt-pmct-formplugin", new Object[0]));
                        this.getModel().setValue("agreementdelaydate", null);
                    }
                }
                break;
            // Renewal is only accepted when the state is not DRAFT, APPROVAL or PENDING. In that
            // case the renew panel shows and the statement and delay date become required.
            // Otherwise the checkbox is set back to its old value.
            case "renew": {
                DateEdit AgreementDelayDate = (DateEdit)this.getControl("agreementdelaydate");
                if (Boolean.TRUE == newValue) {
                    Object agreementStatus = this.getModel().getValue("agreementstate");
                    if (!AgreementStatusEnum.DRAFT.getValue().equals(agreementStatus) && !AgreementStatusEnum.APPROVAL.getValue().equals(agreementStatus) && !AgreementStatusEnum.PENDING.getValue().equals(agreementStatus)) {
                        view.setVisible(Boolean.TRUE, new String[]{this.changeAgreementPanel_RenewDetail});
                        this.textEditControl("renewstatement", "true");
                        AgreementDelayDate.setMustInput(true);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("此战略协议未签约，无需续签。", "StrategicAgreementEditPlugin_14", "pmgt-pmct-formplugin", new Object[0]));
                        this.getModel().setValue("renew", oldValue);
                    }
                } else {
                    view.setVisible(Boolean.FALSE, new String[]{this.changeAgreementPanel_RenewDetail});
                    this.textEditControl("renewstatement", "false");
                    AgreementDelayDate.setMustInput(false);
                }
                break;
            }
            // Unchecking resets resetadaptescope to "A" and hides both the org-scope settings and
            // the org/project panel, so the reset scope does not stay in its "B" layout.
            case "reneworgscope": {
                ComboEdit resetAdapteScope = (ComboEdit)this.getControl("resetadaptescope");
                if (Boolean.TRUE == newValue) {
                    resetAdapteScope.setMustInput(true);
                    view.setVisible(Boolean.TRUE, new String[]{this.changeAgreementPanel_OrgScopeSetting, this.changeAgreementPanel_AdjustOrg});
                    this.textEditControl("orgchangedstatement", "true");
                } else {
                    resetAdapteScope.setMustInput(false);
                    view.setVisible(Boolean.FALSE, new String[]{this.changeAgreementPanel_OrgScopeSetting, this.changeAgreementPanel_AdjustOrg});
                    view.setVisible(Boolean.FALSE, new String[]{this.flexpanelap});
                    this.getModel().setValue("resetadaptescope", "A");
                    this.textEditControl("orgchangedstatement", "false");
                }
                break;
            }
            // Only the value "B" shows the org/project panel and makes both scope columns
            // required. Any other value hides the panel and makes them optional.
            case "resetadaptescope":
                if (StringUtils.equals("B", newValue.toString())) {
                    view.setVisible(Boolean.TRUE, new String[]{this.flexpanelap});
                    orgScopeEntry.setMustInput("scopeorg", true);
                    projectScopeEntry.setMustInput("project", true);
                } else {
                    view.setVisible(Boolean.FALSE, new String[]{this.flexpanelap});
                    orgScopeEntry.setMustInput("scopeorg", false);
                    projectScopeEntry.setMustInput("project", false);
                }
                break;
            // Checking it makes the reset combo, the party-B statement and the supplier column
            // required. Unchecking hides the supplier panels, including advconap2, and resets
            // resetpartbscope to "A".
            case "renewpartbscope": {
                ComboEdit resetPartBScope = (ComboEdit)this.getControl("resetpartbscope");
                if (Boolean.TRUE == newValue) {
                    resetPartBScope.setMustInput(true);
                    view.setVisible(Boolean.TRUE, new String[]{this.changeAgreementPanel_SupplierScopeSetting, this.changeAgreementPanel_PartBChange});
                    this.textEditControl("partbstatement", "true");
                    partBScopeEntry.setMustInput("supplier", true);
                } else {
                    view.setVisible(Boolean.FALSE, new String[]{this.changeAgreementPanel_SupplierScopeSetting, this.changeAgreementPanel_PartBChange, this.advconap2});
                    this.getModel().setValue("resetpartbscope", "A");
                    resetPartBScope.setMustInput(false);
                    this.textEditControl("partbstatement", "false");
                    partBScopeEntry.setMustInput("supplier", false);
                }
                break;
            }
            // As with resetadaptescope, only "B" shows the supplier scope panel.
            case "resetpartbscope":
                if (StringUtils.equals("B", newValue.toString())) {
                    view.setVisible(Boolean.TRUE, new String[]{this.advconap2});
                } else {
                    view.setVisible(Boolean.FALSE, new String[]{this.advconap2});
                }
                break;
            // Collects the key of every field column in the price-detail grid and sets all of them
            // to required or optional together with the statement field.
            case "renewpricescope": {
                List<FieldEdit> fieldEdits = priceDetailEntry.getFieldEdits();
                List<String> collect = (List)fieldEdits.stream().limit((long)fieldEdits.size()).map(Control::getKey).collect(Collectors.toList());
                if (Boolean.TRUE == newValue) {
                    for(int i = 0; i < collect.size(); ++i) {
                        priceDetailEntry.setMustInput(collect.get(i), true);
                    }

                    this.textEditControl("detailpricestatement", "true");
                    view.setVisible(Boolean.TRUE, new String[]{this.changeAgreementPanel_DetailPrice});
                } else {
                    for(int i = 0; i < collect.size(); ++i) {
                        priceDetailEntry.setMustInput(collect.get(i), false);
                    }

                    view.setVisible(Boolean.FALSE, new String[]{this.changeAgreementPanel_DetailPrice});
                    this.textEditControl("detailpricestatement", "false");
                }
                break;
            }
            // A filled list number makes the previous price with tax required. A null one makes it
            // optional.
            case "listnumber":
                priceDetailEntry.setMustInput("prepricewithtax", null != newValue);
                break;
            // A change to any of the three amount columns makes the helper recompute all three
            // columns of pricedetailentry, so they stay consistent whichever one the user edited.
            case "amountwithouttax":
            case "amountwithtax":
            case "taxamount":
                BudgetEntryOperateHelper.setAmountColumnValue(view, "pricedetailentry", "amountwithtax");
                BudgetEntryOperateHelper.setAmountColumnValue(view, "pricedetailentry", "amountwithouttax");
                BudgetEntryOperateHelper.setAmountColumnValue(view, "pricedetailentry", "taxamount");
                break;
            // Keeps the default supplier row in step with party B. Row 0 is only updated when the
            // entry already has a row.
            case "partb": {
                DynamicObject firstEntry = this.getModel().getEntryRowEntity("partbscopeentry", 0);
                if (firstEntry != null) {
                    this.getModel().setValue("supplier", newValue, 0);
                }
                break;
            }
            // An end date earlier than the start date is reverted to its old value. Equal dates
            // are allowed; for example, start D with end D is kept, and end D-1 is reverted.
            // Nothing is checked while either date is empty.
            case "agreementexpiredate": {
                Date agreementEndDate = (Date)newValue;
                Date agreementStartDate = (Date)this.getModel().getValue("agreementvaliddate");
                new SimpleDateFormat("yyyy-MM-dd");
                if (agreementEndDate != null && agreementStartDate != null && agreementEndDate.compareTo(agreementStartDate) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("协议结束有效日期不能早于协议有效开始日期。", "StrategicAgreementEditPlugin_11", "pmgt-pmct-formplugin", new Object[0]));
                    this.getModel().setValue("agreementexpiredate", oldValue);
                }
                break;
            }
            // The same rule from the start date's side: a start later than the end is reverted,
            // and a start equal to the end is kept.
            case "agreementvaliddate": {
                Date agreementStartDate = (Date)newValue;
                Date agreementEndDate = (Date)this.getModel().getValue("agreementexpiredate");
                new SimpleDateFormat("yyyy-MM-dd");
                if (agreementEndDate != null && agreementStartDate != null && agreementEndDate.compareTo(agreementStartDate) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("协议有效开始日期不能晚于协议有效结束日期。", "StrategicAgreementEditPlugin_20", "pmgt-pmct-formplugin", new Object[0]));
                    this.getModel().setValue("agreementvaliddate", oldValue);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Takes the flag as the string "true" or "false". Any other string leaves the field's required
     * state unchanged.
     */
    protected void textEditControl(String textEditName, String mustInput) {
        TextEdit textEdit = (TextEdit)this.getControl(textEditName);
        switch(mustInput) {
            case "true":
                textEdit.setMustInput(true);
                break;
            case "false":
                textEdit.setMustInput(false);
        }

    }

    /**
     * Returns the localized names of the two closed project statuses. They are matched against
     * prostatus.name in the project F7 filter, so the comparison uses names in the current
     * language, not ids.
     */
    protected String[] getProCloseStatus() {
        if (this.PROJECT_STATUS_FILTER_NAME == null) {
            this.PROJECT_STATUS_FILTER_NAME = new String[]{ResManager.loadKDString("财务关闭", "StrategicAgreementEditPlugin_7", "pmgt-pmct-formplugin", new Object[0]), ResManager.loadKDString("业务关闭", "StrategicAgreementEditPlugin_8", "pmgt-pmct-formplugin", new Object[0])};
        }

        return this.PROJECT_STATUS_FILTER_NAME;
    }

    /**
     * Adds filters to the F7 list parameter before each lookup opens. The property name picks the
     * case, so the names here must match the fields registered in registerListener.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        switch(name) {
            // Leaves out suppliers already used in any party-B scope row, including the row being
            // edited, so one supplier cannot appear twice.
            case "supplier": {
                DynamicObjectCollection partbscopeEntirys = this.getModel().getEntryEntity("partbscopeentry");
                List<Long> partbscopeIds = new ArrayList();

                for(DynamicObject partbscopeEntry : partbscopeEntirys) {
                    DynamicObject partbscope = partbscopeEntry.getDynamicObject("supplier");
                    if (null != partbscope) {
                        partbscopeIds.add((Long)partbscope.getPkValue());
                    }
                }

                param.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", partbscopeIds));
                break;
            }
            // A project can only be chosen after the current org row has a scope org. The list is
            // then limited to projects created by that org whose status name is not one of the
            // closed statuses. Without an org the lookup is cancelled with a tip.
            case "project": {
                DynamicObjectCollection orgEntryEntity = this.getModel().getEntryEntity("orgscopeentry");
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("orgscopeentry");
                // The current row index of orgscopeentry picks the org row whose sub-entry is
                // being edited. It must point to an existing row, or get throws.
                DynamicObject orgRow = (DynamicObject)orgEntryEntity.get(entryCurrentRowIndex);
                DynamicObject org = (DynamicObject)orgRow.get("scopeorg");
                if (null != org) {
                    param.getListFilterParameter().getQFilters().add(new QFilter("pmascreateorg", "=", org.getPkValue()));
                    param.getListFilterParameter().getQFilters().add(new QFilter("prostatus.name", "not in", this.getProCloseStatus()));
                } else {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择适用组织范围。", "StrategicAgreementEditPlugin_21", "pmgt-pmct-formplugin", new Object[0]));
                }

                // The filter leaving out projects already chosen is added in both cases, even when
                // the lookup was cancelled above.
                DynamicObjectCollection projectEntirys = this.getModel().getEntryEntity("projectscopeentry");
                List<Long> projectIds = new ArrayList();

                for(DynamicObject projectEntiry : projectEntirys) {
                    DynamicObject project = projectEntiry.getDynamicObject("project");
                    if (null != project) {
                        projectIds.add((Long)project.getPkValue());
                    }
                }

                param.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", projectIds));
                break;
            }
            // Leaves out materials already used on any price-detail row, so each material appears
            // on at most one row.
            case "materiel": {
                DynamicObjectCollection priceDetailEntry = this.getModel().getEntryEntity("pricedetailentry");
                List<Object> list = new ArrayList();

                for(DynamicObject row : priceDetailEntry) {
                    DynamicObject materiel = row.getDynamicObject("materiel");
                    if (null != materiel) {
                        list.add(materiel.getPkValue());
                    }
                }

                param.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
                break;
            }
            // The orgs allowed for party A come from ProjectPermissionHelper for the current user,
            // app and entity, with fixed permission-item arguments. An empty result limits the
            // list to id 0 instead of leaving it unfiltered.
            case "parta": {
                List<Long> hashPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
                if (hashPermOrgUnits.size() == 0) {
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
                } else {
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", hashPermOrgUnits));
                }
                break;
            }
            // Without an org on the bill the list is limited to id 0. With one,
            // BaseDataServiceHelper builds the supplier id filter that applies to that org.
            case "partb": {
                Object orgUnit = this.getModel().getValue("org");
                if (orgUnit == null) {
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
                    break;
                }

                DynamicObject org = (DynamicObject)orgUnit;
                QFilter supplierQFilter = BaseDataServiceHelper.getBaseDataIdInFilter("bd_supplier", Long.parseLong(org.getPkValue().toString()));
                param.getListFilterParameter().getQFilters().add(supplierQFilter);
                break;
            }
            // Sets F7 style 3 and limits users to those whose department is in the current user's
            // org ranges. If the user has no ranges, no filter is added.
            case "partaperson": {
                param.setF7Style(3);
                long currUserId = RequestContext.get().getCurrUserId();
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
                if (userOrgRanges.size() > 0) {
                    param.getListFilterParameter().getQFilters().add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Locks the number, name, validity dates and both scope combos, because a change bill keeps
     * these from the previous version. The later setVisible call hides the cancel statement and
     * signing panels.
     */
    protected void changedStatusShow() {
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, new String[]{this.changeAgreementPanel_ChangeType, this.changeAgreementPanel_RenewDetail, this.changeAgreementPanel_OrgScopeSetting, this.changeAgreementPanel_SupplierScopeSetting, this.CancelAgreementPanel_CancelStatement, this.bar_audit});
        view.setVisible(Boolean.FALSE, new String[]{this.CancelAgreementPanel_CancelStatement, this.signImforPanel});
        view.setEnable(Boolean.FALSE, new String[]{"billno", "billname", "agreementvaliddate", "agreementexpiredate", "adaptescope", "partbscope"});
    }

    /**
     * Hides every change and cancel panel and the previous-price columns, which only hold values
     * on change bills filled by versionControl.
     */
    protected void normalStatusShow() {
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, new String[]{this.changeAgreementPanel_ChangeType, this.changeAgreementPanel_RenewDetail, this.changeAgreementPanel_OrgScopeSetting, this.changeAgreementPanel_SupplierScopeSetting, this.CancelAgreementPanel_CancelStatement, this.changeAgreementPanel_AdjustOrg, this.changeAgreementPanel_DetailPrice, this.changeAgreementPanel_PartBChange, this.changeAgreementPanel_AdjustOrg, this.changeAgreementPanel_DetailPrice, this.changeAgreementPanel_PartBChange});
        view.setVisible(Boolean.FALSE, new String[]{"prepricewithouttax", "prepricewithtax", "pretax"});
    }

    /**
     * Disables the whole content of the bill, leaving only the cancel statement panel to edit, and
     * locks the number and name.
     */
    protected void cancelStatusShow() {
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, new String[]{this.changeAgreementPanel_ChangeType, this.changeAgreementPanel_RenewDetail, this.changeAgreementPanel_OrgScopeSetting, this.changeAgreementPanel_SupplierScopeSetting});
        view.setEnable(Boolean.FALSE, new String[]{this.baseImfor, this.orgAndProject, this.partbScopeentry, this.priceDetailentry, this.signImfor, this.otherImfor});
        view.setVisible(Boolean.FALSE, new String[]{"prepricewithouttax", "prepricewithtax", "pretax"});
        view.setVisible(Boolean.TRUE, new String[]{this.CancelAgreementPanel_CancelStatement});
        view.setEnable(Boolean.FALSE, new String[]{"billno", "billname"});
    }

    /**
     * Loads the previous bill by the id in the previousbill custom parameter. sourcebill always
     * points to the first bill of the chain: V2 made from V1 gets V1 as source, and V3 made from
     * V2 takes V2's source, which is still V1.
     */
    protected void versionControl(Map<String, Object> customParams, String type) {
        IDataModel model = this.getModel();
        Object billId = customParams.get("previousbill");
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_strategicagreement");
        DynamicObject previousBill = BusinessDataServiceHelper.loadSingle(billId, dt);
        DynamicObject sourceBill = previousBill.getDynamicObject("sourcebill");
        model.setValue("previousbill", previousBill);
        model.setValue("sourcebill", sourceBill == null ? previousBill : sourceBill);
        DynamicObjectCollection priceDetailEntry;
        if ("changed".equals(type)) {
            Object billNo = previousBill.get("billno");
            model.setValue("billno", billNo);
            BigDecimal Version = (BigDecimal)previousBill.get("version");
            // A change bill gets the previous version plus one; for example, 1.0 becomes 2.0.
            model.setValue("version", Version.add(BigDecimal.ONE));
            // Copies the model's current expiry date into agreementoridate before any renewal
            // changes it, so the original end date is kept.
            model.setValue("agreementoridate", this.getModel().getValue("agreementexpiredate"));
            this.getModel().setValue("agreementbillfrom", AgreementSrouceEnum.CHANGED.getValue());
            priceDetailEntry = model.getEntryEntity("pricedetailentry");
            if (null != priceDetailEntry) {
                for(int i = 0; i < priceDetailEntry.size(); ++i) {
                    // Copies the current price, price without tax and tax of each row into the
                    // pre* columns. They are written straight onto the row objects rather than
                    // through model.setValue, so the propertyChanged handlers above are not run
                    // for them.
                    priceDetailEntry.get(i).set("prepricewithtax", priceDetailEntry.get(i).get("pricewithtax"));
                    priceDetailEntry.get(i).set("prepricewithouttax", priceDetailEntry.get(i).get("pricewithouttax"));
                    priceDetailEntry.get(i).set("pretax", priceDetailEntry.get(i).get("tax"));
                }
            }
        } else if ("cancel".equals(type)) {
            // A cancel bill keeps the previous bill's version number unchanged, unlike a change
            // bill.
            BigDecimal Version = (BigDecimal)previousBill.get("version");
            model.setValue("version", Version);
            this.getModel().setValue("agreementbillfrom", AgreementSrouceEnum.CANCEL.getValue());
        } else if ("suspend".equals(type)) {
        }

    }
}
