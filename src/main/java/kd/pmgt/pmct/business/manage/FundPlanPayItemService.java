package kd.pmgt.pmct.business.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The income and pay items of a contract (its pmbs_contractpayitem records), as the fund plans show them under a
 * contract-plan row.
 */
public class FundPlanPayItemService {

    /** Adds the contract's income items (incomeitem, incomeplandate, incomeamt, incomerealamt). */
    public void loadIncomeItemEntry(DynamicObject contract, DynamicObjectCollection target) {
        // Income and pay items read the same records; only the target field keys differ.
        this.load(contract, target, "incomeitem", "incomeplandate", "incomeamt", "incomerealamt");
    }

    /** Adds the contract's pay items (payitem, payplandate, payamt, paidamt). */
    public void loadPayItemEntry(DynamicObject contract, DynamicObjectCollection target) {
        this.load(contract, target, "payitem", "payplandate", "payamt", "paidamt");
    }

    /**
     * One row per item of the contract, by planned date: the item's name (else its remarks), planned date, planned
     * amount and the amount already received or paid. Nothing without a contract.
     */
    private void load(DynamicObject contract, DynamicObjectCollection target, String itemKey, String dateKey,
            String amountKey, String realKey) {
        // No contract, so no rows are added and the target is left as it was.
        if (contract == null) {
            return;
        }
        // Sorted by planpaytime, so rows come out in planned-date order. Only the five fields read
        // below are loaded.
        DynamicObject[] items = BusinessDataServiceHelper.load("pmbs_contractpayitem", "name,remarks,planpaytime,payamount,paidamt",
                new QFilter[]{new QFilter("contract", "=", contract.getPkValue())}, "planpaytime");
        for (DynamicObject item : items) {
            DynamicObject row = target.addNew();
            // A blank or whitespace name falls back to the remarks.
            String name = item.getString("name");
            row.set(itemKey, name == null || name.trim().isEmpty() ? item.getString("remarks") : name);
            row.set(dateKey, item.getDate("planpaytime"));
            row.set(amountKey, item.getBigDecimal("payamount"));
            row.set(realKey, item.getBigDecimal("paidamt"));
        }
    }
}
