/*
 * Fills a bill's contract-plan entry for one pay direction, whose value prefixes the entry key and
 * every row field key. Serialized rows either replace the entry (fund plan data) or are appended
 * to it (imported data). Picked contracts not yet in the entry are loaded in one query and each
 * becomes a new row with its type, partner, currency and amounts. Subclasses supply only the
 * contract's partner field; the fill methods change only the model, and updateView refreshes the
 * grid.
 */
package kd.pmgt.pmct.business.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * Fills the contract-plan rows ({prefix}contractplanentity) of one pay direction from planned, picked or imported
 * contracts.
 */
public abstract class AbstractContractFillBackService implements IContractFillBackService {

    /**
     * The direction's value, put before the entry key, each row field key and, after "pmct_", the
     * contract entity name.
     */
    protected final String prefix;

    protected AbstractContractFillBackService(PayDirectionEnum direction) {
        this.prefix = direction.getValue();
    }

    protected String entryKey() {
        return this.prefix + "contractplanentity";
    }

    /** The contract's field holding the partner of this direction (the customer or the supplier). */
    protected abstract String partnerKey();

    /** The rows in the string replace the entry's rows. */
    @Override
    public DynamicObjectCollection fillFundPlanData2BillEntry(IFormView view, IDataModel model, String data) {
        DynamicObjectCollection rows = model.getEntryEntity(this.entryKey());
        // Clearing first makes this a replace; with null or blank data the entry ends empty.
        rows.clear();
        return this.add(rows, data);
    }

    /**
     * A row per picked contract not yet in the entry: the contract, its type, partner and currency, and its amounts
     * (with tax): total, invoiced, settled and received or paid.
     */
    @Override
    public DynamicObjectCollection fillBillEntryByContractF7(IFormView view, IDataModel model, ListSelectedRowCollection rows) {
        DynamicObjectCollection planRows = model.getEntryEntity(this.entryKey());
        String contractKey = this.prefix + "contract";
        Set<Long> present = new HashSet<>();
        // Existing rows are keyed by their contract's id; present then also takes each new pk, so
        // a contract picked twice gets one row.
        planRows.forEach(row -> present.add(row.getLong(contractKey + "_id")));
        List<Long> pks = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            Long pk = Long.valueOf(row.getPrimaryKeyValue().toString());
            // add returns false for a contract already in the entry or already taken earlier in
            // this pick.
            if (present.add(pk)) {
                pks.add(pk);
            }
        }
        if (pks.isEmpty()) {
            return planRows;
        }
        Map<Object, DynamicObject> contracts = new HashMap<>();
        // One load for all new pks; the selected fields include the subclass's partner field.
        for (DynamicObject contract : BusinessDataServiceHelper.load("pmct_" + this.prefix + "contract",
                "contracttype,currency,totaloftaxamount,totalinvoiceoftaxamount,totalsettleoftaxamount,totalrealoftaxamount,"
                        + this.partnerKey(), new QFilter[]{new QFilter("id", "in", pks)})) {
            contracts.put(contract.getPkValue(), contract);
        }
        // Rows are added in pick order, not load order; a pk with no stored contract gets no row.
        for (Long pk : pks) {
            DynamicObject contract = contracts.get(pk);
            if (contract == null) {
                continue;
            }
            DynamicObject row = planRows.addNew();
            row.set(contractKey, contract);
            row.set(this.prefix + "contracttype", contract.getDynamicObject("contracttype"));
            row.set(this.prefix + "partner", contract.getDynamicObject(this.partnerKey()));
            row.set(this.prefix + "currency", contract.getDynamicObject("currency"));
            row.set(this.prefix + "contractamt", contract.getBigDecimal("totaloftaxamount"));
            row.set(this.prefix + "invoiceamt", contract.getBigDecimal("totalinvoiceoftaxamount"));
            row.set(this.prefix + "settleamt", contract.getBigDecimal("totalsettleoftaxamount"));
            row.set(this.prefix + "realamt", contract.getBigDecimal("totalrealoftaxamount"));
        }
        return planRows;
    }

    /** The imported rows are added after the entry's rows. */
    @Override
    public DynamicObjectCollection fillImportData2BillEntry(IFormView view, IDataModel model, String data) {
        return this.add(model.getEntryEntity(this.entryKey()), data);
    }

    @Override
    public void updateView(IFormView view) {
        view.updateView(this.entryKey());
    }

    /**
     * Null or blank data adds nothing and returns the rows unchanged; otherwise each object
     * deserialized with the entry's row type is appended after the existing rows.
     */
    private DynamicObjectCollection add(DynamicObjectCollection rows, String data) {
        if (data == null || data.trim().isEmpty()) {
            return rows;
        }
        for (Object row : DynamicObjectSerializeUtil.deserialize(data, rows.getDynamicObjectType())) {
            rows.add((DynamicObject) row);
        }
        return rows;
    }
}
