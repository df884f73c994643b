package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Fills a contract text template (the HTML of the rich text editor) with a bill's data. The placeholders are:
 * <ul>
 * <li>Header field: any element with {@code data-field="<field key>"} (a dotted path through basedata is allowed,
 * e.g. {@code project.number}); its text becomes the field's display value.</li>
 * <li>Entry table: {@code <table data-entry="<entry key>">}; its first {@code <tr>} holding cells with
 * {@code data-field="<entry field>"} is the template row, repeated once per entry row in entry order, then
 * removed.</li>
 * <li>Listing table: {@code <table data-listing>}; the same kind of template row, repeated once per contract listing
 * (pmct_contractlist with {@code contractid} = the bill id) in {@code sysnumber} order, cells
 * {@code data-field="number|name|qty|taxprice|oftax|..."} (any pmct_contractlist field).</li>
 * </ul>
 * Display values: basedata its {@code name} (its {@code number} when it has no name), multi-basedata those joined
 * with ",", combo its stored value, date yyyy-MM-dd, decimal plain digits, boolean yes/no, empty "". A key the bill
 * lacks leaves the element as it is. Header placeholders inside entry or listing tables are left to the table
 * writers. Each writer fills the document in place and returns its HTML: the body's content for a template that is
 * a fragment (nothing in the head), else the whole document, without re-indenting it.
 */
public class RichEditorUtils {

    private static final String FIELD = "data-field";

    private static final String ENTRY = "data-entry";

    private static final String LISTING = "data-listing";

    /**
     * Both table kinds. wirteFieldData skips every placeholder inside one of them, so entry and
     * listing cells are written only by their own table writers.
     */
    private static final String TABLES = "table[" + ENTRY + "], table[" + LISTING + "]";

    /** What a key the data entity lacks resolves to. */
    private static final Object MISSING = new Object();

    /**
     * Writes the bill's header values into the header-field placeholders outside entry and listing tables.
     */
    public static String wirteFieldData(Document doc, String billId, String billTypeName) {
        DynamicObject bill = loadBill(billId, billTypeName);
        if (bill != null) {
            for (Element element : doc.select("[" + FIELD + "]")) {
                // closest also tests the element itself, so a data-field placed on an entry or
                // listing table element is skipped as well.
                if (element.closest(TABLES) == null) {
                    writeValue(element, bill);
                }
            }
        }
        return toHtml(doc);
    }

    /**
     * Repeats the template row of each entry table once per row of that entry of the bill.
     */
    public static String wirteTableData(Document doc, String billId, String billTypeName) {
        DynamicObject bill = loadBill(billId, billTypeName);
        if (bill != null) {
            for (Element table : doc.select("table[" + ENTRY + "]")) {
                // Only a collection is filled. A key naming a plain field or basedata, or a key
                // the bill lacks, leaves the table as it is.
                Object rows = getValue(bill, table.attr(ENTRY));
                if (rows instanceof DynamicObjectCollection) {
                    fillTemplateRow(table, (DynamicObjectCollection) rows);
                }
            }
        }
        return toHtml(doc);
    }

    /**
     * Repeats the template row of each listing table once per listing of the contract, in sysnumber order.
     */
    public static String wirteListTableData(Document doc, String billId) {
        if (StringUtils.isNotBlank(billId)) {
            for (Element table : doc.select("table[" + LISTING + "]")) {
                // id and sysnumber are always selected because sysnumber is the sort order. The
                // set keeps first-seen order and drops fields named by several cells.
                Set<String> fields = new LinkedHashSet<>();
                fields.add("id");
                fields.add("sysnumber");
                for (Element cell : table.select("[" + FIELD + "]")) {
                    // Only the first path segment is selected; for example
                    // data-field="material.name" selects material, and getValue walks the rest of
                    // the path.
                    fields.add(cell.attr(FIELD).split("\\.")[0]);
                }
                DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist",
                        String.join(",", fields), new QFilter[]{new QFilter("contractid", "=", billId)}, "sysnumber");
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject listing : listings) {
                    rows.add(listing);
                }
                fillTemplateRow(table, rows);
            }
        }
        return toHtml(doc);
    }

    private static DynamicObject loadBill(String billId, String billTypeName) {
        if (StringUtils.isBlank(billId) || StringUtils.isBlank(billTypeName)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(billId, billTypeName);
    }

    /**
     * Clones the table's template row once per data row, filling its placeholders, and removes the template row.
     */
    private static void fillTemplateRow(Element table, List<DynamicObject> rows) {
        Element templateRow = null;
        // The first row in document order that holds a placeholder is the template. A heading row
        // without placeholders is passed over, and any later placeholder row stays as static text.
        for (Element tr : table.select("tr")) {
            if (!tr.select("[" + FIELD + "]").isEmpty()) {
                templateRow = tr;
                break;
            }
        }
        // A table without a placeholder row is left untouched.
        if (templateRow == null) {
            return;
        }
        for (DynamicObject row : rows) {
            // Each copy goes before the template, so after the template is removed the copies sit
            // where it stood, in data order. With no data rows the table just loses its template
            // row.
            Element copy = templateRow.clone();
            for (Element cell : copy.select("[" + FIELD + "]")) {
                writeValue(cell, row);
            }
            templateRow.before(copy);
        }
        templateRow.remove();
    }

    private static void writeValue(Element element, DynamicObject data) {
        Object value = getValue(data, element.attr(FIELD));
        // An unknown key keeps the template's own text; a null value clears it to "".
        if (value != MISSING) {
            element.text(toDisplay(value));
        }
    }

    /**
     * The value a dotted path reaches from the data entity; null past an empty basedata, MISSING for an unknown key.
     */
    private static Object getValue(DynamicObject data, String path) {
        if (StringUtils.isBlank(path)) {
            return MISSING;
        }
        Object value = data;
        // For example, project.number goes from the bill to its project basedata, then to that
        // basedata's number. Each segment must match a property name exactly; only the ends of the
        // whole path are trimmed.
        for (String name : path.trim().split("\\.")) {
            // An empty basedata partway along gives null, shown as "", not MISSING.
            if (value == null) {
                return null;
            }
            // Stepping into a value that is not an entity, such as a string, counts as an unknown
            // key.
            if (!(value instanceof DynamicObject)) {
                return MISSING;
            }
            DynamicObject owner = (DynamicObject) value;
            if (owner.getDynamicObjectType().getProperty(name) == null) {
                return MISSING;
            }
            value = owner.get(name);
        }
        return value;
    }

    private static String toDisplay(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject basedata = (DynamicObject) value;
            if (basedata.getDynamicObjectType().getProperty("name") != null) {
                return nullToEmpty(basedata.getString("name"));
            }
            if (basedata.getDynamicObjectType().getProperty("number") != null) {
                return nullToEmpty(basedata.getString("number"));
            }
            return String.valueOf(basedata.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> names = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Multi-basedata rows carry the basedata in fbasedataid; rows without that
                // property are left out of the joined text.
                if (row.getDynamicObjectType().getProperty("fbasedataid") != null) {
                    names.add(toDisplay(row.get("fbasedataid")));
                }
            }
            return String.join(",", names);
        }
        if (value instanceof Date) {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe and cannot
            // be shared as a static.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString never uses an exponent; for example 1E+3 becomes "1000".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("\u662f", "RichEditorUtils_0", "pmgt-pmct-common", new Object[0])
                    : ResManager.loadKDString("\u5426", "RichEditorUtils_1", "pmgt-pmct-common", new Object[0]);
        }
        return value.toString();
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String toHtml(Document doc) {
        // With pretty printing off, the template's own whitespace is kept. The setting stays on
        // the document for later calls.
        doc.outputSettings().prettyPrint(false);
        // jsoup gives a parsed fragment an empty head, so returning only the body content avoids
        // wrapping the fragment in html, head and body tags.
        return doc.head().childNodeSize() == 0 ? doc.body().html() : doc.html();
    }
}
