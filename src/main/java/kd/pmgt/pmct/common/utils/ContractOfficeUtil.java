package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.WebOffice;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.common.enums.ContTemplateTypeEnum;

/**
 * The online office documents of the contracts: the body template designer (pmct_conttemplatedesign), the body
 * designer (pmct_contbilldesign) and the body template picker (pmct_selectbodytpl).
 */
public class ContractOfficeUtil {

    /** The body template picker, and the action id of its close callback. */
    private static final String FORMID_SELECTBODYTPL = "pmct_selectbodytpl";
    private static final String FORMID_CONTTEMPLATE = "pmct_conttemplate";
    private static final String FORMID_CONTBILLDESIGN = "pmct_contbilldesign";
    private static final String FORMID_CONTDOCBILL = "pmct_contdocbill";

    /** Folder of the file service holding contract bodies (the body designer looks files up by it). */
    private static final String BILL_DOC_FOLDER = "pmgt_contbilldoc";
    /** Folder of the file service holding body templates. */
    private static final String TEMPLATE_DOC_FOLDER = "pmgt_conttemplatedoc";

    private static final String BOOKMARK_ENTRY = "bookmarkentry";
    private static final String BOOKMARK_KEY = "bookmarkkey";
    private static final String BOOKMARK_TYPE = "bookmarktype";
    private static final String BOOKMARK_PROP = "bookmarkprop";
    private static final String BOOKMARK_VALUE = "bookmarkvalue";
    private static final String CAN_EDIT = "canedit";
    private static final String FIELD_ENTRY = "fieldentry";
    private static final String FIELD_KEY = "fieldkey";
    private static final String FIELD_NAME = "fieldname";

    /** Type of a bookmark showing a field of the bill. */
    private static final String BOOKMARK_TYPE_FIELD = "field";
    /** Type of a bookmark set on text of the document (no field; editable when canedit is set). */
    private static final String BOOKMARK_TYPE_TEXT = "text";
    /** Name of a text bookmark, before its number. */
    private static final String TEXT_BOOKMARK_PREFIX = "mark";

    private static final String MODULE = "pmgt-pmct-common";

    /**
     * Opens the body template picker (pmct_selectbodytpl) as a modal form; its close callback (action id
     * "pmct_selectbodytpl") goes to the plug-in. Custom params: "contracttype", the pk of the contract type of the
     * bill (contracttype of a contract, agreementtype of a strategic agreement, contracttype of the contract of a
     * supplementary agreement; null when there is none), and "conttemplatetype", the template kind of the bill
     * (ContTemplateTypeEnum value). On a contract form the bill is the form's own; on the body designer
     * (pmct_contbilldesign) it is the bill behind its contractId, the kind is the one of its template (conttempid;
     * without one, the kind follows the body record's bill type and the bill's pay direction), and "conttempid"
     * also passes the designer's current template.
     */
    public static void openSelectbodytpl(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        String formId = view.getFormShowParameter().getFormId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORMID_SELECTBODYTPL);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, FORMID_SELECTBODYTPL));
        DynamicObject bill;
        String billFormId;
        if (StringUtils.equals(FORMID_CONTBILLDESIGN, formId)) {
            Object contTempId = model.getValue("conttempid");
            // isEmptyId counts null, blank and "0" as no id, so nothing is loaded for them.
            DynamicObject template = isEmptyId(contTempId) ? null
                    : BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
            // A template's kind wins over the body record's bill type.
            billFormId = template == null ? getBillFormIdOfDocBill(model.getValue("contdocbillid"))
                    : getBillFormId(template.getString("conttemplatetype"));
            Object billId = model.getValue("contractId");
            // Without a bill form or contractId the bill is null, and the picker gets a null
            // contracttype.
            bill = billFormId == null || isEmptyId(billId) ? null : BusinessDataServiceHelper.loadSingle(billId, billFormId);
            if (template != null) {
                // Passed only when a template was loaded.
                parameter.setCustomParam("conttempid", template.getPkValue());
            }
        } else {
            billFormId = formId;
            // On other forms the form id is taken as the bill form; for a form that is none of the
            // five, conttemplatetype becomes null.
            bill = model.getDataEntity();
        }
        DynamicObject contractType = getContractType(bill, billFormId);
        // Set even when null, so the picker always gets the key.
        parameter.setCustomParam("contracttype", contractType == null ? null : contractType.getPkValue());
        parameter.setCustomParam("conttemplatetype", getTemplateType(billFormId));
        view.showForm(parameter);
    }

    /**
     * Writes the bill's values into the document's bookmarks: for each row of the template's bookmark entry naming
     * a field (bookmarkprop, a property of the bill or a dotted path through its basedata), the bookmark bookmarkkey
     * gets the field's text. Basedata show their name (else bill name, number or bill number), multi-basedata their
     * names joined by ", ", combos their caption, dates "yyyy-MM-dd", decimals their plain digits, booleans yes or
     * no, empty values nothing. Rows without a field, fields the bill lacks (entries among them) and bookmarks
     * missing from the document are left as they are; nothing happens without a bill or template.
     */
    public static void renderContract(IFormView view, WebOffice webOffice, DynamicObject template, DynamicObject bill) {
        if (template == null || bill == null) {
            return;
        }
        Set<String> bookmarks = webOffice.getBookmarks().keySet();
        for (DynamicObject row : template.getDynamicObjectCollection(BOOKMARK_ENTRY)) {
            String key = row.getString(BOOKMARK_KEY);
            String prop = row.getString(BOOKMARK_PROP);
            // A row whose bookmark the document lacks is skipped, so setBookmarkValue is only
            // called for bookmarks that exist.
            if (StringUtils.isBlank(key) || StringUtils.isBlank(prop) || !bookmarks.contains(key)) {
                continue;
            }
            // The field path is trimmed; the bookmark key is compared as it stands.
            String text = getFieldText(bill, prop.trim());
            // Null means the path names no property, and the bookmark keeps its text; "" clears
            // it.
            if (text != null) {
                webOffice.setBookmarkValue(key, text);
            }
        }
    }

    /**
     * A new file-service path for a contract body file: "pmgt_contbilldoc/&lt;yyyyMMdd&gt;/&lt;random id&gt;/&lt;file name,
     * URL-encoded in UTF-8&gt;" ("NONAMEDOC" for a blank name); the random folder makes every path new.
     */
    public static String generateBillDocPath(String fileName) {
        return generatePath(BILL_DOC_FOLDER, fileName);
    }

    /**
     * A new file-service path for a body template file: "pmgt_conttemplatedoc/&lt;yyyyMMdd&gt;/&lt;random id&gt;/&lt;file name,
     * URL-encoded in UTF-8&gt;" ("NONAMEDOC" for a blank name); the random folder makes every path new.
     */
    public static String generateTplPath(String fileName) {
        return generatePath(TEMPLATE_DOC_FOLDER, fileName);
    }

    /**
     * Replaces the rows of the designer's bookmark entry (bookmarkentry) with the template's rows (bookmarkkey,
     * bookmarktype, bookmarkprop, bookmarkvalue, canedit), without change events; none for a null template.
     */
    public static void loadTempBookMarkEntry(IFormView view, DynamicObject template) {
        IDataModel model = view.getModel();
        // In init mode the setValue calls below raise no change events.
        model.beginInit();
        try {
            model.deleteEntryData(BOOKMARK_ENTRY);
            if (template != null) {
                for (DynamicObject templateRow : template.getDynamicObjectCollection(BOOKMARK_ENTRY)) {
                    int row = model.createNewEntryRow(BOOKMARK_ENTRY);
                    model.setValue(BOOKMARK_KEY, templateRow.get(BOOKMARK_KEY), row);
                    model.setValue(BOOKMARK_TYPE, templateRow.get(BOOKMARK_TYPE), row);
                    model.setValue(BOOKMARK_PROP, templateRow.get(BOOKMARK_PROP), row);
                    model.setValue(BOOKMARK_VALUE, templateRow.get(BOOKMARK_VALUE), row);
                    model.setValue(CAN_EDIT, templateRow.getBoolean(CAN_EDIT), row);
                }
            }
        } finally {
            // In finally, so the model does not stay in init mode when a row fails.
            model.endInit();
        }
        // The grid is refreshed once, after all rows are set.
        view.updateView(BOOKMARK_ENTRY);
    }

    /**
     * Fills the designer's field list (fieldentry: fieldkey, fieldname) with the header fields of the entity, in
     * its order: one row per property but the id and the entries and multi-basedata (fieldname = the property's
     * display name, its key when it has none). Rows already there are replaced.
     */
    public static void generateField(IFormView view, String entityId) {
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            model.deleteEntryData(FIELD_ENTRY);
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
                String key = property.getName();
                // Compared ignoring case, so an "ID" property is left out too.
                if ("id".equalsIgnoreCase(key)
                        || (property instanceof DynamicProperty && ((DynamicProperty) property).isCollection())) {
                    continue;
                }
                int row = model.createNewEntryRow(FIELD_ENTRY);
                model.setValue(FIELD_KEY, key, row);
                model.setValue(FIELD_NAME, StringUtils.isBlank(property.getDisplayName()) ? key : property.getDisplayName().toString(), row);
            }
        } finally {
            model.endInit();
        }
        view.updateView(FIELD_ENTRY);
    }

    /**
     * Inserts a bookmark for the field picked in the field list (the focused row of fieldentry when selected, else
     * the first selected row) at the cursor: the bookmark covers the selected text of the document, or, with none
     * selected, shows the field's name. Its key is the field key, followed by "_1", "_2"... when the document or
     * the bookmark entry already uses it. A bookmark entry row is added (bookmarkkey, bookmarktype "field",
     * bookmarkprop = field key, bookmarkvalue = field name). No row selected: tip ContractOfficeUtil_0, nothing
     * done.
     */
    public static void selectField(IFormView view, WebOffice webOffice) {
        IDataModel model = view.getModel();
        int row = getPickedRow(view, FIELD_ENTRY);
        String fieldKey = row < 0 ? null : (String) model.getValue(FIELD_KEY, row);
        if (StringUtils.isBlank(fieldKey)) {
            view.showTipNotification(ResManager.loadKDString("请先在字段列表中选择字段。", "ContractOfficeUtil_0", MODULE, new Object[0]));
            return;
        }
        String fieldName = (String) model.getValue(FIELD_NAME, row);
        if (StringUtils.isBlank(fieldName)) {
            fieldName = fieldKey;
        }
        // Unnumbered: the first bookmark of a field is the field key itself, e.g. "partya"; later
        // ones are "partya_1", "partya_2".
        String key = newBookmarkKey(view, webOffice, fieldKey, false);
        // The bookmark must exist before setBookmarkValue can give it the field name.
        webOffice.addBookmark(key);
        if (StringUtils.isBlank(webOffice.getSelection())) {
            webOffice.setBookmarkValue(key, fieldName);
        }
        // Outside init mode, so this row raises change events as a user edit would.
        addBookmarkRow(view, key, BOOKMARK_TYPE_FIELD, fieldKey, fieldName);
    }

    /**
     * Bookmarks the text selected in the document under a new key ("mark1", "mark2"..., the first one neither the
     * document nor the bookmark entry uses) and adds a bookmark entry row (bookmarkkey, bookmarktype "text", no
     * bookmarkprop, bookmarkvalue = the selected text); canedit can then make it editable in the bodies. Nothing
     * selected: tip ContractOfficeUtil_2, nothing done.
     */
    public static void addBookMarkForSelection(IFormView view, WebOffice webOffice) {
        String selection = webOffice.getSelection();
        if (StringUtils.isBlank(selection)) {
            view.showTipNotification(ResManager.loadKDString("请先在文档中选择要设置书签的内容。", "ContractOfficeUtil_2", MODULE, new Object[0]));
            return;
        }
        // Numbered: text bookmarks start at "mark1"; there is never a bare "mark".
        String key = newBookmarkKey(view, webOffice, TEXT_BOOKMARK_PREFIX, true);
        webOffice.addBookmark(key);
        addBookmarkRow(view, key, BOOKMARK_TYPE_TEXT, null, selection);
    }

    /**
     * Removes the bookmarks of the selected rows of the bookmark entry: each from the document (when there) and its
     * row from the entry. No row selected: tip ContractOfficeUtil_1, nothing done.
     */
    public static void delectField(IFormView view, WebOffice webOffice) {
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(BOOKMARK_ENTRY);
        int[] rows = grid == null ? new int[0] : grid.getSelectRows();
        int rowCount = model.getEntryRowCount(BOOKMARK_ENTRY);
        // Out-of-range rows are dropped. distinct keeps a row from being deleted twice, and sorted
        // gives the order the backward loop needs.
        rows = Arrays.stream(rows).filter(row -> row >= 0 && row < rowCount).distinct().sorted().toArray();
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择要删除的书签。", "ContractOfficeUtil_1", MODULE, new Object[0]));
            return;
        }
        Set<String> bookmarks = webOffice.getBookmarks().keySet();
        // Highest row first, so the rows still to delete keep their indexes.
        for (int i = rows.length - 1; i >= 0; i--) {
            String key = (String) model.getValue(BOOKMARK_KEY, rows[i]);
            // Only bookmarks present in the document are deleted from it; the entry row goes
            // regardless.
            if (StringUtils.isNotBlank(key) && bookmarks.contains(key)) {
                webOffice.deleteBookmark(key);
            }
            model.deleteEntryRow(BOOKMARK_ENTRY, rows[i]);
        }
        view.updateView(BOOKMARK_ENTRY);
    }

    private static boolean isEmptyId(Object id) {
        // A pk of 0 counts as no record.
        return id == null || StringUtils.isBlank(id.toString()) || "0".equals(id.toString().trim());
    }

    /** The bill form of a template kind; null for an unknown kind. */
    private static String getBillFormId(String templateType) {
        if (StringUtils.equals(ContTemplateTypeEnum.OUT.getValue(), templateType)) {
            return "pmct_outcontract";
        } else if (StringUtils.equals(ContTemplateTypeEnum.IN.getValue(), templateType)) {
            return "pmct_incontract";
        } else if (StringUtils.equals(ContTemplateTypeEnum.OUTADDAGREEMENT.getValue(), templateType)) {
            return "pmct_outaddagreement";
        } else if (StringUtils.equals(ContTemplateTypeEnum.INADDAGREEMENT.getValue(), templateType)) {
            return "pmct_inaddagreement";
        } else if (StringUtils.equals(ContTemplateTypeEnum.STRATEGICAGREEMENT.getValue(), templateType)) {
            return "pmct_strategicagreement";
        }
        return null;
    }

    /** The template kind of a bill form; null for another form. */
    private static String getTemplateType(String billFormId) {
        // The inverse of getBillFormId, found by trying every kind.
        for (ContTemplateTypeEnum type : ContTemplateTypeEnum.values()) {
            if (StringUtils.equals(getBillFormId(type.getValue()), billFormId)) {
                return type.getValue();
            }
        }
        return null;
    }

    /**
     * The bill form of a body record's bill: a strategic agreement, or a supplementary agreement or contract of
     * the bill's pay direction (out, else in); null without the record or its bill.
     */
    private static String getBillFormIdOfDocBill(Object contDocBillId) {
        DynamicObject docBill = isEmptyId(contDocBillId) ? null
                : BusinessDataServiceHelper.loadSingle(contDocBillId, FORMID_CONTDOCBILL);
        Object billId = docBill == null ? null : docBill.get("contract_id");
        if (isEmptyId(billId)) {
            return null;
        }
        String baseType = docBill.getString("basetype");
        // A strategic agreement is known from basetype alone, so no bill is loaded.
        if (StringUtils.equals("pmct_strategicagreementf7", baseType)) {
            return "pmct_strategicagreement";
        }
        boolean agreement = StringUtils.equals("pmct_addagreementf7", baseType);
        // Both directions share one table, so the bill loads under either form.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, agreement ? "pmct_outaddagreement" : "pmct_outcontract");
        // An unloadable bill, or any direction other than OUT, gives the in form.
        boolean out = bill != null && StringUtils.equals(PayDirectionEnum.OUT.getValue(), bill.getString("paydirection"));
        if (agreement) {
            return out ? "pmct_outaddagreement" : "pmct_inaddagreement";
        }
        return out ? "pmct_outcontract" : "pmct_incontract";
    }

    /** The contract type of a bill of that form; null when it has none. */
    private static DynamicObject getContractType(DynamicObject bill, String billFormId) {
        if (bill == null || billFormId == null) {
            return null;
        }
        if (StringUtils.equals("pmct_strategicagreement", billFormId)) {
            return bill.getDynamicObject("agreementtype");
        }
        // Supplementary agreements take the contract type of their contract.
        if (StringUtils.equals("pmct_outaddagreement", billFormId) || StringUtils.equals("pmct_inaddagreement", billFormId)) {
            DynamicObject contract = bill.getDynamicObject("contract");
            return contract == null ? null : contract.getDynamicObject("contracttype");
        }
        return bill.getDynamicObject("contracttype");
    }

    private static String generatePath(String folder, String fileName) {
        // URL-encoding in UTF-8: "a b.docx" becomes "a+b.docx", and non-ASCII characters become
        // %XX bytes.
        String name = StringUtils.isBlank(fileName) ? "NONAMEDOC" : URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        // A new SimpleDateFormat on each call, as instances must not be shared across threads.
        return String.format("%s/%s/%s/%s", folder, new SimpleDateFormat("yyyyMMdd").format(new Date()),
                UUID.randomUUID().toString().replace("-", ""), name);
    }

    /**
     * The text of the bill's field at the path, as renderContract writes it; null when the path names no property
     * of the bill (or an entry).
     */
    private static String getFieldText(DynamicObject bill, String path) {
        DynamicObject owner = bill;
        String[] names = path.split("\\.");
        // Every name but the last must be a property holding a basedata, through which the walk
        // goes on.
        for (int i = 0; i < names.length - 1; i++) {
            if (owner.getDataEntityType().getProperty(names[i]) == null) {
                return null;
            }
            Object value = owner.get(names[i]);
            if (!(value instanceof DynamicObject)) {
                // An empty basedata on the way gives "", which clears the bookmark. A non-basedata
                // value on the way gives null, which leaves it as it is. Example:
                // "contract.partya.name" with no contract gives "".
                return value == null ? "" : null;
            }
            owner = (DynamicObject) value;
        }
        String name = names[names.length - 1];
        DynamicProperty property = owner.getDataEntityType().getProperty(name);
        if (property == null || property.getKind() == DynamicProperty.Kind.ENTRY) {
            return null;
        }
        Object value = owner.get(name);
        if (value instanceof DynamicObjectCollection) {
            List<String> texts = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Multi-basedata rows hold their basedata under fbasedataid; rows without one add
                // no text.
                Object basedata = row.getDataEntityType().getProperty("fbasedataid") == null ? null : row.get("fbasedataid");
                if (basedata instanceof DynamicObject) {
                    texts.add(getObjectText((DynamicObject) basedata));
                }
            }
            // No rows give "", which clears the bookmark.
            return String.join(", ", texts);
        }
        if (property instanceof ComboProp && value != null) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                // The stored value is compared as text; an unmatched value falls through to its
                // raw text.
                if (StringUtils.equals(item.getValue(), value.toString()) && item.getName() != null) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return getValueText(value);
    }

    private static String getValueText(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof DynamicObject) {
            return getObjectText((DynamicObject) value);
        } else if (value instanceof BigDecimal) {
            // Never in exponent form ("1E+3" becomes "1000"); trailing zeros are kept ("12.50").
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Date) {
            // The time of day is dropped.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "ContractOfficeUtil_3", MODULE, new Object[0])
                    : ResManager.loadKDString("否", "ContractOfficeUtil_4", MODULE, new Object[0]);
        }
        return value.toString();
    }

    /** What a basedata shows: its name, else bill name, number or bill number, else its pk. */
    private static String getObjectText(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        for (String name : new String[]{"name", "billname", "number", "billno"}) {
            // The first of these that the type has and that is not blank.
            if (type.getProperty(name) != null && StringUtils.isNotBlank(object.getString(name))) {
                return object.getString(name);
            }
        }
        return object.getPkValue() == null ? "" : object.getPkValue().toString();
    }

    /** The picked row of an entry: the focused row when selected, else the first selected row; -1 for none. */
    private static int getPickedRow(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        int rowCount = view.getModel().getEntryRowCount(entryKey);
        // Selected indexes outside the entry's rows are ignored.
        int[] rows = grid == null ? new int[0] : Arrays.stream(grid.getSelectRows()).filter(row -> row >= 0 && row < rowCount).toArray();
        if (rows.length == 0) {
            return -1;
        }
        int focused = view.getModel().getEntryCurrentRowIndex(entryKey);
        // The focused row counts only when it is among the selected ones.
        return Arrays.stream(rows).anyMatch(row -> row == focused) ? focused : rows[0];
    }

    /**
     * A bookmark key neither the document nor the bookmark entry uses: the base itself (unless always numbered),
     * else the base followed by the first free number ("_" before it for an unnumbered base).
     */
    private static String newBookmarkKey(IFormView view, WebOffice webOffice, String base, boolean numbered) {
        // A copy, so adding the entry's keys leaves the document's bookmark map as it is.
        Set<String> used = new HashSet<>(webOffice.getBookmarks().keySet());
        for (DynamicObject row : view.getModel().getEntryEntity(BOOKMARK_ENTRY)) {
            if (StringUtils.isNotBlank(row.getString(BOOKMARK_KEY))) {
                used.add(row.getString(BOOKMARK_KEY));
            }
        }
        if (!numbered && !used.contains(base)) {
            return base;
        }
        String prefix = numbered ? base : base + "_";
        int number = 1;
        // Takes the first gap: with "mark1" and "mark3" used, the key is "mark2".
        while (used.contains(prefix + number)) {
            number++;
        }
        return prefix + number;
    }

    private static void addBookmarkRow(IFormView view, String key, String type, String prop, String value) {
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow(BOOKMARK_ENTRY);
        model.setValue(BOOKMARK_KEY, key, row);
        model.setValue(BOOKMARK_TYPE, type, row);
        model.setValue(BOOKMARK_PROP, prop, row);
        model.setValue(BOOKMARK_VALUE, value, row);
        view.updateView(BOOKMARK_ENTRY);
    }
}
