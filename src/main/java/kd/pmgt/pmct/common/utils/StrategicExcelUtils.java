package kd.pmgt.pmct.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;
import kd.pmgt.pmct.formplugin.argeement.StrategicAgreementExcelImportFormPlugin;

/**
 * Excel import of a strategic agreement's price details (the tree entry {@code pricedetailentry}) from a file built
 * on the template of {@link StrategicAgreementExcelImportFormPlugin}: an .xls workbook whose first sheet has the hash
 * of the column keys in the hidden row 0, the keys in the hidden row 1, the titles in row 2 and one price row in
 * each later row. The columns are found by their key, so their order does not matter:
 * <ul>
 * <li>listnumber, listname, note: texts</li>
 * <li>materiel: material number (bd_material); an empty list number or name takes the material's</li>
 * <li>measureunit: unit number or name (bd_measureunits; empty: the material's base unit)</li>
 * <li>qty, pricewithtax, pricewithouttax, amountwithtax, amountwithouttax, taxamount: numbers (empty: not set)</li>
 * <li>tax: tax rate in percent, "13" or "13%" (an audited bd_taxrate of that rate)</li>
 * <li>parentlistnumber: list number of the parent row (empty: a root row)</li>
 * </ul>
 */
public class StrategicExcelUtils {

    private static final String ENTRY = "pricedetailentry";

    private static final String PARENT_LIST_NUMBER = "parentlistnumber";

    /** Number columns copied as they are. */
    private static final String[] NUMBER_KEYS = {"qty", "pricewithtax", "pricewithouttax", "amountwithtax",
            "amountwithouttax", "taxamount"};

    /** Amount columns rolled up into the parent rows. */
    private static final String[] AMOUNT_KEYS = {"amountwithtax", "amountwithouttax", "taxamount"};

    /** The prices before a change, kept from the replaced row of the same list number. */
    private static final String[] PRE_PRICE_KEYS = {"prepricewithtax", "prepricewithouttax", "pretax"};

    /** First data row (0-based): after the hash, key and title rows. */
    private static final int FIRST_DATA_ROW = 3;

    /**
     * Fills the price details from the file whose URL the import form returned (nothing happens when it returned
     * none, the form was closed). A file that cannot be read, or was not built on the current template (its hash
     * row differs), gives a tip and changes nothing. Otherwise each data row is read; a row is left out when a
     * number is not a number, its material, unit or tax rate is not found, its list number repeats an earlier one,
     * or its parent list number names no row imported (its children are then left out too). The rows read replace
     * the entry's rows: parents before their children, roots with pid 0 and level 1, a child with its parent's pk as
     * pid and the parent's level + 1, leaf flag set on rows without children; a new row keeps the pre-change prices
     * of the replaced row with the same list number. The amount columns are then rolled up into the parent rows. Rows
     * left out are named by their Excel row number in a tip; when no row can be read, the entry stays as it is.
     */
    public static void importFromExcel(ClosedCallBackEvent e, Log log, IFormView view, IDataModel model) {
        Object returnData = e.getReturnData();
        // Null or whitespace-only return data means the form was closed without a file.
        if (returnData == null || returnData.toString().trim().isEmpty()) {
            return;
        }
        String url = returnData.toString();
        String[] columnKeys = StrategicAgreementExcelImportFormPlugin.getExcelColumnKey();
        Map<Integer, Map<String, String>> lines;
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(FileService.download(url)))) {
            Sheet sheet = workbook.getSheetAt(0);
            Row hashRow = sheet.getRow(0);
            String hash = hashRow == null ? "" : ContractListingImportAndExportUtils.cellText(hashRow.getCell(0));
            // The hash covers the current template's column keys, so a file with an added, removed
            // or renamed key column is rejected before any row is read.
            if (!POIHelper.stringArrayToHash(columnKeys).equals(hash)) {
                view.showTipNotification(ResManager.loadKDString("导入文件与导入模板不符，请下载最新的导入模板。",
                        "StrategicExcelUtils_1", "pmgt-pmct-common", new Object[0]));
                return;
            }
            lines = readLines(sheet);
        } catch (IOException | RuntimeException ex) {
            // Not an .xls workbook (an .xlsx, another file, a damaged or empty one), or no such file.
            log.error("Strategic agreement price import: cannot read " + url, ex);
            view.showTipNotification(ResManager.loadKDString("文件无法读取，请使用导入模板（.xls）。",
                    "StrategicExcelUtils_0", "pmgt-pmct-common", new Object[0]));
            return;
        }
        // Nothing past the title rows, or only blank rows.
        if (lines.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("导入文件中没有数据。", "StrategicExcelUtils_2",
                    "pmgt-pmct-common", new Object[0]));
            return;
        }

        // Sorted, so the tip lists the skipped rows in ascending Excel row order.
        Set<Integer> skipped = new TreeSet<>();
        // One cache for the whole import, so each material, unit and tax rate is loaded once.
        // Misses are cached too.
        Map<String, DynamicObject> lookups = new HashMap<>();
        Map<Integer, Map<String, Object>> values = new LinkedHashMap<>();
        Map<String, Integer> lineOfListNumber = new HashMap<>();
        for (Map.Entry<Integer, Map<String, String>> line : lines.entrySet()) {
            Map<String, Object> read = read(line.getValue(), lookups);
            String listNumber = read == null ? "" : (String) read.get("listnumber");
            // The first row with a list number wins. The list number is taken after read(), so one
            // filled in from the material also counts as a duplicate. Empty list numbers never
            // count as duplicates.
            if (read == null || (!listNumber.isEmpty() && lineOfListNumber.containsKey(listNumber))) {
                skipped.add(line.getKey());
                continue;
            }
            values.put(line.getKey(), read);
            if (!listNumber.isEmpty()) {
                // Only non-empty list numbers can be named as a parent.
                lineOfListNumber.put(listNumber, line.getKey());
            }
        }

        // Children by parent line (0: roots), in file order; rows whose parent is not imported stay unplaced.
        Map<Integer, List<Integer>> children = new LinkedHashMap<>();
        for (Integer lineNo : values.keySet()) {
            String parentNumber = lines.get(lineNo).get(PARENT_LIST_NUMBER);
            // Roots use key 0. Excel row numbers start at FIRST_DATA_ROW + 1 = 4, so 0 never
            // clashes with a row number.
            Integer parentLine = parentNumber.isEmpty() ? Integer.valueOf(0) : lineOfListNumber.get(parentNumber);
            // A row whose parent number is unknown is in no child list. It is never placed, and
            // neither is any row below it.
            if (parentLine != null) {
                children.computeIfAbsent(parentLine, parent -> new ArrayList<>()).add(lineNo);
            }
        }
        List<Integer> ordered = new ArrayList<>();
        Map<Integer, Integer> parentOf = new HashMap<>();
        Map<Integer, Integer> levelOf = new HashMap<>();
        // The walk starts at the roots, so each parent comes before its children. A row that is
        // its own parent, or rows that name each other in a loop, are never reached.
        place(0, 0, children, ordered, parentOf, levelOf);
        for (Integer lineNo : values.keySet()) {
            if (!levelOf.containsKey(lineNo)) {
                // Its parent list number names no imported row, or the rows name each other in a loop.
                skipped.add(lineNo);
            }
        }
        // No row could be placed, so the entry is left as it is.
        if (ordered.isEmpty()) {
            view.showTipNotification(String.format(ResManager.loadKDString("以下行无法导入：%s",
                    "StrategicExcelUtils_3", "pmgt-pmct-common", new Object[0]), join(skipped)));
            return;
        }

        DynamicObjectCollection oldRows = model.getEntryEntity(ENTRY);
        Map<String, DynamicObject> oldRowOfListNumber = new HashMap<>();
        for (int i = 0; oldRows != null && i < oldRows.size(); i++) {
            String listNumber = oldRows.get(i).getString("listnumber");
            if (listNumber != null && !listNumber.isEmpty()) {
                // When several old rows share a list number, the first one supplies the pre-change
                // prices.
                oldRowOfListNumber.putIfAbsent(listNumber, oldRows.get(i));
            }
        }
        // Copied out before deleteEntryData below, which discards the old rows.
        Map<String, Object[]> prePrices = new HashMap<>();
        oldRowOfListNumber.forEach((listNumber, row) -> {
            Object[] prices = new Object[PRE_PRICE_KEYS.length];
            for (int k = 0; k < PRE_PRICE_KEYS.length; k++) {
                prices[k] = row.get(PRE_PRICE_KEYS[k]);
            }
            prePrices.put(listNumber, prices);
        });

        model.deleteEntryData(ENTRY);
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        ORM orm = ORM.create();
        Map<Integer, Long> idOfLine = new HashMap<>();
        for (Integer lineNo : ordered) {
            DynamicObject row = rows.addNew();
            // Ids are made as rows are added. A parent always comes earlier in ordered, so its id
            // is already in idOfLine when a child needs it as pid.
            long id = orm.genLongId(rows.getDynamicObjectType());
            idOfLine.put(lineNo, id);
            row.set("id", id);
            int parentLine = parentOf.get(lineNo);
            row.set("pid", parentLine == 0 ? 0L : idOfLine.get(parentLine));
            row.set("level", levelOf.get(lineNo));
            // Every child of a placed row is also placed, so a row is a leaf exactly when no row
            // names it as parent.
            row.set("isleaf", !children.containsKey(lineNo));
            // Only the fields read from the file are set; columns left empty keep the new row's
            // defaults.
            for (Map.Entry<String, Object> value : values.get(lineNo).entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
            // Matched on the imported list number, which may have come from the material.
            Object[] prices = prePrices.get(values.get(lineNo).get("listnumber"));
            for (int k = 0; prices != null && k < PRE_PRICE_KEYS.length; k++) {
                row.set(PRE_PRICE_KEYS[k], prices[k]);
            }
            // 1-based position in the entry, which is the row's place in ordered.
            row.set("seq", rows.size());
        }
        // The rows were added to the collection directly. This makes the model use them before the
        // amounts are rolled up.
        model.updateEntryCache(rows);
        // After the cache update, so the roll-up sums the imported leaf amounts into their
        // parents.
        for (String amountKey : AMOUNT_KEYS) {
            BudgetEntryOperateHelper.setAmountColumnValue(view, ENTRY, amountKey);
        }
        view.updateView(ENTRY);
        if (skipped.isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("导入成功，共%s行。",
                    "StrategicExcelUtils_4", "pmgt-pmct-common", new Object[0]), ordered.size()));
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("以下行无法导入：%s",
                    "StrategicExcelUtils_3", "pmgt-pmct-common", new Object[0]), join(skipped)));
        }
    }

    /** Appends the children of the line depth first, each followed by its own children. */
    private static void place(int parentLine, int parentLevel, Map<Integer, List<Integer>> children,
            List<Integer> ordered, Map<Integer, Integer> parentOf, Map<Integer, Integer> levelOf) {
        for (Integer child : children.getOrDefault(parentLine, new ArrayList<>())) {
            // A row that is already placed is never placed a second time.
            if (levelOf.containsKey(child)) {
                continue;
            }
            ordered.add(child);
            parentOf.put(child, parentLine);
            levelOf.put(child, parentLevel + 1);
            place(child, parentLevel + 1, children, ordered, parentOf, levelOf);
        }
    }

    /**
     * The field values of one data row by field key (a field left empty in the file is not set); null when the row
     * cannot be read.
     */
    private static Map<String, Object> read(Map<String, String> texts, Map<String, DynamicObject> lookups) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Always put, even when empty. An empty list number or name may be replaced by the
        // material's below.
        values.put("listnumber", texts.get("listnumber"));
        values.put("listname", texts.get("listname"));
        values.put("note", texts.get("note"));
        for (String key : NUMBER_KEYS) {
            String text = texts.get(key);
            // Empty means not set, so the field keeps its default.
            if (text.isEmpty()) {
                continue;
            }
            BigDecimal number = toDecimal(text);
            // One bad number rejects the whole row.
            if (number == null) {
                return null;
            }
            values.put(key, number);
        }
        DynamicObject material = null;
        if (!texts.get("materiel").isEmpty()) {
            // A material is matched by number only.
            material = lookup("bd_material", "id,number,name,baseunit", "number", texts.get("materiel"), lookups);
            if (material == null) {
                return null;
            }
            values.put("materiel", material);
            // As picking the material on the form does: an empty list number or name takes the material's.
            if (texts.get("listnumber").isEmpty()) {
                values.put("listnumber", material.getString("number"));
            }
            if (texts.get("listname").isEmpty()) {
                values.put("listname", material.getString("name"));
            }
        }
        String unitText = texts.get("measureunit");
        if (!unitText.isEmpty()) {
            DynamicObject unit = lookup("bd_measureunits", "id,number,name", "number", unitText, lookups);
            if (unit == null) {
                // Tried by number first, then by name.
                unit = lookup("bd_measureunits", "id,number,name", "name", unitText, lookups);
            }
            if (unit == null) {
                return null;
            }
            values.put("measureunit", unit);
        } else if (material != null && material.getDynamicObject("baseunit") != null) {
            values.put("measureunit", material.getDynamicObject("baseunit"));
        }
        String taxText = texts.get("tax");
        if (!taxText.isEmpty()) {
            DynamicObject taxRate = taxRateOf(taxText, lookups);
            if (taxRate == null) {
                return null;
            }
            values.put("tax", taxRate);
        }
        return values;
    }

    /** The audited tax rate (bd_taxrate) of the rate in percent, "13", "13.00" or "13%"; null when there is none. */
    private static DynamicObject taxRateOf(String text, Map<String, DynamicObject> lookups) {
        // For example, "13 %" becomes "13". The text passed in has no surrounding blanks (from
        // cellText), and the inner blank is trimmed here.
        String rateText = text.endsWith("%") ? text.substring(0, text.length() - 1).trim() : text;
        BigDecimal rate = toDecimal(rateText);
        if (rate == null) {
            return null;
        }
        // Keyed by the normalised rate, so "13", "13.00" and "13%" share one lookup under the text
        // "13".
        String key = "bd_taxrate#taxrate#" + rate.stripTrailingZeros().toPlainString();
        if (!lookups.containsKey(key)) {
            DynamicObject found = null;
            // compareTo ignores scale, so a stored 13.00 matches 13. The first audited match wins.
            DynamicObject[] taxRates = BusinessDataServiceHelper.load("bd_taxrate", "id,number,name,taxrate",
                    new QFilter[]{new QFilter("status", "=", StatusEnum.CHECKED.getValue())});
            for (DynamicObject taxRate : taxRates) {
                BigDecimal value = taxRate.getBigDecimal("taxrate");
                if (value != null && value.compareTo(rate) == 0) {
                    found = taxRate;
                    break;
                }
            }
            // A miss is cached as null, so a rate that is not found is not searched again.
            lookups.put(key, found);
        }
        return lookups.get(key);
    }

    /** The record of the entity whose field has the text (null when none), each looked up once. */
    private static DynamicObject lookup(String entity, String selectFields, String field, String text,
            Map<String, DynamicObject> lookups) {
        String key = entity + "#" + field + "#" + text;
        if (!lookups.containsKey(key)) {
            lookups.put(key, BusinessDataServiceHelper.loadSingle(entity, selectFields,
                    new QFilter[]{new QFilter(field, "=", text)}));
        }
        return lookups.get(key);
    }

    /**
     * The texts of the data rows by field key, by 1-based Excel row number; blank rows are left out. The key of each
     * column is read from the hidden key row; a template key without a column reads as empty.
     */
    private static Map<Integer, Map<String, String>> readLines(Sheet sheet) {
        Map<String, Integer> columnOf = new HashMap<>();
        Row keyRow = sheet.getRow(1);
        if (keyRow != null) {
            // getLastCellNum is one past the last cell index, and -1 for a row without cells,
            // which skips the loop.
            for (int column = 0; column < keyRow.getLastCellNum(); column++) {
                String key = ContractListingImportAndExportUtils.cellText(keyRow.getCell(column));
                if (!key.isEmpty()) {
                    // When a key appears in more than one column, the leftmost column wins.
                    columnOf.putIfAbsent(key, column);
                }
            }
        }
        String[] columnKeys = StrategicAgreementExcelImportFormPlugin.getExcelColumnKey();
        Map<Integer, Map<String, String>> lines = new LinkedHashMap<>();
        for (int rowIndex = FIRST_DATA_ROW; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            Map<String, String> texts = new HashMap<>();
            boolean blank = true;
            for (String key : columnKeys) {
                Integer column = columnOf.get(key);
                // Every template key gets an entry. A key with no column reads as "", which read()
                // treats as empty.
                String text = column == null ? "" : ContractListingImportAndExportUtils.cellText(row.getCell(column));
                texts.put(key, text);
                blank = blank && text.isEmpty();
            }
            if (!blank) {
                // Stored under the 1-based Excel row number, for example index 3 as row 4. This is
                // the number shown in the tips.
                lines.put(rowIndex + 1, texts);
            }
        }
        return lines;
    }

    /** The number in the text; null when it is not a number. */
    private static BigDecimal toDecimal(String text) {
        try {
            // Thousands separators are dropped, so "1,234.50" becomes 1234.50. An exponent such as
            // "1E3" is accepted by BigDecimal.
            return new BigDecimal(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String join(Set<Integer> lineNumbers) {
        return lineNumbers.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }
}
