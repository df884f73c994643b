package kd.pmgt.pmct.common.utils;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * Helpers for the .xls (HSSF) templates of contract listings and agreement price details.
 */
public class ContractListingPOIHelper {

    private static final String HIDDEN_SHEET_PREFIX = "hidden";

    /**
     * Gives a cell range of a sheet a drop-down of the values: the values go down column A of a new hidden sheet
     * (each call its own, so several drop-downs do not mix), a workbook name refers to them and a list validation
     * over rows firstRow..lastRow and columns firstCol..lastCol (0-based) of sheetName refers to that name, so the
     * list is not held to the 255 characters of a list written into the validation. A value outside the list is
     * refused with an error box. Without values nothing is added; a null value becomes an empty option.
     *
     * @throws IllegalArgumentException when the workbook has no sheet of that name
     */
    public static void setDropDownAndHidden(HSSFWorkbook wb, String sheetName, int firstRow, int lastRow,
            int firstCol, int lastCol, String[] values) {
        // Checked before the values, so an unknown sheet throws even without values.
        HSSFSheet sheet = wb.getSheet(sheetName);
        if (sheet == null) {
            throw new IllegalArgumentException("The workbook has no sheet " + sheetName);
        }
        if (values == null || values.length == 0) {
            return;
        }
        String hiddenName = uniqueSheetName(wb);
        HSSFSheet hidden = wb.createSheet(hiddenName);
        // Row i holds values[i], so A1 is the first option.
        for (int i = 0; i < values.length; i++) {
            Row row = hidden.createRow(i);
            row.createCell(0).setCellValue(values[i] == null ? "" : values[i]);
        }
        Name name = wb.createName();
        name.setNameName(hiddenName + "_list");
        // The range covers exactly the values: three values refer to 'hidden'!$A$1:$A$3. The
        // quotes allow any sheet name.
        name.setRefersToFormula("'" + hiddenName + "'!$A$1:$A$" + values.length);
        wb.setSheetHidden(wb.getSheetIndex(hidden), true);
        DVConstraint constraint = DVConstraint.createFormulaListConstraint(name.getNameName());
        HSSFDataValidation validation = new HSSFDataValidation(
                new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol), constraint);
        // false shows the drop-down arrow.
        validation.setSuppressDropDownArrow(false);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /** "hidden", "hidden1", ...: the first such name no sheet of the workbook has. */
    private static String uniqueSheetName(HSSFWorkbook wb) {
        String name = HIDDEN_SHEET_PREFIX;
        // Both are checked, because a name "hiddenN_list" can exist without its sheet and would
        // clash with createName.
        for (int i = 1; wb.getSheet(name) != null || wb.getName(name + "_list") != null; i++) {
            name = HIDDEN_SHEET_PREFIX + i;
        }
        return name;
    }
}
