package kd.pmgt.pmct.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Picking a bank account among the bank rows (entry_bank) of a supplier (bd_supplier) or customer (bd_customer).
 */
public class ShowBankUtils {

    /** The bank rows of a supplier or customer. */
    private static final String BANK_ENTRY = "entry_bank";

    /** The list script that turns a list into an entry-level list with the given columns. */
    private static final String ENTRY_LIST_SCRIPT = "kingdee.pmgt.pmct.mainpage.pmctdynamiclistscriptplugin";

    /** Plug-in kind of a script plug-in on a form configuration. */
    private static final int SCRIPT_PLUGIN_TYPE = 1;

    /**
     * Whether the supplier or customer has a bank account to pay to or receive from: at least one bank row
     * (entry_bank), read from the stored record; false for null or a record no longer stored.
     */
    public static boolean hasDefaultBankInfo(DynamicObject supplierOrCustomer) {
        if (supplierOrCustomer == null) {
            return false;
        }
        String entity = supplierOrCustomer.getDataEntityType().getName();
        // Reloaded by the object's own entity name and pk, so bank rows missing from the object
        // passed in do not matter; only the stored record counts.
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(supplierOrCustomer.getPkValue(), entity);
        if (stored == null) {
            return false;
        }
        DynamicObjectCollection bankRows = stored.getDynamicObjectCollection(BANK_ENTRY);
        // A missing bank row collection counts as no bank row.
        return bankRows != null && !bankRows.isEmpty();
    }

    /**
     * The single-select, entry-level list of the bank rows (entry_bank) of the supplier or customer of that pk in
     * that entity (bd_supplier, bd_customer): columns bank name, account, account name, currency name and default
     * flag, rows not merged, caption "supplier - bank information" or "customer - bank information", app pmct. Only
     * that record's bank rows are listed; none when it has no bank row or is not stored. The caller sets the close
     * callback; the list returns the picked row's entry pk (getEntryPrimaryKeyValues).
     */
    public static ListShowParameter getBankInfoShowParameter(Object pk, String entity) {
        Set<Long> entryIds = new LinkedHashSet<>();
        // A null pk gives an empty list without any load.
        DynamicObject owner = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
        if (owner != null) {
            for (DynamicObject bankRow : owner.getDynamicObjectCollection(BANK_ENTRY)) {
                // Converted through its text, so both a Long pk and a numeric string pk work. Any
                // other text throws NumberFormatException.
                entryIds.add(Long.parseLong(bankRow.getPkValue().toString()));
            }
        }
        List<String> showFields = new ArrayList<>();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("currency.name");
        showFields.add("isdefault_bank");
        // Column paths are on the entry row; bank.name and currency.name reach into the basedata.
        ListShowParameter parameter = createDynamicListShowParameter(entity, BANK_ENTRY, showFields);
        ListFilterParameter filterParameter = new ListFilterParameter();
        if (entryIds.isEmpty()) {
            // Id 0 matches no row, so the list stays empty instead of showing every record's bank rows.
            filterParameter.setFilter(new QFilter(BANK_ENTRY + ".id", "=", 0L));
        } else {
            // The list is limited to this record's bank row ids.
            filterParameter.setFilter(new QFilter(BANK_ENTRY + ".id", "in", entryIds));
        }
        parameter.setListFilterParameter(filterParameter);
        // Any entity other than bd_customer gets the supplier caption.
        if ("bd_customer".equals(entity)) {
            parameter.setCaption(ResManager.loadKDString("\u5ba2\u6237-\u94f6\u884c\u4fe1\u606f",
                    "ShowBankUtils_1", "pmgt-pmct-common", new Object[0]));
        } else {
            parameter.setCaption(ResManager.loadKDString("\u4f9b\u5e94\u5546-\u94f6\u884c\u4fe1\u606f",
                    "ShowBankUtils_0", "pmgt-pmct-common", new Object[0]));
        }
        return parameter;
    }

    /**
     * The bank row (entry_bank: bankaccount, accountname, bank, currency, isdefault_bank) of that entry pk among
     * the records of the entity (bd_supplier, bd_customer); null for a null pk or when no record has that row.
     */
    public static DynamicObject loadBankInfo(Long entryPk, String entity) {
        if (entryPk == null) {
            return null;
        }
        // The filter finds the record that owns the row, and the record comes with all of its bank
        // rows. The loop below picks the requested one.
        DynamicObject owner = BusinessDataServiceHelper.loadSingle(entity,
                "entry_bank.bankaccount,entry_bank.accountname,entry_bank.bank,entry_bank.currency,"
                        + "entry_bank.isdefault_bank",
                new QFilter[]{new QFilter(BANK_ENTRY + ".id", "=", entryPk)});
        if (owner == null) {
            return null;
        }
        for (DynamicObject bankRow : owner.getDynamicObjectCollection(BANK_ENTRY)) {
            // Compared as numbers, whatever type the stored key has.
            Object rowPk = bankRow.getPkValue();
            if (rowPk != null && entryPk.longValue() == Long.parseLong(rowPk.toString())) {
                return bankRow;
            }
        }
        return null;
    }

    /**
     * A single-select list of the entity turned into a list of one of its entries with the given columns: the
     * form's own plug-ins are cleared and the entry-list script registered, rows are not merged, app pmct.
     */
    private static ListShowParameter createDynamicListShowParameter(String entity, String entry,
            List<String> showFields) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, false, 2);
        parameter.setCustomParam("entity", entity);
        parameter.setCustomParam("entry", entry);
        parameter.setCustomParam("isEntryMain", Boolean.TRUE);
        parameter.setCustomParam("showFields", showFields);
        FormConfig formConfig = getOrCreateFormConfig(parameter);
        // Clearing leaves the entry-list script as the only plug-in. This edits the configuration
        // held on the parameter, not a fresh copy.
        formConfig.getPlugins().clear();
        Plugin script = new Plugin();
        script.setClassName(ENTRY_LIST_SCRIPT);
        script.setType(SCRIPT_PLUGIN_TYPE);
        formConfig.getPlugins().add(script);
        // Must come after the configuration is stored on the parameter, so the list options are
        // read from the same configuration.
        setMergeRow(false, parameter);
        parameter.setAppId("pmct");
        return parameter;
    }

    /**
     * Sets the row merge of the list, keeping the user's other saved list options.
     */
    private static void setMergeRow(boolean mergeRow, ListShowParameter parameter) {
        Map<String, Object> listOptions = ParameterHelper.getListOptions(
                Long.parseLong(RequestContext.get().getUserId()), parameter.getBillFormId(),
                getOrCreateFormConfig(parameter).getListUserOption(), null);
        ListUserOption listUserOption = new ListUserOption(listOptions);
        // Only row merge changes; the user's other saved options are kept through the map.
        listUserOption.setMergeRow(mergeRow);
        parameter.setListUserOption(listUserOption);
    }

    /**
     * The form configuration held by the parameter, taken from the form's metadata and kept on it the first time,
     * so that every change edits the same configuration.
     */
    private static FormConfig getOrCreateFormConfig(ListShowParameter parameter) {
        FormConfig formConfig = parameter.getFormConfig();
        if (formConfig == null) {
            // Kept on the parameter so that the plug-in edits and setMergeRow both act on this one
            // object.
            formConfig = FormMetadataCache.getFormConfig(parameter.getFormId());
            parameter.setFormConfig(formConfig);
        }
        return formConfig;
    }
}
