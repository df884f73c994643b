/*
 * Checks the Excel import form of the monthly fund plan. Each test loads the fund-import seed and
 * opens a new plan, runs one of the plan's import operations and works on the import form it opens
 * as a child. A workbook is either the plan's downloaded template filled in by fill, or built by
 * book with a single header row of field keys. confirm parses the last uploaded file and returns
 * the rows serialized, and returned reads them back with the plan's entry type. The refusal tests
 * expect message 1 for a contract not allowed in the entry, 2 for a duplicate, and 3 for a missing
 * or unreadable file or a row that cannot be resolved, with the form left open.
 */
package kd.pmgt.pmct.formplugin.manage;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class FundPlanExcelImportPluginTest {

    /**
     * Header keys of a contract column and an amount column for the incoming entry; OUT_CONTRACT
     * is the same for the outgoing entry.
     */
    private static final List<String> IN_CONTRACT = List.of("incontract", "inperiodplanamt");
    private static final List<String> OUT_CONTRACT = List.of("outcontract", "outperiodplanamt");

    /**
     * Fresh for each test; importer() runs operations on it, and confirmed rows are added to its
     * entries.
     */
    private Ui plan;

    @BeforeEach
    void seed() {
        Seeds.load("fundimport");
        this.plan = Ui.openNew("pmct_monthlyfundplan");
    }

    @Test
    void theTemplateOfTheChosenEntryIsDownloaded() throws IOException {
        Ui importer = this.importer("innonimportdata");
        importer.op("downloadtemplate");

        // The template is the first download: a row of captions and a row of field keys and
        // nothing more, so the last row index is 1.
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(FileService.download(importer.view().getDownloads().get(0))))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(List.of("nonincomeitem", "Currency", "Exchange rate table", "Exchange date", "noninperiodplanamt",
                    "noninperiodplanamtstd"), texts(sheet.getRow(0)));
            assertEquals(List.of("nonincomeitem", "innoncurrency", "noninexratetable", "noninexchangedate", "noninperiodplanamt",
                    "noninperiodplanamtstd"), texts(sheet.getRow(1)));
            assertEquals(1, sheet.getLastRowNum());
        }
    }

    @Test
    void theLastFileUploadedIsTheOneImported() {
        Ui importer = this.importer("inimportentry");
        // Both files go to the same panel, but only second.xls, with contract IN-2 resolving to
        // 12, is imported.
        importer.upload("attachmentpanel", "first.xls", book(IN_CONTRACT, row("IN-1", 100)));
        importer.upload("attachmentpanel", "second.xls", book(IN_CONTRACT, row("IN-2", 40)));
        importer.op("confirm");

        assertEquals(List.of(12L), returned(importer, "incontractplanentity").stream().map(row -> id(row.get("incontract"))).toList());
    }

    @Test
    void confirmReturnsTheFilledTemplateRowsToThePlanAndCloses() throws IOException {
        Ui importer = this.importer("inimportentry");
        importer.op("downloadtemplate");
        // fill finds its two columns by the template's key row, so the values land in the right
        // cells whatever else the template holds.
        byte[] filled = fill(FileService.download(importer.view().getDownloads().get(0)), "incontract", "inperiodplanamt",
                row("IN-1", 100), row("IN-2", 50.5));
        importer.upload("attachmentpanel", "plan.xls", filled);
        importer.op("confirm");

        assertTrue(importer.view().isClosed());
        List<DynamicObject> rows = returned(importer, "incontractplanentity");
        assertEquals(List.of(11L, 12L), rows.stream().map(row -> id(row.get("incontract"))).toList());
        // Columns left empty take the contract's own values.
        assertEquals(List.of(1L, 2L), rows.stream().map(row -> id(row.get("incurrency"))).toList());
        assertEquals(List.of(71L, 71L), rows.stream().map(row -> id(row.get("inpartner"))).toList());
        // The file gives no contract amount, so IN-1's 1000 is taken from the contract.
        assertAmount("1000", rows.get(0).get("incontractamt"));
        assertAmount("50.5", rows.get(1).get("inperiodplanamt"));
        // Confirm also adds the two rows to the plan's entry, not only to the return data.
        assertEquals(2, this.plan.model().getEntryEntity("incontractplanentity").size());
    }

    @Test
    void aFileThatIsNoWorkbookIsRefused() {
        Ui importer = this.importer("inimportentry");
        // Plain text under a .xls name fails to parse and gets message 3.
        importer.upload("attachmentpanel", "plan.xls", "IN-1;100".getBytes(StandardCharsets.UTF_8));
        importer.op("confirm");

        assertEquals(List.of("FundPlanExcelImportPlugin_3"), keys(importer));
        assertFalse(importer.view().isClosed());
    }

    @Test
    void aContractNotRunningOrClosedIsRefusedByItsNumber() {
        Ui importer = this.importer("outimportentry");
        // OUT-1 passes and OUT-2 is refused; the notice names the refused number.
        importer.upload("attachmentpanel", "plan.xls", book(OUT_CONTRACT, row("OUT-1", 10), row("OUT-2", 20)));
        importer.op("confirm");

        assertEquals(List.of("FundPlanExcelImportPlugin_1"), keys(importer));
        assertTrue(importer.notices().get(0).text().contains("OUT-2"));
        assertFalse(importer.view().isClosed());
    }

    @Test
    void aContractImportedTwiceIsRefused() {
        Ui importer = this.importer("inimportentry");
        // The same contract number twice in one file is refused with message 2.
        importer.upload("attachmentpanel", "plan.xls", book(IN_CONTRACT, row("IN-1", 10), row("IN-1", 20)));
        importer.op("confirm");

        assertEquals(List.of("FundPlanExcelImportPlugin_2"), keys(importer));
        assertFalse(importer.view().isClosed());
    }

    @Test
    void confirmWithoutAFileIsRefused() {
        Ui importer = this.importer("inimportentry");
        importer.op("confirm");

        assertEquals(List.of("FundPlanExcelImportPlugin_3"), keys(importer));
    }

    @Test
    void anOutgoingContractInTheIncomingEntryIsRefused() {
        Ui importer = this.importer("inimportentry");
        // An outgoing contract in the incoming entry gets message 1, the same as a contract not
        // running.
        importer.upload("attachmentpanel", "plan.xls", book(IN_CONTRACT, row("OUT-1", 10)));
        importer.op("confirm");

        assertEquals(List.of("FundPlanExcelImportPlugin_1"), keys(importer));
    }

    @Test
    void rowsTheImportCannotResolveAreRefused() {
        Ui importer = this.importer("inimportentry");
        // An unknown contract, an amount that is no number, an amount without a contract (no NPE), no rows at all.
        for (byte[] bad : List.of(book(IN_CONTRACT, row("IN-9", 10)), book(IN_CONTRACT, row("IN-1", "ten")),
                book(IN_CONTRACT, row("IN-2", 5), row("", 10)), book(IN_CONTRACT))) {
            // Each upload takes the place of the last, so every confirm sees only its own bad
            // workbook and adds one message 3.
            importer.upload("attachmentpanel", "plan.xls", bad);
            importer.op("confirm");
        }

        assertEquals(List.of("FundPlanExcelImportPlugin_3", "FundPlanExcelImportPlugin_3", "FundPlanExcelImportPlugin_3",
                "FundPlanExcelImportPlugin_3"), keys(importer));
    }

    @Test
    void aNonContractItemImportedTwiceIsRefused() {
        Ui importer = this.importer("outnonimportdata");
        // Non-contract items are keyed by their item name, so two Rent rows count as a duplicate.
        importer.upload("attachmentpanel", "plan.xls", book(List.of("nonoutcomeitem", "nonoutperiodplanamt"),
                row("Rent", 10), row("Rent", 20)));
        importer.op("confirm");

        // The message speaks of duplicate contracts, also for these items.
        assertEquals(List.of("FundPlanExcelImportPlugin_2"), keys(importer));
    }

    @Test
    void anEntryExportedFromThePlanImportsBack() {
        // The row is set directly on the plan's entry and exported with outnonexportdata; the
        // first download is that file.
        DynamicObject exported = this.plan.model().getEntryEntity("outnoncontractplanentity").addNew();
        exported.set("nonoutcomeitem", "Rent");
        exported.set("outnoncurrency", 2L);
        exported.set("nonoutexratetable", 31L);
        exported.set("nonoutexchangedate", "2026-12-10");
        exported.set("nonoutperiodplanamt", new BigDecimal("1234.56"));
        this.plan.op("outnonexportdata");
        byte[] file = FileService.download(this.plan.view().getDownloads().get(0));

        Ui importer = this.importer("outnonimportdata");
        importer.upload("attachmentpanel", "plan.xls", file);
        importer.op("confirm");

        DynamicObject row = returned(importer, "outnoncontractplanentity").get(0);
        // Item, currency id, rate-table id and exchange date must survive export and import; the
        // date is compared with the value the plan stored, not the text that was set.
        assertEquals(List.of("Rent", 2L, 31L, exported.getDate("nonoutexchangedate")), Arrays.asList(row.get("nonoutcomeitem"),
                id(row.get("outnoncurrency")), id(row.get("nonoutexratetable")), row.getDate("nonoutexchangedate")));
        assertAmount("1234.56", row.get("nonoutperiodplanamt"));
    }

    /** The import form, opened from the plan by one of its import operations. */
    private Ui importer(String operation) {
        // child() returns the form this operation just opened.
        this.plan.op(operation);
        return this.plan.child();
    }

    /** The rows the import form returned to the plan, read with the plan's entry type. */
    private static List<DynamicObject> returned(Ui importer, String entryKey) {
        // The return data is a string of serialized rows; deserializing needs the dynamic type of
        // the named entry, taken from an empty plan object.
        Object data = importer.view().getReturnData();
        Object[] rows = DynamicObjectSerializeUtil.deserialize((String) data, new DynamicObject(
                EntityMetadataCache.getDataEntityType("pmct_monthlyfundplan")).getDynamicObjectCollection(entryKey).getDynamicObjectType());
        return Stream.of(rows).map(DynamicObject.class::cast).toList();
    }

    private static Object[] row(Object... values) {
        // Varargs collector, so a row reads as row(contract, amount).
        return values;
    }

    /** A workbook whose only header row names the columns by field key. */
    private static byte[] book(List<String> keys, Object[]... rows) {
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            // Header on row 0; each data row goes after the current last row, so rows keep their
            // order from row 1 on.
            put(sheet.createRow(0), keys.toArray());
            for (Object[] values : rows) {
                put(sheet.createRow(sheet.getLastRowNum() + 1), values);
            }
            return bytes(book);
        } catch (IOException e) {
            // Rethrown unchecked so book can be called inside List.of and other expressions.
            throw new UncheckedIOException(e);
        }
    }

    /** The downloaded template with rows added, their values in the two named columns. */
    private static byte[] fill(byte[] template, String first, String second, Object[]... rows) throws IOException {
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(template))) {
            Sheet sheet = book.getSheetAt(0);
            // Row 1 holds the field keys; row 0 only the captions.
            List<String> keys = texts(sheet.getRow(1));
            for (Object[] values : rows) {
                // Cells of the other columns stay null, and put skips them, leaving them empty.
                Object[] cells = new Object[keys.size()];
                cells[keys.indexOf(first)] = values[0];
                cells[keys.indexOf(second)] = values[1];
                put(sheet.createRow(sheet.getLastRowNum() + 1), cells);
            }
            return bytes(book);
        }
    }

    private static void put(Row row, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            // Numbers become numeric cells, so 50.5 is read as a number; anything else, such as
            // "ten", becomes text, and null leaves no cell at all.
            if (values[i] instanceof Number) {
                row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
            } else if (values[i] != null) {
                row.createCell(i).setCellValue(values[i].toString());
            }
        }
    }

    private static byte[] bytes(HSSFWorkbook book) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the whole workbook into memory in HSSF's binary .xls format.
        book.write(out);
        return out.toByteArray();
    }

    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        // Reads every cell as text, which fits the template's two header rows; POI throws for a
        // numeric cell read this way.
        row.forEach(cell -> texts.add(cell.getStringCellValue()));
        return texts;
    }
}
