package kd.pmgt.pmct.business.manage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * Excel export and import of the plan entries of a monthly fund plan.
 *
 * <p>The workbook (.xls: the build has POI's HSSF, not its OOXML part) has one sheet named after the entry. Row 0
 * holds the column captions (the fields' display names, else their keys), row 1, hidden, the field keys, and the
 * entry rows follow from row 2. The columns are the entry's own fields (not id, seq or sub-entries); a basedata value
 * is written and read as its number (a contract's bill number). Import finds the columns by the key row, or by the
 * caption row (captions or keys) when the key row is missing; the first column of the entry (the contract, or the
 * non-contract item) is required. A contract row's empty columns take the contract's values, as a picked contract's
 * row does.
 */
public class MonthlyFundPlanExcelSupport {

    private static final Log LOG = LogFactory.getLog(MonthlyFundPlanExcelSupport.class);
    /**
     * Passed to the temporary file cache as how long the exported file stays available.
     */
    private static final int EXCEL_TIMEOUT = 7200;
    /**
     * Parses text dates on import. In lower case it is also the Excel cell format, where mm
     * between yyyy and dd means month.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final int CAPTION_ROW = 0;
    private static final int KEY_ROW = 1;
    /** Contract-plan fields (after the in|out prefix) taken from the contract when the file leaves them empty. */
    private static final Map<String, String> CONTRACT_FIELDS = Map.of("contracttype", "contracttype",
            "currency", "currency", "contractamt", "totaloftaxamount", "invoiceamt", "totalinvoiceoftaxamount",
            "settleamt", "totalsettleoftaxamount", "realamt", "totalrealoftaxamount");

    /**
     * Writes the entry's template (isExportData false) or the entry's rows of the open page parentpageid (true) to a
     * workbook kept in the temporary file cache; returns its URL.
     */
    public String executeExportTask(Map<String, Object> params) {
        String entityNumber = (String) params.get("entitynumber");
        String entryKey = (String) params.get("entryKey");
        // An entity without that entry throws before any workbook is made.
        List<DynamicProperty> columns = getColumns(entityNumber, entryKey);
        try (Workbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(entryKey);
            Row captionRow = sheet.createRow(CAPTION_ROW);
            Row keyRow = sheet.createRow(KEY_ROW);
            // The hidden key row lets import match columns by key even when captions are edited or
            // translated.
            keyRow.setZeroHeight(true);
            for (int i = 0; i < columns.size(); i++) {
                DynamicProperty column = columns.get(i);
                String caption = column.getDisplayName() == null ? null : column.getDisplayName().getLocaleValue();
                // A blank display name falls back to the key, so every column has a caption.
                captionRow.createCell(i).setCellValue(StringUtils.isBlank(caption) ? column.getName() : caption);
                keyRow.createCell(i).setCellValue(column.getName());
                // POI counts width in 1/256 of a character: 20 × 256 = 5120, about 20 characters.
                sheet.setColumnWidth(i, 20 * 256);
            }
            // A missing or non-Boolean flag exports only the two header rows.
            if (Boolean.TRUE.equals(params.get("isExportData"))) {
                writeRows(workbook, sheet, columns, getEntryRows((String) params.get("parentpageid"), entryKey));
            }
            // The workbook is written to memory first and handed to the cache as one stream.
            workbook.write(out);
            String fileName = entityNumber + "_" + entryKey + ".xls";
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), EXCEL_TIMEOUT);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the workbook of " + entityNumber + "." + entryKey, e);
        }
    }

    /**
     * Reads the workbook at url into rows of the entry entryKey (the collection's type is the entry's, named as the
     * entry). Null when the file is missing or unreadable, holds no rows, a required column or value is missing, or a
     * value can't be read: a contract or basedata number that names no record, a decimal or date cell holding
     * something else.
     */
    public DynamicObjectCollection executeImportTask(Map<String, Object> params) {
        String url = (String) params.get("url");
        String entityNumber = (String) params.get("entitynumber");
        String entryKey = (String) params.get("entryKey");
        if (StringUtils.isBlank(url) || StringUtils.isBlank(entityNumber) || StringUtils.isBlank(entryKey)) {
            return null;
        }
        List<DynamicProperty> columns = getColumns(entityNumber, entryKey);
        // The collection takes the entity's entry row type, so the rows fit the form's entry.
        DynamicObjectCollection rows = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber))
                .getDynamicObjectCollection(entryKey);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Keys are tried first. The mapping counts only if it finds the first entry field.
            Map<Integer, DynamicProperty> columnFields = findColumns(sheet.getRow(KEY_ROW), columns);
            int firstDataRow = KEY_ROW + 1;
            // Without the first field among the keys, row 1 is not a key row and data starts right
            // under the captions.
            if (!columnFields.containsValue(columns.get(0))) {
                // No key row: the captions (or keys) of the first row name the columns.
                columnFields = findColumns(sheet.getRow(CAPTION_ROW), columns);
                firstDataRow = CAPTION_ROW + 1;
            }
            if (!columnFields.containsValue(columns.get(0))) {
                return null;
            }
            // Lookups are shared across rows, keyed by entity and text, so a repeated number is
            // loaded once.
            Map<String, DynamicObject> found = new HashMap<>();
            for (int r = firstDataRow; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // A row blank in every mapped column is skipped, so gaps between rows are allowed.
                if (isEmpty(row, columnFields)) {
                    continue;
                }
                DynamicObject entryRow = new DynamicObject(rows.getDynamicObjectType());
                Set<String> given = new HashSet<>();
                for (Map.Entry<Integer, DynamicProperty> column : columnFields.entrySet()) {
                    // One unreadable cell rejects the whole file; no rows are imported.
                    if (!readCell(row.getCell(column.getKey()), column.getValue(), entryRow, found, given)) {
                        LOG.info("Monthly fund plan import: row {}, column {} of {} can't be read", r + 1,
                                column.getValue().getName(), url);
                        return null;
                    }
                }
                // A row with other values but no contract or item rejects the file.
                if (isBlank(entryRow.get(columns.get(0).getName()))) {
                    return null;
                }
                // given holds the fields the file filled, so only the others take the contract's
                // values.
                fillFromContract(entryRow, columns.get(0).getName(), given);
                // seq counts from 1 in file order, skipped rows not counted.
                entryRow.set("seq", rows.size() + 1);
                rows.add(entryRow);
            }
        } catch (IOException | RuntimeException e) {
            // No such file, or not a workbook POI reads here (only .xls).
            LOG.error("Monthly fund plan import: cannot read {}: {}", url, e);
            return null;
        }
        // A file with headers but no data rows gives null, not an empty collection.
        return rows.isEmpty() ? null : rows;
    }

    /** The entry's own fields, in metadata order: no id, seq or sub-entries. */
    private static List<DynamicProperty> getColumns(String entityNumber, String entryKey) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicProperty entry = entityType.getProperty(entryKey);
        if (entry == null || entry.getKind() != DynamicProperty.Kind.ENTRY) {
            throw new IllegalArgumentException(entityNumber + " has no entry " + entryKey);
        }
        List<DynamicProperty> columns = new ArrayList<>();
        for (DynamicProperty property : entry.getItemType().getPropertyList()) {
            // isCollection drops sub-entries, which a flat sheet cannot hold.
            if (!"id".equals(property.getName()) && !"seq".equals(property.getName()) && !property.isCollection()) {
                columns.add(property);
            }
        }
        return columns;
    }

    /** The entry's rows on the open page; none when no page of that id is open. */
    private static DynamicObjectCollection getEntryRows(String pageId, String entryKey) {
        // Exporting data needs the page still open in the session; otherwise only headers are
        // written.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        return view == null ? new DynamicObjectCollection() : view.getModel().getEntryEntity(entryKey);
    }

    private static void writeRows(Workbook workbook, Sheet sheet, List<DynamicProperty> columns,
                                  DynamicObjectCollection entryRows) {
        CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat(workbook.createDataFormat().getFormat(DATE_FORMAT.toLowerCase()));
        for (int r = 0; r < entryRows.size(); r++) {
            // Data rows start under the hidden key row, at row 2, where import expects them.
            Row row = sheet.createRow(KEY_ROW + 1 + r);
            DynamicObject entryRow = entryRows.get(r);
            for (int i = 0; i < columns.size(); i++) {
                Object value = entryRow.get(columns.get(i).getName());
                // A null value leaves no cell. Import reads it as empty, so the field is not
                // marked as given.
                if (value == null) {
                    continue;
                }
                Cell cell = row.createCell(i);
                if (value instanceof DynamicObject) {
                    // Basedata is written as its number, the text findBasedata looks it up by
                    // again.
                    cell.setCellValue(numberOf((DynamicObject) value));
                } else if (value instanceof BigDecimal) {
                    // Excel cells hold doubles, so the amount is written as a double and read back
                    // from its shown text.
                    cell.setCellValue(((BigDecimal) value).doubleValue());
                } else if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    // The date style matters: without it the cell is a plain number, and cellDate
                    // would reject it on import.
                    cell.setCellValue((Date) value);
                    cell.setCellStyle(dateStyle);
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }
    }

    /** A basedata value as the text that names it: its number, a bill's bill number. */
    private static String numberOf(DynamicObject value) {
        DynamicObjectType type = value.getDynamicObjectType();
        // Falls back from number to billno to id.
        String field = type.getProperty("number") != null ? "number" : type.getProperty("billno") != null ? "billno" : "id";
        return value.getString(field);
    }

    /** The columns a header row names, by field key, then by caption; unknown columns are left out. */
    private static Map<Integer, DynamicProperty> findColumns(Row header, List<DynamicProperty> columns) {
        Map<Integer, DynamicProperty> found = new HashMap<>();
        // A missing header row finds no columns. getLastCellNum is one past the last cell's index.
        for (int c = 0; header != null && c < header.getLastCellNum(); c++) {
            String text = cellText(header.getCell(c));
            for (DynamicProperty column : columns) {
                String caption = column.getDisplayName() == null ? null : column.getDisplayName().getLocaleValue();
                // Each field maps to one column at most, so a repeated header is ignored. Keys
                // match in any case; captions must match exactly.
                if (!found.containsValue(column) && (column.getName().equalsIgnoreCase(text)
                        || StringUtils.isNotBlank(caption) && caption.equals(text))) {
                    found.put(c, column);
                    // A cell names at most one field.
                    break;
                }
            }
        }
        return found;
    }

    private static boolean isEmpty(Row row, Map<Integer, DynamicProperty> columnFields) {
        // Only mapped columns count: text in an unmapped column does not keep a row.
        return row == null || columnFields.keySet().stream().allMatch(c -> cellText(row.getCell(c)).isEmpty());
    }

    /** Sets the field from the cell; false when the cell holds no value of the field's kind. */
    private static boolean readCell(Cell cell, DynamicProperty field, DynamicObject entryRow, Map<String, DynamicObject> found,
                                    Set<String> given) {
        String text = cellText(cell);
        // An empty cell leaves the field unset and not given, so a contract row can fill it from
        // the contract.
        if (text.isEmpty()) {
            return true;
        }
        given.add(field.getName());
        switch (field.getKind()) {
            case BASEDATA:
                // No record for the number fails the cell and so the import.
                DynamicObject value = findBasedata(field.getRefEntity(), text, found);
                entryRow.set(field.getName(), value);
                return value != null;
            case DECIMAL:
                try {
                    // The text is the cell's shown value, so a number cell such as 12 parses as 12
                    // with no trailing .0.
                    entryRow.set(field.getName(), new BigDecimal(text));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            case DATE:
                // The cell is passed on so that a date-formatted number cell can be read as a
                // date.
                Date date = cellDate(cell, text);
                entryRow.set(field.getName(), date);
                return date != null;
            default:
                try {
                    entryRow.set(field.getName(), text);
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
        }
    }

    /** The record of the entity named by the text: by bill number for a bill, else by number, then by name. */
    private static DynamicObject findBasedata(String entity, String text, Map<String, DynamicObject> found) {
        // A newline separates entity and text in the key. computeIfAbsent stores no null, so a
        // miss is not cached.
        return found.computeIfAbsent(entity + "\n" + text, key -> {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            // Bills are found only by billno; other entities by number, then by name.
            List<String> fields = type.getProperty("billno") != null ? List.of("billno") : List.of("number", "name");
            for (String field : fields) {
                // Only id and the match field are loaded to find the record. loadSingle then loads
                // it whole, so fillFromContract can read its amounts.
                DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id," + field,
                        new QFilter[]{new QFilter(field, "=", text)});
                if (records.length > 0) {
                    // If several records share the text, the first one found is used.
                    return BusinessDataServiceHelper.loadSingle(records[0].getPkValue(), entity);
                }
            }
            return null;
        });
    }

    /**
     * Columns left empty in a contract row ({in|out}contract) take the contract's values, as a picked contract's row
     * gets them: type, partner (party A of an incoming contract, party B of an outgoing one), currency, and the total,
     * invoiced, settled and received or paid amounts with tax.
     */
    private static void fillFromContract(DynamicObject entryRow, String contractKey, Set<String> given) {
        // A first column whose key doesn't end in "contract" takes nothing from a contract.
        if (!contractKey.endsWith("contract")) {
            return;
        }
        // For example, outcontract gives the prefix out.
        String prefix = contractKey.substring(0, contractKey.length() - "contract".length());
        // Never null here: the first column was required non-blank, and a failed lookup aborts the
        // import earlier.
        DynamicObject contract = entryRow.getDynamicObject(contractKey);
        Map<String, String> contractFields = new LinkedHashMap<>(CONTRACT_FIELDS);
        // An outgoing contract's partner is party B; any other prefix takes party A.
        contractFields.put("partner", PayDirectionEnum.OUT.getValue().equals(prefix) ? "partb" : "parta");
        for (Map.Entry<String, String> field : contractFields.entrySet()) {
            String key = prefix + field.getKey();
            // Fields the entry does not declare are skipped.
            if (!given.contains(key) && entryRow.getDynamicObjectType().getProperty(key) != null) {
                entryRow.set(key, contract.get(field.getValue()));
            }
        }
    }

    /** The cell's value as text ("" for none); numbers as Excel shows them, without a trailing ".0". */
    private static String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        // Formulas are not evaluated; the result cached in the file is read.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                // For example, 12.0 gives "12".
                return NumberToTextConverter.toText(cell.getNumericCellValue());
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return "";
        }
    }

    /** A date cell's date, or a text date (yyyy-MM-dd); null for anything else. */
    private static Date cellDate(Cell cell, String text) {
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (type == CellType.NUMERIC) {
            // A plain number in a date column gives null and rejects the import.
            return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : null;
        }
        try {
            // A new formatter per call: SimpleDateFormat keeps state while parsing.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            // Strict parsing: a day past the month's end is rejected rather than rolled into the
            // next month.
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean isBlank(Object value) {
        // A whitespace-only string counts as blank.
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }
}
