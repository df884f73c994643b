/*
 * Form plugin for an addition agreement on an income contract (pmct_incontract). It narrows and
 * redirects F7 lookups, shows or hides the budget item fields depending on the contract's project,
 * and locks the listing budget item on certain card sub-entry rows. It also keeps each income plan
 * row's percent and tax-inclusive amount consistent with latestamountoftax. Edits to node setting
 * or control strategy on rows linked to a contract collect item raise an OK/Cancel prompt: the
 * change handlers store the prior value and row under the shared page-cache keys oldValue and
 * rowIndex, and confirmCallBack restores the value on Cancel and clears both keys. Deleting a
 * linked income plan row is refused once money or downstream bills depend on it.
 */
package kd.pmgt.pmct.formplugin.addition;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;

/**
 * 增补协议-表单插件
 */

public class InContAddAgreeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Operation keys CALCULATE_RATIO, CALCULATE_AMOUNT, VIEWCOMPARE, DELETEINCOME_ENTRY and
     * NEWENTRY are matched in beforeDoOperation to run the matching handler before the platform
     * operation proceeds.
     */
    public static final String CALCULATE_RATIO = "calculateratio";
    public static final String CALCULATE_AMOUNT = "calculateamount";
    public static final String INCOMEPLAN_PANEL = "incomeplanpanel";
    /**
     * The PARAMETER_* keys name the custom parameters that viewCompare hands to the
     * pmct_incomeplanchange form.
     */
    public static final String PARAMETER_SOURCE_ID = "sourceid";
    public static final String PARAMETER_CONTRACT_ID = "contractid";
    public static final String PARAMETER_CHANGE_TYPE = "changetype";
    public static final String PARAMETER_FORMID = "formId";
    public static final String PARAMETER_CUSTOM_ENTRY_DATA = "entrydata";
    public static final String DELETEINCOME_ENTRY = "deleteincomeentry";
    public static final String VIEWCOMPARE = "viewcompare";
    private static final String CHANGETYPE_QUANTITY = "0";
    private static final String CHANGETYPE_PRICE = "1";
    private static final String CHANGETYPE_DETAILLISTING = "2";
    private static final String CHANGETYPE_NOTDETAILLISTING = "3";
    public static final String NEWENTRY ="newentry";// 新增条目
    private static final String CTRL_NEWINCOMEENTRY = "newincomeentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listing budget item lookup is filtered by project in beforeF7Select. Its detail link
        // is cancelled and replaced by opening the pmas_projectbudget record for the chosen id.
        BasedataEdit budgetItem = this.getView().getControl("listingbudgetitem");
        budgetItem.addBeforeF7SelectListener(this);
        budgetItem.addBeforeF7ViewDetailListener((beforeF7ViewDetailEvent) -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(DetailBillUtils.viewDetail("pmas_projectbudget",beforeF7ViewDetailEvent.getPkId()));
        });

        // Clicking a card row re-applies the listing budget item lock for that card's sub-entry
        // (see entryRowClick).
        CardEntry cardEntry = this.getView().getControl("cardentry");
        cardEntry.addRowClickListener(this);

        BasedataEdit nodeSettingEdit = this.getControl("nodesetting");
        nodeSettingEdit.addBeforeF7SelectListener(this);
        // The node setting detail link always opens pmpt_reporttaskview. For a task record that is
        // not the latest version, the id is first swapped for the latest version sharing the same
        // sourcetask. For ids that are not task records, the original id is shown.
        nodeSettingEdit.addBeforeF7ViewDetailListener(evt -> {
            evt.setCancel(true);
            Object pkId = evt.getPkId();
            if ( null != pkId &&
                    QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(),pkId)) {
                DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId, NodeSettingSourceEnum.PMBS_TASK.getValue());
                if (!nodeSetting.getBoolean("islatest")){
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(),
                            String.join(","), new QFilter[]{
                                    new QFilter("sourcetask","=",sourceTask.getPkValue()),
                                    new QFilter("islatest","=",true)
                            });
                    pkId = nodeSetting.getPkValue();
                }
            }
            this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview","id",pkId));
        });
    }


    /**
     * Handles F7 opening for both registered fields. listingbudgetitem is limited to the bill's
     * project with sourcetype IN, and the lookup is cancelled with an error when no project is
     * set. nodesetting gets its filters from beforeSelectNodeSetting.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        if (StringUtils.equalsIgnoreCase("listingbudgetitem", propertyName)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("project");
            if (Objects.nonNull(dynamicObject)) {
                String sourceTypeIn = "IN";
                QFilter contStatusFilter = new QFilter("project", "=", dynamicObject.getPkValue());
                QFilter typeFilter = new QFilter("sourcetype", "=", sourceTypeIn);
                // QFilter.and combines both conditions into contStatusFilter, so only one filter
                // object is added to the list.
                contStatusFilter.and(typeFilter);
                showParameter.getListFilterParameter().getQFilters().add(contStatusFilter);
            } else {
                String msg = ResManager.loadKDStringExt( "请选择项目。", "InContAddAgreeEditPlugin_12","pmgt-pmct-formplugin");
                this.getView().showErrorNotification(msg);
                event.setCancel(true);
            }
        } else {
            if (StringUtils.equalsIgnoreCase("nodesetting", propertyName)) {
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                beforeSelectNodeSetting(param);
            }
        }

    }

    /**
     * Adds three filters to the node setting list: same project (a null project filters on null),
     * transaction type whose number is 003, and latest version only. The list is shown in
     * bos_listf7. Protected so subclasses can change the filter set.
     */
    protected void beforeSelectNodeSetting(ListShowParameter param) {
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        param.setFormId("bos_listf7");
        //项目
        QFilter qFilter = new QFilter("project", "=",
                null != project ? project.getPkValue() : null);
        param.getListFilterParameter().getQFilters().add(qFilter);

        //收款节点
        QFilter txTypeFilter = new QFilter("number", "=", "003");
        // The transaction type is looked up by number on every F7 open, and its id is used in an
        // in-filter on the multi-select transactiontype field.
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype",
                "id", new QFilter[]{txTypeFilter});
        qFilter = new QFilter(String.join(".", "transactiontype", "fbasedataid_id"), "in", txType.getPkValue());
        param.getListFilterParameter().getQFilters().add(qFilter);
        //最新版本
        qFilter = new QFilter("islatest","=",true);
        param.getListFilterParameter().getQFilters().add(qFilter);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        int result = evt.getResult().getValue();
        switch (callBackId) {

            case "nodesetting":
                // On Cancel the row's previous value is written back from the cache. For
                // nodesetting the cached string is an id, parsed to Long, or null when there was
                // no earlier node.
                if (result == MessageBoxResult.Cancel.getValue()) {
                    Long oldValue = null != this.getPageCache().get("oldValue") ?
                            Long.parseLong(this.getPageCache().get("oldValue")):null;
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("nodesetting", oldValue, rowIndex);
                }
                // Both keys are cleared whatever the answer, so the next change on any row may
                // prompt again.
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            case "ctrlstrategy":
                if (result == MessageBoxResult.Cancel.getValue()) {
                    String oldValue = this.getPageCache().get("oldValue");
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("ctrlstrategy", oldValue, rowIndex);
                }
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
            default:
                break;
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (contract != null) {
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            budgetItemIsEnable(contract);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"budgetitem"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"listingbudgetitem"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // 新增收款计划,设置单元格不可编辑
            case CTRL_NEWINCOMEENTRY:
                // The row just added by newincomeentry is taken to be the last one. Its
                // ctrlstrategy is locked until a node setting is chosen, and nodeSettingChange
                // unlocks it then.
                DynamicObjectCollection entrys = getModel().getEntryEntity("incomeplanentry");
                int rowIndex = entrys.size() - 1;
                getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ctrlstrategy"});
                break;
            case "submit":
            case "unsubmit":
            case "unaudit":
                // After a successful submit, unsubmit or unaudit, the form reloads so
                // status-driven state is shown again.
                OperationResult operationResult = args.getOperationResult();
                if (operationResult.isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 设置关联源单
        ContractCollectItemHelper.setBillNameInContractCollectEntry(getModel());

        //关联任务完成情况
        DynamicObjectCollection planEntrys = getModel().getEntryEntity("incomeplanentry");
        Map<String, Map<Object, String>> completeMap =
                ContractPayItemHelper.getSrcObjCompleteMap(planEntrys.toArray(
                        new DynamicObject[planEntrys.size()]
                ));

        // mapData holds the completion states for task-sourced nodes, keyed by node id.
        Map<Object, String> mapData = completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        for (DynamicObject planEntry : planEntrys) {
            DynamicObject nodeSetting = planEntry.getDynamicObject("nodesetting");
            if (null != nodeSetting &&
                    QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(),
                            nodeSetting.getPkValue())) {
                nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),
                        NodeSettingSourceEnum.PMBS_TASK.getValue());
                planEntry.set("taskcompletestate",mapData.get(nodeSetting.getLong("id")));
                //合同收款是否有删除
                Long incomeItemId = planEntry.getLong("conplanitemid");
                // A conplanitemid of 0 means the row is not linked to anything. A non-zero link
                // whose contract collect item no longer exists is cleared, so later checks treat
                // the row as unlinked.
                if (0L != incomeItemId	&& !QueryServiceHelper.exists("pmbs_contractcollectitem",incomeItemId)) {
                    planEntry.set("conplanitemid",null);
                }
            }
        }
    }


    /**
     * Shows both budget item fields only when the contract has a project. It copies the contract's
     * budget item into the bill and locks it, then locks the listing budget item rows of the
     * currently selected card, if any.
     */
    private void budgetItemIsEnable(DynamicObject contract) {
        DynamicObject project = contract.getDynamicObject("project");
        if (Objects.nonNull(project)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"budgetitem"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"listingbudgetitem"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"budgetitem"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"listingbudgetitem"});
        }
        this.getModel().setValue("budgetitem", contract.getDynamicObject("budgetitem"));
        this.getView().setEnable(Boolean.FALSE, new String[]{"budgetitem"});
        DynamicObjectCollection cardCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("cardentry");
        int curCardIndex = this.getModel().getEntryCurrentRowIndex("cardentry");
        // The row index is within one card's sub-entry, so only the card shown is locked.
        if (curCardIndex >= 0) {
            this.lockListingBudgetItems(cardCollection.get(curCardIndex));
        }
    }

    /**
     * Makes the listing budget item read-only on the card's sub-entry rows whose subaddtype is "0" or "1".
     */
    private void lockListingBudgetItems(DynamicObject card) {
        // Field locks are set by row index, so index i refers to the i-th sub-entry row of the
        // card currently displayed.
        DynamicObjectCollection subEntryCollection = card.getDynamicObjectCollection("entryentity");

        for (int i = 0; i < subEntryCollection.size(); ++i) {
            String subAddType = subEntryCollection.get(i).getString("subaddtype");
            if ("0".equals(subAddType) || "1".equals(subAddType)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"listingbudgetitem"});
            }
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Control control = (Control) evt.getSource();
        if (StringUtils.equals("cardentry", control.getKey())) {
            int curRowIndex = evt.getRow();
            DynamicObject card = this.getModel().getDataEntity(true).getDynamicObjectCollection("cardentry").get(curRowIndex);
            this.lockListingBudgetItems(card);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        switch (operateKey) {
            case CALCULATE_RATIO:
                doCalculateRatio(model);
                break;
            case CALCULATE_AMOUNT:
                doCalculateAmount(model);
                break;
            case VIEWCOMPARE:
                viewCompare();
                break;
            case DELETEINCOME_ENTRY:
                checkDeleteIncomePlan(args, model);
                break;
            case NEWENTRY:
                initNewEntry(args);
                break;
            // The page-cache value visible is copied into the submit operation's option variables,
            // where the server-side operation can read it; it is null if nothing was cached.
            case "submit":
                ((FormOperate) args.getSource()).getOption().setVariableValue("visible",  this.getPageCache().get("visible"));
                break;
            case CTRL_NEWINCOMEENTRY:
                // A new income plan row needs a contract, so the operation is cancelled with a tip
                // when none is selected.
                DynamicObject contract = (DynamicObject) getModel().getValue("contract");
                if (contract == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择合同。",
                            "InContAddAgreeEditPlugin_13", "pmgt-pmct-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * Opens a read-only modal pmct_incomeplanchange form comparing the current income plan rows
     * with the contract. It passes the bill id, the contract id, change type ADDITION and the
     * source form id.
     */
    private void viewCompare() {
        if (this.getModel().getValue("contract") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合同。",
                    "InContAddAgreeEditPlugin_13", "pmgt-pmct-formplugin"));
            return;
        }
        //传递参数构造函数
        Map<String, Object> param = new HashMap<>();
        param.put(PARAMETER_SOURCE_ID, this.getModel().getDataEntity().getPkValue());
        param.put(PARAMETER_CONTRACT_ID, ((DynamicObject) this.getModel().getValue("contract")).getPkValue());
        param.put(PARAMETER_CHANGE_TYPE, PayPlanSourceEnum.ADDITION.getValue());
        param.put(PARAMETER_FORMID, "pmct_inaddagreement");
        // The entry type is taken from a blank pmct_inaddagreement object so the serialized rows
        // match that form's income plan entry structure.
        DynamicObjectType dt = (new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_inaddagreement")))
                .getDynamicObjectCollection("incomeplanentry").getDynamicObjectType();
        DynamicObjectCollection incomePlanEntries = this.getModel().getEntryEntity("incomeplanentry");
        param.put(PARAMETER_CUSTOM_ENTRY_DATA, DynamicObjectSerializeUtil.serialize(incomePlanEntries.toArray(), dt));
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmct_incomeplanchange");
        showParameter.setCustomParams(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }


    /**
     * Checks, in order, whether the current income plan row's linked contract collect item has
     * collected amounts, target bills tracked from pmbs_contractcolitembook, or applied amounts;
     * the first hit cancels the delete with a message. Rows without a link (blank or 0
     * conplanitemid) are deleted without checks.
     */
    public void checkDeleteIncomePlan(BeforeDoOperationEventArgs args, IDataModel model) {
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("incomeplanentry");
        DynamicObject entryRowEntity = model.getEntryRowEntity("incomeplanentry", entryCurrentRowIndex);
        String ConIncomeitemId = entryRowEntity.getString("conplanitemid");
        if (StringUtils.isNotBlank(ConIncomeitemId) && entryRowEntity.getLong("conplanitemid") != 0L) {
            DynamicObject conIncomeitemObj = BusinessDataServiceHelper.loadSingle(ConIncomeitemId,"pmbs_contractcollectitem");
            //是否已发生收款
            BigDecimal collectedComAmt = conIncomeitemObj.getBigDecimal("collectedcomamt");
            // A null collected amount also blocks deletion, as does any positive value.
            if (collectedComAmt == null || collectedComAmt.compareTo(BigDecimal.ZERO) > 0) {
                getView().showTipNotification(ResManager.loadKDString("收款计划已发生收款，无法删除。",
                        "InContAddAgreeEditPlugin_14", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            String payItemName = conIncomeitemObj.getString("name");

            //收款计划是否已被引用或下推
            Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.
                    findTargetBills("pmbs_contractcolitembook",new Long[]{conIncomeitemObj.getLong("id")});

            if (!targetBillIds.isEmpty()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "“%s”已被引用或下推，无法删除。", "InContAddAgreeEditPlugin_15",
                        "pmgt-pmct-formplugin"), payItemName));
                args.setCancel(true);
                return;
            }

            BigDecimal appliedComAmt = conIncomeitemObj.getBigDecimal("appliedcomamt");
            // NumberHelper.isNullZero lets deletion go on only when the applied amount is null or
            // zero.
            if  (!NumberHelper.isNullZero(appliedComAmt)) {
                getView().showTipNotification(ResManager.loadKDString("收款计划已发生请款，无法删除。",
                        "InContAddAgreeEditPlugin_16", "pmgt-pmct-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 收款比计算收款金额功能
     */
    protected void doCalculateAmount(IDataModel model) {
        // Each row's amount is latestamountoftax × incomepercent / 100. For example, a total of
        // 1000 with 30 percent gives 0.30 × 1000 = 300.00. Dividing by 100 always gives an exact
        // decimal.
        DynamicObjectCollection incomePlanEntry = model.getEntryEntity("incomeplanentry");
        if (!incomePlanEntry.isEmpty()) {
            BigDecimal latestAmountOfTax = (BigDecimal) model.getValue("latestamountoftax");
            for (DynamicObject incomePlanEntryObj : incomePlanEntry) {
                BigDecimal incomePercent = incomePlanEntryObj.getBigDecimal("incomepercent");
                BigDecimal incomeOfTaxAmount = latestAmountOfTax.multiply(incomePercent.divide(BigDecimal.valueOf(100)));
                incomePlanEntryObj.set("incomeamountoftax", incomeOfTaxAmount);
                //刷新页面
                int index = incomePlanEntry.indexOf(incomePlanEntryObj);
                getView().updateView("incomeamountoftax", index);
            }

        }
    }

    /**
     * 收款额计算收款比功能
     */
    protected void doCalculateRatio(IDataModel model) {
        // Each row's percent is amount / latestamountoftax rounded to 4 decimals half-up (rounding
        // mode 4), then × 100. For example, 1/3 gives 0.3333 and then 33.3300. A zero total
        // returns with the percents unchanged.
        DynamicObjectCollection incomePlanEntry = model.getEntryEntity("incomeplanentry");
        if (!incomePlanEntry.isEmpty()) {
            BigDecimal latestAmountOfTax = (BigDecimal) model.getValue("latestamountoftax");
            //如果变更后收款总价为0不进行计算
            if (latestAmountOfTax.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            for (DynamicObject incomePlanEntryObj : incomePlanEntry) {
                BigDecimal incomeOfTaxAmount = incomePlanEntryObj.getBigDecimal("incomeamountoftax");
                BigDecimal ratio = (incomeOfTaxAmount.divide((latestAmountOfTax), 4, 4)).multiply(BigDecimal.valueOf(100));
                incomePlanEntryObj.set("incomepercent", ratio);
                //刷新页面
                int index = incomePlanEntry.indexOf(incomePlanEntryObj);
                getView().updateView("incomepercent", index);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equals(name, "incomepercent")) {
            // 根据收款比计算收款含税金额
            BigDecimal latestAmountOfTax = (BigDecimal) getModel().getValue("latestamountoftax");
            // Percent to amount uses the same formula as doCalculateAmount. The set is wrapped in
            // beginInit/endInit so it does not trigger the amount-to-percent branch again, and
            // updateView then refreshes the cell.
            BigDecimal incomeAmountOfTax = ((BigDecimal) newValue).divide(BigDecimal.valueOf(100)).
                    multiply(latestAmountOfTax);
            getModel().beginInit();
            getModel().setValue("incomeamountoftax", incomeAmountOfTax, rowIndex);
            getModel().endInit();
            getView().updateView("incomeamountoftax", rowIndex);
        } else if (StringUtils.equals(name, "incomeamountoftax")) {
            // 根据收款金额计算收款比例
            BigDecimal latestAmountOfTax = (BigDecimal) getModel().getValue("latestamountoftax");
            BigDecimal payPercent = BigDecimal.ZERO;
            //如果变更后收款总价为0不进行计算
            if (latestAmountOfTax.compareTo(BigDecimal.ZERO) != 0) {
                // Amount to percent keeps 10 decimals, unlike doCalculateRatio's 4. For example, 1
                // of 3 gives 0.3333333333 × 100 = 33.3333333300. A zero total sets the percent to
                // 0.
                payPercent = (((BigDecimal) newValue).divide(latestAmountOfTax, 10, 4)).multiply(BigDecimal.valueOf(100));
            }
            getModel().beginInit();
            getModel().setValue("incomepercent", payPercent, rowIndex);
            getModel().endInit();
            getView().updateView("incomepercent", rowIndex);
        } else if (StringUtils.equals(name, "contract")){
            // On contract change, the budget item comes from the fully loaded contract, while
            // visibility is based on the project of the selected contract object.
            DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
            if (Objects.nonNull(contract)){
                DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                DynamicObject budgetItem = singleContract.getDynamicObject("budgetitem");
                DynamicObject project = contract.getDynamicObject("project");
                if (Objects.nonNull(project)){
                    this.getView().setVisible(Boolean.TRUE, new String[]{"budgetitem"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"listingbudgetitem"});
                }else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"budgetitem"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"listingbudgetitem"});
                }

                this.getModel().setValue("budgetitem", budgetItem);
                this.getView().setEnable(Boolean.FALSE, new String[]{"budgetitem"});
            }
        } else if (StringUtils.equals(name, "listid")){
            if (Objects.nonNull(newValue)){
                // Choosing a contract list row copies its listing budget item into the same row;
                // clearing the list row clears it.
                DynamicObject pmctContractList = BusinessDataServiceHelper.loadSingle( ((DynamicObject)newValue).getPkValue(),"pmct_contractlist");
                DynamicObject listingBudgetItem = pmctContractList.getDynamicObject("listingbudgetitem");
                getModel().setValue("listingbudgetitem",listingBudgetItem, rowIndex);
            }else {
                getModel().setValue("listingbudgetitem", null, rowIndex);
            }
        }else if (StringUtils.equals(name, "subaddtype")){
            String subAddType = (String)this.getModel().getValue("subaddtype",rowIndex);
            // subaddtype 0 or 1 locks the row's listing budget item and 2 or 3 unlocks it; any
            // other value, null included, leaves the lock as it was.
            if (!"2".equals(subAddType) && !"3".equals(subAddType)) {
                if ("0".equals(subAddType) || "1".equals(subAddType)) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"listingbudgetitem"});
                }
            } else {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"listingbudgetitem"});
            }
        } else if (StringUtils.equals(name, "nodesetting")) {
            //节点设置改变
            nodeSettingChange(rowIndex,  newValue, oldValue);
        } else if (StringUtils.equals(name, "ctrlstrategy")){
            //控制策略改变
            ctrlStrategyChange(rowIndex,  newValue ,oldValue);
        }

    }

    /**
     * 节点设置改变时提示确认，并更新控制策略和任务完成状态
     */
    protected void nodeSettingChange(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = this.getModel().getEntryRowEntity("incomeplanentry",rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        // A conplanitemid of 0 means no linked contract collect item, so no name or node is
        // loaded.
        DynamicObject incomeItem = (sourceId == 0) ? null :
                BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractcollectitem");
        String incomeItemName= null == incomeItem ? null : incomeItem.getString("name");
        Long incomeItemNodeId = null;
        if (null != incomeItem && null != incomeItem.getDynamicObject("nodesetting")) {
            incomeItemNodeId = incomeItem.getDynamicObject("nodesetting").getLong("id");
        }
        // A prompt is raised only when the row is linked, no earlier prompt's rowIndex is still
        // cached, and the old value is the linked item's own node. The rowIndex check also keeps
        // the restore in confirmCallBack from prompting again.
        if (sourceId != 0 && null == this.getPageCache().get("rowIndex")
                && null != oldValue && null != incomeItemNodeId &&
                ((DynamicObject)oldValue).getLong("id") == incomeItemNodeId) {
            this.getView().showConfirm(String.format(
                    ResManager.loadKDString("条目名称：%s的收款节点设置已修改，是否继续？",
                            "InContAddAgreeEditPlugin_17",
                            "pmgt-pmct-formplugin"),incomeItemName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("nodesetting", this));
            // The old id is cached as a string because the page cache holds strings;
            // confirmCallBack parses it back to a Long.
            String nodeSettingOldId = null != oldValue ? ((DynamicObject)oldValue).getString("id") : null;
            this.getPageCache().put("oldValue", nodeSettingOldId);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }

        // Clearing the node clears ctrlstrategy without raising its change handler and clears the
        // completion state. ctrlstrategy is then locked, matching new rows from afterDoOperation.
        if ( newValue == null) {
            this.getModel().beginInit();
            this.getModel().setValue("ctrlstrategy", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("ctrlstrategy", rowIndex);
            this.getModel().setValue("taskcompletestate", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ctrlstrategy"});
            return;
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"ctrlstrategy"});
        DynamicObject nodeSetting = (DynamicObject)newValue;
        // When the selected object lacks the completionstatus property and is a task, the full
        // task is loaded so its status can be read.
        if (null == nodeSetting.getDynamicObjectType().getProperty("completionstatus") &&
                QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(),
                        nodeSetting.getPkValue())) {
            nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),
                    NodeSettingSourceEnum.PMBS_TASK.getValue());
        }
        String completionStatus = nodeSetting.getString("completionstatus");
        String status;
        // Overdue-complete and on-time-complete both map to COMPLETE; every other status, null
        // included, maps to INCOMPLETE.
        if (CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)
                || CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus) ) {
            status = TaskCompleteStateEnum.COMPLETE.getValue();
        } else {
            status = TaskCompleteStateEnum.INCOMPLETE.getValue();
        }
        this.getModel().setValue("taskcompletestate", status, rowIndex);
    }

    /**
     * 控制策略改变时提示确认
     */
    private void ctrlStrategyChange(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = this.getModel().getEntryRowEntity("incomeplanentry",rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        DynamicObject incomeItem = (sourceId == 0) ? null :
                BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractcollectitem");
        String incomeItemName= null == incomeItem ? null : incomeItem.getString("name");
        String incomeItemStrategy = null == incomeItem ? null : incomeItem.getString("ctrlstrategy");

        if (sourceId != 0 && null == this.getPageCache().get("rowIndex")
                && null != oldValue && incomeItemStrategy != null &&
                incomeItemStrategy.equals(oldValue.toString())) {
            this.getView().showConfirm(String.format(
                    ResManager.loadKDString("条目名称：%s的控制策略已修改，是否继续？",
                            "InContAddAgreeEditPlugin_18",
                            "pmgt-pmct-formplugin"),incomeItemName), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("ctrlstrategy", this));
            // The cached string is written back as-is by the ctrlstrategy branch of
            // confirmCallBack.
            String ctrlStrategyOldValue = oldValue.toString();
            this.getPageCache().put("oldValue", ctrlStrategyOldValue);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }

        if ( newValue == null) {
            this.getModel().setValue("taskcompletestate", null, rowIndex);
        }
    }

    /**
     * 在关闭表单前，单据状态不是暂存时不提示数据修改
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only billstatus A keeps the unsaved-changes state; every other status, null included, is
        // marked unchanged before closing.
        String statusA = "A";
        String billStatus = (String)getModel().getValue("billstatus");
        if (!StringUtils.equals(billStatus, statusA)) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 新增条目
     *
     * @param args 操作事件参数
     */
    private void initNewEntry(BeforeDoOperationEventArgs args) {
        // Skipped when an earlier check already cancelled the operation.
        if (args.isCancel()) {
            return;
        }
        // Assumes a card row is selected; its sub-entry gets the new row.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("cardentry");
        DynamicObjectCollection cardCollection = getModel().getDataEntity(true).getDynamicObjectCollection("cardentry");
        DynamicObject card = cardCollection.get(entryCurrentRowIndex);
        DynamicObjectCollection entryCollection  = card.getDynamicObjectCollection("entryentity");
        //新增行的清单预算项不可编辑
        getView().setEnable(Boolean.FALSE, entryCollection.size(), new String[] {"listingbudgetitem"});
    }

}
