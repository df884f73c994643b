package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Fund planning of the contract-plan rows of one pay direction. The fields of a direction share its prefix ("in" or
 * "out"): entry {prefix}contractplanentity with {prefix}contract, {prefix}contracttype, {prefix}partner,
 * {prefix}currency, the contract's amounts {prefix}contractamt, {prefix}invoiceamt, {prefix}settleamt,
 * {prefix}realamt and the plan {prefix}periodplanamt / {prefix}periodplanamtstd; the non-contract rows
 * {prefix}noncontractplanentity with non{prefix}periodplanamtstd.
 */
public abstract class AbstractContractFundPlanningService implements IContractFundPlanningService {

    /**
     * The monthly fund plan form, whose entry row type getReturnData and monthlyEntryType use.
     */
    static final String MONTHLY_FUND_PLAN = "pmct_monthlyfundplan";
    /**
     * Scale used when a plan row has no currency, giving cents such as 33.33.
     */
    private static final int DEFAULT_PRECISION = 2;

    protected final PayDirectionEnum direction;
    protected final String prefix;

    protected AbstractContractFundPlanningService(PayDirectionEnum direction) {
        this.direction = direction;
        // The direction's value doubles as the field prefix, so "in" gives incontract, incurrency
        // and so on.
        this.prefix = direction.getValue();
    }

    protected String entryKey() {
        return this.prefix + "contractplanentity";
    }

    /** The caption of the partner dimension (customer or supplier). */
    protected abstract String partnerCaption();

    /** The sub-entry of a contract row holding the contract's income or pay items. */
    protected abstract String itemEntryKey();

    /** Adds the contract's income or pay items to the sub-entry rows. */
    protected abstract void loadItems(DynamicObject contract, DynamicObjectCollection items);

    /**
     * The combo values are entry field keys, so dimension2EntryProp can hand the chosen value
     * straight on as a field name.
     */
    @Override
    public List<ComboItem> initStaticDimensions() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("合同", "ContractFundPlanningService_0",
                "pmgt-pmct-business")), this.prefix + "contract"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("合同类型", "ContractFundPlanningService_1",
                "pmgt-pmct-business")), this.prefix + "contracttype"));
        items.add(new ComboItem(new LocaleString(this.partnerCaption()), this.prefix + "partner"));
        return items;
    }

    @Override
    public BigDecimal calculatePeriodPlanAmt(IDataModel model) {
        // Std amounts are summed, so rows in different currencies add up in one currency. Zero
        // when the entry has no rows.
        return sum(model.getEntryEntity(this.entryKey()), this.prefix + "periodplanamtstd");
    }

    @Override
    public BigDecimal calculateNonContractPeriodPlanAmt(IDataModel model) {
        return sum(model.getEntryEntity(this.prefix + "noncontractplanentity"), "non" + this.prefix + "periodplanamtstd");
    }

    /**
     * The chosen dimension's entry field; blank when the dimension is not one of this direction's or a row has no
     * value for it.
     */
    @Override
    public String dimension2EntryProp(IDataModel model) {
        Object dimension = model.getValue("dimension");
        // A null or foreign dimension matches no combo value and gives "".
        boolean known = this.initStaticDimensions().stream().anyMatch(item -> item.getValue().equals(dimension));
        // One row without a value blanks the whole dimension, not just that row.
        if (!known || model.getEntryEntity(this.entryKey()).stream().anyMatch(row -> isEmpty(row.get((String) dimension)))) {
            return "";
        }
        return (String) dimension;
    }

    /** The std plan amounts summed per value of the field, largest first, each named by the value's name. */
    @Override
    public List<ItemValue> getChartData(IDataModel model, String entryProp) {
        Map<Object, String> names = new LinkedHashMap<>();
        Map<Object, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : model.getEntryEntity(this.entryKey())) {
            Object value = row.get(entryProp);
            // Grouping is by primary key, so two loaded copies of the same record fall into one
            // slice.
            Object key = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            // The first row seen names the slice.
            names.putIfAbsent(key, nameOf(value));
            amounts.merge(key, amount(row, this.prefix + "periodplanamtstd"), BigDecimal::add);
        }
        List<ItemValue> items = new ArrayList<>();
        // The sort is stable, so equal totals keep the order in which their values first appear.
        amounts.entrySet().stream().sorted(Map.Entry.<Object, BigDecimal>comparingByValue().reversed())
                .forEach(entry -> items.add(new ItemValue(names.get(entry.getKey()), entry.getValue())));
        return items;
    }

    /**
     * Spreads the target over the rows in proportion to their basis: radiofield set, invoiced but not yet received
     * or paid (invoice − real); radiofield1 set, settled but not received or paid (settle − real); neither, the
     * contract amount not received or paid (contract − real). A negative basis counts as none; when no row has any,
     * the target is spread evenly. Amounts are rounded to the row currency's precision, the last row taking the
     * remainder; the std amount equals the amount, the row currency being the plan currency.
     */
    @Override
    public void doFundPlanning(BigDecimal target, int[] rows, IDataModel model) {
        // A null target or no selected rows leaves every row as it was.
        if (target == null || rows == null || rows.length == 0) {
            return;
        }
        // When both radio fields are set, radiofield wins and the invoice amount is the basis.
        String basisKey = Boolean.TRUE.equals(model.getValue("radiofield")) ? "invoiceamt"
                : Boolean.TRUE.equals(model.getValue("radiofield1")) ? "settleamt" : "contractamt";
        List<DynamicObject> planRows = new ArrayList<>();
        List<BigDecimal> bases = new ArrayList<>();
        for (int row : rows) {
            DynamicObject planRow = model.getEntryRowEntity(this.entryKey(), row);
            planRows.add(planRow);
            // Clamped at zero: invoice 80 with 100 already received or paid gives a basis of 0,
            // not -20.
            bases.add(amount(planRow, this.prefix + basisKey).subtract(amount(planRow, this.prefix + "realamt")).max(BigDecimal.ZERO));
        }
        BigDecimal total = bases.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // Every basis is zero, so each row gets weight 1. For example, three rows share a target
        // evenly.
        if (total.signum() == 0) {
            bases.replaceAll(basis -> BigDecimal.ONE);
            total = BigDecimal.valueOf(bases.size());
        }
        BigDecimal spread = BigDecimal.ZERO;
        for (int i = 0; i < planRows.size(); i++) {
            DynamicObject planRow = planRows.get(i);
            // The last row takes the remainder, so the rows always add up to the target exactly.
            // For example, 100 over three even rows gives 33.33, 33.33, 34.34 is not possible: the
            // last row gets 100 − 66.66 = 33.34. That remainder is not rounded again.
            BigDecimal amount = i == planRows.size() - 1 ? target.subtract(spread)
                    : target.multiply(bases.get(i)).divide(total, precision(planRow.getDynamicObject(this.prefix + "currency")),
                    RoundingMode.HALF_UP);
            spread = spread.add(amount);
            planRow.set(this.prefix + "periodplanamt", amount);
            planRow.set(this.prefix + "periodplanamtstd", amount);
        }
    }

    /**
     * A multi-select list of the direction's contracts that are audited and running or closed, of the form's org and
     * project when set.
     */
    @Override
    public ListShowParameter showContractListView(IFormView view, IDataModel model, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        // A standard list lookup over the direction's contract F7 bill form
        // pmct_{prefix}contractf7.
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("pmct_" + this.prefix + "contractf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // Audited and running or closed only. Approved contracts are not offered here, unlike
        // ContractSelectSupport.
        filters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filters.add(new QFilter("contractstatus.number", "in",
                Arrays.asList(ContractStatusEnum.RUNNING.getValue(), ContractStatusEnum.CLOSED.getValue())));
        filters.add(new QFilter("paydirection", "=", this.direction.getValue()));
        // Org and project narrow the list only when the form has them set.
        for (String key : new String[]{"org", "project"}) {
            DynamicObject value = (DynamicObject) model.getValue(key);
            if (value != null) {
                filters.add(new QFilter(key, "=", value.getPkValue()));
            }
        }
        return parameter;
    }

    @Override
    public String getReturnData(IDataModel model) {
        // Serialized with the monthly fund plan's entry type, so the receiving form can
        // deserialize the rows into its own entry.
        return DynamicObjectSerializeUtil.serialize(model.getEntryEntity(this.entryKey()).toArray(), monthlyEntryType(this.entryKey()));
    }

    /** Replaces the items under the contract row with those of its contract. */
    @Override
    public void loadPayItemEntry(IFormView view, int row) {
        DynamicObject planRow = view.getModel().getEntryRowEntity(this.entryKey(), row);
        if (planRow != null) {
            DynamicObjectCollection items = planRow.getDynamicObjectCollection(this.itemEntryKey());
            // Cleared first, so loading the same row again does not duplicate items.
            items.clear();
            // With no contract on the row, the income loader adds nothing and the sub-entry stays
            // empty.
            this.loadItems(planRow.getDynamicObject(this.prefix + "contract"), items);
            // Redraws the sub-entry grid, which the data change alone does not show.
            view.updateView(this.itemEntryKey());
        }
    }

    /** The row type of an entry of the monthly fund plan, in which the rows travel between the forms. */
    static DynamicObjectType monthlyEntryType(String entryKey) {
        // A throwaway object of the monthly plan, built only to reach the entry's row type.
        return new DynamicObject(EntityMetadataCache.getDataEntityType(MONTHLY_FUND_PLAN))
                .getDynamicObjectCollection(entryKey).getDynamicObjectType();
    }

    static BigDecimal amount(DynamicObject row, String key) {
        BigDecimal value = row.getBigDecimal(key);
        // A missing amount counts as zero in every sum and basis.
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String key) {
        BigDecimal total = BigDecimal.ZERO;
        // A null collection sums to zero.
        for (DynamicObject row : rows == null ? new DynamicObjectCollection() : rows) {
            total = total.add(amount(row, key));
        }
        return total;
    }

    private static int precision(DynamicObject currency) {
        return currency == null ? DEFAULT_PRECISION : currency.getInt("amtprecision");
    }

    private static boolean isEmpty(Object value) {
        // Whitespace-only text counts as empty.
        return value == null || value.toString().trim().isEmpty();
    }

    /** A basedata value's name (a bill's billname or billno), else the value as text. */
    private static String nameOf(Object value) {
        if (!(value instanceof DynamicObject)) {
            return String.valueOf(value);
        }
        DynamicObject object = (DynamicObject) value;
        // Keys are tried in this order; the primary key is the last resort.
        for (String key : new String[]{"name", "billname", "billno", "number"}) {
            // Only properties the type declares are read.
            if (object.getDynamicObjectType().getProperty(key) != null && !isEmpty(object.get(key))) {
                return object.getString(key);
            }
        }
        return String.valueOf(object.getPkValue());
    }
}
