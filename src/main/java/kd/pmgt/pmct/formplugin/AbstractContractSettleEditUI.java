/*
 * Drives the edit form of a contract settlement bill. It keeps three grids linked by row ids: pay
 * item rows ("itementry"), measurement list lines ("listentry" under each "listmodelentry" card,
 * pointing to a pay item through "payitemid") and pay item detail rows ("payitemdetailentry",
 * pointing to one through "itemid"). Field edits arrive in propertyChanged, which either
 * recomputes one pay item row's tax-inclusive, net and tax amounts and then the header totals, or
 * re-links a list or detail line to the pay item row whose budget item matches. When a budget
 * change differs from the source bill's budget item, the user is asked first: the row index and
 * the old budget id wait in the page cache until confirmCallBack resumes the change. Adding and
 * deleting rows run through beforeDoOperation, pop-up list forms, closedCallBack and
 * afterDoOperation, each ending with a refresh of highlights and totals. Subclasses supply the
 * reactions to contract and period changes.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractSettleHelper;
import kd.pmgt.pmct.common.enums.DirectionEnum;
import kd.pmgt.pmct.common.utils.SettleUpdateAmtUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Abstract form plugin for settlement bills. It registers itself for F7 lookups on the period and
 * contract fields and for row clicks on the list-template card entry and the pay item grid, so the
 * same instance handles those events.
 */
public abstract class AbstractContractSettleEditUI extends AbstractPmctBillPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * 操作标识
     **/
    public static final String OPERATE_ADDENTRY = "addentry";
    /**
     * Operation key for deleting pay item rows. beforeDoOperation checks it to ask for
     * confirmation when the rows are linked, and afterDoOperation checks it to refresh highlights
     * and totals.
     */
    public static final String OPERATE_DELETE = "deleteitementry";

    /**
     * Operation key for adding list lines. It is also the action id of the list picker's close
     * callback, which is how closedCallBack routes the picked rows to listAddNewCallBack.
     */
    public static final String LISTENTRY_ADDNEW = "newlistentry";
    /**
     * Operation key for deleting list lines. Before the operation, the pay item rows linked to the
     * selected lines are recorded; after it, deletePayItem removes any of those rows that no list
     * line references any more.
     */
    protected static final String LISTENTRY_DELETE = "deletelistentry";
    /**
     * Page-cache key for a JSON array of itementry row indices. beforeDoOperation writes it for
     * LISTENTRY_DELETE, and deletePayItem reads it after the operation finishes.
     */
    protected static final String RELATE_LIST_PAY_ITEM_INDEX = "relateListPayItemIndex";
    /**
     * Page-cache key for the row index whose budget item change waits for the user's answer. It is
     * stored as a string and parsed back in the confirm callbacks.
     */
    protected static final String BUDGET_ITEM_ROW = "budgetItemRow";
    /**
     * Page-cache key for the budget item id the row held before the change. It is stored as a
     * string, or null when the row had none, so that Cancel can restore it.
     */
    protected static final String OLD_BUDGET_ITEM_ID = "oldBudgetItemId";

    /**
     * Callback id of the confirmation shown before deleting pay item rows that are linked to list
     * lines or detail rows.
     */
    private static final String RELATE_LIST_CONFIRM_CALL_BACK = "relateListConfirmCallBack";
    /**
     * Callback id for confirming a list line's budget item change that differs from the listing's
     * own budget item.
     */
    private static final String CHANGE_LIST_BUDGET_CONFIRM_CALL_BACK = "changeListConfirmBudgetCallBack";
    /**
     * Callback id for confirming a pay item detail's budget item change that differs from the
     * source bill's budget item.
     */
    private static final String CHANGE_DETAIL_BUDGET_CONFIRM_CALL_BACK = "changeDetailConfirmBudgetCallBack";

    /**
     * 结算变更 科目
     */
    protected static final Long SETTLE_PAY_ITEM_ID = 850444247600913408L;

    /**
     * 索赔审批单 科目
     */
    protected static final Long CLAIM_PAY_ITEM_ID = 849909148731577344L;

    // 当前是否正在切换期间
    private boolean isChangePeriod = false;

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The base plugin registers its listeners first, so the listeners added below are extra
        // and do not replace them.
        super.registerListener(e);
        // 监听期间 字段
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        // beforeF7Select is empty in this class, so registering here lets subclasses filter the
        // period lookup by overriding that one method.
        period.addBeforeF7SelectListener(this);
        // 监视合同 选择事件
        BasedataEdit contract = (BasedataEdit) this.getControl("contract");
        // The contract lookup goes through the same beforeF7Select hook as the period field, so an
        // override has to tell the two apart by field.
        contract.addBeforeF7SelectListener(this);

        // Clicks on a list-template card reach entryRowClick, which calls listModelEntryClick to
        // highlight the card's list lines that are linked to the selected pay items.
        CardEntry cardEntry = (CardEntry) this.getView().getControl("listmodelentry");
        cardEntry.addRowClickListener(this);

        // Clicks on the pay item grid reach entryRowClick, which calls itemEntryClick to
        // re-highlight the linked list lines and detail rows.
        EntryGrid itemEntry = (EntryGrid) this.getControl("itementry");
        itemEntry.addRowClickListener(this);
    }


    /**
     * Adds nothing to the base binding; it stays as a hook for subclasses.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 属性值改变事件
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 获取当前修改的字段
        String propertyName = args.getProperty().getName();
        // 获取修改字段的行号
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // 获取新值
        Object newValue = args.getChangeSet()[0].getNewValue();
        // 获取旧值
        Object oldValue = args.getChangeSet()[0].getOldValue();
        // 合同 切换动作
        if (propertyName.equals("contract")) {
            // onChangeContract is abstract, so reloading data for the new contract belongs to the
            // subclass.
            onChangeContract();
        } else if (propertyName.equals("period")) { // 期间 切换动作
            // The flag is raised before onPeriodChange runs. The next begindate or enddate change
            // that follows it then skips the date-order check once and lowers the flag again.
            isChangePeriod = true;
            onPeriodChange();
        } else if (propertyName.equals("oftaxamount")) { // 金额（含税） 切换动作
            // Each of the four amount fields recomputes its row's other amounts and the header
            // totals. setEnableItementry then refreshes which pay item cells can be edited.
            onChangeOfTaxAmount(args);
            ContractSettleHelper.setEnableItementry(this.getView());
        } else if (propertyName.equals("amount")) { // 不含税金额 切换动作
            onChangeAmount(args);
            ContractSettleHelper.setEnableItementry(this.getView());
        } else if (propertyName.equals("itemrate")) { // 税率 切换动作
            onChangeRate(args);
            ContractSettleHelper.setEnableItementry(this.getView());
        } else if (propertyName.equals("taxamt")) { // 税金 切换动作
            onChangeTaxAmt(args);
            ContractSettleHelper.setEnableItementry(this.getView());
        } else if (propertyName.equals("begindate") || propertyName.equals("enddate")) { // 开始/结束日期 切换动作
            // Only the first date change after a period switch is exempted, because the flag is
            // cleared here. A second date event fired by the same switch is checked normally.
            if (isChangePeriod) {
                isChangePeriod = false;
            } else {
                Date beginDate = (Date) this.getModel().getValue("begindate");
                Date endDate = (Date) this.getModel().getValue("enddate");
                // The check runs only when both dates are filled. If the begin date is later than
                // the end date (for example, the 10th against the 5th, so compareTo > 0), the end
                // date is cleared and a message is shown.
                if (null != endDate && null != beginDate) {
                    int temp = beginDate.compareTo(endDate);
                    if (temp > 0) {
                        this.getModel().setValue("enddate", null);
                        this.getView().showMessage(ResManager.loadKDStringExt("结束日期应大于等于开始日期。",
                                "AbstractContractSettleEditUI_0", "pmgt-pmct-formplugin", new Object[0]));
                    }
                }
            }
        } else if (propertyName.equals("project")) {
            // On a multi-contract bill, changing the project clears the contract so it has to be
            // chosen again under the new project.
            Boolean isMultiContract = (Boolean) this.getModel().getValue("ismulticontract");
            if (isMultiContract) {
                this.getModel().setValue("contract", null);
            }
        } else if (propertyName.equals("outbudget")) {
            // 清单变更预算项
            Boolean multiContract = (Boolean) this.getModel().getValue("ismulticontract");
            // The list line on the changed row, whose own budget item is the reference for the
            // comparison below.
            DynamicObject listing = (DynamicObject) this.getModel().getValue("listing", rowIndex);
            // Confirmation is needed only on a single-contract bill, when the new budget item is
            // not null and the listing has a budget item that differs from it. In every other case
            // the line is re-linked at once.
            if (!multiContract && newValue != null && listing != null && listing.getDynamicObject("listingbudgetitem") != null
                    && !listing.getDynamicObject("listingbudgetitem").getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                // The row and the old budget id are kept in the page cache because the answer
                // arrives later in changeListBudgetConfirmCallBack, in a separate event.
                this.getPageCache().put(BUDGET_ITEM_ROW, String.valueOf(rowIndex));
                this.getPageCache().put(OLD_BUDGET_ITEM_ID, oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
                this.getView().showConfirm(ResManager.loadKDString("该预算项与合同单据的预算项不一致，是否确认修改？",
                        "AbstractContractSettleEditUI_11", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_LIST_BUDGET_CONFIRM_CALL_BACK, this));
            } else {
                // No conflict: move the list line to the pay item row matching the new budget item
                // without asking.
                this.changePayItemByListBudgetChange(newValue, rowIndex);
            }
        } else if (propertyName.equals("detailbudgetitem")) {
            // 支付明细预算项
            Boolean multiContract = (Boolean) this.getModel().getValue("ismulticontract");
            // 关联单据id
            Long referBillId = (Long) this.getModel().getValue("referbillid", rowIndex);
            // 关联分录id
            Long referEntryId = (Long) this.getModel().getValue("referentryid", rowIndex);
            // 支付项明细科目
            DynamicObject detailPayItem = (DynamicObject) this.getModel().getValue("detailpayitem", rowIndex);
            // For a claim pay item, the reference budget item is on the claim bill loaded by
            // referbillid. Otherwise it is on the matching entry of the performance record bill.
            if (CLAIM_PAY_ITEM_ID.equals(detailPayItem.getPkValue())) {
                // 索赔审批单
                DynamicObject claim = BusinessDataServiceHelper.loadSingle(referBillId, "pmct_outclaimbill");
                // Same rule as for list lines: ask only on a single-contract bill, with a non-null
                // new budget item, when the claim bill's budget item exists and differs.
                if (!multiContract && newValue != null && claim != null && claim.getDynamicObject("budgetitem") != null
                        && !claim.getDynamicObject("budgetitem").getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                    this.getPageCache().put(BUDGET_ITEM_ROW, String.valueOf(rowIndex));
                    this.getPageCache().put(OLD_BUDGET_ITEM_ID, oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
                    this.getView().showConfirm(ResManager.loadKDString("该预算项与合同单据的预算项不一致，是否确认修改？",
                            "AbstractContractSettleEditUI_11", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_DETAIL_BUDGET_CONFIRM_CALL_BACK, this));
                } else {
                    this.changePayItemByDetailBudgetChange(newValue, rowIndex);
                }
            } else {
                // 非索赔科目，按履约记录分录的预算项校验
                DynamicObject record = BusinessDataServiceHelper.loadSingle(referBillId, "pmct_outperformrecords");
                // Records whether a confirmation was raised. If none was, the re-link runs at once
                // after the loop.
                boolean flag = false;
                if (record != null) {
                    for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                        // Only the performance record entry whose id equals this detail row's
                        // referentryid is compared. The other entries of the record are ignored.
                        if (!multiContract && newValue != null && entry.getPkValue().equals(referEntryId) && entry.getDynamicObject("budgetitem") != null
                                && !entry.getDynamicObject("budgetitem").getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                            this.getPageCache().put(BUDGET_ITEM_ROW, String.valueOf(rowIndex));
                            this.getPageCache().put(OLD_BUDGET_ITEM_ID, oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
                            this.getView().showConfirm(ResManager.loadKDString("该预算项与合同单据的预算项不一致，是否确认修改？",
                                    "AbstractContractSettleEditUI_11", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_DETAIL_BUDGET_CONFIRM_CALL_BACK, this));
                            // Stop after the first conflict so that only one confirmation is shown
                            // for the change.
                            flag = true;
                            break;
                        }
                    }
                }
                // Reached when the record is missing, no entry matches, or the budget items agree.
                // In all these cases the change goes ahead directly.
                if (!flag) {
                    this.changePayItemByDetailBudgetChange(newValue, rowIndex);
                }
            }
        }
    }

    /**
     * 依据清单绑定预算项变更更新支付项行
     * @param listBudget
     * @param listRowIndex
     */
    @SuppressWarnings("DuplicatedCode")
    protected void changePayItemByListBudgetChange(Object listBudget, int listRowIndex) {
        // 查询旧关联支付项 begin
        Long payItemEntryId = (Long) this.getModel().getValue("payitemid", listRowIndex);
        // Moves a list line to the pay item row whose budget item equals the new one, creating
        // such a row if none exists. Afterwards the old row is deleted if no list line references
        // it any more, and sumHeadAmount rebuilds the linked rows' amounts from the list lines.
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        DynamicObjectCollection modelEntry = this.getModel().getEntryEntity("listmodelentry");
        // -1 stands for "no row found". After the scan, oldRelatePayItemRow is the row the list
        // line pointed to, and newRelatePayItemRow is the last reusable row with the matching
        // budget.
        int oldRelatePayItemRow = -1;
        int newRelatePayItemRow = -1;
        // Every row is scanned without stopping, so when several rows qualify, the last one wins
        // as the new target.
        for (int index = 0; index < itemEntry.size(); index++) {
            if (itemEntry.get(index).getPkValue().equals(payItemEntryId)) {
                oldRelatePayItemRow = index;
            }
            // begin 查询支付项是否关联清单
            DynamicObject payItem = itemEntry.get(index).getDynamicObject("payitem");
            DynamicObject payBudget = itemEntry.get(index).getDynamicObject("paybudgetitem");
            // Only rows already linked to some list line can be reused. A settlement-change row
            // added by hand with the same budget item is therefore never picked up here.
            Boolean isRelateList = false;
            for (DynamicObject model : modelEntry) {
                DynamicObjectCollection listEntry = model.getDynamicObjectCollection("listentry");
                for (DynamicObject list : listEntry) {
                    if (itemEntry.get(index).getPkValue().equals(list.get("payitemid"))) {
                        isRelateList = true;
                        break;
                    }
                }
                if (isRelateList) {
                    break;
                }
            }
            // end
            if (payItem.getPkValue().equals(SETTLE_PAY_ITEM_ID) && isRelateList) { // 结算变更 科目
                if (listBudget == null && payBudget == null) {
                    newRelatePayItemRow = index;
                } else {
                    if (listBudget != null && payBudget != null && ((DynamicObject) listBudget).getPkValue().equals(payBudget.getPkValue())) {
                        newRelatePayItemRow = index;
                    }
                }
            }
        }
        // 查询旧关联支付项 end
        // 新关联支付项
        if (newRelatePayItemRow < 0) {
            // The id is generated before the row exists, so the list line's payitemid can point to
            // it right away.
            ORM orm = ORM.create();
            Long newPayItemId = orm.genLongId(itemEntry.getRootEntityType());
            // 创建新行
            int itemRow = this.getModel().createNewEntryRow("itementry");
            // The row's id is set explicitly so that it equals the value stored in the list line's
            // payitemid.
            this.getModel().setValue("itementry.id", newPayItemId, itemRow);
            // 默认结算变更科目
            DynamicObject settlePayItem = BusinessDataServiceHelper.loadSingle(SETTLE_PAY_ITEM_ID, "pmct_payitem");
            this.getModel().setValue("payitem", settlePayItem, itemRow);
            this.getModel().setValue("paybudgetitem", listBudget, itemRow);
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            boolean isMultiRate = contract.getBoolean("ismultirate");

            // 关联插入行id和清单id
            this.getModel().setValue("payitemid", newPayItemId, listRowIndex);
        } else {
            // Reuse: the list line now points to the existing row with the same budget item.
            DynamicObject newRelatePayItem = this.getModel().getEntryRowEntity("itementry", newRelatePayItemRow);
            // 关联已有新支付项明细
            this.getModel().setValue("payitemid", newRelatePayItem.getPkValue(), listRowIndex);
        }

        // Counting happens after the list line has been re-pointed, so it finds only the other
        // lines still using the old row. If the old row is also the new target, the count is at
        // least one.
        int relateCount = 0;
        DynamicObject oldRelatePayItem = this.getModel().getEntryRowEntity("itementry", oldRelatePayItemRow);
        for (DynamicObject model : modelEntry) {
            DynamicObjectCollection listEntry = model.getDynamicObjectCollection("listentry");
            for (DynamicObject list : listEntry) {
                if (oldRelatePayItem.getPkValue().equals(list.get("payitemid"))) {
                    relateCount = relateCount + 1;
                }
            }
        }
        // A pay item row that no list line references is removed. One that is still shared keeps
        // its place, and its amounts are recomputed below.
        if (relateCount == 0) {
            this.getModel().deleteEntryRow("itementry", oldRelatePayItemRow);
        }
        // Amounts are not moved by hand here. sumHeadAmount zeroes every linked row and sums the
        // list lines again, so the old and new rows both end up correct.
        this.sumHeadAmount();
        ContractSettleHelper.setEnableItementry(this.getView());
    }

    /**
     * 依据支付项明细绑定预算项更新支付项行
     * @param detailBudget
     * @param detailRowIndex
     */
    @SuppressWarnings("DuplicatedCode")
    protected void changePayItemByDetailBudgetChange(Object detailBudget, int detailRowIndex) {
        // 查询旧关联支付项
        Long payItemEntryId = (Long) this.getModel().getValue("itemid", detailRowIndex);
        // The detail row being changed. Its pay item decides which itementry rows may be reused.
        DynamicObject itemDetail = this.getModel().getEntryRowEntity("payitemdetailentry", detailRowIndex);
        DynamicObject detailPayItem = itemDetail.getDynamicObject("detailpayitem");
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("payitemdetailentry");
        // -1 stands for "not found". The old row is the one whose id equals this detail row's
        // itemid; the new row is the last matching candidate.
        int oldRelatePayItemRow = -1;
        int newRelatePayItemRow = -1;
        for (int index = 0; index < itemEntry.size(); index++) {
            if (itemEntry.get(index).getPkValue().equals(payItemEntryId)) {
                oldRelatePayItemRow = index;
            }
            // begin 查询支付项是否关联支付项明细
            DynamicObject payItem = itemEntry.get(index).getDynamicObject("payitem");
            DynamicObject payBudget = itemEntry.get(index).getDynamicObject("paybudgetitem");
            Boolean isRelateList = false;
            for (DynamicObject detail : detailEntry) {
                if (itemEntry.get(index).getPkValue().equals(detail.get("itemid"))) {
                    isRelateList = true;
                    break;
                }
            }
            // end
            if (payItem.getPkValue().equals(detailPayItem.getPkValue()) && isRelateList) {
                if (detailBudget == null && payBudget == null) {
                    newRelatePayItemRow = index;
                } else {
                    if (detailBudget != null && payBudget != null && ((DynamicObject) detailBudget).getPkValue().equals(payBudget.getPkValue())) {
                        newRelatePayItemRow = index;
                    }
                }
            }
        }
        // 查询旧关联支付项结束
        // 新关联支付项
        // 支付项明细的金额值
        BigDecimal detailOfTaxAmt = itemDetail.getBigDecimal("detailoftaxamt");
        // The detail row's amounts are carried over to the new target row and taken away from the
        // old one.
        BigDecimal detailAmt = itemDetail.getBigDecimal("detailamt");
        BigDecimal detailTaxAmt = itemDetail.getBigDecimal("detailtaxamt");
        // Init mode keeps the amount writes below from firing propertyChanged. Without it, they
        // would start the onChange handlers, which would recompute the rows again.
        this.getModel().beginInit();
        // No reusable row: a new row gets the detail's pay item, budget item and its three amounts
        // as they are.
        if (newRelatePayItemRow < 0) {
            ORM orm = ORM.create();
            Long newPayItemId = orm.genLongId(itemEntry.getRootEntityType());
            // 创建新行
            int itemRow = this.getModel().createNewEntryRow("itementry");
            // The id is set explicitly so that the detail row's itemid, written below, refers to
            // this new row.
            this.getModel().setValue("itementry.id", newPayItemId, itemRow);
            this.getModel().setValue("payitem", detailPayItem, itemRow);
            this.getModel().setValue("paybudgetitem", detailBudget, itemRow);
            // 设置金额
            this.getModel().setValue("oftaxamount", detailOfTaxAmt, itemRow);
            this.getModel().setValue("amount", detailAmt, itemRow);
            this.getModel().setValue("taxamt", detailTaxAmt, itemRow);
            // 税率 计算公式 = 税金/不含税金额*100
            BigDecimal rate = detailAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : detailTaxAmt.multiply(new BigDecimal(100)).divide(detailAmt, 2, BigDecimal.ROUND_HALF_UP);

            this.getModel().setValue("itemid", newPayItemId, detailRowIndex);
        } else {
            // Reuse: the detail amounts are added to the row's current ones. For example,
            // 100/90/10 plus a detail of 50/45/5 gives 150/135/15 (tax-inclusive/net/tax).
            DynamicObject newRelatePayItem = this.getModel().getEntryRowEntity("itementry", newRelatePayItemRow);
            // 原有金额
            BigDecimal ofTaxAmount = (BigDecimal) this.getModel().getValue("oftaxamount", newRelatePayItemRow);
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", newRelatePayItemRow);
            BigDecimal taxAmt = (BigDecimal) this.getModel().getValue("taxamt", newRelatePayItemRow);
            // 新金额 = 原有金额 + 支付项明细金额
            this.getModel().setValue("oftaxamount", ofTaxAmount.add(detailOfTaxAmt), newRelatePayItemRow);
            this.getModel().setValue("amount", amount.add(detailAmt), newRelatePayItemRow);
            this.getModel().setValue("taxamt", taxAmt.add(detailTaxAmt), newRelatePayItemRow);
            BigDecimal rate = amount.add(detailAmt).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : taxAmt.add(detailTaxAmt).multiply(new BigDecimal(100)).divide(amount.add(detailAmt), 2, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue("itemid", newRelatePayItem.getPkValue(), detailRowIndex);
        }

        // Init mode ends before counting, because the count only reads the collection.
        this.getModel().endInit();
        // The count runs after this detail row has been re-pointed, so it sees only the other
        // detail rows still using the old pay item row.
        int relateCount = 0;
        DynamicObject oldRelatePayItem = this.getModel().getEntryRowEntity("itementry", oldRelatePayItemRow);
        for (DynamicObject detail : detailEntry) {
            if (oldRelatePayItem.getPkValue().equals(detail.get("itemid"))) {
                relateCount = relateCount + 1;
            }
        }
        // An unreferenced row is deleted. A shared one instead loses this detail's share of the
        // amounts.
        if (relateCount == 0) {
            this.getModel().deleteEntryRow("itementry", oldRelatePayItemRow);
        } else {
            // 扣减原关联支付项行的金额
            this.getModel().beginInit();
            // 原有金额
            BigDecimal ofTaxAmount = (BigDecimal) this.getModel().getValue("oftaxamount", oldRelatePayItemRow);
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", oldRelatePayItemRow);
            BigDecimal taxAmt = (BigDecimal) this.getModel().getValue("taxamt", oldRelatePayItemRow);
            // 旧金额 = 原有金额 - 支付项明细金额
            this.getModel().setValue("oftaxamount", ofTaxAmount.subtract(detailOfTaxAmt), oldRelatePayItemRow);
            // For example, 150/135/15 minus a detail of 50/45/5 leaves 100/90/10 on the old row.
            this.getModel().setValue("amount", amount.subtract(detailAmt), oldRelatePayItemRow);
            this.getModel().setValue("taxamt", taxAmt.subtract(detailTaxAmt), oldRelatePayItemRow);
            BigDecimal rate = amount.subtract(detailAmt).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : taxAmt.subtract(detailTaxAmt).multiply(new BigDecimal(100)).divide(amount.subtract(detailAmt), 2, BigDecimal.ROUND_HALF_UP);
            this.getModel().endInit();
        }
        // The whole grid is refreshed, because the writes made in init mode did not update the
        // view.
        this.getView().updateView("itementry");
        // Editability is refreshed because rows may have been added or deleted above.
        ContractSettleHelper.setEnableItementry(this.getView());
    }

    /**
     * 期间切换 - 避免影响合同切换事件
     */
    public abstract void onPeriodChange();

    /**
     * 金额(含税) 带动其他金额
     *
     * @param args
     */
    private void onChangeOfTaxAmount(PropertyChangedArgs args) {
        // 获取修改字段的行号
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // Derives net amount and tax from the edited tax-inclusive amount and the row's tax rate.
        // A row without a rate is treated as 0%, so net equals the tax-inclusive amount and tax is
        // zero.
        IDataModel model = this.getModel();
        boolean isMultiRate = (boolean) model.getValue("ismultirate");
        boolean isonlist = (boolean) model.getValue("isonlist");
        BigDecimal ofTaxAmount = (BigDecimal) model.getValue("oftaxamount", rowIndex);
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal rate = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        // Both branches compute net = tax-inclusive / (1 + rate/100). Bills with isonlist keep 10
        // decimal places and the others keep 6. Example: 113 at 13% gives net 100 and tax 13.
        if (isonlist) {
            DynamicObject rateObj = (DynamicObject) model.getValue("itemrate", rowIndex);
            if (null != rateObj) {
                rate = rateObj.getBigDecimal("taxrate");
            }
            // 不含税金额
            amount = ofTaxAmount.divide((BigDecimal.ONE.add(rate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP))), 10, RoundingMode.HALF_UP);
            // 税金
            taxAmount = ofTaxAmount.subtract(amount);
            if (isMultiRate && (amount.compareTo(BigDecimal.ZERO) == 0 && taxAmount.compareTo(BigDecimal.ZERO) == 0)) {
                rate = BigDecimal.ZERO;
            }
        } else {
            DynamicObject rateObj = (DynamicObject) model.getValue("itemrate", rowIndex);
            if (null != rateObj) {
                rate = rateObj.getBigDecimal("taxrate");
            }
            // 不含税金额
            amount = ofTaxAmount.divide((BigDecimal.ONE.add(rate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP))), 6, RoundingMode.HALF_UP);
            // 税金 = 含税金额 - 不含税金额
            taxAmount = ofTaxAmount.subtract(amount);
        }
        // Init mode keeps the writes to taxamt and amount from re-entering onChangeTaxAmt and
        // onChangeAmount, which would recompute the row from another starting field.
        model.beginInit();
        // 设置税金
        model.setValue("taxamt", taxAmount, rowIndex);
        // 设置不含税金额
        model.setValue("amount", amount, rowIndex);
        model.endInit();
        // Only this row is redrawn, because values set in init mode are not pushed to the view.
        this.getView().updateView("itementry", rowIndex);
        // ContractSettleHelper gets the row index after the row's amounts are final, and
        // computeTotal then updates the header.
        checkNeedReComputeItem(rowIndex);
        computeTotal();
    }

    /**
     * 设置税率 带动其他金额
     *
     * @param args
     */
    private void onChangeRate(PropertyChangedArgs args) {
        // 获取修改字段的行号
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // A rate change keeps the tax-inclusive amount fixed and derives net amount and tax from
        // it. A cleared rate counts as 0%.
        IDataModel model = this.getModel();
        // 金额(含税) -> 不含税金额
        BigDecimal ofTaxAmount = (BigDecimal) model.getValue("oftaxamount", rowIndex);
        // 税率
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject rateObj = (DynamicObject) model.getValue("itemrate", rowIndex);
        if (null != rateObj) {
            taxRate = rateObj.getBigDecimal("taxrate");
        }
        // 不含税金额
        BigDecimal amount = ofTaxAmount.divide((BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))), 10, BigDecimal.ROUND_HALF_UP);
        // 税金
        BigDecimal taxAmount = ofTaxAmount.subtract(amount);
        // 设置税款
        model.beginInit();
        // Example: 226 at 13% gives net 226 / 1.13 = 200 and tax 26. The rate's division by 100 is
        // exact, and the net amount is rounded to 10 decimal places.
        model.setValue("taxamt", taxAmount, rowIndex);
        // 设置不含税金额
        model.setValue("amount", amount, rowIndex);
        model.endInit();
        // As in the other amount handlers: redraw the row, hand it to the helper, then recompute
        // the header totals.
        this.getView().updateView("itementry", rowIndex);
        checkNeedReComputeItem(rowIndex);
        computeTotal();
    }

    /**
     * 设置不含税金额 带动其他金额
     *
     * @param args
     */
    public void onChangeAmount(PropertyChangedArgs args) {
        // 获取修改字段的行号
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // Editing the net amount keeps it fixed and derives the others as tax-inclusive = net * (1
        // + rate/100). A missing rate counts as 0%.
        IDataModel model = this.getModel();
        // 获取税率
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject rateObj = (DynamicObject) model.getValue("itemrate", rowIndex);
        if (null != rateObj) {
            taxRate = rateObj.getBigDecimal("taxrate");
        }
        // 不含税金额
        BigDecimal amount = (BigDecimal) model.getValue("amount", rowIndex);
        // 金额(含税)
        BigDecimal ofTaxAmount = amount.multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))));
        // 税金
        BigDecimal taxAmount = ofTaxAmount.subtract(amount);
        // 设置含税金额 以及 税金
        model.beginInit();
        // Example: net 100 at 9% gives tax-inclusive 109 and tax 9. No rounding is applied, so the
        // scale follows the multiplication.
        model.setValue("taxamt", taxAmount, rowIndex);
        model.setValue("oftaxamount", ofTaxAmount, rowIndex);
        model.endInit();
        this.getView().updateView("itementry", rowIndex);
        checkNeedReComputeItem(rowIndex);
        computeTotal();
    }

    /**
     * 设置税金
     *
     * @param args
     */
    public void onChangeTaxAmt(PropertyChangedArgs args) {
        // Editing the tax keeps the tax-inclusive amount fixed, sets net = tax-inclusive - tax,
        // and leaves the rate field as it is. Example: 113 with tax 10 gives net 103.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        // 获取金额(含税)
        BigDecimal ofTaxAmount = (BigDecimal) model.getValue("oftaxamount", rowIndex);
        // 获取税金
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamt", rowIndex);
        // 不含税金额
        BigDecimal amount = ofTaxAmount.subtract(taxAmount);
        model.beginInit();
        model.setValue("amount", amount, rowIndex);
        model.endInit();
        this.getView().updateView("itementry", rowIndex);
        checkNeedReComputeItem(rowIndex);
        computeTotal();
    }

    /**
     * Recomputes the header amounts. Pay item rows are split into the settlement-change bucket
     * ("cal") and all others ("notcal"), each signed by its direction. These bill amounts are
     * added to the contract's stored running totals, and taxes are derived as tax-inclusive minus
     * net.
     */
    public void computeTotal() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject contract = (DynamicObject) model.getValue("contract");
        // Without a contract there are no running totals, so nothing is computed.
        if (contract == null) {
            return;
        }
        // The pay direction picks the incoming or outgoing contract entity, and the matching
        // settlement bill entity used in the multi-part summary.
        String payDirection = dataEntity.getString("paydirection");
        String settleEntity;
        String conSettleEntity;
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            settleEntity = "pmct_incontract";
            conSettleEntity = "pmct_incontract_settle";
        } else {
            settleEntity = "pmct_outcontract";
            conSettleEntity = "pmct_outcontract_settle";
        }
        // The contract is reloaded from its full entity, because the field value may not hold the
        // total fields read below.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), settleEntity);
        BigDecimal settleOfTaxAmount = BigDecimal.ZERO;
        BigDecimal calOfTaxAmt = BigDecimal.ZERO;
        BigDecimal notCalOfTaxAmt = BigDecimal.ZERO;
        // Cumulative totals already on the contract. This bill's amounts are added to them below.
        BigDecimal totalCalOfTaxAmt = contract.getBigDecimal("totalcaloftaxamt");
        BigDecimal totalNotCalOfTaxAmt = contract.getBigDecimal("totalnotcaloftaxamt");
        BigDecimal totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");

        BigDecimal settleAmount = BigDecimal.ZERO;
        BigDecimal calOfAmt = BigDecimal.ZERO;
        BigDecimal notCalOfAmt = BigDecimal.ZERO;
        BigDecimal totalCalOfAmt = contract.getBigDecimal("totalcalofamt");
        BigDecimal totalNotCalOfAmt = contract.getBigDecimal("totalnotcalofamt");
        BigDecimal totalSettleOfAmount = contract.getBigDecimal("totalsettleamount");

        DynamicObjectCollection itemEntryCol = model.getEntryEntity("itementry");
        for (DynamicObject itemEntry : itemEntryCol) {
            DynamicObject payItem = itemEntry.getDynamicObject("payitem");
            // A row without a pay item ends the whole computation at once, so no header field is
            // written for that call.
            if (payItem == null) {
                return;
            }
            String direction = payItem.getString("direction");
            // Rows whose pay item has no direction are left out of both buckets.
            if (direction == null) {
                continue;
            }
            // Compared as strings so that the id type of the loaded pay item does not matter.
            if (StringUtils.equals(SETTLE_PAY_ITEM_ID.toString(), String.valueOf(payItem.getPkValue()))) {
                // ADD adds the row, SUB subtracts it, and any other direction is ignored. Example:
                // a settlement-change row ADD 100 and another row SUB 30 give cal 100, notcal -30
                // and settlement 70.
                if (direction.equals(DirectionEnum.ADD.getValue())) {
                    calOfTaxAmt = calOfTaxAmt.add(itemEntry.getBigDecimal("oftaxamount"));
                    calOfAmt = calOfAmt.add(itemEntry.getBigDecimal("amount"));
                } else {
                    if (direction.equals(DirectionEnum.SUB.getValue())) {
                        calOfTaxAmt = calOfTaxAmt.subtract(itemEntry.getBigDecimal("oftaxamount"));
                        calOfAmt = calOfAmt.subtract(itemEntry.getBigDecimal("amount"));
                    }
                }
            } else {
                if (direction.equals(DirectionEnum.ADD.getValue())) {
                    notCalOfTaxAmt = notCalOfTaxAmt.add(itemEntry.getBigDecimal("oftaxamount"));
                    notCalOfAmt = notCalOfAmt.add(itemEntry.getBigDecimal("amount"));
                } else if (direction.equals(DirectionEnum.SUB.getValue())) {
                    notCalOfTaxAmt = notCalOfTaxAmt.subtract(itemEntry.getBigDecimal("oftaxamount"));
                    notCalOfAmt = notCalOfAmt.subtract(itemEntry.getBigDecimal("amount"));
                }
            }
        }

        // The bill's settlement amount is the sum of both buckets. Each cumulative figure is the
        // contract's stored total plus this bill's bucket.
        settleOfTaxAmount = calOfTaxAmt.add(notCalOfTaxAmt);
        settleAmount = calOfAmt.add(notCalOfAmt);
        totalCalOfTaxAmt = totalCalOfTaxAmt.add(calOfTaxAmt);
        totalCalOfAmt = totalCalOfAmt.add(calOfAmt);
        totalNotCalOfTaxAmt = totalNotCalOfTaxAmt.add(notCalOfTaxAmt);
        totalNotCalOfAmt = totalNotCalOfAmt.add(notCalOfAmt);
        totalSettleOfTaxAmount = totalSettleOfTaxAmount.add(settleOfTaxAmount);
        totalSettleOfAmount = totalSettleOfAmount.add(settleAmount);

        // Every tax figure is tax-inclusive minus net of the same scope. Example: 113 - 100 = 13.
        BigDecimal taxAmount = settleOfTaxAmount.subtract(settleAmount);
        BigDecimal calTaxAmt = calOfTaxAmt.subtract(calOfAmt);
        BigDecimal notCalTaxAmt = notCalOfTaxAmt.subtract(notCalOfAmt);
        BigDecimal totalCalTaxAmt = totalCalOfTaxAmt.subtract(totalCalOfAmt);
        BigDecimal totalNotCalTaxAmt = totalNotCalOfTaxAmt.subtract(totalNotCalOfAmt);
        BigDecimal totalSettleTaxAmount = totalSettleOfTaxAmount.subtract(totalSettleOfAmount);

        // Header fields are written outside init mode.
        model.setValue("caloftaxamt", calOfTaxAmt);
        model.setValue("notcaloftaxamt", notCalOfTaxAmt);
        model.setValue("settleoftaxamount", settleOfTaxAmount);
        model.setValue("totalcaloftaxamt", totalCalOfTaxAmt);
        model.setValue("totalnotcaloftaxamt", totalNotCalOfTaxAmt);
        model.setValue("totalsettleoftaxamount", totalSettleOfTaxAmount);

        model.setValue("calofamt", calOfAmt);
        model.setValue("notcalofamt", notCalOfAmt);
        model.setValue("settleamount", settleAmount);
        model.setValue("totalcalofamt", totalCalOfAmt);
        model.setValue("totalnotcalofamt", totalNotCalOfAmt);
        model.setValue("totalsettleofamount", totalSettleOfAmount);

        model.setValue("caltaxamt", calTaxAmt);
        model.setValue("notcaltaxamt", notCalTaxAmt);
        model.setValue("taxamount", taxAmount);
        model.setValue("totalcaltaxamt", totalCalTaxAmt);
        model.setValue("totalnotcaltaxamt", totalNotCalTaxAmt);
        model.setValue("totalsettletaxamount", totalSettleTaxAmount);


        // For contracts settled in several parts, the org/project sums add up this bill and every
        // audited settlement bill ("C") of the same org, contract and, if set, project.
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
        if (multiPartSettlement) {
            BigDecimal sumAmountFieldOrgPro = calOfTaxAmt;
            BigDecimal sumNotCalOfTaxAmtOrgPro = notCalOfTaxAmt;
            BigDecimal sumSettleOfTaxAmtOrgPro = settleOfTaxAmount;
            BigDecimal sumCalOfAmt = calOfAmt;
            BigDecimal sumNotCalOfAmt = notCalOfAmt;
            BigDecimal sumSettleOfAmt = settleAmount;
            // The tax sums start from this bill's tax-inclusive minus net, and then add each
            // audited bill's stored tax fields.
            BigDecimal sumCalTaxAmt = sumAmountFieldOrgPro.subtract(sumCalOfAmt);
            BigDecimal sumNotCalTaxAmt = sumNotCalOfTaxAmtOrgPro.subtract(sumNotCalOfAmt);
            BigDecimal sumSettleTaxAmt = sumSettleOfTaxAmtOrgPro.subtract(sumSettleOfAmt);
            DynamicObject thisBill = this.getModel().getDataEntity();
            DynamicObject org = thisBill.getDynamicObject("org");
            DynamicObject project = thisBill.getDynamicObject("project");
            // The org is required here. The project filter is added only when the bill has a
            // project.
            QFilter filter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
            if (project != null) {
                filter.and(new QFilter("project", "=", Long.parseLong(project.getPkValue().toString())));
            }
            filter.and(new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString())));
            filter.and(new QFilter("billstatus", "=", "C"));
            // Loads the listed header fields of the matching settlement bills. Only the nine
            // amount fields used in the loop below are read from them.
            DynamicObject[] settleBills = BusinessDataServiceHelper.load(conSettleEntity, "billno, billstatus, creator, auditor, modifier, auditdate, createtime, modifytime, billname, contattr, org, project, period, begindate, enddate, conttotaloftaxamount, taxrate, ismultirate, ismulticurrency, isonlist, description, isvoucher, currency, stdcurrency, exratetable, exchangedate, exchangerate, radiofield, radiofield1, showcurrency, caloftaxamt, notcaloftaxamt, settleoftaxamount, totalcaloftaxamt, totalnotcaloftaxamt, totalsettleoftaxamount, totalplanpayoftaxamt, totalrealpayoftaxamt, stdcaloftaxamt, stdnotcaloftaxamt, stdsettleoftaxamount, stdtotalcaloftaxamt, stdtotalnotcaloftaxamt, stdtotalsettleoftaxamount, stdtotalplanpayoftaxamt, stdtotalrealpayoftaxamt, calofamt, notcalofamt, settleamount, totalcalofamt, totalnotcalofamt, totalsettleofamount, totalplanpayofamt, totalrealpayofamt, stdcalofamt, stdnotcalofamt, stdsettleamount, stdtotalcalofamt, stdtotalnotcalofamt, stdtotalsettleofamount, stdtotalplanpayofamt, stdtotalrealpayofamt, caltaxamt, notcaltaxamt, taxamount, totalcaltaxamt, totalnotcaltaxamt, totalsettletaxamount, totalplanpaytaxamt, totalrealpaytaxamt, stdcaltaxamt, stdnotcaltaxamt, stdtaxamount, stdtotalcaltaxamt, stdtotalnotcaltaxamt, stdtotalsettletaxamount, stdtotalplanpaytaxamt, stdtotalrealpaytaxamt, imageno, bizaccountorg, fiaccountorg, ismulticontract, sumamountfield_org_pro, sumnotcaloftaxamt_org_pro, sumsettleoftaxamt_org_pro, stdsumamtfield_org_pro, stdsumnotcalamt_org_pro, stdsumsettleamt_org_pro, sumcalofamt, sumnotcalofamt, sumsettleofamt, stdsumcalofamt, stdsumnotcalofamt, stdsumsettleofamt, sumcaltaxamt, sumnotcaltaxamt, sumsettletaxamt, stdsumcaltaxamt, stdsumnotcaltaxamt, stdsumsettletaxamt", new QFilter[]{filter});
            if (settleBills != null && settleBills.length > 0) {
                for (DynamicObject settleBill : settleBills) {
                    sumAmountFieldOrgPro = sumAmountFieldOrgPro.add(settleBill.getBigDecimal("caloftaxamt"));
                    sumNotCalOfTaxAmtOrgPro = sumNotCalOfTaxAmtOrgPro.add(settleBill.getBigDecimal("notcaloftaxamt"));
                    sumSettleOfTaxAmtOrgPro = sumSettleOfTaxAmtOrgPro.add(settleBill.getBigDecimal("settleoftaxamount"));
                    sumCalOfAmt = sumCalOfAmt.add(settleBill.getBigDecimal("calofamt"));
                    sumNotCalOfAmt = sumNotCalOfAmt.add(settleBill.getBigDecimal("notcalofamt"));
                    sumSettleOfAmt = sumSettleOfAmt.add(settleBill.getBigDecimal("settleamount"));
                    sumCalTaxAmt = sumCalTaxAmt.add(settleBill.getBigDecimal("caltaxamt"));
                    sumNotCalTaxAmt = sumNotCalTaxAmt.add(settleBill.getBigDecimal("notcaltaxamt"));
                    sumSettleTaxAmt = sumSettleTaxAmt.add(settleBill.getBigDecimal("taxamount"));
                }
            }
            // The sums are written only when the contract is settled in several parts. Otherwise
            // these fields keep their previous values.
            model.setValue("sumamountfield_org_pro", sumAmountFieldOrgPro);
            model.setValue("sumnotcaloftaxamt_org_pro", sumNotCalOfTaxAmtOrgPro);
            model.setValue("sumsettleoftaxamt_org_pro", sumSettleOfTaxAmtOrgPro);
            model.setValue("sumcalofamt", sumCalOfAmt);
            model.setValue("sumnotcalofamt", sumNotCalOfAmt);
            model.setValue("sumsettleofamt", sumSettleOfAmt);
            model.setValue("sumcaltaxamt", sumCalTaxAmt);
            model.setValue("sumnotcaltaxamt", sumNotCalTaxAmt);
            model.setValue("sumsettletaxamt", sumSettleTaxAmt);
        }
    }

    /**
     * Delegates to ContractSettleHelper with the current view, after a row's amounts have changed.
     */
    public void checkNeedReComputeItem(int rowIndex) {
        ContractSettleHelper.checkNeedReComputeItem(rowIndex, this.getView());

    }

    /**
     * Delegates the recomputation of one pay item row to ContractSettleHelper. payItemCallBack
     * uses it for pay items marked iscompute.
     */
    public void reComputePayItem(int rowIndex) {
        ContractSettleHelper.reComputePayItem(rowIndex, this.getView());
    }

    /**
     * 合同切换动作
     */
    public abstract void onChangeContract();

    /**
     * 确认事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Routes the three confirmations in this class by callback id. Deleting linked rows acts
        // only on Yes, while both budget callbacks also receive the answer so that Cancel can undo
        // the edit.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (RELATE_LIST_CONFIRM_CALL_BACK.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            relateListConfirmCallBack();
        } else if (CHANGE_LIST_BUDGET_CONFIRM_CALL_BACK.equals(callBackId)) {
            changeListBudgetConfirmCallBack(result);
        } else if (CHANGE_DETAIL_BUDGET_CONFIRM_CALL_BACK.equals(callBackId)) {
            changeDetailBudgetConfirmCallBack(result);
        }
    }

    /**
     * Cancel restores the old detail budget item, and any other answer goes on with the re-link.
     * This differs from the list version, which requires an explicit Yes.
     */
    protected void changeDetailBudgetConfirmCallBack(MessageBoxResult result) {
        // 取用户的选择结果
        // 修改行id
        int row = Integer.parseInt(this.getPageCache().get(BUDGET_ITEM_ROW));
        if (MessageBoxResult.Cancel.equals(result)) {
            // 恢复原预算项
            this.getModel().beginInit();
            // Restoring happens in init mode, so setting the field back does not fire
            // propertyChanged and ask the same question again. A missing or empty cached id
            // restores an empty value.
            if (this.getPageCache().get(OLD_BUDGET_ITEM_ID) == null || this.getPageCache().get(OLD_BUDGET_ITEM_ID).isEmpty()) {
                this.getModel().setValue("detailbudgetitem", null, row);
            } else {
                this.getModel().setValue("detailbudgetitem", Long.parseLong(this.getPageCache().get(OLD_BUDGET_ITEM_ID)), row);
            }
            this.getModel().endInit();
            // The view is refreshed by hand because the value was set in init mode.
            this.getView().updateView("detailbudgetitem", row);
        } else {
            // The budget item now in the field is the one the user confirmed.
            DynamicObject newBudget = (DynamicObject) this.getModel().getValue("detailbudgetitem", row);
            this.changePayItemByDetailBudgetChange(newBudget, row);
        }
    }

    /**
     * Cancel restores the old list budget item, Yes re-links the line, and any other result leaves
     * the new value without re-linking.
     */
    protected void changeListBudgetConfirmCallBack(MessageBoxResult result) {
        // 取用户的选择结果
        // 修改行id
        int row = Integer.parseInt(this.getPageCache().get(BUDGET_ITEM_ROW));
        // Restoring in init mode avoids another propertyChanged round that would ask the question
        // again.
        if (MessageBoxResult.Cancel.equals(result)) {
            // 恢复原预算项
            this.getModel().beginInit();
            if (this.getPageCache().get(OLD_BUDGET_ITEM_ID) == null || this.getPageCache().get(OLD_BUDGET_ITEM_ID).isEmpty()) {
                this.getModel().setValue("outbudget", null, row);
            } else {
                Long budgetId = Long.parseLong(this.getPageCache().get(OLD_BUDGET_ITEM_ID));
                this.getModel().setValue("outbudget", budgetId, row);
            }
            this.getModel().endInit();
            // Only this cell is redrawn, because init mode suppressed the refresh.
            this.getView().updateView("outbudget", row);
        } else if (MessageBoxResult.Yes.equals(result)) {
            // Continues the change that propertyChanged held back until the user answered.
            DynamicObject newBudget = (DynamicObject) this.getModel().getValue("outbudget", row);
            this.changePayItemByListBudgetChange(newBudget, row);
        }
    }

    /**
     * 删除选中的支付项行，并移除计量清单和支付项明细中与其关联的行。
     */
    protected void relateListConfirmCallBack() {
        // Runs after Yes on the delete confirmation. The pay item deletion was cancelled in
        // beforeDoOperation and is carried out here, after each selected row's linked list lines
        // and detail rows are removed.
        DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("payitemdetailentry");
        DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
        EntryGrid entryGrid = (EntryGrid) this.getControl("itementry");
        // The selection is read here for unlinking and again below for the actual deletion, so it
        // must not change in between.
        int[] selectRows = entryGrid.getSelectRows();
        // For each selected pay item, its links are removed from every card's list lines and from
        // the detail rows.
        for (Integer row : selectRows) {
            // 根据行获取支付项
            Object payItemId = this.getModel().getEntryRowEntity("itementry", row).getPkValue();
            // begin 删除计量清单模板关联信息
            for (DynamicObject model : listModelEntry) {
                DynamicObjectCollection listEntry = model.getDynamicObjectCollection("listentry");
                Iterator<DynamicObject> listIt = listEntry.iterator();
                while (listIt.hasNext()) {
                    // list lines whose payitemid equals the pay item's id are dropped. The
                    // iterator's remove is used so the collection can shrink while it is being
                    // walked.
                    if (payItemId.equals(listIt.next().getLong("payitemid"))) {
                        listIt.remove();
                    }
                }
            }
            // end

            // begin 删除关联支付项明细关联信息
            Iterator<DynamicObject> detailIt = detailEntry.iterator();
            while (detailIt.hasNext()) {
                // Detail rows linked through itemid are removed in the same way.
                if (payItemId.equals(detailIt.next().getLong("itemid"))) {
                    detailIt.remove();
                }
            }
            // end
        }

        // 删除支付项行
        this.getModel().deleteEntryRows("itementry", entryGrid.getSelectRows());
        // The collections were edited directly, so they are written back with updateEntryCache
        // before the grids are redrawn.
        this.getModel().updateEntryCache(listModelEntry);
        this.getView().updateView("listentry");
        this.getModel().updateEntryCache(detailEntry);
        this.getView().updateView("payitemdetailentry");
        // After the deletion, highlights are reset, card totals are summed again and the header
        // totals are recomputed.
        itemEntryClick();
        sumListModelAmount();
        computeTotal();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks and pop-ups for add and delete operations. Setting cancel stops the platform's
        // own handling when a dialog takes over.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Adding pay items requires a contract. It opens a multi-select pay item list that
            // shows only enabled pay items whose contract type matches the contract's type or is
            // empty.
            case OPERATE_ADDENTRY:// 添加支付项
                // 检测合同是否填写
                DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                // Without a contract, a tip is shown and the operation is cancelled.
                if (contract == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同。",
                            "AbstractContractSettleEditUI_15", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListShowParameter parameter = ShowFormHelper.createShowListForm("pmct_payitem", true, 2);
                parameter.setShowUsed(true);
                parameter.setShowApproved(true);
                // The contract type is read from the outgoing contract entity, whatever the bill's
                // pay direction is.
                Long contTypePk = ((Long) BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                        "pmct_outcontract").getDynamicObject("contracttype").getPkValue());
                // The OR with null also lets through pay items that have no contract type at all.
                QFilter contTypeFilter = new QFilter("contracttype.fbasedataid", "in",
                        Collections.singletonList(contTypePk)).or("contracttype.fbasedataid", "=", null);
                QFilter enableFilter = new QFilter("enable", "=", true);
                // 按合同类型和启用状态过滤支付项
                parameter.getListFilterParameter().getQFilters().add(contTypeFilter);
                parameter.getListFilterParameter().getQFilters().add(enableFilter);
                // The close callback's action id "pmct_payitem" is the value closedCallBack tests
                // to call payItemCallBack.
                CloseCallBack callBack = new CloseCallBack(this, "pmct_payitem");
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            // Adding and deleting list lines both need a current template card. Without one, a
            // message is shown and the operation is cancelled.
            case LISTENTRY_ADDNEW:// 新增计量清单
            case LISTENTRY_DELETE:
                int listEntryIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
                if (listEntryIndex < 0) {
                    this.getView().showMessage(
                            ResManager.loadKDStringExt("请选择清单模板卡片。",
                                    "AbstractContractSettleEditUI_16", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // The listing picker excludes listings already present in listentry, and shows
                // only those of the current card's template and, when set, of the bill's contract.
                if (LISTENTRY_ADDNEW.equals(operateKey)) {
                    ListShowParameter parameter1 = ShowFormHelper.createShowListForm("pmct_contractlist", true, 3,
                            true);
                    // 添加清单过滤
                    List<QFilter> qFilters = parameter1.getListFilterParameter().getQFilters();
                    // 已经关联上的清单不能选择
                    int rowCount1 = this.getModel().getEntryRowCount("listentry");
                    List<Object> listingIds = new ArrayList<>();
                    for (int index = 0; index < rowCount1; index++) {
                        DynamicObject listing = (DynamicObject) this.getModel().getValue("listing", index);
                        if (listing != null) {
                            listingIds.add(listing.getPkValue());
                        }
                    }
                    // An empty id list is still added as a "not in" filter.
                    qFilters.add(new QFilter("id", "not in", listingIds));
                    // 获取清单模板id
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
                    Object listModelId = this.getModel().getValue("listmodelid", rowIndex);
                    // Only listings that belong to the current card's template can be picked.
                    qFilters.add(new QFilter("listingmodel", "=", listModelId));
                    DynamicObject contract1 = (DynamicObject) this.getModel().getValue("contract");
                    // 通过合同id来过滤
                    if (contract1 != null) {
                        // The contract id is compared as a string against contractid.
                        qFilters.add(new QFilter("contractid", "=", contract1.getPkValue().toString()));
                    }
                    // 传递清单模板id
                    parameter1.setCustomParam("listmodelid", listModelId);
                    // The callback id LISTENTRY_ADDNEW makes closedCallBack pass the picked rows
                    // to listAddNewCallBack.
                    CloseCallBack callBack1 = new CloseCallBack(this, LISTENTRY_ADDNEW);
                    parameter1.setCloseCallBack(callBack1);
                    this.getView().showForm(parameter1);
                } else if (LISTENTRY_DELETE.equals(operateKey)) {
                    // A set, so a pay item row shared by several selected lines is stored only
                    // once.
                    Set<Integer> payItemIdSet = new HashSet<>(16);
                    SubEntryGrid subEntryGrid = (SubEntryGrid) this.getControl("listentry");
                    DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
                    int[] selectedRows = subEntryGrid.getSelectRows();
                    for (int row : selectedRows) {
                        Long listPayItemId = (Long) this.getModel().getValue("payitemid", row);
                        for (int index = 0; index < itemEntry.size(); index++) {
                            if (itemEntry.get(index).getPkValue().equals(listPayItemId)) {
                                payItemIdSet.add(index);
                            }
                        }
                    }
                    this.getPageCache().put(RELATE_LIST_PAY_ITEM_INDEX, SerializationUtils.toJsonString(payItemIdSet));
                }
                break;
            // Deleting pay items collects the 1-based numbers of selected rows linked to list
            // lines and to detail rows. If there are any, the user confirms, the operation is
            // cancelled, and relateListConfirmCallBack deletes the rows instead.
            case OPERATE_DELETE://删除支付项
                EntryGrid control = (EntryGrid) this.getView().getControl("itementry");
                int[] selectRows = control.getSelectRows();
                // 支付项集合
                DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
                DynamicObjectCollection modelEntry = this.getModel().getEntryEntity("listmodelentry");
                DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("payitemdetailentry");
                StringBuilder listStringBuilder = new StringBuilder();
                StringBuilder detailStringBuilder = new StringBuilder();
                for (int rowIndex : selectRows) {
                    // 根据行获取支付项
                    Object payItemId = itemEntry.get(rowIndex).getPkValue();
                    // Stop at the first linking list line, so a row number is listed at most once
                    // per kind.
                    boolean listFound = false;
                    for (DynamicObject model : modelEntry) {
                        DynamicObjectCollection listEntry = model.getDynamicObjectCollection("listentry");
                        for (DynamicObject list : listEntry) {
                            if (payItemId.equals(list.getLong("payitemid"))) {
                                // 第几行关联了清单
                                listStringBuilder.append((rowIndex + 1)).append("，");
                                listFound = true;
                                break;

                            }
                        }
                        if (listFound) {
                            break;
                        }
                    }
                    for (DynamicObject detail : detailEntry) {
                        if (payItemId.equals(detail.getLong("itemid"))) {
                            // 第几行关联了支付项明细
                            detailStringBuilder.append((rowIndex + 1)).append("，");
                            break;
                        }
                    }
                }
                if (listStringBuilder.length() > 0) {
                    // Drops the trailing separator so the number list reads "1，3".
                    listStringBuilder.delete(listStringBuilder.length() - 1, listStringBuilder.length());
                }
                if (detailStringBuilder.length() > 0) {
                    detailStringBuilder.delete(detailStringBuilder.length() - 1, detailStringBuilder.length());
                }
                // 如果有关联的清单和支付项明细
                if (listStringBuilder.length() > 0 && detailStringBuilder.length() > 0) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("第%1$s行已关联计量清单，第%2$s行已关联支付项明细。是否确认删除？",
                                    "AbstractContractSettleEditUI_12", "pmgt-pmct-formplugin", new Object[0]),
                            listStringBuilder, detailStringBuilder), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RELATE_LIST_CONFIRM_CALL_BACK, this));
                    args.setCancel(true);
                } else if (listStringBuilder.length() > 0 && detailStringBuilder.length() == 0) {
                    // 弹出提示
                    this.getView().showConfirm(String.format(ResManager.loadKDString("第%s行已关联计量清单，是否确认删除？",
                                    "AbstractContractSettleEditUI_13", "pmgt-pmct-formplugin", new Object[0]),
                            listStringBuilder), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RELATE_LIST_CONFIRM_CALL_BACK, this));
                    args.setCancel(true);
                } else if (listStringBuilder.length() == 0 && detailStringBuilder.length() > 0) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("第%s行已关联支付项明细，是否确认删除？",
                                    "AbstractContractSettleEditUI_14", "pmgt-pmct-formplugin", new Object[0]),
                            detailStringBuilder), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RELATE_LIST_CONFIRM_CALL_BACK, this));
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * 删除之后更新页面
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Refreshes after the platform has run an operation that was not cancelled.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After a plain pay item delete, highlights are reset and the header totals are
        // recomputed.
        if (StringUtils.equals(OPERATE_DELETE, operateKey)) {
            itemEntryClick();
            computeTotal();
        } else if (StringUtils.equals(LISTENTRY_DELETE, operateKey)) {
            deletePayItem();
            itemEntryClick();
            sumListModelAmount();
            sumHeadAmount();

            EntryGrid entryGrid = (EntryGrid) this.getControl("itementry");
            // Selects the last pay item row. When the grid is empty, this index is -1.
            int selectRows = this.getModel().getEntryEntity("itementry").size() - 1;
            entryGrid.selectRows(selectRows, true);
        }
    }

    /**
     * 弹窗回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return data is cast before any check. Only the pay item branch checks it for null,
        // because listAddNewCallBack handles a null itself.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // 支付项
        if (actionId.equals("pmct_payitem") && closedCallBackEvent.getReturnData() != null) {
            payItemCallBack(rows);
        } else if (LISTENTRY_ADDNEW.equals(actionId)) {
            listAddNewCallBack(rows);
        }
    }

    /**
     * Adds one pay item row for each pay item picked in the list form, copying its description
     * into the remark.
     */
    protected void payItemCallBack(ListSelectedRowCollection rows) {
        // 选中的支付项id
        List<Object> selectedIds = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            selectedIds.add(row.getPrimaryKeyValue());
        }
        // 多税率标志
        boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
        DynamicObject taxRateObject = (DynamicObject) this.getModel().getValue("taxrate");
        for (Object pk : selectedIds) {
            // Init mode for each row, so setting payitem does not fire propertyChanged while the
            // row is still being filled.
            this.getModel().beginInit();
            int row = this.getModel().createNewEntryRow("itementry");
            // The pay item is set by primary key, then read back as an object to get its
            // description and iscompute flag.
            this.getModel().setValue("payitem", pk, row);
            DynamicObject payItem = (DynamicObject) this.getModel().getValue("payitem", row);
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            this.getModel().setValue("remark", payItem.getString("description"), row);
            // 需要计算的支付项重新计算金额
            if (payItem.getBoolean("iscompute")) {
                reComputePayItem(row);
            }
            this.getView().updateView("itementry", row);
            this.getModel().endInit();
            // 设置支付项分录字段的可编辑状态
            ContractSettleHelper.setEnableItementry(this.getView());
            SettleUpdateAmtUtils.calAllTypeAmount(this.getModel());

        }
    }

    /**
     * Turns each picked listing into a new list line on the current card, copies its figures, and
     * links it to a pay item row with the same budget item, creating a settlement-change row when
     * none exists. Nothing happens if the picker returned nothing.
     */
    protected void listAddNewCallBack(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // 相关联的支付项
        List<Integer> relateListPayItemsSeq = new ArrayList<>(10);
        // 找出所有清单关联的结算单支付项明细
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection itemEntry = data.getDynamicObjectCollection("itementry");
        DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
        // Collects the indices of pay item rows already linked to some list line, as the
        // candidates for reuse. Rows without an id are skipped, and an index repeats when several
        // lines share a row.
        for (DynamicObject model : listModelEntry) {
            DynamicObjectCollection listEntry = model.getDynamicObjectCollection("listentry");
            for (DynamicObject list : listEntry) {
                for (int index = 0; index < itemEntry.size(); index++) {
                    if (itemEntry.get(index).getPkValue() == null) {
                        continue;
                    }
                    if (itemEntry.get(index).getPkValue().equals(list.getLong("payitemid"))) {
                        relateListPayItemsSeq.add(index);
                        break;
                    }
                }
            }
        }
        // The settlement-change pay item is loaded once and used for every new pay item row
        // created below.
        DynamicObject settlePayItem = BusinessDataServiceHelper.loadSingle(SETTLE_PAY_ITEM_ID, "pmct_payitem");
        boolean isMultiContract = (boolean) this.getModel().getValue("ismulticontract");
        boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
        List<Object> returnIds = (List<Object>) rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // 批量取id
        ORM orm = ORM.create();
        // One id is generated for each picked listing in a single batch. An id is used only when
        // that listing finds no row to reuse.
        long[] newPayItemIds = orm.genLongIds(itemEntry.getRootEntityType(), returnIds.size());
        for (int i = 0; i < returnIds.size(); i++) {
            // 创建计量清单
            int listRow = this.getModel().createNewEntryRow("listentry");
            // 赋值，关联值必须赋值
            DynamicObject listing = BusinessDataServiceHelper.loadSingle(returnIds.get(i), "pmct_contractlist");
            this.getModel().setValue("listing", listing, listRow);
            this.getModel().setValue("listingname", listing.getLocaleString("name").getLocaleValue(), listRow);
            this.getModel().setValue("measureunit", listing.getDynamicObject("measureunit"), listRow);
            // Fields copied straight from the listing: name, unit, total quantity, unit price and
            // the quantity settled so far.
            this.getModel().setValue("totalqty", listing.getString("totalqty"), listRow);
            // 含税单价
            this.getModel().setValue("curtaxprice", listing.getBigDecimal("curtaxprice"), listRow);
            // Next, the previous net amount is set to the last settled tax-inclusive amount minus
            // the last settled tax. Example: 1130 - 130 = 1000.
            this.getModel().setValue("preqty", listing.getBigDecimal("lstsettleqty"), listRow);
            // 说明
            this.getModel().setValue("desc", listing.getString("desc"), listRow);
            // 截止上期金额
            BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
            // 不含税上期金额 = 截止上期金额 - 上期税金
            this.getModel().setValue("preamout", lstSettleOfTaxAmount.subtract(listing.getBigDecimal("lstsettletaxamt")), listRow);
            this.getModel().setValue("materiel", listing.getDynamicObject("material"), listRow);
            // 不是多合同才赋值预算项。
            if (!isMultiContract) {
                // Only single-contract bills take the listing's budget item. Init mode keeps the
                // propertyChanged budget logic from running before the line has been linked.
                this.getModel().beginInit();
                this.getModel().setValue("outbudget", listing.getDynamicObject("listingbudgetitem"), listRow);
                this.getModel().endInit();
                this.getView().updateView("outbudget", listRow);
            }

            // 累计数量 = 上期数量 (来自于计量清单模板) +  本期数量（默认新建的新行，默认值为 空）
            this.getModel().setValue("lstqty", NumberHelper.add(this.getModel().getValue("preqty", listRow),
                    this.getModel().getValue("thisqty", listRow)), listRow);
            // 累计金额 = 上期不含税金额（来自于计量清单模板） + 本期不含税金额（默认新建的新行，默认值为 空）
            this.getModel().setValue("lstamount", NumberHelper.add(this.getModel().getValue("preamout", listRow),
                    this.getModel().getValue("thisamount", listRow)), listRow);
            // Read back from the line, so it is null on multi-contract bills and the line then
            // matches a pay item row without a budget item.
            DynamicObject listBudget = (DynamicObject) this.getModel().getValue("outbudget", listRow);
            // begin 关联支付项，预算项相同
            boolean findPayItem = false;
            // Takes the first candidate row whose budget item equals the line's, or the first one
            // without a budget item when the line has none.
            for (Integer index : relateListPayItemsSeq) {
                DynamicObject payItem = (DynamicObject) itemEntry.get(index);
                DynamicObject payItemBudget = payItem.getDynamicObject("paybudgetitem");
                if (listBudget != null && payItemBudget != null && payItemBudget.getPkValue().equals(listBudget.getPkValue())) {
                    this.getModel().setValue("payitemid", itemEntry.get(index).getPkValue(), listRow);
                    findPayItem = true;
                    break;
                }
                if (listBudget == null && payItemBudget == null) {
                    this.getModel().setValue("payitemid", itemEntry.get(index).getPkValue(), listRow);
                    findPayItem = true;
                    break;
                }
            }

            // end
            // 如果没有找到预算项相同的支付项行，则新加一个关联的行信息
            if (!findPayItem) {
                // No match: a new pay item row is built directly in the data collection with the
                // settlement-change pay item and the line's budget item, and the pre-generated id
                // is assigned.
                long newPayItemId = newPayItemIds[i];
                DynamicObject payItemEntry = new DynamicObject(itemEntry.getDynamicObjectType());
                payItemEntry.set("id", newPayItemId);
                payItemEntry.set("payitem", settlePayItem);
                payItemEntry.set("paybudgetitem", listBudget);
                itemEntry.add(payItemEntry);

                // 设置新行的支付项
                this.getModel().setValue("payitem", settlePayItem.getPkValue(), itemEntry.size() - 1);
                // The new row joins the candidates, so later picks with the same budget item reuse
                // it. Example: two listings with budget item B and no existing row produce one
                // shared row.
                this.getModel().setValue("payitemid", newPayItemId, listRow);
                // 关联第几行
                relateListPayItemsSeq.add(itemEntry.size() - 1);
            }
            // 清单税率
            this.getModel().beginInit();
            // The listing's rate object is set in init mode and then the cell is redrawn by hand.
            this.getModel().setValue("listrate", listing.get("rateobj"), listRow);
            this.getModel().endInit();
            this.getView().updateView("listrate", listRow);
        }
        // The pay item grid is redrawn because rows were added straight to the data collection.
        this.getView().updateView("itementry");
        ContractSettleHelper.setEnableItementry(this.getView());
    }

    /**
     * F7选择事件
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }


    /**
     * 行点击事件
     *
     * @param evt 事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Dispatches on the clicked grid's key. Other grids only get the interface's default
        // handling.
        RowClickEventListener.super.entryRowClick(evt);
        Control control = (Control) evt.getSource();
        // Pay item grid clicks re-highlight both linked grids, while card clicks only highlight
        // the card's list lines.
        if (StringUtils.equals("itementry", control.getKey())) {
            itemEntryClick();
        } else if (StringUtils.equals("listmodelentry", control.getKey())) {
            listModelEntryClick();
        }
    }

    /**
     * Clears the background of every list line and detail row, then colors the ones linked to each
     * selected pay item row. With no selection, the grids are only cleared.
     */
    protected void itemEntryClick() {
        // begin 清单高亮初始化
        List<Integer> setListColorIndex = new ArrayList<>(10);
        DynamicObjectCollection listEntry = this.getModel().getEntryEntity("listentry");
        if (listEntry != null) {
            for (int index = 0; index < listEntry.size(); index++) {
                setListColorIndex.add(index);
            }

        }
        SubEntryGrid listGrid = (SubEntryGrid) this.getControl("listentry");
        if (setListColorIndex.size() > 0) {
            // An empty color string resets all list lines before the new highlighting.
            listGrid.setRowBackcolor("", Arrays.stream(setListColorIndex.toArray(new Integer[setListColorIndex.size()])).mapToInt(Integer::valueOf).toArray());
        }
        // end

        // begin 支付项明细高亮初始化
        List<Integer> setDetailColorIndex = new ArrayList<>(10);
        DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("payitemdetailentry");
        if (detailEntry != null) {
            for (int index = 0; index < detailEntry.size(); index++) {
                setDetailColorIndex.add(index);
            }
        }
        EntryGrid detailGrid = (EntryGrid) this.getControl("payitemdetailentry");
        if (setDetailColorIndex.size() > 0) {
            // Detail rows are reset the same way, so highlights from an earlier selection do not
            // remain.
            detailGrid.setRowBackcolor("", Arrays.stream(setDetailColorIndex.toArray(new Integer[setDetailColorIndex.size()])).mapToInt(Integer::valueOf).toArray());

        }
        // end
        EntryGrid itemGrid = (EntryGrid) this.getControl("itementry");
        int[] selectRows = itemGrid.getSelectRows();
        // Nothing is selected, so only the cleared state remains.
        if (selectRows.length == 0) {
            return;
        }
        // 支持多选高亮显示
        for (int row : selectRows) {
            // 获取选中的支付项行信息
            DynamicObject item = this.getModel().getEntryRowEntity("itementry", row);
            // The index lists are reused for each selected row, and every pass colors its matches
            // the same way. With a multiple selection, the highlights of all rows add up.
            setListColorIndex.clear();
            if (listEntry != null) {
                for (int index = 0; index < listEntry.size(); index++) {
                    if (item.getPkValue().equals(listEntry.get(index).getLong("payitemid"))) {
                        setListColorIndex.add(index);
                    }
                }
            }
            if (setListColorIndex.size() > 0) {
                // List lines whose payitemid equals the selected pay item's id get the highlight
                // color.
                listGrid.setRowBackcolor("#D2E9FF", Arrays.stream(setListColorIndex.toArray(new Integer[setListColorIndex.size()])).mapToInt(Integer::valueOf).toArray());
            }
            setDetailColorIndex.clear();
            if (detailEntry != null) {
                for (int index = 0; index < detailEntry.size(); index++) {
                    if (item.getPkValue().equals(detailEntry.get(index).getLong("itemid"))) {
                        setDetailColorIndex.add(index);
                    }
                }
            }
            if (setDetailColorIndex.size() > 0) {
                // Detail rows are matched through itemid and get the same color.
                detailGrid.setRowBackcolor("#D2E9FF", Arrays.stream(setDetailColorIndex.toArray(new Integer[setDetailColorIndex.size()])).mapToInt(Integer::valueOf).toArray());
            }
        }
    }

    protected void listModelEntryClick() {
        // Colors the list lines linked to each selected pay item row. Nothing is cleared first, so
        // earlier highlights stay.
        EntryGrid entryGrid = (EntryGrid) this.getControl("itementry");
        int[] selectRows = entryGrid.getSelectRows();
        for (Integer row : selectRows) {
            List<Integer> setListColorIndex = new ArrayList<>(10);
            // listentry is re-read for each selected row, giving the lines of the card that is
            // current when clicked.
            DynamicObjectCollection listEntry = this.getModel().getEntryEntity("listentry");
            // 获取选中的支付项行信息
            DynamicObject item = this.getModel().getEntryRowEntity("itementry", row);
            for (int index = 0; index < listEntry.size(); index++) {
                if (item.getPkValue().equals(listEntry.get(index).getLong("payitemid"))) {
                    setListColorIndex.add(index);
                }
            }
            // Only matched lines are colored, and a pay item with no linked lines changes nothing.
            SubEntryGrid subEntryGrid = (SubEntryGrid) this.getControl("listentry");
            if (setListColorIndex.size() > 0) {
                subEntryGrid.setRowBackcolor("#D2E9FF", Arrays.stream(setListColorIndex.toArray(new Integer[setListColorIndex.size()])).mapToInt(Integer::valueOf).toArray());
            }
        }
    }

    /**
     * 删除关联的支付项
     */
    @SuppressWarnings("unchecked")
    protected void deletePayItem() {
        // Reads the indices stored before LISTENTRY_DELETE ran. A missing or empty value means
        // there is nothing to delete.
        String payItemSeqString = this.getPageCache().get(RELATE_LIST_PAY_ITEM_INDEX);
        if (payItemSeqString != null && !payItemSeqString.isEmpty()) {
            // The JSON list is read as generic objects and then treated as Integer indices of
            // itementry.
            List<Integer> payItemSeqSet = (List<Integer>) (List<?>) SerializationUtils.fromJsonStringToList(payItemSeqString, Object.class);
            DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
            Iterator<Integer> it = payItemSeqSet.iterator();
            while (it.hasNext()) {
                Integer index = it.next();
                // 获取支付项id
                Object payItemId = ((DynamicObject) this.getModel().getEntryEntity("itementry").get(index)).getPkValue();
                // 若关联到清单则不删除
                boolean findPayItem = false;
                // An index is kept for deletion only when no list line on any card references that
                // pay item any more.
                for (DynamicObject model : listModelEntry) {
                    DynamicObjectCollection listEntry = model.getDynamicObjectCollection("listentry");
                    for (DynamicObject list : listEntry) {
                        if (payItemId.equals(list.getLong("payitemid"))) {
                            findPayItem = true;
                        }
                    }
                }
                if (findPayItem) {
                    // Still referenced by another line, so the row stays.
                    it.remove();
                }
            }
            int[] deletePayItemIndex = Arrays.stream(payItemSeqSet.toArray(new Integer[payItemSeqSet.size()])).mapToInt(Integer::valueOf).toArray();
            // The remaining indices are deleted in one call, with positions read before any row is
            // removed.
            this.getModel().deleteEntryRows("itementry", deletePayItemIndex);
        }
    }

    /**
     * 汇总所有金额 至 清单模板
     */
    public void sumListModelAmount() {
        // For each template card, sums its list lines' net and tax-inclusive amounts as doubles
        // and stores the difference as tax. Example: net 100 and 200, tax-inclusive 113 and 226
        // give 300, 339 and tax 39.
        DynamicObjectCollection modelEntry = this.getModel().getEntryEntity("listmodelentry");
        for (int index = 0; index < modelEntry.size(); index++) {
            DynamicObjectCollection entrys = modelEntry.get(index).getDynamicObjectCollection("listentry");
            // A card without a list collection is zeroed, and the method returns at once, so cards
            // after it are not summed in this call.
            if (entrys == null) {
                //如果是空的，那么数值清空，清空数值
                this.getModel().setValue("totalamount", 0, index);
                this.getModel().setValue("totaloftaxamount", 0, index);
                this.getModel().setValue("totaltax", 0, index);
                return;
            }
            double totalamount = entrys.stream().collect(Collectors.summingDouble(obj -> {
                BigDecimal amt = obj.getBigDecimal("thisamount");
                // Empty or zero amounts count as 0.00.
                if (amt == null || BigDecimal.ZERO.compareTo(amt) == 0) {
                    return 0.00;
                }
                return amt.doubleValue();
            }));
            double totaloftaxamount = entrys.stream().collect(Collectors.summingDouble(obj -> {
                BigDecimal amt = obj.getBigDecimal("thisoftaxmount");
                if (amt == null || BigDecimal.ZERO.compareTo(amt) == 0) {
                    return 0.00;
                }
                return amt.doubleValue();
            }));
            // Tax is the card's tax-inclusive total minus its net total, in double arithmetic.
            double tax = totaloftaxamount - totalamount;
            this.getModel().setValue("totalamount", totalamount, index);
            this.getModel().setValue("totaloftaxamount", totaloftaxamount, index);
            this.getModel().setValue("totaltax", tax, index);
        }
    }

    /**
     * 汇总计量清单金额至结算单支付项
     */
    protected void sumHeadAmount() {
        // Rebuilds the amounts of every pay item row linked to a list line from those lines,
        // multiplied by the card's coefficient, then recomputes the header totals. Rows linked to
        // no line keep their amounts.
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("listmodelentry");
        if (entries == null) {
            return;
        }
        DynamicObjectCollection itemEntry = model.getDataEntity(true).getDynamicObjectCollection("itementry");
        List<Integer> reSetPayItemIndex = new ArrayList<>(10);
        for (DynamicObject listModel : entries) {
            // 获取系数
            String cmpType = listModel.getString("cmptype");
            BigDecimal coe = BigDecimal.ONE;
            if ("(+)".equals(cmpType)) {
                coe = BigDecimal.ONE;
            } else if ("(-)".equals(cmpType)) {
                coe = BigDecimal.valueOf(-1);
            } else if ("(0)".equals(cmpType)) {
                coe = BigDecimal.ZERO;
            }
            DynamicObjectCollection listEntry = listModel.getDynamicObjectCollection("listentry");
            for (DynamicObject list : listEntry) {
                // Each list line is matched to pay item rows by comparing the row id with the
                // line's payitemid.
                for (int index = 0; index < itemEntry.size(); index++) {
                    if (itemEntry.get(index).getPkValue().equals(list.getLong("payitemid"))) {
                        // The first time a row is reached in this pass it is zeroed, so its total
                        // is summed from scratch rather than on top of stale values.
                        if (!reSetPayItemIndex.contains(index)) {
                            this.getModel().beginInit();
                            this.getModel().setValue("oftaxamount", BigDecimal.ZERO, index);
                            this.getModel().setValue("amount", BigDecimal.ZERO, index);
                            this.getModel().setValue("taxamt", BigDecimal.ZERO, index);
                            this.getModel().endInit();
                            reSetPayItemIndex.add(index);
                        }
                        BigDecimal ofTaxAmount = (BigDecimal) this.getModel().getValue("oftaxamount", index);
                        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", index);
                        BigDecimal taxAmt = (BigDecimal) this.getModel().getValue("taxamt", index);
                        BigDecimal listOfTaxAmount = list.getBigDecimal("thisoftaxmount");
                        BigDecimal listAmount = list.getBigDecimal("thisamount");
                        BigDecimal listTaxAmount = list.getBigDecimal("thistax");
                        // Adds the line's amounts with the card's sign, in init mode so the amount
                        // handlers do not fire. Example: a "(-)" card with a line of 113/100/13
                        // brings a fresh row to -113/-100/-13.
                        this.getModel().beginInit();
                        this.getModel().setValue("oftaxamount", ofTaxAmount.add(listOfTaxAmount.multiply(coe)), index);
                        this.getModel().setValue("amount", amount.add(listAmount.multiply(coe)), index);
                        this.getModel().setValue("taxamt", taxAmt.add(listTaxAmount.multiply(coe)), index);
                        this.getModel().endInit();
                    }
                }
            }
        }
        // Redraws the grid because of the init-mode writes, then recomputes the header totals from
        // the new row amounts.
        this.getView().updateView("itementry");
        computeTotal();
    }
}
