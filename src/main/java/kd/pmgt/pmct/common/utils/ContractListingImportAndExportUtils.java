package kd.pmgt.pmct.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Excel import and export of a contract's listing: the {@code sublistentry} rows of a {@code listmodelentry} card.
 * The workbook is an .xls file (HSSF) with one sheet; its first row names the columns and each later row is one
 * listing row:
 * <ol type="A">
 * <li>system number, "001", "001.002": the parent is the number without its last group, the level the number of
 * groups</li>
 * <li>listing number</li>
 * <li>listing name</li>
 * <li>material number (bd_material)</li>
 * <li>unit number (bd_measureunits)</li>
 * <li>quantity</li>
 * <li>price incl. tax</li>
 * <li>tax rate number (bd_taxrate; empty: the form's header tax rate)</li>
 * <li>description</li>
 * </ol>
 * Parent rows carry no quantity or prices; their amounts are the sums of their leaf rows.
 */
public class ContractListingImportAndExportUtils {

    /**
     * The order must match the column indexes below; the length is also how many columns readLines
     * reads from each row.
     */
    private static final String[] HEADERS = {"系统编号", "清单编码", "清单名称", "物料编码", "计量单位编码", "数量",
            "含税单价", "税率编码", "说明"};

    private static final int SYSNUMBER = 0;
    private static final int LISTNUMBER = 1;
    private static final int LISTNAME = 2;
    private static final int MATERIAL = 3;
    private static final int MEASUREUNIT = 4;
    private static final int QTY = 5;
    private static final int TAXPRICE = 6;
    private static final int RATE = 7;
    private static final int DESC = 8;

    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100L);

    /**
     * Builds the empty import workbook (the header row only), stores it in the file service and gives its URL.
     */
    public static String exportTemplate() {
        return upload("contract_listing_template.xls", createWorkbook());
    }

    /**
     * Writes the current card's listing rows in the import layout and gives the file to the browser.
     */
    public static void exportModel(IFormView view) {
        Workbook workbook = createWorkbook();
        Sheet sheet = workbook.getSheetAt(0);
        // The text format that the template gives its text columns.
        CellStyle textStyle = sheet.getColumnStyle(SYSNUMBER);
        DynamicObjectCollection listings = view.getModel().getEntryEntity("sublistentry");
        // A card without listing rows exports the header row only.
        for (int i = 0; listings != null && i < listings.size(); i++) {
            DynamicObject listing = listings.get(i);
            Row row = sheet.createRow(i + 1);
            setText(row, SYSNUMBER, listing.getString("sysnumber"), textStyle);
            setText(row, LISTNUMBER, listing.getString("listnumber"), textStyle);
            setText(row, LISTNAME, listing.getString("listname"), textStyle);
            setText(row, MATERIAL, numberOf(listing.getDynamicObject("material")), textStyle);
            setText(row, MEASUREUNIT, numberOf(listing.getDynamicObject("measureunit")), textStyle);
            // Parent rows get no quantity or price cells. On import, empty cells read as 0, and
            // sumToParents rebuilds the parents' amounts from their leaves.
            if (listing.getBoolean("isleaf")) {
                setNumber(row, QTY, listing.getBigDecimal("qty"));
                setNumber(row, TAXPRICE, listing.getBigDecimal("taxprice"));
            }
            setText(row, RATE, numberOf(listing.getDynamicObject("rateobj")), textStyle);
            setText(row, DESC, listing.getString("desc"), textStyle);
        }
        view.download(upload("contract_listing.xls", workbook));
    }

    /**
     * Reads the uploaded workbook into card cardIndex's listing rows. Rows that cannot be read (no or a malformed
     * system number, a duplicate one, a quantity or price that is not a number, an unknown material, unit or tax
     * rate number, a parent system number that is not imported) are left out and named by their Excel row number.
     */
    public static void importListing(IFormView view, String fileUrl, int cardIndex) {
        IDataModel model = view.getModel();
        Map<Integer, String[]> lines;
        try {
            lines = readLines(FileService.download(fileUrl));
        } catch (IOException | RuntimeException e) {
            // Not an .xls workbook (an .xlsx, another file, a damaged or empty one): POI says so by IOException
            // or by one of its runtime exceptions.
            view.showTipNotification(ResManager.loadKDString("文件无法读取，请使用导入模板（.xls）。",
                    "ContractListingImportAndExportUtils_1", "pmgt-pmct-common", new Object[0]));
            return;
        }
        // Imported rows are appended to the card's own collection after the rows it already has.
        DynamicObject card = model.getEntryRowEntity("listmodelentry", cardIndex);
        DynamicObjectCollection listings = card.getDynamicObjectCollection("sublistentry");
        DynamicObject headRate = (DynamicObject) model.getValue("taxrate");
        Map<String, DynamicObject> lookups = new HashMap<>();
        Set<Integer> skipped = new TreeSet<>();
        Map<String, DynamicObject> bySysNumber = new LinkedHashMap<>();
        Map<String, Integer> lineOf = new HashMap<>();
        for (Map.Entry<Integer, String[]> line : lines.entrySet()) {
            String sysNumber = line.getValue()[SYSNUMBER];
            DynamicObject listing = listings.addNew();
            // A system number seen earlier in the same file wins; a later duplicate skips fill, so
            // it costs no lookups or id.
            if (bySysNumber.containsKey(sysNumber) || !fill(listing, line.getValue(), headRate, lookups)) {
                listings.remove(listing);
                skipped.add(line.getKey());
                continue;
            }
            // Ties the row to its card.
            listing.set("sublistmodelid", card.getString("listmodelid"));
            bySysNumber.put(sysNumber, listing);
            lineOf.put(sysNumber, line.getKey());
        }
        // Parents are linked before their children, so a child of a row left out is left out too.
        List<String> sysNumbers = new ArrayList<>(bySysNumber.keySet());
        // A parent's level is one less than its children's. List.sort is stable, so rows of the
        // same level keep their file order.
        sysNumbers.sort(Comparator.comparingInt(sysNumber -> bySysNumber.get(sysNumber).getInt("level")));
        // Example: rows 001.002 and 001.002.003 without 001. 001.002 is dropped first, so
        // 001.002.003 then finds no parent and is dropped too.
        for (String sysNumber : sysNumbers) {
            String parentNumber = parentNumberOf(sysNumber);
            if (parentNumber == null) {
                continue;
            }
            DynamicObject listing = bySysNumber.get(sysNumber);
            DynamicObject parent = bySysNumber.get(parentNumber);
            if (parent == null) {
                // The loop runs over the copy sysNumbers, so removing from bySysNumber here is
                // allowed.
                bySysNumber.remove(sysNumber);
                listings.remove(listing);
                skipped.add(lineOf.get(sysNumber));
                continue;
            }
            // The parent's pk is the id fill generated, so children can point to it before
            // anything is saved.
            listing.set("listparentid", parent.getPkValue().toString());
            listing.set("parent", parent.getPkValue());
            // Any row with a child stops being a leaf, whatever quantity or price the file gave
            // it.
            parent.set("isleaf", Boolean.FALSE);
        }
        // After linking, every remaining row's ancestors are all in bySysNumber, which
        // sumToParents relies on for its lookups.
        sumToParents(bySysNumber);
        // Renumbers the whole collection 1..n, the rows that were there before included.
        for (int i = 0; i < listings.size(); i++) {
            listings.get(i).set("seq", i + 1);
        }
        // The rows were changed on the card's collection directly, not through model.setValue.
        model.updateEntryCache(listings);
        if (!skipped.isEmpty()) {
            // The TreeSet gives ascending Excel row numbers, e.g. "5, 9, 12".
            String rows = skipped.stream().map(String::valueOf).collect(Collectors.joining(", "));
            view.showTipNotification(String.format(ResManager.loadKDString("以下行无法导入：%s",
                    "ContractListingImportAndExportUtils_0", "pmgt-pmct-common", new Object[0]), rows));
        }
    }

    /** Fills a listing row from the texts of one Excel row as a leaf; false when the row cannot be read. */
    private static boolean fill(DynamicObject listing, String[] texts, DynamicObject headRate,
            Map<String, DynamicObject> lookups) {
        String sysNumber = texts[SYSNUMBER];
        // Refuses "", ".1", "1." and "1..2", so splitting on dots never yields an empty group.
        if (sysNumber.isEmpty() || sysNumber.startsWith(".") || sysNumber.endsWith(".") || sysNumber.contains("..")) {
            return false;
        }
        // Empty quantity or price cells read as 0, so such a row imports with zero amounts.
        BigDecimal qty = toDecimal(texts[QTY]);
        BigDecimal taxPrice = toDecimal(texts[TAXPRICE]);
        DynamicObject material = loadByNumber("bd_material", texts[MATERIAL], lookups);
        DynamicObject measureUnit = loadByNumber("bd_measureunits", texts[MEASUREUNIT], lookups);
        // An empty tax rate cell takes the header tax rate, which may be null; a null rate counts
        // as 0.
        DynamicObject rateObj = texts[RATE].isEmpty() ? headRate : loadByNumber("bd_taxrate", texts[RATE], lookups);
        // A number that finds no record fails the row; an empty number leaves the field empty.
        if (qty == null || taxPrice == null || (material == null && !texts[MATERIAL].isEmpty())
                || (measureUnit == null && !texts[MEASUREUNIT].isEmpty())
                || (rateObj == null && !texts[RATE].isEmpty())) {
            return false;
        }
        // taxrate is a percentage: 13 gives a rateFactor of 1.13.
        BigDecimal rate = rateObj == null || rateObj.getBigDecimal("taxrate") == null ? BigDecimal.ZERO
                : rateObj.getBigDecimal("taxrate");
        // Dividing by 100 always ends in finitely many digits, so this divide needs no scale and
        // cannot throw.
        BigDecimal rateFactor = BigDecimal.ONE.add(rate.divide(ONE_HUNDRED));
        BigDecimal ofTax = qty.multiply(taxPrice);
        // Example: qty 2, taxPrice 113, rate 13 gives ofTax 226, amount 200.0000000000 and tax 26.
        // Because tax is ofTax minus amount, amount plus tax always equals ofTax.
        BigDecimal amount = ofTax.divide(rateFactor, 10, RoundingMode.HALF_UP);
        listing.set("id", ORM.create().genLongId("pmct_contractlist"));
        listing.set("sysnumber", sysNumber);
        // The number of groups: "001.002" is level 2.
        listing.set("level", sysNumber.split("\\.").length);
        listing.set("isleaf", Boolean.TRUE);
        listing.set("listnumber", texts[LISTNUMBER]);
        listing.set("listname", texts[LISTNAME]);
        listing.set("material", material);
        listing.set("measureunit", measureUnit);
        listing.set("rateobj", rateObj);
        listing.set("rate", rate);
        listing.set("qty", qty);
        listing.set("taxprice", taxPrice);
        // Derived from taxPrice on its own, so price times qty can differ from amount in the last
        // digits.
        listing.set("price", taxPrice.divide(rateFactor, 10, RoundingMode.HALF_UP));
        listing.set("oftax", ofTax);
        listing.set("amount", amount);
        listing.set("tax", ofTax.subtract(amount));
        listing.set("desc", texts[DESC]);
        return true;
    }

    /** Parent rows lose quantity and prices and take the sums of their leaf descendants. */
    private static void sumToParents(Map<String, DynamicObject> bySysNumber) {
        for (DynamicObject listing : bySysNumber.values()) {
            if (!listing.getBoolean("isleaf")) {
                // Zeroed first, because parents were filled as leaves with the file's values.
                for (String key : new String[]{"qty", "taxprice", "price", "oftax", "amount", "tax"}) {
                    listing.set(key, BigDecimal.ZERO);
                }
            }
        }
        for (Map.Entry<String, DynamicObject> entry : bySysNumber.entrySet()) {
            DynamicObject leaf = entry.getValue();
            if (!leaf.getBoolean("isleaf")) {
                continue;
            }
            // Only leaves add, and each adds to every ancestor, so nothing is counted twice.
            // Example: leaves 001.001 (oftax 100) and 001.002.001 (oftax 50) give 001.002 oftax 50
            // and 001 oftax 150.
            for (String parentNumber = parentNumberOf(entry.getKey()); parentNumber != null;
                    parentNumber = parentNumberOf(parentNumber)) {
                DynamicObject parent = bySysNumber.get(parentNumber);
                // qty, taxprice and price stay zero on parents.
                for (String key : new String[]{"oftax", "amount", "tax"}) {
                    parent.set(key, parent.getBigDecimal(key).add(leaf.getBigDecimal(key)));
                }
            }
        }
    }

    /** The texts of the sheet's data rows by 1-based Excel row number; blank rows are left out. */
    private static Map<Integer, String[]> readLines(byte[] content) throws IOException {
        Map<Integer, String[]> lines = new LinkedHashMap<>();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(content))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is the header row. getLastRowNum is 0-based, so this runs to the last row
            // inclusive.
            for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                if (row == null) {
                    continue;
                }
                // Every line has exactly one text per column, never null, so fill can index it and
                // call isEmpty.
                String[] texts = new String[HEADERS.length];
                boolean blank = true;
                for (int column = 0; column < HEADERS.length; column++) {
                    texts[column] = cellText(row.getCell(column));
                    blank = blank && texts[column].isEmpty();
                }
                if (!blank) {
                    // rowIndex + 1 is the row number Excel shows, used in the skipped-rows tip.
                    lines.put(rowIndex + 1, texts);
                }
            }
        }
        return lines;
    }

    /** The cell's value as text ("" for none; the error text of an error cell); numbers without a trailing ".0". */
    static String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        // For a formula cell, its cached result is read; the formula is not evaluated again.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                // Gives Excel's own display text: 1.0 becomes "1". A "001" stored as a number
                // comes back as "1", which is why the template formats its text columns as text.
                return NumberToTextConverter.toText(cell.getNumericCellValue());
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case ERROR:
                // An error cell gives text such as "#DIV/0!", which toDecimal refuses in the
                // quantity and price columns.
                return FormulaError.forInt(cell.getErrorCellValue()).getString();
            default:
                return "";
        }
    }

    /** The number in the text; 0 for an empty text, null when it is not a number. */
    private static BigDecimal toDecimal(String text) {
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            // Accepts a sign or an exponent ("-2", "1E+3"); "1,000" is not a number.
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The record of the entity with that number (null for an empty or unknown number), each looked up once. */
    private static DynamicObject loadByNumber(String entity, String number, Map<String, DynamicObject> lookups) {
        if (number.isEmpty()) {
            return null;
        }
        // The entity is part of the key, so the same number in two entities does not collide.
        String key = entity + "#" + number;
        // containsKey rather than a null check, so an unknown number is also queried only once.
        if (!lookups.containsKey(key)) {
            lookups.put(key, BusinessDataServiceHelper.loadSingle(entity, "bd_taxrate".equals(entity) ? "id,taxrate" : "id",
                    new QFilter[]{new QFilter("number", "=", number)}));
        }
        return lookups.get(key);
    }

    /** The system number without its last group; null for a root number. */
    private static String parentNumberOf(String sysNumber) {
        int dot = sysNumber.lastIndexOf('.');
        // "001.002.003" gives "001.002"; "001" gives null.
        return dot < 0 ? null : sysNumber.substring(0, dot);
    }

    /** A workbook with the header row; its text columns are formatted as text, so "001" keeps its zeros. */
    private static Workbook createWorkbook() {
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("清单");
        CellStyle textStyle = workbook.createCellStyle();
        // "@" is the text format, so "001" typed into these columns keeps its zeros.
        textStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
        CellStyle headerStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        Row header = sheet.createRow(0);
        for (int column = 0; column < HEADERS.length; column++) {
            Cell cell = header.createCell(column);
            cell.setCellValue(HEADERS[column]);
            cell.setCellStyle(headerStyle);
            // Widths are in 1/256 of a character: 16 characters.
            sheet.setColumnWidth(column, 16 * 256);
            // Quantity and price keep the general format, so they are read back as numbers.
            if (column != QTY && column != TAXPRICE) {
                sheet.setDefaultColumnStyle(column, textStyle);
            }
        }
        return workbook;
    }

    private static void setText(Row row, int column, String value, CellStyle textStyle) {
        // A null or empty value leaves the cell absent, which cellText reads back as "".
        if (value != null && !value.isEmpty()) {
            Cell cell = row.createCell(column);
            cell.setCellStyle(textStyle);
            cell.setCellValue(value);
        }
    }

    private static void setNumber(Row row, int column, BigDecimal value) {
        if (value != null) {
            // The cell stores a double, so digits beyond a double's precision are lost.
            row.createCell(column).setCellValue(value.doubleValue());
        }
    }

    private static String numberOf(DynamicObject basedata) {
        return basedata == null ? null : basedata.getString("number");
    }

    /** Stores the workbook in the file service and gives its URL. */
    private static String upload(String fileName, Workbook workbook) {
        // The workbook is closed after writing, so the one passed in cannot be used afterwards.
        try (Workbook toWrite = workbook; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            toWrite.write(out);
            return FileService.upload(fileName, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
