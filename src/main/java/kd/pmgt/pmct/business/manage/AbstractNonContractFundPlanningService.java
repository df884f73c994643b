package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * The non-contract plan rows of one pay direction; the subclasses name the entry and its fields.
 */
public abstract class AbstractNonContractFundPlanningService implements INonContractFundPlanningService {

    /** The bill's standard currency. */
    protected static final String BILL_CURRENCY = "currency";

    /**
     * Key of the non-contract entry whose focused row the methods work on.
     */
    protected abstract String getEntryKey();

    protected abstract String getCurrencyKey();

    protected abstract String getExRateTableKey();

    protected abstract String getExchangeDateKey();

    protected abstract String getPeriodPlanAmtKey();

    /**
     * The focused row gets the bill currency, the default exchange-rate table and today as exchange date. The values
     * are set without change events: the caller refreshes the three cells itself.
     */
    @Override
    public void setDefaultExchangeFields(IDataModel model) {
        int row = model.getEntryCurrentRowIndex(this.getEntryKey());
        // No focused row, so nothing is set.
        if (row < 0) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue(BILL_CURRENCY);
        Long exRateTableId = BaseDataServiceHelper.getDefaultExRateTableId();
        // Midnight of today in the server's zone, so the exchange date carries no time of day.
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        // The values are set inside init, and the finally block always ends it, even when a
        // setValue throws.
        model.beginInit();
        try {
            model.setValue(this.getCurrencyKey(), currency, row);
            model.setValue(this.getExRateTableKey(), exRateTableId, row);
            model.setValue(this.getExchangeDateKey(), today, row);
        } finally {
            model.endInit();
        }
    }

    /**
     * The focused row's plan amount in the bill currency: amount × the rate from the row currency to the bill
     * currency in the row's rate table on its exchange date (1 for the same currency), rounded half up to the bill
     * currency's amount precision. Zero when there is no row, no currency on either side or no rate in force.
     */
    @Override
    public BigDecimal calculateNonPeriodPlanAmtStd(IDataModel model) {
        int row = model.getEntryCurrentRowIndex(this.getEntryKey());
        DynamicObject rowEntity = model.getEntryRowEntity(this.getEntryKey(), row);
        DynamicObject stdCurrency = (DynamicObject) model.getValue(BILL_CURRENCY);
        if (rowEntity == null || stdCurrency == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject currency = rowEntity.getDynamicObject(this.getCurrencyKey());
        DynamicObject exRateTable = rowEntity.getDynamicObject(this.getExRateTableKey());
        BigDecimal amount = rowEntity.getBigDecimal(this.getPeriodPlanAmtKey());
        if (currency == null || amount == null) {
            return BigDecimal.ZERO;
        }
        // A row without a rate table passes null for the table. Primary keys may be numbers or
        // text; toLong takes both.
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(
                exRateTable == null ? null : toLong(exRateTable.getPkValue()),
                toLong(currency.getPkValue()), toLong(stdCurrency.getPkValue()),
                rowEntity.getDate(this.getExchangeDateKey()));
        if (rate == null) {
            return BigDecimal.ZERO;
        }
        // The scale is that of the bill currency, not the row's. For example, 100.555 at rate 1
        // and precision 2 gives 100.56.
        return amount.multiply(rate).setScale(stdCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * Adds the imported rows (serialized with the entry's type) to the end of the entry, as new rows; returns the
     * entry's rows for the model's entry cache.
     */
    @Override
    public DynamicObjectCollection setImportData(IDataModel model, String data) {
        DynamicObjectCollection rows = model.getEntryEntity(this.getEntryKey());
        for (Object item : DynamicObjectSerializeUtil.deserialize(data, rows.getDynamicObjectType())) {
            DynamicObject row = (DynamicObject) item;
            // Id 0 makes each imported row a new row, not one that takes over a saved row's id.
            row.set("id", 0L);
            rows.add(row);
        }
        return rows;
    }

    private static Long toLong(Object pk) {
        // Handles keys held as Number or as their decimal text.
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
