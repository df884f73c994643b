/*
 * Drives the edit page of a contract claim bill whose card rows (kapianentry) each hold sub-rows
 * (entryentity) that describe listing changes. Field edits arrive in propertyChanged, which
 * dispatches on the field name to per-field handlers. The handlers recompute price, amount and tax
 * for the edited sub-row, and summaryToCard then rolls the sub-rows into the card totals and, when
 * settlement is needed, into signed bill-level claim totals. The handlers take the edited card row
 * index from the page cache key curListRow, which is set to 0 on bind and updated on card row
 * clicks. System numbers for new listings are generated from stored listings plus the numbers
 * already entered in the bill, and are checked for duplicates on edit.
 */
package kd.pmgt.pmct.formplugin.contclaim;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.contractlist.ContractListClaimTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.helper.ContractListHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Acts as its own F7 and row-click listener; registerListener wires these callbacks to specific
 * controls.
 */
public class ClaimTplEditPlugin extends AbstractPmctBillPlugin
  implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * List form id used by the parent-listing picker, by the existence check in closedCallBack and
     * by genSysNum's parent lookup.
     */
    protected static String LISTINGFORMID = "pmct_contractlist";
    /**
     * Tax rates are stored as percentages, so dividing by this gives the fraction, for example 13
     * becomes 0.13, and dividing by 100 always terminates exactly.
     */
    protected static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
    protected static final String CLAIM_PAY_PLAN = "claimpayplan";
    /**
     * Holds the same text as the page-cache key that stores the selected card row index.
     */
    protected static final String CUR_LIST_ROW = "curListRow";
    protected static final String DELETE_ENTRY = "deleteentry";
    /**
     * Matches the selector accepted by getPrecision for amount precision; any other selector
     * yields price precision.
     */
    protected static final String AMT_PRECISION = "amtprecision";
    protected static final String PRICE_PRECISION = "priceprecision";

    /**
     * Routes three UI events to this class: the superlistingname button to click, the listid F7 to
     * beforeF7Select, and kapianentry row clicks to entryRowClick.
     */
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        TextEdit superListingName = (TextEdit) getView().getControl("superlistingname");
        superListingName.addButtonClickListener(this);

        BasedataEdit listing = (BasedataEdit) getControl("listid");
        listing.addBeforeF7SelectListener(this);

        CardEntry cardEntry = (CardEntry) getView().getControl("kapianentry");
        cardEntry.addRowClickListener(this);
    }

    /**
     * Prepares a freshly bound bill: it sets the pay item, shows the contract list, resets the
     * selected card row and fills bill names into the entry that matches the pay direction.
     */
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // The pay item is loaded by a fixed primary key rather than by a query on the bill's data.
        DynamicObject payItem = BusinessDataServiceHelper.loadSingle("849909148731577344", "pmct_payitem");
        getModel().setValue("contpayitem", payItem);
        ContractHelper.showContractList(getView());
        // Every sub-row handler parses this value with Integer.parseInt, and parseInt throws on a
        // missing key, so the value must exist before any field change. Starting at "0" makes the
        // first card the target until a card row is clicked.
        getPageCache().put("curListRow", "0");
        if (isOutContract())
            ContractPayItemHelper.setBillNameInPayPlanEntry(getModel());
        else
            ContractCollectItemHelper.setBillNameInContractCollectEntry(getModel());
    }

    /**
     * Can veto a client edit before it reaches the model: amount edits may be rolled back when
     * amount adjustment is on, and sub-row edits are refused entirely when the bill does not need
     * settlement.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e)
    {
        BigDecimal price;
        String property = e.getKey();
        int rowIndex = e.getRowIndex();
        Object newValue = e.getValue();
        switch (property) {
        case "oftax":
        case "amount":
            // The check runs only with isadjustamount on. The old total is rebuilt from the row's
            // current values: price × qty for amount and oftaxprice × qty for oftax. For example,
            // qty 10 and price 5 give an old amount of 50.
            boolean isAdjustAmount = (Boolean)getModel().getValue("isadjustamount");
            if (isAdjustAmount) {
                DynamicObjectCollection subEntries = getModel().getEntryEntity("entryentity");
                // The event's row index addresses the sub-rows of the card currently loaded in
                // entryentity.
                DynamicObject subEntry = (DynamicObject)subEntries.get(rowIndex);
                BigDecimal qty = subEntry.getBigDecimal("qty");
                BigDecimal priceOfTax = subEntry.getBigDecimal("oftaxprice");
                price = subEntry.getBigDecimal("price");
                BigDecimal oldAmount = property.equalsIgnoreCase("amount") ? price.multiply(qty) : 
                    priceOfTax.multiply(qty);
                // If the helper asks for a rollback, the entry cache is refreshed from the
                // sub-entries and the postback is cancelled, so the typed value never reaches
                // propertyChanged.
                boolean isRollBack = ContractEditHelper.amountRollback(
                  getView(), subEntry, newValue, oldAmount, property, rowIndex);
                if (isRollBack) {
                    getModel().updateEntryCache(subEntries);
                    e.setCancel(true);
                }
            }
            break;
        }
        // This runs after the switch, so it also cancels oftax and amount edits that passed the
        // rollback check. Any field in entryentity is read-only in effect while isneedsettle is
        // false.
        if ((e.getSource() instanceof FieldEdit)) {
            String entryKey = ((FieldEdit)e.getSource()).getEntryKey();

            if ((("entryentity".equalsIgnoreCase(entryKey)) && 
                (!(Boolean)getModel().getValue("isneedsettle")))) {
                e.setCancel(true);
                return;
            }
        }
    }
    /**
     * Central dispatcher for model changes. Only the first entry of the change set is used, so the
     * handlers see one row per event. Sub-row handlers receive both the sub-row index from the
     * event and the card row index from the page cache.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        Object propNewValue = e.getChangeSet()[0].getNewValue();
        Object propOldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
        case "claimoftaxamount":
            changeClaimOfTaxAmount((BigDecimal)propNewValue);
            break;
        case "claimamount":
            // An edit to the net claim amount only re-derives taxamount from the current with-tax
            // amount; claimoftaxamount itself is not touched.
            BigDecimal claimOfTaxAmount = (BigDecimal)getModel().getValue("claimoftaxamount");

            calculateTaxAmount(claimOfTaxAmount);
            break;
        case "subclaimtype":
            // The card row comes from the page cache rather than from the event, because the
            // event's row index refers to the sub-row.
            int curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeSubClaimType(propNewValue, rowIndex, curListRow);
            break;
        case "listid":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeList(propNewValue, propOldValue, rowIndex, curListRow);
            break;
        case "materiel":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeMaterial(propNewValue, rowIndex, curListRow);
            break;
        case "qty":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeQty(rowIndex, curListRow);
            break;
        case "price":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changePrice(propNewValue, rowIndex, curListRow);
            break;
        case "rateobj":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeRateObj(propNewValue, rowIndex, curListRow);
            break;
        case "oftaxprice":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeOfTaxPrice(propNewValue, rowIndex, curListRow);
            break;
        case "oftax":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeOfTax(propNewValue, rowIndex, curListRow);
            break;
        case "amount":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeAmount(propNewValue, rowIndex, curListRow);
            break;
        case "changecount":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeCount(propNewValue, rowIndex, curListRow);
            break;
        case "afterclaimoftaxprice":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeAfterClaimOfTaxPrice(propNewValue, rowIndex, curListRow);
            break;
        case "superlistingname":
            curListRow = Integer.parseInt(getPageCache().get("curListRow"));
            changeSuperListingName((String)propNewValue, rowIndex, curListRow);
            break;
        case "sysnum":
            validateSysNum(e);
            break;
        // Turning amount adjustment off resets every card's sub-row amounts through the helper and
        // then re-sums each card. The running index equals the card row because the loop walks
        // kapianentry in order. Turning it on changes no values.
        case "isadjustamount":
            boolean isAdjustAmount = (Boolean)propNewValue;
            DynamicObjectCollection entityEntry = getModel().getDataEntity().getDynamicObjectCollection("kapianentry");
            if (!isAdjustAmount) {
                int index = 0;
                for (DynamicObject entity : entityEntry) {
                    DynamicObjectCollection subEntries = entity.getDynamicObjectCollection("entryentity");
                    // These bill-level flags and the currency are read on every iteration, but
                    // they do not change inside the loop.
                    boolean isEnterAmount = (Boolean)getModel().getValue("isenteramount");
                    boolean isOfTaxContract = (Boolean)getModel().getValue("isoftaxcontract");
                    DynamicObject currency = (DynamicObject)getModel().getValue("currency");
                    ContractEditHelper.resetEntryAmountField(subEntries, isEnterAmount, isOfTaxContract, 
                      currency, "qty", "oftax", "amount", "subtaxrate", "oftaxprice", "price", "tax");

                    getModel().updateEntryCache(subEntries);
                    getView().updateView("entryentity");
                    summaryToCard(index);
                    index++;
                }
            }
        }
    }

    /**
     * Rejects a duplicate system number on a new-listing sub-row by restoring the old value and
     * showing a tip. Other sub-row types are not checked. Duplicates are looked for first among
     * the other sub-rows of the same card, then among the stored listings of the card's listing
     * model and contract.
     */
    private void validateSysNum(PropertyChangedArgs e)
    {
        // Skip the change event raised by reverting the value below
        String jumpPropertyChangeEvent = getView().getPageCache().get("jumpPropertyChangeEvent");
        // The flag is removed on the first skipped event, so only the single event caused by the
        // revert is ignored.
        if (StringUtils.equals(jumpPropertyChangeEvent, "true")) {
            getView().getPageCache().remove("jumpPropertyChangeEvent");
            return;
        }
        Object propValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String curModelRow = getPageCache().get("curListRow");
        int parentModelRow = Integer.parseInt(curModelRow);
        Set<String> sysNumSet = new HashSet<>();
        DynamicObjectCollection listmodelEntry = getModel().getEntryEntity("kapianentry");
        DynamicObject currentListModel = (DynamicObject)listmodelEntry.get(parentModelRow);
        DynamicObjectCollection entryEntity = currentListModel.getDynamicObjectCollection("entryentity");
        // The row type is read from the card row in the page cache, which is the same card whose
        // sub-rows are scanned below.
        String changeType = (String)getModel().getValue("subclaimtype", rowIndex, parentModelRow);
        if ((ContractListClaimTypeEnum.NEW_NON_DETAIL_LIST.getValue().equals(changeType)) || 
          (ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue().equals(changeType))) {
            for (int i = 0; i < entryEntity.size(); i++) {
                // The edited row is excluded, so keeping a row's own number is never treated as a
                // duplicate.
                if (i != rowIndex) {
                    DynamicObject entryEntityObj = (DynamicObject)entryEntity.get(i);
                    String sysNumber = entryEntityObj.getString("sysnum");
                    if (StringUtils.isNotEmpty(sysNumber)) {
                        sysNumSet.add(sysNumber);
                    }
                }
            }
            if ((propValue != null) && (sysNumSet.contains(propValue.toString()))) {
                // The flag is set before setValue because restoring oldValue raises sysnum's
                // change event again. Without the flag, that event would validate the restored
                // value.
                getView().getPageCache().put("jumpPropertyChangeEvent", "true");
                getModel().setValue("sysnum", oldValue, rowIndex, parentModelRow);
                getView().showTipNotification(String.format(
                  ResManager.loadKDString("系统编码“%1$s”已存在，自动改回原编码“%2$s”。", "ClaimTplEditPlugin_1", "pmgt-pmct-formplugin", new Object[0]), propValue, oldValue));
                return;
            }
            // The second pass adds stored numbers to the same set that still holds the sibling
            // numbers. The check below therefore covers both sources. The contract filter is only
            // added when the bill has a contract.
            List<QFilter> qFilters = new ArrayList<>();
            Object listModelId = getModel().getValue("listmodelid", parentModelRow);
            QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
            qFilters.add(listModelFilter);
            DynamicObject contract = (DynamicObject)getModel().getValue("contract");
            if (contract != null) {
                QFilter contractIdFilter = new QFilter("contractid", "=", 
                  contract.getString("id"));
                qFilters.add(contractIdFilter);
            }
            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber", 
              qFilters.toArray(new QFilter[qFilters.size()]));
            for (DynamicObject listing : listings) {
                String listSysNum = listing.getString("sysnumber");
                if (StringUtils.isNotEmpty(listSysNum)) {
                    sysNumSet.add(listSysNum);
                }
            }
            if ((propValue != null) && (sysNumSet.contains(propValue.toString()))) {
                getView().getPageCache().put("jumpPropertyChangeEvent", "true");
                getModel().setValue("sysnum", oldValue, rowIndex, parentModelRow);
                getView().showTipNotification(String.format(
                  ResManager.loadKDString(
                  "系统编码“%1$s”已存在，自动改回原编码“%2$s”。", "ClaimTplEditPlugin_1", "pmgt-pmct-formplugin", new Object[0]), propValue, oldValue));
            }
        }
    }

    /**
     * Acts only when the parent name is cleared; a non-empty value changes nothing. It undoes what
     * closedCallBack did for an unsaved parent and turns the row back into a top-level listing.
     */
    private void changeSuperListingName(String propNewValue, int rowIndex, int curListRow) {
        if ((propNewValue == null) || (propNewValue.isEmpty())) {
            Long superListingId = (Long)getModel().getValue("superlistingid", rowIndex, 
              curListRow);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                Long newListingId = entryEntity.get(i).getLong("newlistingid");

                // Rows whose pre-generated newlistingid matches the former parent had their
                // subclaimtype locked by closedCallBack, and here that lock is lifted.
                if (newListingId.equals(superListingId)) {
                    getView().setEnable(Boolean.TRUE, i, new String[] { "subclaimtype" });
                }
            }
            DynamicObject row = (DynamicObject)entryEntity.get(rowIndex);
            String subChangeType = row.getString("subclaimtype");
            // genSysNumber returns null unless the row is of a new-listing type, so other rows end
            // with an empty system number.
            String sysNum = genSysNumber(subChangeType);
            getModel().setValue("sysnum", sysNum, rowIndex, curListRow);
            // The value 0 marks "no parent", the same value genSysNumber uses in its parent filter
            // for top-level listings.
            getModel().setValue("superlistingid", 0, rowIndex, curListRow);
            getModel().setValue("parentlisting", null, rowIndex, curListRow);
        }
    }

    /**
     * With a single tax rate, the net claim amount is derived from the with-tax amount and rounded
     * half-up (mode 4) to amount precision. For example, 1130 at 13% gives 1130 / 1.13 = 1000.00.
     * The value is written inside beginInit/endInit, so claimamount's own change handler does not
     * run, and updateView refreshes the field.
     */
    private void changeClaimOfTaxAmount(BigDecimal claimOfTaxAmount) {
        Boolean isMultiRate = (Boolean)getModel().getValue("ismultirate");
        DynamicObject taxRateObj = (DynamicObject)getModel().getValue("taxrate");
        // When no tax rate is chosen the rate is 0, so claimamount equals the with-tax amount.
        BigDecimal taxRate = taxRateObj == null ? BigDecimal.ZERO : taxRateObj.getBigDecimal("taxrate");
        int amtPrecision = getPrecision("amtprecision");

        if (!isMultiRate) {
            getModel().beginInit();
            getModel().setValue("claimamount", 
              claimOfTaxAmount.divide(BigDecimal.ONE.add(taxRate.divide(ONE_HUNDRED)), amtPrecision, 
              4));
            getModel().endInit();
            getView().updateView("claimamount");
        }
        // Runs for multi-rate bills too. There, claimamount keeps whatever value it already had,
        // and only taxamount follows.
        calculateTaxAmount(claimOfTaxAmount);
    }

    /**
     * Sets taxamount to the with-tax amount minus claimamount, for example 1130 − 1000 = 130. It
     * does so only when there is no contract, the contract is not on-list, or the bill needs no
     * settlement; otherwise changeTotalTax sets taxamount from the cards.
     */
    private void calculateTaxAmount(BigDecimal claimOfTaxAmount)
    {
        DynamicObject contract = (DynamicObject)getModel().getValue("contract");
        Boolean isNeedSettle = (Boolean)getModel().getValue("isneedsettle");
        if ((contract == null) || (!contract.getBoolean("isonlist")) || (!isNeedSettle))
            getModel().setValue("taxamount", claimOfTaxAmount.subtract((BigDecimal)getModel().getValue("claimamount")));
    }

    /**
     * Recomputes one card's totals from its sub-rows. Count-change and price-change rows
     * contribute their delta thisafteroftaxamount as the with-tax value, and the net value is
     * backed out at the row rate. New-detail rows contribute amount and oftax as they stand. Any
     * other type contributes zero.
     */
    private void summaryToCard(int curListRow)
    {
        DynamicObjectCollection cardEntries = getModel().getEntryEntity("kapianentry");
        DynamicObject cardEntry = (DynamicObject)cardEntries.get(curListRow);
        DynamicObjectCollection subEntryEntity = cardEntry.getDynamicObjectCollection("entryentity");

        BigDecimal listTotalAmount = BigDecimal.ZERO;
        BigDecimal listTotalOfTaxAmount = BigDecimal.ZERO;
        int amtPrecision = getPrecision("amtprecision");
        for (DynamicObject entity : subEntryEntity) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal ofTax = BigDecimal.ZERO;
            // A null subtaxrate here would fail the divide, so every summed sub-row needs a rate
            // value.
            BigDecimal taxRate = entity.getBigDecimal("subtaxrate").divide(ONE_HUNDRED);
            if (ContractListClaimTypeEnum.COUNT_CHANGE.getValue().equals(entity.getString("subclaimtype"))) {
                // For example, a delta of 113 at 13% gives a net of 100.00 (half-up, amount
                // precision), a with-tax value of 113 and card tax of 13.
                amount = entity.getBigDecimal("thisafteroftaxamount").divide(
                  BigDecimal.ONE.add(taxRate), amtPrecision, 
                  4);
                ofTax = entity.getBigDecimal("thisafteroftaxamount");
            } else if (ContractListClaimTypeEnum.PRICE_CHANGE.getValue().equals(entity.getString("subclaimtype"))) {
                amount = entity.getBigDecimal("thisafteroftaxamount").divide(
                  BigDecimal.ONE.add(taxRate), amtPrecision, 
                  4);
                ofTax = entity.getBigDecimal("thisafteroftaxamount");
            }
            else if (ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue().equals(entity.getString("subclaimtype"))) {
                amount = entity.getBigDecimal("amount");
                ofTax = entity.getBigDecimal("oftax");
            }
            listTotalAmount = listTotalAmount.add(amount);
            listTotalOfTaxAmount = listTotalOfTaxAmount.add(ofTax);
        }

        getModel().setValue("totalamount", listTotalAmount, curListRow);
        // Card tax is derived as with-tax minus net instead of being summed from the rows, so the
        // three card totals always reconcile.
        getModel().setValue("totaltax", listTotalOfTaxAmount.subtract(listTotalAmount), curListRow);
        getModel().setValue("totaloftaxamount", listTotalOfTaxAmount, curListRow);
        // Bill totals are rebuilt from all cards only for bills that need settlement. The order
        // matters: these setValue calls run outside beginInit, so claimoftaxamount's handler may
        // write claimamount and taxamount. The two calls that follow then overwrite those fields
        // with the card-based sums.
        if ((Boolean)getModel().getValue("isneedsettle")) {
            changeTotalOfTaxAmount(cardEntries);
            changeTotalAmount(cardEntries);
            changeTotalTax(cardEntries);
        }
    }

    /**
     * Signed sum of card tax: cmptype "(+)" adds, "(-)" subtracts, and any other value is ignored.
     * For example, (+)130 and (-)26 give 104.
     */
    private void changeTotalTax(DynamicObjectCollection cardEntry)
    {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject entry : cardEntry) {
            String capType = entry.getString("cmptype");
            BigDecimal totalOfTaxAmount = entry.getBigDecimal("totaltax");
            if ("(+)".equals(capType)) {
                total = total.add(totalOfTaxAmount);
            } else if ("(-)".equals(capType)) {
                total = total.subtract(totalOfTaxAmount);
            }
        }
        getModel().setValue("taxamount", total);
    }

    /**
     * Same signed sum as changeTotalTax, applied to the card net totals and written to
     * claimamount.
     */
    private void changeTotalAmount(DynamicObjectCollection cardEntry)
    {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject entry : cardEntry) {
            String capType = entry.getString("cmptype");
            BigDecimal totalOfTaxAmount = entry.getBigDecimal("totalamount");
            if ("(+)".equals(capType)) {
                total = total.add(totalOfTaxAmount);
            } else if ("(-)".equals(capType)) {
                total = total.subtract(totalOfTaxAmount);
            }
        }
        getModel().setValue("claimamount", total);
    }

    /**
     * Same signed sum applied to the card with-tax totals. For example, cards (+)1130 and (-)226
     * give a claimoftaxamount of 904.
     */
    private void changeTotalOfTaxAmount(DynamicObjectCollection cardEntries) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject entry : cardEntries) {
            String capType = entry.getString("cmptype");
            BigDecimal totalOfTaxAmount = entry.getBigDecimal("totaloftaxamount");
            if ("(+)".equals(capType)) {
                total = total.add(totalOfTaxAmount);
            } else if ("(-)".equals(capType)) {
                total = total.subtract(totalOfTaxAmount);
            }
        }
        getModel().setValue("claimoftaxamount", total);
    }

    /**
     * A price-change edit computes the row's delta as (new with-tax price − current oftaxprice) ×
     * beaffectedcount. For example, 10 → 12 on 50 units gives 100, and with oftax 500 the
     * after-change total is 600. A zero price clears both values instead.
     */
    private void changeAfterClaimOfTaxPrice(Object propNewValue, int rowIndex, int curListRow)
    {
        BigDecimal afterClaimOfTaxPrice = (BigDecimal)propNewValue;
        // Both outputs are zeroed outside beginInit, so their change handlers may run before the
        // card is re-summed.
        if (afterClaimOfTaxPrice.compareTo(BigDecimal.ZERO) == 0) {
            getModel().setValue("thisafteroftaxamount", BigDecimal.ZERO, rowIndex, curListRow);
            getModel().setValue("subafteroftaxamount", BigDecimal.ZERO, rowIndex, curListRow);
            getView().updateView("entryentity");
            summaryToCard(curListRow);
            return;
        }
        // From here the derived values are written between beginInit and endInit, so their own
        // change handlers are not triggered. summaryToCard runs once after the view refresh.
        getModel().beginInit();

        BigDecimal ofTaxPrice = (BigDecimal)getModel().getValue("oftaxprice", rowIndex, curListRow);
        BigDecimal beAffectedCount = (BigDecimal)getModel().getValue("beaffectedcount", rowIndex, 
          curListRow);
        BigDecimal thisAfterOftaxAmount = afterClaimOfTaxPrice.subtract(ofTaxPrice).multiply(
          beAffectedCount);
        getModel().setValue("thisafteroftaxamount", thisAfterOftaxAmount, rowIndex, 
          curListRow);

        BigDecimal ofTax = (BigDecimal)getModel().getValue("oftax", rowIndex, curListRow);
        getModel().setValue("subafteroftaxamount", 
          thisAfterOftaxAmount.add(ofTax), rowIndex, curListRow);
        getModel().endInit();
        getView().updateView("entryentity");
        summaryToCard(curListRow);
    }

    /**
     * A count-change edit computes the delta as changecount × oftaxprice and the after-change
     * total as delta + oftax. For example, 5 × 10 = 50, and with oftax 500 the result is 550. The
     * delta is read back from the model after being written.
     */
    private void changeCount(Object propNewValue, int rowIndex, int curListRow) {
        getModel().beginInit();
        BigDecimal changeCount = (BigDecimal)propNewValue;
        BigDecimal ofTaxPrice = (BigDecimal)getModel().getValue("oftaxprice", rowIndex, curListRow);
        getModel().setValue("thisafteroftaxamount", changeCount.multiply(ofTaxPrice), rowIndex, curListRow);

        BigDecimal thisAfterOfTaxAmount = (BigDecimal)getModel().getValue("thisafteroftaxamount", rowIndex, 
          curListRow);

        BigDecimal ofTax = (BigDecimal)getModel().getValue("oftax", rowIndex, curListRow);
        getModel().setValue("subafteroftaxamount", 
          thisAfterOfTaxAmount.add(ofTax), rowIndex, curListRow);
        getModel().endInit();
        getView().updateView("entryentity");
        summaryToCard(curListRow);
    }

    /**
     * In adjust mode only tax follows, as oftax − amount, because the user set both totals.
     * Otherwise oftax, tax, price and oftaxprice are derived from amount. The row rate is scaled
     * to 10 places half-up.
     */
    protected void changeAmount(Object propNewValue, int rowIndex, int curListRow) {
        BigDecimal amount = (BigDecimal)propNewValue;
        boolean isAdjustAmount = (Boolean)getModel().getValue("isadjustamount");
        if (isAdjustAmount) {
            BigDecimal oftax = (BigDecimal)getModel().getValue("oftax", rowIndex, curListRow);

            getModel().setValue("tax", oftax.subtract(amount), rowIndex, curListRow);
        } else {
            getModel().beginInit();
            DynamicObject currency = (DynamicObject)getModel().getValue("currency");
            // Price precision here comes from CurrencyHelper.getPriceAccuracy and not from
            // getPrecision.
            int pricePrecision = CurrencyHelper.getPriceAccuracy(currency);
            BigDecimal subTaxRate = 
              ((BigDecimal)getModel().getValue("subtaxrate", rowIndex, curListRow)).divide(ONE_HUNDRED, 10, 
              4);

            // For example, amount 1000 at 13% gives oftax 1130 and tax 130. With qty 4, price is
            // 250 and oftaxprice is 282.5. The products themselves are not rounded.
            BigDecimal ofTax = amount.multiply(BigDecimal.ONE.add(subTaxRate));
            getModel().setValue("oftax", ofTax, rowIndex, curListRow);
            getModel().setValue("tax", ofTax.subtract(amount), rowIndex, curListRow);
            BigDecimal qty = (BigDecimal)getModel().getValue("qty", rowIndex, curListRow);
            // Unit prices are only recomputed when qty is a non-zero number, which avoids a
            // division by zero; otherwise the prices keep their old values.
            if ((qty != null) && (qty.compareTo(BigDecimal.ZERO) != 0)) {
                BigDecimal price = amount.divide(qty, pricePrecision, 4);
                getModel().setValue("price", price, rowIndex, curListRow);
                getModel().setValue("oftaxprice", price.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, curListRow);
            }

            getModel().endInit();
            getView().updateView("entryentity");
        }
        summaryToCard(curListRow);
    }

    /**
     * The inverse of changeAmount. In adjust mode only tax follows. Otherwise amount is backed out
     * of the with-tax total, and price, tax and oftaxprice follow from it.
     */
    private void changeOfTax(Object propNewValue, int rowIndex, int curListRow) {
        BigDecimal ofTax = (BigDecimal)propNewValue;
        boolean isAdjustAmount = (Boolean)getModel().getValue("isadjustamount");
        if (isAdjustAmount) {
            BigDecimal amount = (BigDecimal)getModel().getValue("amount", rowIndex, curListRow);
            getModel().setValue("tax", ofTax.subtract(amount), rowIndex, curListRow);
        } else {
            getModel().beginInit();
            int pricePrecision = getPrecision("priceprecision");
            BigDecimal subTaxRate = 
              ((BigDecimal)getModel().getValue("subtaxrate", rowIndex, curListRow)).divide(ONE_HUNDRED);
            // The net amount is rounded half-up to the price precision from getPrecision, not to
            // amount precision. For example, 1130 at 13% gives 1000.0000.
            getModel().setValue("amount", 
              ofTax.divide(BigDecimal.ONE.add(subTaxRate), pricePrecision, 
              4), rowIndex, curListRow);
            BigDecimal amount = (BigDecimal)getModel().getValue("amount", rowIndex, curListRow);
            BigDecimal qty = (BigDecimal)getModel().getValue("qty", rowIndex, curListRow);
            if ((qty != null) && (qty.compareTo(BigDecimal.ZERO) != 0)) {
                getModel().setValue("price", amount.divide(qty, pricePrecision, 4), rowIndex, 
                  curListRow);
            }
            // Tax is recomputed as amount × rate rather than oftax − amount, so rounding of amount
            // can leave a small difference from oftax.
            getModel().setValue("tax", amount.multiply(subTaxRate), rowIndex, curListRow);
            // When qty is zero or null, oftaxprice is derived from the price already in the row.
            BigDecimal price = (BigDecimal)getModel().getValue("price", rowIndex, curListRow);
            getModel().setValue("oftaxprice", price.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, 
              curListRow);
            getModel().endInit();
            getView().updateView("entryentity");
        }
        summaryToCard(curListRow);
    }

    /**
     * Derives everything from a new with-tax unit price. Net price = oftaxprice / (1 + rate),
     * rounded half-up to price precision. Amount = price × qty, oftax = oftaxprice × qty and tax =
     * their difference. For example, 113 at 13% with qty 2 gives price 100, amount 200, oftax 226
     * and tax 26.
     */
    private void changeOfTaxPrice(Object propNewValue, int rowIndex, int curListRow) {
        int pricePrecision = getPrecision("priceprecision");
        BigDecimal ofTaxPrice = (BigDecimal)propNewValue;
        BigDecimal subTaxRate = 
          ((BigDecimal)getModel().getValue("subtaxrate", rowIndex, curListRow)).divide(ONE_HUNDRED);
        getModel().beginInit();
        BigDecimal price = ofTaxPrice.divide(BigDecimal.ONE.add(subTaxRate), pricePrecision, 
          4);
        getModel().setValue("price", price, rowIndex, curListRow);
        BigDecimal qty = (BigDecimal)getModel().getValue("qty", rowIndex, curListRow);
        BigDecimal amount = price.multiply(qty);
        getModel().setValue("amount", amount, rowIndex, curListRow);
        BigDecimal ofTax = ofTaxPrice.multiply(qty);
        getModel().setValue("oftax", ofTax, rowIndex, curListRow);
        getModel().setValue("tax", ofTax.subtract(amount), rowIndex, curListRow);
        getModel().endInit();
        summaryToCard(curListRow);
        getView().updateView("entryentity");
    }

    /**
     * Applies a new tax rate object to the row and re-derives the with-tax fields from the
     * existing net price and amount. For example, price 100 and amount 200 at 6% give oftaxprice
     * 106, oftax 212 and tax 12.
     */
    private void changeRateObj(Object propNewValue, int rowIndex, int curListRow) {
        getModel().beginInit();
        BigDecimal subTaxRate;
        if (propNewValue != null) {
            BigDecimal taxRate = ((DynamicObject)propNewValue).getBigDecimal("taxrate");
            getModel().setValue("subtaxrate", taxRate, rowIndex, curListRow);

            BigDecimal amount = (BigDecimal)getModel().getValue("amount", rowIndex, curListRow);
            subTaxRate = 
              ((BigDecimal)getModel().getValue("subtaxrate", rowIndex, curListRow)).divide(ONE_HUNDRED);
            getModel().setValue("tax", amount.multiply(subTaxRate), rowIndex, curListRow);
        } else {
            subTaxRate = BigDecimal.ZERO;
            getModel().setValue("subtaxrate", subTaxRate, rowIndex, curListRow);
        }
        BigDecimal price = (BigDecimal)getModel().getValue("price", rowIndex, curListRow);
        getModel().setValue("oftaxprice", price.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, 
          curListRow);

        BigDecimal amount = (BigDecimal)getModel().getValue("amount", rowIndex, curListRow);
        getModel().setValue("oftax", amount.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, 
          curListRow);

        getModel().endInit();
        getView().updateView("entryentity");
        summaryToCard(curListRow);
    }

    /**
     * A net price edit derives oftaxprice = price × (1 + rate), amount = qty × price, and tax and
     * oftax from that amount. No rounding is applied to these products.
     */
    private void changePrice(Object propNewValue, int rowIndex, int curListRow) {
        getModel().beginInit();
        BigDecimal price = (BigDecimal)propNewValue;
        BigDecimal subTaxRate = 
          ((BigDecimal)getModel().getValue("subtaxrate", rowIndex, curListRow)).divide(ONE_HUNDRED);
        getModel().setValue("oftaxprice", price.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, 
          curListRow);

        BigDecimal qty = (BigDecimal)getModel().getValue("qty", rowIndex, curListRow);
        getModel().setValue("amount", qty.multiply(price), rowIndex, curListRow);
        BigDecimal amount = (BigDecimal)getModel().getValue("amount", rowIndex, curListRow);
        getModel().setValue("tax", amount.multiply(subTaxRate), rowIndex, curListRow);
        getModel().setValue("oftax", amount.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, 
          curListRow);
        getModel().endInit();
        getView().updateView("entryentity");
        summaryToCard(curListRow);
    }

    /**
     * A quantity edit keeps both unit prices and re-derives the amount totals. For example, qty 3
     * × price 100 at 9% gives amount 300, tax 27 and oftax 327.
     */
    private void changeQty(int rowIndex, int curListRow) {
        // The returned precision is not used by the calculation below.
        getPrecision("amtprecision");
        getModel().beginInit();
        BigDecimal qty = (BigDecimal)getModel().getValue("qty", rowIndex, curListRow);
        BigDecimal price = (BigDecimal)getModel().getValue("price", rowIndex, curListRow);

        getModel().setValue("amount", price.multiply(qty), rowIndex, curListRow);
        BigDecimal amount = (BigDecimal)getModel().getValue("amount", rowIndex, curListRow);
        BigDecimal subTaxRate = 
          ((BigDecimal)getModel().getValue("subtaxrate", rowIndex, curListRow)).divide(ONE_HUNDRED);
        getModel().setValue("tax", amount.multiply(subTaxRate), rowIndex, curListRow);
        getModel().setValue("oftax", amount.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, 
          curListRow);
        getModel().endInit();
        getView().updateView("entryentity");
        summaryToCard(curListRow);
    }

    /**
     * A picked material is reloaded as a full bd_material record so its number, name and base unit
     * can be copied into the row. Clearing the material clears those fields too.
     */
    private void changeMaterial(Object propNewValue, int rowIndex, int curListRow) {
        if (propNewValue != null) {
            DynamicObject material = BusinessDataServiceHelper.loadSingle(
              ((DynamicObject)propNewValue).getPkValue(), "bd_material");
            getModel().setValue("materiel", material, rowIndex, curListRow);
            getModel().setValue("listnumber", material.getString("number"), rowIndex, curListRow);
            getModel().setValue("listname", material.getString("name"), rowIndex, curListRow);
            getModel().setValue("measureunit", material.getDynamicObject("baseunit"), rowIndex, 
              curListRow);
        } else {
            getModel().setValue("materiel", null, rowIndex, curListRow);
            getModel().setValue("listnumber", null, rowIndex, curListRow);
            getModel().setValue("listname", null, rowIndex, curListRow);
            getModel().setValue("measureunit", null, rowIndex, curListRow);
        }
    }

    /**
     * Fills a sub-row from the chosen stored listing: quantities, rate, prices, totals, settled
     * values and system number. A listing that is part of an unaudited settlement is refused with
     * a tip. The row then returns to the previous listing, or is emptied if there was none.
     * Choosing nothing empties the row.
     */
    private void changeList(Object propNewValue, Object propOldValue, int rowIndex, int curListRow) {
        IDataModel model = getModel();
        int amtPrecision = getPrecision("amtprecision");

        model.beginInit();
        if (propNewValue != null) {
            boolean result = validatorListing(((DynamicObject)propNewValue).getPkValue().toString());
            if (result) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s：该清单正在结算中，无法进行变更。", "ClaimTplEditPlugin_4", "pmgt-pmct-formplugin", new Object[0]), ((DynamicObject)propNewValue).get("name")));
                // With no previous listing the row is cleared and the method returns before
                // summaryToCard, so the card totals are not recomputed on this path.
                if (propOldValue == null) {
                    model.setValue("listid", null, rowIndex, curListRow);
                    model.endInit();
                    getView().updateView("entryentity");
                    return;
                }
                model.setValue("listid", ((DynamicObject)propOldValue).getPkValue(), rowIndex, 
                  curListRow);
                // The rest of the method fills the row from the previous listing, so the refused
                // listing's data never reaches the row.
                propNewValue = propOldValue;
            }
            DynamicObject conList = BusinessDataServiceHelper.loadSingle(
              ((DynamicObject)propNewValue).getPkValue(), "pmct_contractlist");
            model.setValue("listnumber", conList.getString("number"), rowIndex, curListRow);
            model.setValue("listname", conList.getString("name"), rowIndex, curListRow);
            model.setValue("materiel", conList.getDynamicObject("material"), rowIndex, curListRow);
            model.setValue("measureunit", conList.getDynamicObject("measureunit"), rowIndex, 
              curListRow);
            BigDecimal qty = conList.getBigDecimal("totalqty");
            model.setValue("qty", qty, rowIndex, curListRow);
            model.setValue("rateobj", conList.getDynamicObject("rateobj"), rowIndex, curListRow);
            BigDecimal taxRate = conList.getBigDecimal("taxrate");
            model.setValue("subtaxrate", taxRate, rowIndex, curListRow);
            BigDecimal curTaxPrice = conList.getBigDecimal("curtaxprice");
            model.setValue("oftaxprice", curTaxPrice, rowIndex, curListRow);
            DynamicObject currency = (DynamicObject)model.getValue("currency");
            // When a currency exists, its priceprecision field is used as is, even when it is 0.
            // Without a currency 10 places are used, unlike getPrecision's default of 4.
            int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
            // The net unit price is backed out of the stored with-tax price. For example, 113 at
            // 13% gives 100.
            BigDecimal price = NumberHelper.divide(curTaxPrice, BigDecimal.ONE.add(
              taxRate.divide(ONE_HUNDRED)), pricePrecision, RoundingMode.HALF_UP);
            model.setValue("price", price, rowIndex, curListRow);
            BigDecimal ofTax = conList.getBigDecimal("lstoftaxamount");
            model.setValue("oftax", ofTax, rowIndex, curListRow);
            BigDecimal amount = (BigDecimal)conList.get("latestamount");
            // When no latest net amount is stored, it is derived from the with-tax total. For
            // example, 2260 / 1.13 = 2000.00 at amount precision, half-up.
            if ((amount == null) || (amount.compareTo(BigDecimal.ZERO) == 0)) {
                amount = ofTax.divide(BigDecimal.ONE.add(taxRate.divide(ONE_HUNDRED)), amtPrecision, 
                  4);
            }
            model.setValue("amount", amount, rowIndex, curListRow);
            model.setValue("tax", ofTax.subtract(amount), rowIndex, curListRow);
            BigDecimal settledCount = conList.getBigDecimal("lstsettleqty");
            model.setValue("settledcount", settledCount, rowIndex, curListRow);
            model.setValue("settledoftaxamount", conList.get("lstsettleoftaxamount"), rowIndex, 
              curListRow);
            model.setValue("settledtaxamt", conList.get("lstsettletaxamt"), rowIndex, curListRow);
            String subClaimType = (String)model.getValue("subclaimtype", rowIndex, curListRow);
            // Only price-change rows get an affected count, equal to the quantity not yet settled.
            // For example, 100 − 40 = 60.
            if (ContractListClaimTypeEnum.PRICE_CHANGE.getValue().equals(subClaimType)) {
                model.setValue("beaffectedcount", qty.subtract(settledCount), rowIndex, 
                  curListRow);
            }
            model.setValue("sysnum", conList.getString("sysnumber"), rowIndex, curListRow);
        } else {
            cleanSubEntry(rowIndex, curListRow);
        }
        model.endInit();
        getView().updateView("entryentity");
        summaryToCard(curListRow);
    }

    // Returns true when the listing is contained in an unaudited settlement of its contract
    private boolean validatorListing(String listEntryId) {
        boolean result = false;
        // Income claim bills (pmct_inclaimbill) look in income settlements; every other bill type
        // looks in outgoing settlements.
        String formBillId = getModel().getDataEntityType().getName();
        String contractSettleFromId = formBillId.equals("pmct_inclaimbill") ? "pmct_incontract_settle" : 
          "pmct_outcontract_settle";
        if (StringUtils.isNotEmpty(listEntryId)) {
            DynamicObject listing = BusinessDataServiceHelper.loadSingle(listEntryId, "pmct_contractlist");
            String contractId = listing.getString("contractid");
            String listingModelId = listing.getString("listingmodel_id");
            // Only settlements of the listing's contract whose billstatus is not CHECKED are
            // considered.
            QFilter contFilter = new QFilter("contract", "=", Long.valueOf(Long.parseLong(contractId))).and(
              "billstatus", "!=", StatusEnum.CHECKED.getValue());
            DynamicObject[] contractSettles = BusinessDataServiceHelper.load(contractSettleFromId, "id", 
              new QFilter[] { contFilter });
            if ((null != contractSettles) && (contractSettles.length > 0)) {
                for (DynamicObject contractSettle : contractSettles) {
                    // Each hit is reloaded in full because the query above fetched only the id
                    // field, and the entries are needed.
                    contractSettle = BusinessDataServiceHelper.loadSingle(contractSettle.getPkValue(), 
                      contractSettleFromId);
                    DynamicObjectCollection listModelEntry = contractSettle.getDynamicObjectCollection("listmodelentry");
                    // Only the first model entry for the listing's listing model is searched. A
                    // listing in a later entry for the same model would not be found.
                    DynamicObject modelEntry = (DynamicObject)listModelEntry.stream().filter(entry -> 
                      listingModelId.equals(entry.getString("listmodelid"))).findFirst().orElse(null);
                    if (null != modelEntry) {
                        DynamicObjectCollection listEntry = modelEntry.getDynamicObjectCollection("listentry");
                        if ((null != listEntry) && (!listEntry.isEmpty())) {
                            boolean present = listEntry.stream().anyMatch(
                              entry -> listEntryId.equals(entry.getDynamicObject("listing")
                              .getPkValue()
                              .toString()));
                            if (present) {
                                result = true;
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Nulls every value field of the sub-row. listid, subclaimtype, newlistingid, superlistingid
     * and parentlisting are kept, so callers decide on those themselves.
     */
    private void cleanSubEntry(int rowIndex, int curListRow) {
        IDataModel model = getModel();
        model.setValue("listnumber", null, rowIndex, curListRow);
        model.setValue("listname", null, rowIndex, curListRow);
        model.setValue("materiel", null, rowIndex, curListRow);
        model.setValue("measureunit", null, rowIndex, curListRow);
        model.setValue("qty", null, rowIndex, curListRow);
        model.setValue("price", null, rowIndex, curListRow);
        model.setValue("amount", null, rowIndex, curListRow);
        model.setValue("rateobj", null, rowIndex, curListRow);
        model.setValue("subtaxrate", null, rowIndex, curListRow);
        model.setValue("tax", null, rowIndex, curListRow);
        model.setValue("oftaxprice", null, rowIndex, curListRow);
        model.setValue("oftax", null, rowIndex, curListRow);
        model.setValue("settledcount", null, rowIndex, curListRow);
        model.setValue("settledoftaxamount", null, rowIndex, curListRow);
        model.setValue("settledtaxamt", null, rowIndex, curListRow);
        model.setValue("beaffectedcount", null, rowIndex, curListRow);
        model.setValue("changecount", null, rowIndex, curListRow);
        model.setValue("thisafteroftaxamount", null, rowIndex, curListRow);
        model.setValue("subafteroftaxamount", null, rowIndex, curListRow);
        model.setValue("remark", null, rowIndex, curListRow);
        model.setValue("sysnum", null, rowIndex, curListRow);
    }

    /**
     * A change of row type starts the row over by clearing its values and listing. It then presets
     * the tax rate for new-detail rows on single-rate bills and gives new-listing rows an id and a
     * system number.
     */
    private void changeSubClaimType(Object propNewValue, int rowIndex, int curListRow) {
        IDataModel model = getModel();
        cleanSubEntry(rowIndex, curListRow);
        // This write happens outside beginInit, so changeList can run for the cleared listing and
        // re-sum the card.
        model.setValue("listid", null, rowIndex, curListRow);

        Boolean isMultiRate = (Boolean)model.getValue("ismultirate");
        if ((ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue().equals(propNewValue)) && (!isMultiRate)) {
            DynamicObject contract = (DynamicObject)model.getValue("contract");
            if (contract != null) {
                DynamicObject rateObj = contract.getDynamicObject("lsttaxrate");
                if (rateObj != null) {
                    // The rate is reloaded from bd_taxrate because the contract's reference may
                    // not carry the taxrate field that is copied to subtaxrate.
                    rateObj = BusinessDataServiceHelper.loadSingle(rateObj.getPkValue(), "bd_taxrate");
                    model.setValue("rateobj", rateObj, rowIndex, curListRow);
                    model.setValue("subtaxrate", rateObj.getBigDecimal("taxrate"), rowIndex, 
                      curListRow);
                }
            }
        } else {
            model.setValue("rateobj", null, rowIndex, curListRow);
            model.setValue("subtaxrate", null, rowIndex, curListRow);
        }

        if ((ContractListClaimTypeEnum.NEW_NON_DETAIL_LIST.getValue().equals(propNewValue)) || 
          (ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue().equals(propNewValue))) {
            // The id is taken from the pmct_contractlist id sequence before saving. Other rows can
            // then reference this row as a parent through superlistingid, and the list picker can
            // return it.
            ORM orm = ORM.create();
            MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_contractlist");
            long genLongId = orm.genLongId(dt);
            model.setValue("newlistingid", Long.valueOf(genLongId), rowIndex, curListRow);
            // The old number is cleared first, so genSysNumber's exclusion list, built from the
            // entered numbers, does not keep this row's stale value.
            model.setValue("sysnum", null, rowIndex, curListRow);
            String sysNum = genSysNumber(propNewValue.toString());
            model.setValue("sysnum", sysNum, rowIndex, curListRow);
        } else {
            model.setValue("sysnum", null, rowIndex, curListRow);
        }
    }

    /**
     * For new-listing types, passes two sets to ContractListHelper.genSysNumberRule: the numbers
     * on the new-listing sub-rows, and the top-level stored listings (parent = 0) of the current
     * card's listing model and contract. Any other type yields null.
     */
    private String genSysNumber(String type) {
        String sysNum = null;
        if ((StringUtils.equals(type, ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue())) || 
          (StringUtils.equals(type, ContractListClaimTypeEnum.NEW_NON_DETAIL_LIST.getValue())))
        {
            DynamicObjectCollection subEntryEntity = getModel().getEntryEntity("entryentity");
            List<String> excludeSysNum = new ArrayList<>();
            for (DynamicObject listEntryObj : subEntryEntity)
            {
                String subChangeType = listEntryObj.getString("subclaimtype");
                if ((!StringUtils.equals(subChangeType, 
                  ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue())) && 
                  (!StringUtils.equals(subChangeType, 
                  ContractListClaimTypeEnum.NEW_NON_DETAIL_LIST.getValue())))
                    continue;
                String entrySysNum = listEntryObj.getString("sysnum");
                excludeSysNum.add(entrySysNum);
            }

            List<QFilter> qFilters = new ArrayList<>();
            // The card row here comes from the entry's focused row and not from the curListRow
            // page cache.
            int parentRowIndex = getModel().getEntryCurrentRowIndex("kapianentry");
            Object listModelId = getModel().getValue("listmodelid", parentRowIndex);
            QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
            qFilters.add(listModelFilter);
            DynamicObject contract = (DynamicObject)getModel().getValue("contract");
            if (contract != null) {
                QFilter contractIdFilter = new QFilter("contractid", "=", 
                  contract.getString("id"));
                qFilters.add(contractIdFilter);
            }

            QFilter parentFilter = new QFilter("parent", "=", Integer.valueOf(0));
            qFilters.add(parentFilter);
            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber", 
              qFilters.toArray(new QFilter[qFilters.size()]));

            sysNum = ContractListHelper.genSysNumberRule(listings, excludeSysNum);
        }
        return sysNum;
    }

    /**
     * Opens the parent-listing picker when the superlistingname button is clicked; other controls
     * only get the base class handling.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        if (key.equals("superlistingname"))
            showSuperListingList();
    }

    /**
     * Opens a single-select list of non-leaf listings (isleaf = NO) for the current card's listing
     * model and contract. It also passes the current card's listmodelid and registers a close
     * callback that closedCallBack handles under the action id superlistingcallback.
     */
    private void showSuperListingList()
    {
        ListShowParameter lsp = 
          ShowFormHelper.createShowListForm(LISTINGFORMID, 
          true, 
          3, 
          true);
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        addContractAndListModelFilter(qFilters);
        lsp.setBillFormId(LISTINGFORMID);
        lsp.setMultiSelect(false);
        ArrayList<DynamicObject> listingList = new ArrayList<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        MainEntityType dt = EntityMetadataCache.getDataEntityType(LISTINGFORMID);
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // Listings added in other rows of this bill are passed to the list form as extra candidates
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i != rowIndex) {
                DynamicObject entry = (DynamicObject)entryEntity.get(i);
                // Only rows whose subclaimtype equals the literal "3" are offered. Each one uses
                // its pre-generated newlistingid as id, so picking it returns an id that
                // closedCallBack will not find in storage.
                if (StringUtils.equals("3", entry.getString("subclaimtype"))) {
                    DynamicObject listing = new DynamicObject(dt);
                    listing.set("id", entry.get("newlistingid"));
                    listing.set("parent_id", entry.get("superlistingid"));
                    listing.set("number", entry.get("listnumber"));
                    listing.set("name", entry.get("listname"));
                    listing.set("desc", entry.get("remark"));
                    DynamicObject material = entry.getDynamicObject("materiel");
                    if (material != null) {
                        listing.set("material", material);
                    }
                    listingList.add(listing);
                }
            }
        }
        qFilters.add(new QFilter("isleaf", "=", DefaultEnum.NO.getValue()));
        lsp.setCustomParam("addlisting", 
          DynamicObjectSerializeUtil.serialize(listingList.toArray(new DynamicObject[listingList.size()]), dt));

        int index = getModel().getEntryCurrentRowIndex("kapianentry");
        Object listModelId = getModel().getValue("listmodelid", index);
        lsp.setCustomParam("listmodelid", listModelId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "superlistingcallback");
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    /**
     * Adds the focused card row's listing model filter and, when the bill has a contract, a
     * contract id filter. The F7 and the parent picker share this filter so they show the same
     * listing scope.
     */
    private void addContractAndListModelFilter(List<QFilter> qFilters) {
        int rowIndex = getModel().getEntryCurrentRowIndex("kapianentry");
        Object listModelId = getModel().getValue("listmodelid", rowIndex);
        qFilters.add(new QFilter("listingmodel", "=", listModelId));
        DynamicObject contract = (DynamicObject)getModel().getValue("contract");
        if (contract != null)
            qFilters.add(
              new QFilter("contractid", "=", contract.getPkValue().toString()));
    }

    public void beforeF7Select(BeforeF7SelectEvent beforef7selectevent)
    {
        String name = beforef7selectevent.getProperty().getName();
        if (name.equals("listid"))
            beforeListingSelect(beforef7selectevent);
    }

    /**
     * After a sub-row delete, the current card is re-summed. A new sub-row inherits the bill's
     * budget item, which is then locked on that row.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("deleteentry".equals(operateKey))
            summaryToCard(Integer.parseInt(getPageCache().get("curListRow")));
        else if (StringUtils.equals("newentry", operateKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            Object budgetitem = getModel().getValue("budgetitem");
            if (budgetitem != null) {
                getModel().setValue("listingbudgetitem", ((DynamicObject)budgetitem).getPkValue(), rowIndex);
                getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "listingbudgetitem" });
            }
        }
    }

    /**
     * The listing F7 shows only listings in the card's scope that are not yet chosen on another
     * sub-row, so one listing cannot be claimed twice.
     */
    private void beforeListingSelect(BeforeF7SelectEvent beforef7selectevent) {
        ListShowParameter lsp = (ListShowParameter)beforef7selectevent.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        addContractAndListModelFilter(qFilters);

        List<Object> selectedListId = new ArrayList<>(10);
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntities) {
            if (entry.getDynamicObject("listid") != null) {
                selectedListId.add(entry.getDynamicObject("listid").getPkValue());
            }
        }
        QFilter selectedFilter = new QFilter("id", "not in", selectedListId);
        qFilters.add(selectedFilter);
    }

    /**
     * Applies a picked parent listing to the focused sub-row. A stored parent yields a child
     * number under the parent's stored number, and the row also gets parentlisting and the
     * parent's name. An unsaved parent (another row's newlistingid) leaves parentlisting empty,
     * takes its name from that row, and locks that row's type.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object pkValue;
        if ("superlistingcallback".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if ((returnData != null) && (!returnData.isEmpty())) {
                int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                pkValue = returnData.get(0).getPrimaryKeyValue();
                // superlistingid is written before genSysNum runs, so in the unsaved-parent case
                // this row already counts among the parent's children. Its current number
                // therefore cannot be returned again.
                getModel().setValue("superlistingid", pkValue, rowIndex);
                boolean isExist = QueryServiceHelper.exists(LISTINGFORMID, pkValue);
                String sysNum = null;
                if (isExist) {
                    sysNum = genSysNum(pkValue, isExist);
                    getModel().setValue("sysnum", sysNum, rowIndex);
                    getModel().setValue("parentlisting", pkValue, rowIndex);
                    DynamicObject listModel = BusinessDataServiceHelper.loadSingle(pkValue, LISTINGFORMID);
                    getModel().setValue("superlistingname", listModel.getLocaleString("name"), rowIndex);
                } else {
                    getModel().setValue("parentlisting", null, rowIndex);
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    for (int i = 0; i < entryEntity.size(); i++) {
                        long newListingId = entryEntity.get(i).getLong("newlistingid");
                        if (newListingId == Long.parseLong(pkValue.toString())) {
                            getModel().setValue("superlistingname", entryEntity.get(i).getString("listname"), rowIndex);
                            // The parent row's type stays locked while it has children;
                            // changeSuperListingName unlocks it when the link is cleared.
                            getView().setEnable(Boolean.FALSE, i, new String[] { "subclaimtype" });
                        }
                    }
                    sysNum = genSysNum(pkValue, isExist);
                    getModel().setValue("sysnum", sysNum, rowIndex);
                }
            }
        }
    }

    // Builds a child system number "<parent>.NNN" that is not used yet by stored or entered listings
    public String genSysNum(Object pkValue, boolean isExist)
    {
        // Candidates are numbered from .001 upward with three-digit padding via %03d, and counts
        // above 999 simply get wider.
        int count = 0;
        String sysNum = null;
        if (isExist) {
            DynamicObjectCollection subEntryEntity = getModel().getEntryEntity("entryentity");
            List<String> excludeSysNum = new ArrayList<>();
            for (DynamicObject listEntryObj : subEntryEntity)
            {
                String subChangeType = listEntryObj.getString("subclaimtype");
                if ((!StringUtils.equals(subChangeType, 
                  ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue())) && 
                  (!StringUtils.equals(subChangeType, 
                  ContractListClaimTypeEnum.NEW_NON_DETAIL_LIST.getValue())))
                    continue;
                String entrySysNum = listEntryObj.getString("sysnum");
                excludeSysNum.add(entrySysNum);
            }

            List<QFilter> qFilters = new ArrayList<>();
            int parentRowIndex = getModel().getEntryCurrentRowIndex("kapianentry");
            Object listModelId = getModel().getValue("listmodelid", parentRowIndex);
            QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
            qFilters.add(listModelFilter);
            DynamicObject contract = (DynamicObject)getModel().getValue("contract");
            if (contract != null) {
                QFilter contractIdFilter = new QFilter("contractid", "=", 
                  contract.getString("id"));
                qFilters.add(contractIdFilter);
            }

            // For a stored parent, the existing children are the stored listings with that parent,
            // within the card's listing model and contract.
            QFilter parentFilter = new QFilter("parent", "=", pkValue);
            qFilters.add(parentFilter);
            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber", 
              qFilters.toArray(new QFilter[qFilters.size()]));

            DynamicObject parentListing = BusinessDataServiceHelper.loadSingle(pkValue, 
              "pmct_contractlist");
            String parentSysNum = parentListing.getString("sysnumber");
            sysNum = String.format("%s.%03d", parentSysNum, ++count);
            if (listings.length > 0) {
                for (DynamicObject listing : listings) {
                    String curSysNum = listing.getString("sysnumber");

                    // Each stored child pushes the candidate past its own number. For example,
                    // with parent "01" and children "01.001" then "01.002", the candidate moves to
                    // "01.003". Numbers entered in the bill then push it further, for example to
                    // "01.004".
                    while (StringUtils.equals(curSysNum, sysNum))
                        sysNum = String.format("%s.%03d", parentSysNum, ++count);
                }
            }

            while (excludeSysNum.contains(sysNum))
                sysNum = String.format("%s.%03d", parentSysNum, ++count);
        }
        else {
            // For an unsaved parent, the base number is taken from the row whose newlistingid
            // matches. The numbers of the rows already pointing at that parent are skipped. For
            // example, with parent "02" and a child "02.001", the result is "02.002". If no row
            // matches, the result is null.
            List<String> excludeSysNum = new ArrayList<>();
            String parentSysNum = null;
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entryEntity) {
                long listingId = entry.getLong("newlistingid");
                if (listingId == Long.parseLong(pkValue.toString())) {
                    parentSysNum = entry.getString("sysnum");
                    sysNum = String.format("%s.%03d", parentSysNum, ++count);
                }

                long superListingId = entry.getLong("superlistingid");
                if (superListingId == Long.parseLong(pkValue.toString())) {
                    String entrySysNum = entry.getString("sysnum");
                    excludeSysNum.add(entrySysNum);
                }
            }
            while ((sysNum != null) && (excludeSysNum.contains(sysNum)))
                sysNum = String.format("%s.%03d", parentSysNum, ++count);
        }
        return sysNum;
    }

    /**
     * Only clicks on card rows update the cached card index; clicks on sub-rows leave it alone.
     */
    public void entryRowClick(RowClickEvent evt)
    {
        RowClickEventListener.super.entryRowClick(evt);
        Control control = (Control)evt.getSource();
        if (StringUtils.equals("kapianentry", control.getKey())) {
            int curListRow = evt.getRow();
            getPageCache().put("curListRow", String.valueOf(curListRow));
        }
    }

    /**
     * Blocks unaudit when the bill's contract is in a status listed here, and shows the status
     * name in a tip.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("unaudit")) {
            DynamicObject contractf7 = getModel().getDataEntity().getDynamicObject("contract");
            // The contract is reloaded as pmct_contracttpl to read its contractstatus, and the
            // status number is compared with the list below.
            contractf7 = 
              BusinessDataServiceHelper.loadSingle(contractf7.getPkValue(), 
              "pmct_contracttpl");
            DynamicObject contStatus = contractf7.getDynamicObject("contractstatus");
            // The list holds only the closed status value, so unaudit is blocked only for closed
            // contracts.
            List<String> statusNums = Stream.of(ContractStatusEnum.CLOSED.getValue()).collect(Collectors.toList());
            if (statusNums.contains(contStatus.getString("number"))) {
                String tip = 
                  String.format(ResManager.loadKDString("合同状态为%s，无法反审核。", "ClaimTplEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]), contStatus.getString("name"));
                getView().showTipNotification(tip);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * True only when paydirection equals the OUT value; any other or empty direction counts as not
     * outgoing.
     */
    private boolean isOutContract() {
        String payDirection = getModel().getDataEntity().getString("paydirection");
        return StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue());
    }

    /**
     * Returns amount precision for "amtprecision" and price precision for any other argument. A
     * missing currency, or a stored value of 0, falls back to 2 for amounts and 4 for prices. For
     * example, a currency with amtprecision 0 yields 2.
     */
    private int getPrecision(String precision) {
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        if (StringUtils.equals(precision, "amtprecision")) {
            if ((currency == null) || (currency.getInt("amtprecision") == 0)) {
                return 2;
            }
            return currency.getInt("amtprecision");
        }

        if ((currency == null) || (currency.getInt("priceprecision") == 0)) {
            return 4;
        }
        return currency.getInt("priceprecision");
    }
}
