package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the contract collect items (pmbs_contractcollectitem) behind an incoming contract's plan.
 */
public class ContractCollectItemHelper {

    /**
     * Fills the income item name of each collect plan row (the rows of the form's entry that holds incomeitemname)
     * from the collect item its conplanitemid names; rows without an item (blank or 0) or whose item is gone are
     * left as they are.
     */
    public static void setBillNameInContractCollectEntry(IDataModel model) {
        setItemNames(model, "incomeitemname", "pmbs_contractcollectitem");
    }

    /**
     * Sets the name field of each row of the plan entry (the form's entry holding that field) to the name of the
     * item (of the item entity) whose id the row's conplanitemid holds, without raising change events.
     */
    static void setItemNames(IDataModel model, String nameField, String itemEntity) {
        // With several entries declaring nameField, the last one wins. With none, entryKey stays
        // null and the method returns at once.
        String entryKey = null;
        for (IDataEntityProperty property : model.getDataEntity().getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(nameField) != null) {
                entryKey = property.getName();
            }
        }
        int rowCount = entryKey == null ? 0 : model.getEntryRowCount(entryKey);
        if (rowCount == 0) {
            return;
        }
        // Ids are kept in row order, so row i reads its name back at index i. One query then
        // serves every row.
        List<Long> itemIds = new ArrayList<>(rowCount);
        for (int row = 0; row < rowCount; row++) {
            itemIds.add(toId(model.getEntryRowEntity(entryKey, row).getString("conplanitemid")));
        }
        Map<Long, String> names = new HashMap<>();
        QFilter idFilter = new QFilter("id", "in", itemIds);
        for (DynamicObject item : QueryServiceHelper.query(itemEntity, "id, name", new QFilter[]{idFilter})) {
            names.put(item.getLong("id"), item.getString("name"));
        }
        model.beginInit();
        for (int row = 0; row < rowCount; row++) {
            String name = names.get(itemIds.get(row));
            // A null name means the item was not found, so that row keeps its current value.
            if (name != null) {
                model.setValue(nameField, name, row);
            }
        }
        model.endInit();
    }

    /**
     * Only digits after trimming parse: " 12 " gives 12, while "-5" or "" gives 0. A digit string
     * beyond the long range still throws NumberFormatException.
     */
    private static Long toId(String text) {
        return StringUtils.isBlank(text) || !text.trim().matches("\\d+") ? 0L : Long.valueOf(text.trim());
    }
}
