/*
 * Drives the edit form of an income contract, reacting to form events to keep its entries, amounts
 * and field visibility consistent. When a saved contract is opened in a status other than draft,
 * in-audit or approved, and without a view style, it rebuilds the listing, income-plan and risk
 * entries and the "last" attachment panels from audited revisions, collect items, the signing bill
 * and supplementary agreements. Drafts and the old-contract view instead restore name, percent
 * mode, risks and plan rows from the version-1 revision. Edits to the header amount, plan percents
 * and plan amounts keep each plan row's percent and amount in step, and budget-item choices
 * cascade down the listing rows. Selection filters, a confirmation before clearing the plan, draft
 * status on save, and a page-cache refresh flag that skips the attachment reload complete the
 * flow.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Registers itself in registerListener as the F7-select listener of several basedata fields and as
 * the quick-add listener of the project field, so beforeF7Select and beforeQuickAddNew receive
 * those events.
 */
public class InContractEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener, BeforeQuickAddNewListener {
    /**
     * Used for the bill's pk at info level, the accounting-org lookup result, and a tree row index
     * that is out of range.
     */
    private static final Log logger = LogFactory.getLog(InContractEditPlugin.class);
    private static final String CONTRACTSTATUS = "contractstatus";
    private static final String INCONTPAYPLANENTRY = "incontpayplanentry";
    private static final String CONTRISKENTRY = "riskentry";
    /**
     * Same key as the custom show parameter that doViewContract sets and afterBindData reads; a
     * non-blank value sends the opened form down the original-version branch.
     */
    private static final String VIEWSTYLE = "viewStyle";
    private static final String INCOME_PLAN_AP = "advconap1";
    private static final String RISKPANEL = "risk_panel";
    /**
     * Same text as the callback id of the delete confirmation raised in beforeDoOperation and
     * matched in confirmCallBack.
     */
    private static final String CALLBACKDELETEINCOMEPLANENTRY = "deleteincomeplanentry";
    private static final String BTN_DEL_COMP1 = "delcomp1";
    private static final String BTN_DEL_COMP2 = "delcomp2";
    private static final String LOAD_PLAN_ENTRY_COMP = "loadplanentrycomp";
    private static final String LOAD_RISK_ITEM_COMP = "riskitem";
    private static final String BTN_SAVE = "save";
    private static final String BTN_SUBMIT = "submit";
    /**
     * Same key as the page-cache entry written by the refresh operation and checked at the start
     * of loadLastAttachment.
     */
    private static final String REFRESH_FLAG = "refreshflag";
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    private static final String TEXTATTACHMENTPANEL = "textattachmentpanel";
    private static final String LASTATTACHMENTPANEL = "lastattachmentpanel";
    private static final String LASTTEXTATTACHMENTPANEL = "lasttextattachmentpanel";
    private static final String FILEFLEX = "fileflex";
    private static final String LASTFILEFLEX = "lastfileflex";
    private static final String CTRL_NEWENTRY = "newentry";
    private static final String CTRL_DELETEENTRY = "deleteentry";
    private static final String ADJUST = "adjust";

    /**
     * The superclass listeners are registered first; each control below gets either this plugin as
     * listener or an inline handler that cancels the default detail view and opens another form
     * instead.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit pro = (BasedataEdit)this.getView().getControl("project");
        // Viewing the chosen project's details is cancelled and replaced by the project detail
        // form built by ProjectHelper for the same pk.
        pro.addBeforeF7ViewDetailListener((beforeF7ViewDetailEvent) -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        pro.addBeforeQuickAddNewListener(this);
        BasedataEdit contractEdit = (BasedataEdit)this.getControl("refcontract");
        contractEdit.addBeforeF7SelectListener(this);
        BasedataEdit budgetItem = (BasedataEdit)this.getView().getControl("budgetitem");
        budgetItem.addBeforeF7SelectListener(this);
        BasedataEdit listingBudgetItem = (BasedataEdit)this.getView().getControl("treelistingbudgetitem");
        listingBudgetItem.addBeforeF7SelectListener(this);
        BasedataEdit multiSettlePro = (BasedataEdit)this.getView().getControl("multisettlepro");
        multiSettlePro.addBeforeF7SelectListener(this);
        BasedataEdit nodeSettingEdit = (BasedataEdit)this.getControl("nodesetting");
        nodeSettingEdit.addBeforeF7SelectListener(this);
        // Detail view of a node setting: cancels the default view and opens the report task view.
        // When the chosen record is not the latest one, the latest record for the same source task
        // is looked up first so the view shows current data; with no pk, the form is still opened
        // with a null id.
        nodeSettingEdit.addBeforeF7ViewDetailListener((evt) -> {
            evt.setCancel(true);
            Object pkId = evt.getPkId();
            if (null != pkId) {
                DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId, NodeSettingSourceEnum.PMBS_TASK.getValue());
                if (!nodeSetting.getBoolean("islatest")) {
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    // Reloads by source task plus islatest = true; the found record's pk replaces
                    // the one from the event.
                    nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), String.join(","), new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue()), new QFilter("islatest", "=", true)});
                    pkId = nodeSetting.getPkValue();
                }
            }

            this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
        });
        BasedataEdit partA = (BasedataEdit)this.getView().getControl("parta");
        partA.addBeforeF7SelectListener(this);
        BasedataEdit treeMaterial = (BasedataEdit)this.getControl("treematerial");
        treeMaterial.addBeforeF7SelectListener(this);
    }

    /**
     * Picks the data source for the form after binding. Example: a saved contract whose status is
     * none of draft, in-audit or approved, opened without viewStyle, shows the latest revision
     * data and hides the modify bar; the same contract opened through doViewContract carries
     * viewStyle and shows the version-1 data instead. New bills skip both and only get the
     * accounting-org default further down.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String pkId = this.getModel().getValue("id").toString();
        logger.info("当前收入合同单据的主键PK为：{}", pkId);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String viewStyle = (String)formShowParameter.getCustomParam("viewStyle");
        // True when the bill was read from the database, false for a bill being created; the whole
        // status branch needs a stored bill with a status.
        boolean ifExist = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        DynamicObject contractStatus = this.getModel().getDataEntity().getDynamicObject("contractstatus");
        if (ifExist && contractStatus != null) {
            String contStatus = this.getModel().getDataEntity().getDynamicObject("contractstatus").getString("number");
            // The first test is true when viewStyle is blank, so this branch needs both no view
            // style and a status outside the three early statuses.
            if (!StringUtils.isNotBlank(viewStyle) && !StringUtils.equals(contStatus, ContractStatusEnum.INDRAFT.getValue()) && !StringUtils.equals(contStatus, ContractStatusEnum.INAUDIT.getValue()) && !StringUtils.equals(contStatus, ContractStatusEnum.APPROVED.getValue())) {
                // Replaces listing, plan and risk entries with current data, then fills the "last"
                // attachment panels; the editable attachment area and the amount flags are hidden
                // because the bill is past approval.
                this.gainLastNewContract();
                this.loadLastAttachment();
                this.getView().setVisible(Boolean.TRUE, new String[]{"tbviewoldcontract"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"isadjustamount", "isenteramount"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fileflex"});
            } else {
                // Reached for draft, in-audit or approved bills and for any bill opened with a
                // view style, such as the old-contract view.
                this.gainOriginalContract();
                ContractCollectItemHelper.setBillNameInContractCollectEntry(this.getModel());
                this.getView().setVisible(Boolean.FALSE, new String[]{"lastfileflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"tbviewoldcontract"});
            }
        } else {
            // A new bill has no history, so the "last" attachment area and the view-old-contract
            // button are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"lastfileflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbviewoldcontract"});
        }

        // In temp-save status the risk panel shows only when there are risk rows and the risk-item
        // button only when there are none; in any other status the button and its delete button
        // are hidden and the panel follows the row count.
        int riskEntryCount = this.getModel().getEntryRowCount("riskentry");
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (StringUtils.equals(StatusEnum.TEMPSAVE.getValue(), billStatus)) {
            this.getView().setVisible(riskEntryCount > 0, new String[]{"risk_panel"});
            this.getView().setVisible(riskEntryCount == 0, new String[]{"riskitem"});
        } else {
            this.getView().setVisible(riskEntryCount > 0, new String[]{"risk_panel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"riskitem", "delcomp2"});
        }

        // Stored bills stop here, so the accounting-org default and the reset of the dirty flag
        // below apply only to new bills.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            return;
        }

        // isOpenAccountOrgNullCheck is a hook that returns true here; getAccountingOrg comes from
        // the base class and names the org field to read.
        if (this.isOpenAccountOrgNullCheck()) {
            DynamicObject org = (DynamicObject)this.getModel().getValue(this.getAccountingOrg());
            if (org != null) {
                Map<String, Object> bizOrg = OrgUnitServiceHelper.getCompanyByOrg(Long.valueOf(org.getPkValue().toString()), false, true);
                logger.error("orgName={},ID={},bizOrg={}。", new Object[]{org.getLocaleString("name"), org.getPkValue(), bizOrg});
                // A found company's id becomes fiaccountorg; an empty or null result shows an
                // error notification naming the business org and leaves fiaccountorg unchanged.
                if (bizOrg != null && !bizOrg.isEmpty()) {
                    this.getModel().setValue("fiaccountorg", bizOrg.get("id"));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("业务组织：%s，所属的核算组织不存在。", "InContractEditPlugin_1", "pmgt-pmct-formplugin", new Object[0]), org.getLocaleString("name")));
                }
            }
        }

        // Marks the model as unchanged so values defaulted during binding are not treated as user
        // edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Only the first entry of the change set is read, so newValue, oldValue and rowIndex all refer
     * to the first changed row.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = ((ChangeData[])e.getChangeSet())[0].getRowIndex();
        DynamicObjectCollection inContPayPlanEntries;
        BigDecimal originalOfTaxAmount;
        int i;
        DynamicObject inContPayPlanEntry;
        BigDecimal payPercent;
        BigDecimal payAmount;
        switch(name) {
            case "treelistingbudgetitem":
                this.setBlankChildren(((ChangeData[])e.getChangeSet())[0]);
                break;
            case "project":
                this.clearBudgetItem(model);
                break;
            // Recomputes every plan row from the new header amount. A row with a non-zero percent
            // gets amount = total × percent / 100; otherwise a non-zero amount gets percent =
            // amount / total × 100, or 0 when the total is 0. Example: total 200000 and a 30
            // percent row gives 60000; a 0 percent row holding 50000 gives 50000 / 200000 = 0.25,
            // stored as 25.
            case "originaloftaxamount":
                inContPayPlanEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("incontpayplanentry");
                originalOfTaxAmount = this.getModel().getDataEntity().getBigDecimal("originaloftaxamount");

                for(i = 0; i < inContPayPlanEntries.size(); ++i) {
                    inContPayPlanEntry = (DynamicObject)inContPayPlanEntries.get(i);
                    // Percent is turned into a fraction at scale 10 with HALF_UP rounding, e.g. 30
                    // becomes 0.3.
                    payPercent = inContPayPlanEntry.getBigDecimal("paypercent").divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP);
                    payAmount = inContPayPlanEntry.getBigDecimal("payamount");
                    // In init mode setValue does not raise propertyChanged, so writing payamount
                    // or paypercent here does not re-enter this switch; that is why each written
                    // cell is refreshed with updateView by hand.
                    this.getModel().beginInit();
                    if (BigDecimal.ZERO.compareTo(payPercent) != 0) {
                        this.getModel().setValue("payamount", originalOfTaxAmount.multiply(payPercent), i);
                        this.getView().updateView("payamount", i);
                    } else if (BigDecimal.ZERO.compareTo(payAmount) != 0) {
                        payPercent = BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0 ? payAmount.divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)) : BigDecimal.ZERO;
                        this.getModel().setValue("paypercent", payPercent, i);
                        this.getView().updateView("paypercent", i);
                    }

                    this.getModel().endInit();
                }
                break;
            // The helper recount runs first, then this row's amount is derived from its percent as
            // read after the recount. Example: 40 percent of a 150000 total gives 60000. With a
            // zero header total the amount is left unchanged.
            case "paypercent":
                this.recountInPayPlan();
                payPercent = (BigDecimal)this.getModel().getValue("paypercent", rowIndex);
                payPercent = payPercent.divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP);
                originalOfTaxAmount = this.getModel().getDataEntity().getBigDecimal("originaloftaxamount");
                this.getModel().beginInit();
                if (BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0) {
                    this.getModel().setValue("payamount", originalOfTaxAmount.multiply(payPercent), rowIndex);
                    this.getView().updateView("payamount", rowIndex);
                }

                this.getModel().endInit();
                break;
            // After the recount, this row's percent becomes amount / total × 100 at scale 10, e.g.
            // 45000 of 150000 gives 0.3, stored as 30; a zero total sets the percent to 0 instead
            // of dividing.
            case "payamount":
                this.recountInPayPlan();
                originalOfTaxAmount = this.getModel().getDataEntity().getBigDecimal("originaloftaxamount");
                payAmount = (BigDecimal)this.getModel().getValue("payamount", rowIndex);
                this.getModel().beginInit();
                if (BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0) {
                    this.getModel().setValue("paypercent", payAmount.divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)), rowIndex);
                }

                if (BigDecimal.ZERO.compareTo(originalOfTaxAmount) == 0) {
                    this.getModel().setValue("paypercent", BigDecimal.ZERO, rowIndex);
                }

                this.getView().updateView("paypercent", rowIndex);
                this.getModel().endInit();
                break;
            // An unchanged non-null value returns at once; any other value just breaks out of the
            // switch, so neither path does further work here.
            case "contracttype":
                if (newValue != null && newValue.equals(oldValue)) {
                    return;
                }
                break;
            case "budgetitem":
                this.budgetItemChanged(((ChangeData[])e.getChangeSet())[0]);
                break;
            // Clearing the node setting disables the row's control strategy and empties both
            // strategy and completion state. Choosing one enables the strategy and derives the
            // state: on-time or overdue completion counts as complete, any other completion status
            // as incomplete.
            case "nodesetting":
                if (null == newValue) {
                    this.getView().setEnable(false, rowIndex, new String[]{"ctrlstrategy"});
                    this.getModel().setValue("ctrlstrategy", null, rowIndex);
                    this.getModel().setValue("taskcompletestate", null, rowIndex);
                } else {
                    // The task is reloaded by pk from the task entity so its completionstatus can
                    // be read.
                    DynamicObject task = BusinessDataServiceHelper.loadSingle(((DynamicObject)newValue).getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                    String completionStatus = task.getString("completionstatus");
                    String taskState;
                    if (!CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus) && !CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)) {
                        taskState = TaskCompleteStateEnum.INCOMPLETE.getValue();
                    } else {
                        taskState = TaskCompleteStateEnum.COMPLETE.getValue();
                    }

                    this.getModel().setValue("taskcompletestate", taskState, rowIndex);
                    this.getView().setEnable(true, rowIndex, new String[]{"ctrlstrategy"});
                }
        }

    }

    /**
     * Called when the project changes, since budget items offered in beforeF7Select are filtered
     * by project. Clears the header budget item, every tree row's budget item and every listing
     * row's budget item. The tree rows are cleared inside the loop over listing models, so they
     * are cleared once per model row and not at all when the listing-model entry is empty.
     */
    private void clearBudgetItem(IDataModel model) {
        // This setValue raises propertyChanged for budgetitem, and budgetItemChanged ignores a
        // null new value.
        model.setValue("budgetitem", null);
        DynamicObjectCollection listModelEntry = model.getEntryEntity("listmodelentry");
        Iterator listModelIterator = listModelEntry.iterator();

        while(listModelIterator.hasNext()) {
            DynamicObject listModelEntryObj = (DynamicObject)listModelIterator.next();
            DynamicObjectCollection treeListEntry = model.getEntryEntity("treelistentry");
            Iterator treeListIterator = treeListEntry.iterator();

            while(treeListIterator.hasNext()) {
                DynamicObject treeListEntryObj = (DynamicObject)treeListIterator.next();
                // Set directly on the row objects, which raises no change events; the views are
                // refreshed once at the end.
                treeListEntryObj.set("treelistingbudgetitem", null);
            }

            DynamicObjectCollection subListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
            Iterator subListIterator = subListEntry.iterator();

            while(subListIterator.hasNext()) {
                DynamicObject subListEntryObj = (DynamicObject)subListIterator.next();
                subListEntryObj.set("listingbudgetitem", null);
            }

            // Writes the direct edits back into the model's entry cache so the cleared values are
            // kept.
            model.updateEntryCache(subListEntry);
        }

        this.getView().updateView("sublistentry");
        this.getView().updateView("treelistentry");
    }

    /**
     * Overridable switch for the accounting-org default in afterBindData; always true in this
     * class.
     */
    protected boolean isOpenAccountOrgNullCheck() {
        return true;
    }

    /**
     * Narrows each F7 list by the field being selected: contracts by org and project, budget items
     * by project and leaf status, node settings via beforeSelectNodeSetting, settlement projects
     * by approval status, and tree materials by row position for multi-select.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) throws KDBizException {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        QFilter contStatusFilter;
        if (name.equalsIgnoreCase("refcontract")) {
            // Contracts are limited to the bill's org, passed through
            // ContractHelper.getContractByStatus, and further limited to the bill's project when
            // one is set.
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            parameter.getListFilterParameter().getQFilters().add(orgFilter);
            ContractHelper.getContractByStatus("pmct_contract", parameter, "");
            if (project != null) {
                QFilter projectFilter = new QFilter("project", "=", project.getLong("id"));
                parameter.getListFilterParameter().getQFilters().add(projectFilter);
            }
        } else if (StringUtils.equals(name, "budgetitem") || StringUtils.equals(name, "treelistingbudgetitem")) {
            if (project == null) {
                event.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "InContractEditPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }

            List<QFilter> qFilters = new ArrayList();
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            contStatusFilter = new QFilter("sourcetype", "=", "IN");
            qFilters.add(projectFilter);
            qFilters.add(contStatusFilter);
            // Loads the project's budget items with source type IN, reading only the parent field.
            DynamicObject[] budgetItems = BusinessDataServiceHelper.load("pmas_projectbudget", "parent", (QFilter[])qFilters.toArray(new QFilter[0]));
            if (budgetItems.length == 0) {
                event.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前项目不存在预算项。", "InContractEditPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }

            // only leaf budget items (without children) can be selected
            List<Object> ids = (List)Arrays.stream(budgetItems).filter((budgetItem) -> {
                // One query per candidate budget item: an item whose id is any row's parent has
                // children and is dropped.
                QFilter parentFilter = new QFilter("parent", "=", budgetItem.getLong("id"));
                DynamicObject[] children = BusinessDataServiceHelper.load("pmas_projectbudget", "", new QFilter[]{parentFilter});
                return children == null || children.length == 0;
            }).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // The remaining leaf ids become an id-in filter on the selection list.
            QFilter filter = new QFilter("id", "in", ids);
            ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if (StringUtils.equals(name, "nodesetting")) {
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            this.beforeSelectNodeSetting(param);
        } else if (StringUtils.equals(name, "multisettlepro")) {
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            List<String> excludeStatusIds = new ArrayList();
            excludeStatusIds.add(ProjectStatusEnum.BUSSINESS_CLOSE.getId());
            excludeStatusIds.add(ProjectStatusEnum.SUSPEND.getId());
            excludeStatusIds.add(ProjectStatusEnum.QUIT.getId());
            // The status ids come as strings and are converted to longs for the not-in filter.
            contStatusFilter = new QFilter("prostatus", "not in", kd.pmgt.pmbs.common.utils.StringUtils.stringArrToLongArr((String[])excludeStatusIds.toArray(new String[excludeStatusIds.size()])));
            contStatusFilter.and("prostatus", "!=", 0);
            DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval", "pro", new QFilter[]{contStatusFilter});
            Set<Object> projectIdSet = (Set) Arrays.stream(projectApprovals).filter((o) -> {
                // Approvals with no project are skipped so getPkValue is not called on null.
                return o.getDynamicObject("pro") != null;
            }).map((projectApproval) -> {
                return projectApproval.getDynamicObject("pro").getPkValue();
            }).collect(Collectors.toSet());
            qFilters.add(new QFilter("id", "in", projectIdSet));
            qFilters.add(contStatusFilter);
        } else if (StringUtils.equals(name, "treematerial")) {
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            int row = event.getRow();
            DynamicObjectCollection treeListEntry = this.getModel().getEntryEntity("treelistentry");
            param.setMultiSelect(false);
            if (treeListEntry != null && treeListEntry.size() == row + 1) {
                param.setMultiSelect(true);
            }
        }

    }

    /**
     * Overridable filter set for node-setting selection: switches to the list F7 form, keeps tasks
     * of the bill's project (a null filter value when there is no project), of the transaction
     * type numbered "003", and only the latest records.
     */
    protected void beforeSelectNodeSetting(ListShowParameter param) {
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        param.setFormId("bos_listf7");
        QFilter qFilter = new QFilter("project", "=", null != project ? project.getPkValue() : null);
        param.getListFilterParameter().getQFilters().add(qFilter);
        qFilter = new QFilter("number", "=", "003");
        // The transaction type is read by number and only its id is used in the next filter.
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[]{qFilter});
        // Builds the path transactiontype.fbasedataid_id so the filter matches on the ids inside
        // the transaction type field.
        qFilter = new QFilter(String.join(".", "transactiontype", "fbasedataid_id"), "in", txType.getPkValue());
        param.getListFilterParameter().getQFilters().add(qFilter);
        qFilter = new QFilter("islatest", "=", true);
        param.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * Deletes every plan row when the user answers Yes to the confirmation raised for
     * deleteplanentrycomp; any other callback or answer leaves the plan as is.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getCallBackId().equals("deleteincomeplanentry") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().deleteEntryData("incontpayplanentry");
        }

    }

    /**
     * Restores data from the contract's version-1 revision: name into billname, percent mode, risk
     * rows and plan rows. The copy runs only when exactly one such revision exists; the bill names
     * of the collect entry are set in every case.
     */
    private void gainOriginalContract() {
        QFilter contFilter = (new QFilter("contract", "=", this.getModel().getValue("id"))).and("versionnumber", "=", 1);
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", "id", new QFilter[]{contFilter});
        if (contractRevisions != null && contractRevisions.length == 1) {
            String contractRevisionId = contractRevisions[0].getPkValue().toString();
            // The first query read only ids; this loads the full revision so its name, flag and
            // entries can be read.
            DynamicObject contractRevision = BusinessDataServiceHelper.loadSingle(contractRevisionId, "pmct_contractrevision");
            String contractName = contractRevision.getString("contractname");
            this.getModel().setValue("billname", contractName);
            Boolean percentModel = contractRevision.getBoolean("inpercentmodel");
            this.getModel().setValue("percentmodel", percentModel);
            this.loadRiskEntry(contractRevision);
            this.loadInContPlanEntry(contractRevision);
        }

        ContractCollectItemHelper.setBillNameInContractCollectEntry(this.getModel());
    }

    /**
     * Quick-adding a project opens the new-project form as a modal dialog and passes quickAddNew =
     * true to it; other fields keep the default show parameter.
     */
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event) {
        String key = ((Control)event.getSource()).getKey();
        FormShowParameter formShowParameter = event.getShowParameter();
        if ("project".equals(key)) {
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            formShowParameter.setCustomParam("quickAddNew", true);
        }

    }

    /**
     * Replaces all risk rows with copies of the revision's risk rows, five fields each. The grid
     * is cleared first, so a revision without risks leaves it empty.
     */
    private void loadRiskEntry(DynamicObject contractRevision) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("riskentry");
        DynamicObjectCollection riskEntry = contractRevision.getDynamicObjectCollection("riskentry");
        entries.clear();
        if (riskEntry != null && riskEntry.size() > 0) {
            Iterator riskIterator = riskEntry.iterator();

            while(riskIterator.hasNext()) {
                DynamicObject entry = (DynamicObject)riskIterator.next();
                DynamicObject item = entries.addNew();
                item.set("risktype", entry.get("risktype"));
                item.set("riskname", entry.get("riskname"));
                item.set("riskdesc", entry.get("riskdesc"));
                item.set("measures", entry.get("measures"));
                item.set("islegalrisk", entry.get("islegalrisk"));
            }
        }

        this.getModel().updateEntryCache(entries);
        this.getView().updateView("riskentry");
    }

    /**
     * Copies the revision's income-plan rows into the plan entry, mapping income field names onto
     * pay field names. Unlike loadRiskEntry, the existing rows are kept when the revision has no
     * plan rows. Rows with a node setting also get completion state, setting source and control
     * strategy.
     */
    private void loadInContPlanEntry(DynamicObject contractRevision) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("incontpayplanentry");
        DynamicObjectCollection inContPayPlanEntry = contractRevision.getDynamicObjectCollection("incontpayplanentry");
        if (inContPayPlanEntry != null && inContPayPlanEntry.size() > 0) {
            entries.clear();
            Iterator planIterator = inContPayPlanEntry.iterator();

            while(planIterator.hasNext()) {
                DynamicObject entry = (DynamicObject)planIterator.next();
                DynamicObject item = entries.addNew();
                item.set("payway", entry.get("incomeway"));
                item.set("paytype", entry.get("incometype"));
                item.set("paymethod", entry.get("incomemethod"));
                item.set("paypercent", entry.get("incomepercent"));
                item.set("payamount", entry.get("incomeamount"));
                item.set("planpaytime", entry.get("planincometime"));
                item.set("remarks", entry.get("incomedescription"));
                // The linked collect item id is stored as text; afterLoadData later reads it back
                // as a long and clears it when that item no longer exists.
                item.set("conplanitemid", String.valueOf(entry.getLong("conincomeitemid")));
                DynamicObject nodeSetting = entry.getDynamicObject("incomenodesetting");
                item.set("nodesetting", nodeSetting);
                if (null != nodeSetting) {
                    // The task is reloaded to read its completion status, which maps to complete
                    // for on-time or overdue completion and to incomplete otherwise.
                    nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                    String completionStatus = nodeSetting.getString("completionstatus");
                    String status;
                    if (!CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus) && !CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) {
                        status = TaskCompleteStateEnum.INCOMPLETE.getValue();
                    } else {
                        status = TaskCompleteStateEnum.COMPLETE.getValue();
                    }

                    item.set("taskcompletestate", status);
                    item.set("nodesettingsource", entry.get("incomesource"));
                    item.set("ctrlstrategy", entry.get("incomectrlstrategy"));
                }
            }
        }

        this.getModel().updateEntryCache(entries);
        this.getView().updateView("incontpayplanentry");
    }

    /**
     * Rebuilds the listing data and amounts first, then the income plan from collect items, then
     * the risk rows from the newest audited revision.
     */
    private void gainLastNewContract() {
        this.loadListModelEntryData();
        this.loadLastInContPlanEntry();
        this.loadLastRiskEntry();
    }

    // Gathers attachments of the latest revision (or the contract itself), the signing bill,
    // audited revisions and supplementary agreements into the "last" attachment panels.
    private void loadLastAttachment() {
        // Set to "true" by the refresh operation; when present the whole reload is skipped and the
        // panels keep what they show.
        String refresh = (String)this.getPageCache().get("refreshflag");
        if (refresh == null) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            List<Map<String, Object>> newAttachments = new ArrayList(10);
            List<Map<String, Object>> newTextAttachments = new ArrayList(10);
            // Audited bills of this contract; the same filter is reused for revisions, in-contract
            // revisions and supplementary agreements.
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            statusFilter.and(new QFilter("contract", "=", dataEntity.getPkValue()));
            // Sorted by audit date descending, so the first element is the most recently audited
            // revision and only its attachments are taken.
            DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", String.join(",", "billno", "auditdate"), new QFilter[]{statusFilter}, "auditdate desc");
            if (contractRevisions != null && contractRevisions.length > 0) {
                DynamicObject contractRevision = contractRevisions[0];
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_contractrevision", contractRevision.getPkValue(), "attachmentpanel");
                if (attachments != null && attachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(attachments);
                    newAttachments.addAll(attachments);
                }

                List<Map<String, Object>> textAttachments = AttachmentServiceHelper.getAttachments("pmct_contractrevision", contractRevision.getPkValue(), "textattachmentpanel");
                if (textAttachments != null && textAttachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(textAttachments);
                    newTextAttachments.addAll(textAttachments);
                }
            } else {
                // Without an audited revision the contract's own attachment and text panels are
                // used instead.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_incontract", dataEntity.getPkValue(), "attachmentpanel");
                if (attachments != null && attachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(attachments);
                    newAttachments.addAll(attachments);
                }

                List<Map<String, Object>> textAttachments = AttachmentServiceHelper.getAttachments("pmct_incontract", dataEntity.getPkValue(), "textattachmentpanel");
                if (textAttachments != null && textAttachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(textAttachments);
                    newTextAttachments.addAll(textAttachments);
                }
            }

            // At most one signing bill is read; only its attachment panel, not a text panel, is
            // added.
            DynamicObject contractSign = BusinessDataServiceHelper.loadSingle("pmct_contsign", "id", new QFilter[]{new QFilter("contract", "=", dataEntity.getPkValue())});
            if (contractSign != null) {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_contsign", contractSign.getPkValue(), "attachmentpanel");
                if (attachments != null && attachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(attachments);
                    newAttachments.addAll(attachments);
                }
            }

            // Every audited in-contract revision adds its attachment panel, newest audit first.
            DynamicObject[] inContractRevisions = BusinessDataServiceHelper.load("pmct_incontractrevision", String.join(",", "billno", "auditdate"), new QFilter[]{statusFilter}, "auditdate desc");
            DynamicObject[] bills;
            int billCount;
            int billIndex;
            DynamicObject inContractRevision;
            if (inContractRevisions != null && inContractRevisions.length > 0) {
                bills = inContractRevisions;
                billCount = inContractRevisions.length;

                for(billIndex = 0; billIndex < billCount; ++billIndex) {
                    inContractRevision = bills[billIndex];
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_incontractrevision", inContractRevision.getPkValue(), "attachmentpanel");
                    if (attachments != null && attachments.size() > 0) {
                        FileAttachmentHelper.setAttachmentUrl(attachments);
                        newAttachments.addAll(attachments);
                    }
                }
            }

            // Every audited supplementary agreement adds both its attachment and its text panels.
            DynamicObject[] inContractAddAgreements = BusinessDataServiceHelper.load("pmct_inaddagreement", String.join(",", "billno", "auditdate"), new QFilter[]{statusFilter}, "auditdate desc");
            if (inContractAddAgreements != null && inContractAddAgreements.length > 0) {
                bills = inContractAddAgreements;
                billCount = inContractAddAgreements.length;

                for(billIndex = 0; billIndex < billCount; ++billIndex) {
                    inContractRevision = bills[billIndex];
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_inaddagreement", inContractRevision.getPkValue(), "attachmentpanel");
                    if (attachments != null && attachments.size() > 0) {
                        FileAttachmentHelper.setAttachmentUrl(attachments);
                        newAttachments.addAll(attachments);
                    }

                    List<Map<String, Object>> textAttachments = AttachmentServiceHelper.getAttachments("pmct_inaddagreement", inContractRevision.getPkValue(), "textattachmentpanel");
                    if (textAttachments != null && textAttachments.size() > 0) {
                        FileAttachmentHelper.setAttachmentUrl(textAttachments);
                        newTextAttachments.addAll(textAttachments);
                    }
                }
            }

            // Both panel lists are written into one map under one page-cache key built from the
            // page id; when both lists have data, the second put stores the JSON of both.
            IPageCache cache = (IPageCache)this.getView().getService(IPageCache.class);
            Map<String, Object> attachmentInfo = new HashMap();
            String cacheKey;
            String cacheJsonString;
            AttachmentPanel panel;
            if (newAttachments.size() > 0) {
                panel = (AttachmentPanel)this.getControl("lastattachmentpanel");
                cacheKey = "TampAttCache" + this.getView().getPageId();
                attachmentInfo.put("lastattachmentpanel", newAttachments);
                cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
                cache.put(cacheKey, cacheJsonString);
                // Binding the list and refreshing the control shows the gathered attachments
                // read-only in the "last" panels.
                panel.bindData(newAttachments);
                this.getView().updateView("lastattachmentpanel");
            }

            if (newTextAttachments.size() > 0) {
                panel = (AttachmentPanel)this.getControl("lasttextattachmentpanel");
                cacheKey = "TampAttCache" + this.getView().getPageId();
                attachmentInfo.put("lasttextattachmentpanel", newTextAttachments);
                cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
                cache.put(cacheKey, cacheJsonString);
                panel.bindData(newTextAttachments);
                this.getView().updateView("lasttextattachmentpanel");
            }

        }
    }

    /**
     * Rebuilds listing rows for each listing model from the contract's list records, totals each
     * model's tax-inclusive amount, tax and rate, then copies header amounts from totaloftaxamount
     * and totalamount and recomputes signed and standard amounts. Finally it shows the listing
     * controls and either selects the first listing model or builds the tree entry directly.
     */
    private void loadListModelEntryData() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
        ContractEditHelper.setNewListModel(this.getModel().getDataEntity().getPkValue(), listModelEntry);
        Boolean isOnList = (Boolean)model.getValue("isonlist");
        Boolean isMultiRate = (Boolean)model.getValue("ismultirate");
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        // Without a currency both precisions fall back to 10 decimal places.
        int amtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
        int pricePrecision = currency == null ? 10 : currency.getInt("priceprecision");
        // Listing rows are rebuilt only for listing contracts that have at least one listing
        // model.
        if (listModelEntry.size() > 0 && isOnList) {
            BigDecimal originalOfTaxAmount = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            DynamicObjectType sublistDy = (DynamicObjectType)this.getModel().getEntryEntity("sublistentry").getDynamicObjectType();
            Iterator listModelIterator = listModelEntry.iterator();

            while(listModelIterator.hasNext()) {
                DynamicObject listModel = (DynamicObject)listModelIterator.next();
                // A fresh row collection owned by this listing model; it replaces the model's
                // sublist only when list records are found.
                DynamicObjectCollection sublistEntries = new DynamicObjectCollection(sublistDy, listModel);
                String listModelId = listModel.getString("listmodelid");
                QFilter contFilter = (new QFilter("contractid", "=", model.getValue("id").toString())).and("listingmodel", "=", listModelId);
                String allProperty = "modifier, createtime, modifytime, number, name, status, creator, enable, masterid, level, longnumber, fullname, isleaf, parent, sysnumber, measureunit, qty, taxprice, taxrate, rateobj, amount, price, tax, oftax, desc, lstsettleqty, lstsettleoftaxamount, changeqty, chgeffectqty, chgoftaxamount, totalqty, curtaxprice, lstoftaxamount, avgtaxprice, ischanged, isaddnew, material, sequence, entryid, currency, listparentid, listingmodel, contractid, paydirection,listingbudgetitem,latestamount";
                // Sorted by sysnumber descending; the backward loop below adds the rows in
                // ascending sysnumber order.
                DynamicObject[] listEntries = BusinessDataServiceHelper.load("pmct_contractlist", allProperty, new QFilter[]{contFilter}, "sysnumber desc");
                if (null != listEntries && listEntries.length > 0) {
                    sublistEntries.clear();
                    BigDecimal rowOfTax = BigDecimal.ZERO;
                    BigDecimal rowTax = BigDecimal.ZERO;

                    for(int i = listEntries.length - 1; i >= 0; --i) {
                        DynamicObject listEntry = listEntries[i];
                        DynamicObject item = sublistEntries.addNew();
                        item.set("id", listEntry.get("id"));
                        item.set("listnumber", listEntry.getString("number"));
                        item.set("listname", listEntry.getString("name"));
                        item.set("level", listEntry.getInt("level"));
                        item.set("longnumber", listEntry.getString("longnumber"));
                        item.set("isleaf", listEntry.getBoolean("isleaf"));
                        item.set("parent", listEntry.getDynamicObject("parent"));
                        item.set("sysnumber", listEntry.getString("sysnumber"));
                        item.set("measureunit", listEntry.getDynamicObject("measureunit"));
                        item.set("rate", listEntry.getBigDecimal("taxrate"));
                        item.set("rateobj", listEntry.getDynamicObject("rateobj"));
                        BigDecimal lstOfTaxAmount = listEntry.getBigDecimal("lstoftaxamount");
                        item.set("oftax", lstOfTaxAmount);
                        // Only leaf rows add to the model's tax-inclusive total.
                        if (listEntry.getBoolean("isleaf")) {
                            rowOfTax = rowOfTax.add(lstOfTaxAmount);
                        }

                        item.set("desc", listEntry.getString("desc"));
                        item.set("qty", listEntry.getBigDecimal("totalqty"));
                        item.set("taxprice", listEntry.getBigDecimal("curtaxprice"));
                        // The percent rate becomes a fraction, e.g. 13 becomes 0.13.
                        BigDecimal rate = listEntry.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100L));
                        // Rounding mode 4 is HALF_UP. Example: tax price 113 at 13 percent gives
                        // 113 / 1.13 = 100 at price precision.
                        BigDecimal price = listEntry.getBigDecimal("curtaxprice").divide(BigDecimal.ONE.add(rate), pricePrecision, 4);
                        item.set("price", price);
                        // The stored latest amount is used when non-zero; otherwise it is derived
                        // from the tax-inclusive amount. Example: 1130 at 13 percent gives 1130 /
                        // 1.13 = 1000, and tax = 1130 − 1000 = 130.
                        BigDecimal lstOfAmount = listEntry.getBigDecimal("latestamount");
                        if (lstOfAmount == null || lstOfAmount.compareTo(BigDecimal.ZERO) == 0) {
                            lstOfAmount = lstOfTaxAmount.divide(BigDecimal.ONE.add(rate), amtPrecision, 4);
                        }

                        item.set("tax", lstOfTaxAmount.subtract(lstOfAmount));
                        if (listEntry.getBoolean("isleaf")) {
                            rowTax = rowTax.add(item.getBigDecimal("tax"));
                        }

                        item.set("amount", lstOfAmount);
                        item.set("material", listEntry.getDynamicObject("material"));
                        item.set("seq", listEntry.getInt("sequence"));
                        item.set("listparentid", listEntry.getString("listparentid"));
                        item.set("sublistmodelid", listEntry.getString("listingmodel_id"));
                        item.set("listingbudgetitem", listEntry.getDynamicObject("listingbudgetitem"));
                    }

                    // rowtax is rounded to scale 10 and rowamount = rowoftax − rowtax, e.g. 1130 −
                    // 130 = 1000.
                    listModel.set("rowoftax", rowOfTax);
                    rowTax = rowTax.setScale(10, 4);
                    BigDecimal rowOriginalAmount = rowOfTax.subtract(rowTax);
                    listModel.set("rowtax", rowTax);
                    listModel.set("rowamount", rowOriginalAmount);
                    // With several rates, the model rate is rowtax / rowamount × 100, e.g. 130 /
                    // 1000 = 0.13, stored as 13, and is left untouched when rowamount is 0. With
                    // one rate it is the header lsttaxrate's rate, or 0 when that is empty.
                    if (isMultiRate) {
                        if (listModel.getBigDecimal("rowamount").compareTo(BigDecimal.ZERO) != 0) {
                            BigDecimal taxRate = rowTax.divide(listModel.getBigDecimal("rowamount"), 10, 4);
                            listModel.set("rowtaxrate", taxRate.multiply(BigDecimal.valueOf(100L)));
                        }
                    } else {
                        DynamicObject lstTaxRate = (DynamicObject)model.getValue("lsttaxrate");
                        BigDecimal taxRate = BigDecimal.ZERO;
                        if (lstTaxRate != null) {
                            taxRate = lstTaxRate.getBigDecimal("taxrate");
                        }

                        listModel.set("rowtaxrate", taxRate);
                    }

                    // A model whose cmptype contains "+" adds to the running totals, one
                    // containing "-" subtracts, and any other model is left out; "+" is tested
                    // first.
                    String cmpType = listModel.getString("cmptype");
                    if (StringUtils.isNotBlank(cmpType) && cmpType.contains("+")) {
                        originalOfTaxAmount = originalOfTaxAmount.add(rowOfTax);
                        taxAmount = taxAmount.add(rowTax);
                    } else if (StringUtils.isNotBlank(cmpType) && cmpType.contains("-")) {
                        originalOfTaxAmount = originalOfTaxAmount.subtract(rowOfTax);
                        taxAmount = taxAmount.subtract(rowTax);
                    }

                    listModel.set("sublistentry", sublistEntries);
                }
            }

            // For a single-rate listing contract, the tax total is recomputed from the summed
            // tax-inclusive amount and the header rate, e.g. 11300 at 13 percent gives 10000 and
            // tax 1300.
            if (isOnList && !isMultiRate && null != model.getValue("taxrate")) {
                BigDecimal taxRate = dataEntity.getDynamicObject("taxrate").getBigDecimal("taxrate");
                BigDecimal originalAmount = originalOfTaxAmount.divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))), 10, 4);
                taxAmount = originalOfTaxAmount.subtract(originalAmount);
            }

            // For several rates the average rate is tax / (total − tax) × 100, skipped when the
            // net amount is 0.
            if (isMultiRate) {
                BigDecimal originalAmount = originalOfTaxAmount.subtract(taxAmount);
                if (originalAmount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal taxRate = taxAmount.divide(originalAmount, 10, 4);
                    model.setValue("avgtaxrate", taxRate.multiply(BigDecimal.valueOf(100L)));
                }
            }
        }

        // Header amounts are taken from these totals whether or not the contract is a listing
        // contract.
        BigDecimal totalOfTaxAmount = (BigDecimal)model.getValue("totaloftaxamount");
        BigDecimal totalAmount = (BigDecimal)model.getValue("totalamount");
        // Init mode stops these writes from raising propertyChanged, so setting
        // originaloftaxamount here does not rerun the plan recalculation; the fields are refreshed
        // one by one afterwards.
        model.beginInit();
        model.setValue("originaloftaxamount", totalOfTaxAmount);
        model.setValue("originalamount", totalAmount);
        model.setValue("taxamount", totalOfTaxAmount.subtract(totalAmount));
        model.setValue("taxrate", model.getValue("lsttaxrate"));
        model.setValue("avgtaxrate", model.getValue("lstavgtaxrate"));
        BigDecimal exChangeRate = (BigDecimal)model.getValue("exchangerate");
        // Signed amount = tax-inclusive total × exchange rate, computed by NumberHelper.
        BigDecimal signAmount = NumberHelper.multiply(totalOfTaxAmount, exChangeRate);
        BigDecimal stdOriginalAmount = BigDecimal.ZERO;
        // Standard net amount = signed amount / (1 + rate / 100), using the average rate for
        // several rates or the header tax rate otherwise. Example: 11300 at 13 gives 10000 and a
        // standard tax of 1300. With no rate the net amount stays 0 and the whole signed amount
        // counts as tax.
        if (isMultiRate) {
            if (dataEntity.getBigDecimal("avgtaxrate") != null) {
                stdOriginalAmount = signAmount.divide(BigDecimal.ONE.add(dataEntity.getBigDecimal("avgtaxrate").divide(BigDecimal.valueOf(100L))), 10, 4);
            }
        } else if (null != model.getValue("taxrate")) {
            BigDecimal taxRate = dataEntity.getDynamicObject("taxrate").getBigDecimal("taxrate");
            stdOriginalAmount = signAmount.divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))), 10, 4);
        }

        model.setValue("signamount", signAmount);
        model.setValue("stdoriginalamount", stdOriginalAmount);
        model.setValue("stdtaxamount", signAmount.subtract(stdOriginalAmount));
        model.endInit();
        this.getView().updateView("originaloftaxamount");
        this.getView().updateView("originalamount");
        this.getView().updateView("taxamount");
        this.getView().updateView("signamount");
        this.getView().updateView("stdoriginalamount");
        this.getView().updateView("stdtaxamount");
        this.getView().updateView("taxrate");
        this.getView().updateView("avgtaxrate");
        model.updateEntryCache(listModelEntry);
        this.getView().updateView("listmodelentry");
        // One listing model hides the model card entry but shows the listing panel; several show
        // both; with none, visibility is left as it is.
        if (listModelEntry.size() == 1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listmodelentry"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"contractlistingpanel"});
        } else if (listModelEntry.size() > 1) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"contractlistingpanel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"listmodelentry"});
        }

        int rowCount = model.getEntryRowCount("listmodelentry");
        CardEntry cardEntry;
        // With several models, row 0 is selected and clicked so the row-click handling runs for
        // it; otherwise the tree is built directly from the current sublist rows.
        if (rowCount > 1) {
            cardEntry = (CardEntry)this.getControl("listmodelentry");
            cardEntry.selectRows(0);
            cardEntry.entryRowClick(0);
        } else {
            this.initTreeListEntry();
        }

    }

    /**
     * Prepares selected operations before they run. The plan-delete operation only raises a
     * confirmation; the rows are removed later in confirmCallBack. Save resets the contract status
     * to draft, refresh sets the page-cache flag, adjust hands the plan field names to the adjust
     * helper, and adding or deleting a plan row recounts the plan first.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if ("deleteplanentrycomp".equals(operateKey)) {
            ConfirmCallBackListener planCallback = new ConfirmCallBackListener("deleteincomeplanentry", this);
            this.getView().showConfirm(ResManager.loadKDString("将删除收款计划数据，是否确认删除？", "InContractEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, planCallback);
        } else if (StringUtils.equals("save", operateKey)) {
            // The draft status record is looked up by its number on every save and set on the bill
            // before the save runs.
            QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
            DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
            this.getModel().setValue("contractstatus", contStatusObj);
        } else if (StringUtils.equals("refresh", operateKey)) {
            this.getPageCache().put("refreshflag", String.valueOf(true));
        } else if (StringUtils.equals("adjust", operateKey)) {
            // The keys are what the helper reads; the values are this form's field keys, the same
            // mapping recountInPayPlan uses.
            Map<String, String> paramMap = new HashMap(16);
            paramMap.put("direction", PayDirectionEnum.IN.getValue());
            paramMap.put("planEntry", "incontpayplanentry");
            paramMap.put("percentModel", "percentmodel");
            paramMap.put("payPercent", "paypercent");
            paramMap.put("payAmount", "payamount");
            paramMap.put("Originaloftaxamount", "originaloftaxamount");
            ContractEditHelper.adjustPayPlan(this.getView(), paramMap);
        } else if (StringUtils.equals("newentry", operateKey)) {
            this.recountInPayPlan();
        } else if (StringUtils.equals("deleteentry", operateKey)) {
            this.recountInPayPlan();
        }

    }

    /**
     * Opens the old-contract view only after a successful view operation; a new plan row, which is
     * appended last, starts with its control strategy disabled until a node setting is chosen;
     * submit, unsubmit and unaudit refresh the bill names in the collect entry.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if (StringUtils.equals("doviewoldcontract", operateKey) && operationResult.isSuccess()) {
            this.doViewContract();
        } else if (StringUtils.equals("newentry", operateKey)) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("incontpayplanentry");
            int rowIndex = entrys.size() - 1;
            this.getView().setEnable(false, rowIndex, new String[]{"ctrlstrategy"});
        } else if (StringUtils.equals("submit", operateKey) || StringUtils.equals("unsubmit", operateKey) || StringUtils.equals("unaudit", operateKey)) {
            ContractCollectItemHelper.setBillNameInContractCollectEntry(this.getModel());
        }

    }

    /**
     * Refreshes derived data on each plan row after loading: completion state from the helper's
     * map for task sources, and the link to a collect item that has since been removed.
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection payPlanEntrys = this.getModel().getEntryEntity("incontpayplanentry");
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper.getSrcObjCompleteMap((DynamicObject[])payPlanEntrys.toArray(new DynamicObject[payPlanEntrys.size()]));
        // Looks up the map for task sources, keyed by source task id.
        Map<Object, String> mapData = (Map)completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        Iterator payPlanIterator = payPlanEntrys.iterator();

        while(payPlanIterator.hasNext()) {
            DynamicObject payPlanEntry = (DynamicObject)payPlanIterator.next();
            DynamicObject nodeSetting = payPlanEntry.getDynamicObject("nodesetting");
            if (null == nodeSetting) {
                continue;
            }

            // Reloaded to reach the node setting's source task, whose id is the key into the
            // completion map.
            nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
            DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
            payPlanEntry.set("taskcompletestate", mapData.get(sourceTask.getLong("id")));
            // A value of 0 means the row has no link, so no existence check is made for it.
            long incomeItemId = payPlanEntry.getLong("conplanitemid");
            // drop the link when the referenced collect item no longer exists
            if (0L != incomeItemId && !QueryServiceHelper.exists("pmbs_contractcollectitem", incomeItemId)) {
                payPlanEntry.set("conplanitemid", null);
            }
        }

    }

    /**
     * Rebuilds the tree entry from the current sublist rows: the tree is emptied, each sublist row
     * becomes a tree row with copied values, and the grid is shown expanded. The budget item is
     * copied only when the bill's pay direction is IN.
     */
    private void initTreeListEntry() {
        this.getModel().deleteEntryData("treelistentry");
        DynamicObjectCollection subListEntry = this.getModel().getEntryEntity("sublistentry");
        DynamicObjectCollection treeListEntry = this.getModel().getEntryEntity("treelistentry");
        String payDirection = (String)this.getModel().getValue("paydirection");
        // Row type of the tree entry, needed to create new tree rows outside the model.
        DynamicObjectType dt = (DynamicObjectType)treeListEntry.getDynamicObjectType();
        if (subListEntry == null) {
            return;
        } else {
            Iterator subListIterator = subListEntry.iterator();

            while(true) {
                while(true) {
                    while(subListIterator.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject)subListIterator.next();
                        DynamicObject listing = new DynamicObject(dt);
                        listing.set("treesysnumber", dynamicObject.get("sysnumber"));
                        listing.set("treelistnumber", dynamicObject.get("listnumber"));
                        listing.set("treematerial", dynamicObject.get("material"));
                        listing.set("treemeasureunit", dynamicObject.get("measureunit"));
                        listing.set("treeqty", dynamicObject.get("qty"));
                        listing.set("treetaxprice", dynamicObject.get("taxprice"));
                        listing.set("treerate", dynamicObject.get("rate"));
                        listing.set("treeamount", dynamicObject.get("amount"));
                        listing.set("treeprice", dynamicObject.get("price"));
                        listing.set("treetax", dynamicObject.get("tax"));
                        listing.set("treeprice", dynamicObject.get("price"));
                        listing.set("treeoftax", dynamicObject.get("oftax"));
                        listing.set("treedesc", dynamicObject.get("desc"));
                        listing.set("treeisleaf", dynamicObject.get("isleaf"));
                        listing.set("treelistname", dynamicObject.get("listname"));
                        listing.set("treerateobj", dynamicObject.get("rateobj"));
                        if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
                            listing.set("treelistingbudgetitem", dynamicObject.get("listingbudgetitem"));
                        }

                        // Rows without a parent id get "0", the root marker that
                        // doSetBlankChildren skips.
                        String pid = "0";
                        if (dynamicObject.get("listparentid") != null && !"".equals(dynamicObject.get("listparentid"))) {
                            pid = String.valueOf(dynamicObject.get("listparentid"));
                        }

                        listing.set("pid", pid);
                        // The tree row keeps the sublist row id, so a child's pid matches its
                        // parent row's id.
                        listing.set("id", dynamicObject.getString("id"));
                        treeListEntry.add(listing);
                    }

                    TreeEntryGrid grid = (TreeEntryGrid)this.getControl("treelistentry");
                    grid.setCollapse(false);
                    this.getModel().updateEntryCache(treeListEntry);
                    this.getView().updateView("treelistentry");
                    return;
                }
            }
        }
    }

    private void loadLastInContPlanEntry() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("incontpayplanentry");
        QFilter contFilter = (new QFilter("contract", "=", this.getModel().getValue("id"))).and("autogenerated", "=", DefaultEnum.NO.getValue());
        contFilter = contFilter.and(new QFilter("sourcebilltype", "!=", PayPlanSourceEnum.PERFORM.getValue()));
        DynamicObject[] contractIncomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", "id", new QFilter[]{contFilter}, "createtime asc");
        entries.clear();
        if (null != contractIncomeItems && contractIncomeItems.length > 0) {
            // The first query read only ids; these pks drive a full load of each collect item.
            Object[] ids = Arrays.stream(contractIncomeItems).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem");
            contractIncomeItems = BusinessDataServiceHelper.load(ids, dt);
            DynamicObject[] loadedItems = contractIncomeItems;
            int itemCount = contractIncomeItems.length;

            for(int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                DynamicObject contractIncomeItem = loadedItems[itemIndex];
                DynamicObject item = entries.addNew();
                item.set("customer", contractIncomeItem.get("customer"));
                item.set("paytype", contractIncomeItem.get("collecttype"));
                item.set("payway", contractIncomeItem.get("collectway"));
                item.set("paymethod", contractIncomeItem.get("collectfeq"));
                item.set("paypercent", contractIncomeItem.get("collectpercent"));
                item.set("payamount", contractIncomeItem.get("collectamount"));
                item.set("planpaytime", contractIncomeItem.get("plancollecttime"));
                item.set("remarks", contractIncomeItem.get("remarks"));
                item.set("conplanitemid", contractIncomeItem.getPkValue().toString());
                item.set("incomeitemname", contractIncomeItem.getLocaleString("name").getLocaleValue());
                // As in loadInContPlanEntry, the node setting's completion status maps to complete
                // or incomplete, and the setting source and control strategy are copied only when
                // a node setting exists.
                DynamicObject nodeSetting = contractIncomeItem.getDynamicObject("nodesetting");
                item.set("nodesetting", nodeSetting);
                if (null != nodeSetting) {
                    nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                    String completionStatus = nodeSetting.getString("completionstatus");
                    String status;
                    if (!CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus) && !CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) {
                        status = TaskCompleteStateEnum.INCOMPLETE.getValue();
                    } else {
                        status = TaskCompleteStateEnum.COMPLETE.getValue();
                    }

                    item.set("taskcompletestate", status);
                    item.set("nodesettingsource", contractIncomeItem.get("nodesettingsource"));
                    item.set("ctrlstrategy", contractIncomeItem.get("ctrlstrategy"));
                }
            }
        }

        this.getModel().updateEntryCache(entries);
        this.getView().updateView("incontpayplanentry");
    }

    /**
     * Loads the risk rows from the contract's audited revision with the highest version number.
     * Example: audited versions 1, 2 and 3 put version 3's risks in the entry. With no audited
     * revision the risk entry is left as loaded.
     */
    private void loadLastRiskEntry() {
        long contractPk = Long.parseLong(this.getModel().getValue("id").toString());
        QFilter contFilter = (new QFilter("contract", "=", contractPk)).and("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", StringUtils.join(new String[]{",", "id", "riskentry"}), new QFilter[]{contFilter}, "versionnumber desc");
        if (contractRevisions != null && contractRevisions.length > 0) {
            Map<String, DynamicObject> revisionMap = new HashMap();
            Object[] ids = Arrays.stream(contractRevisions).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contractrevision");
            // Full load by pk so the revision's contract reference, version number and risk rows
            // are available.
            contractRevisions = BusinessDataServiceHelper.load(ids, dt);
            DynamicObject[] loadedRevisions = contractRevisions;
            int revisionCount = contractRevisions.length;

            // keep the revision with the highest version number per contract
            for(int revisionIndex = 0; revisionIndex < revisionCount; ++revisionIndex) {
                DynamicObject contractRevision = loadedRevisions[revisionIndex];
                // The map is keyed by contract pk; since the query is limited to this contract, it
                // ends with a single entry.
                String conPkValue = contractRevision.getDynamicObject("contract").getPkValue().toString();
                DynamicObject lastRevision = (DynamicObject)revisionMap.get(conPkValue);
                if (lastRevision == null) {
                    revisionMap.put(conPkValue, contractRevision);
                } else {
                    BigDecimal lastVersion = lastRevision.getBigDecimal("versionnumber");
                    BigDecimal curVersion = contractRevision.getBigDecimal("versionnumber");
                    // A later revision replaces the stored one only when its version number is
                    // strictly greater.
                    if (curVersion.compareTo(lastVersion) > 0) {
                        revisionMap.put(conPkValue, contractRevision);
                    }
                }
            }

            Set<Entry<String, DynamicObject>> revisionEntrySet = revisionMap.entrySet();
            Iterator revisionIterator = revisionEntrySet.iterator();

            while(revisionIterator.hasNext()) {
                Entry<String, DynamicObject> revisionEntry = (Entry)revisionIterator.next();
                DynamicObject contractRevision = (DynamicObject)revisionEntry.getValue();
                // loadRiskEntry clears and refills the risk grid from the selected revision.
                this.loadRiskEntry(contractRevision);
            }
        }

    }

    /**
     * Opens this same contract read-only in a new main tab with viewStyle set, so afterBindData
     * there takes the original-version branch; only the value being non-blank matters to the shown
     * code.
     */
    private void doViewContract() {
        Map<String, Object> param = new HashMap();
        String pkId = this.getModel().getValue("id").toString();
        param.put("pkId", pkId);
        param.put("formId", "pmct_incontract");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("viewStyle", "oldContrct");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Close callback with id pmct_incontract, routed to this plugin when the opened tab
        // closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_incontract"));
        this.getView().showForm(showParameter);
    }

    /**
     * Entry point for a tree row's budget item change; passes the new item, its row and the tree
     * rows on to the fill.
     */
    protected void setBlankChildren(ChangeData changeData) {
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        DynamicObjectCollection lists = this.getModel().getEntryEntity("treelistentry");
        this.doSetBlankChildren(newValue, rowIndex, lists);
    }

    // Fills the empty budget item of the rows whose parent is the given row; rows under other rows are left alone.
    private void doSetBlankChildren(DynamicObject newValue, int rowIndex, DynamicObjectCollection lists) {
        // A row index past the last row is only logged.
        if (rowIndex >= lists.size()) {
            logger.error("rowIndex: {}, 索引越界，无法自动填充分摊明细子级空白预算项。", rowIndex);
        } else {
            // The changed row's pk, as text, is the parent id that child rows carry in pid.
            String parentId = (String)Optional.ofNullable(lists.get(rowIndex).getPkValue().toString()).orElse("0");

            // The scan starts at the changed row, so only children placed after their parent are
            // reached. Each setValue raises propertyChanged for the child, which fills that
            // child's children in turn: if row 0 has children 1 and 2 and row 3 sits under row 1,
            // setting row 0 fills 1 and 2, and filling row 1 then fills row 3.
            for(int index = rowIndex; index < lists.size(); ++index) {
                String pid = lists.get(index).getString("pid");
                // Children that already hold a budget item, and root rows, keep their values.
                if (pid != null && !"0".equals(pid) && null == lists.get(index).getString("treelistingbudgetitem") && parentId.equals(pid)) {
                    this.getModel().setValue("treelistingbudgetitem", newValue, index);
                }
            }
        }
    }

    /**
     * Has the helper rebalance the income plan rows, passing direction IN and the field keys of
     * this form.
     */
    private void recountInPayPlan() {
        Map<String, String> percentParamMap = new HashMap(16);
        percentParamMap.put("direction", PayDirectionEnum.IN.getValue());
        percentParamMap.put("planEntry", "incontpayplanentry");
        percentParamMap.put("percentModel", "percentmodel");
        percentParamMap.put("payPercent", "paypercent");
        percentParamMap.put("payAmount", "payamount");
        percentParamMap.put("Originaloftaxamount", "originaloftaxamount");
        ContractEditHelper.recountPayPlan(this.getView(), percentParamMap);
    }

    /**
     * For listing contracts, a new header budget item is pushed to every listing and tree row that
     * is empty or still holds the old header item; rows holding some other item keep it. Example:
     * changing B1 to B2 turns empty and B1 rows into B2 and leaves B3 rows alone. A null new
     * value, or a bill not on a listing, changes nothing.
     */
    protected void budgetItemChanged(ChangeData changeData) {
        DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        if (newValue != null) {
            boolean onlist = this.getModel().getDataEntity().getBoolean("isonlist");
            if (onlist) {
                DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
                Iterator listModelIterator = listModelEntry.iterator();

                DynamicObject budgetItem;
                while(listModelIterator.hasNext()) {
                    DynamicObject model = (DynamicObject)listModelIterator.next();
                    DynamicObjectCollection listEntry = model.getDynamicObjectCollection("sublistentry");
                    Iterator listIterator = listEntry.iterator();

                    while(listIterator.hasNext()) {
                        DynamicObject list = (DynamicObject)listIterator.next();
                        budgetItem = list.getDynamicObject("listingbudgetitem");
                        // Reads as: empty, or (an old value exists and this row holds it).
                        if (budgetItem == null || oldValue != null && budgetItem.getPkValue().equals(oldValue.getPkValue())) {
                            list.set("listingbudgetitem", newValue);
                        }
                    }
                }

                DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treelistentry");
                Iterator treeIterator = treeEntry.iterator();

                while(treeIterator.hasNext()) {
                    DynamicObject entry = (DynamicObject)treeIterator.next();
                    budgetItem = entry.getDynamicObject("treelistingbudgetitem");
                    if (budgetItem == null || oldValue != null && budgetItem.getPkValue().equals(oldValue.getPkValue())) {
                        entry.set("treelistingbudgetitem", newValue);
                    }
                }

                // The edited collections are written back through the model; only the tree grid is
                // refreshed afterwards.
                this.getModel().setValue("listmodelentry", listModelEntry);
                this.getModel().setValue("treelistentry", treeEntry);
                this.getView().updateView("treelistentry");
            }
        }
    }
}
