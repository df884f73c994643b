package kd.pmgt.pmct.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Helpers of the parties (suppliers) of a contract.
 */
public class ContractSupplierHelper {

    /**
     * A filter keeping the contract's parties: party B and the suppliers of the other-party rows (multi-basedata
     * rows, read by fbasedataid_id).
     */
    public static QFilter getContractSupplierFilter(DynamicObject partB, DynamicObjectCollection otherParts) {
        List<Object> supplierIds = new ArrayList<>();
        // A null party B adds no id, so the filter can be built from the other parties alone.
        if (partB != null) {
            supplierIds.add(partB.getPkValue());
        }
        if (otherParts != null) {
            for (DynamicObject otherPart : otherParts) {
                // Multi-basedata rows keep the supplier's id in fbasedataid_id; rows without one
                // are skipped.
                Object supplierId = otherPart.get("fbasedataid_id");
                if (supplierId != null) {
                    supplierIds.add(supplierId);
                }
            }
        }
        // A supplier that is both party B and another party is listed twice, which an "in" test
        // matches once.
        return new QFilter("id", "in", supplierIds);
    }
}
