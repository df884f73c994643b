/*
 * Backs a file-import dialog and builds the Excel template that users fill in for it. The
 * attachment panel's upload listener stores the uploaded file's URL in the page cache. The confirm
 * operation reads that URL back, returns it to the parent view and closes the dialog, so a file
 * must be uploaded before confirm. The download-template operation calls outPutExcel, which writes
 * two hidden rows, a styled title row and optional data rows into an .xls workbook and returns a
 * temporary download URL. getDataValidation is a separate static helper that builds HSSF cell
 * validations.
 */
package kd.pmgt.pmct.formplugin.argeement;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;
import kd.pmgt.pmct.common.utils.ContractListingPOIHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;

public class StrategicAgreementExcelImportFormPlugin extends AbstractPmctFormPlugin implements UploadListener {
	/**
	 * Control key that registerListener uses to find the attachment panel this plugin listens to.
	 */
	public static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
	public static final String OPERATE_CONFIRM = "confirm";
	public static final String OPERATE_DOWNLOADTEMPLATE = "downloadtemplate";
	public static final String OPERATE_CLOSE = "close";
	/**
	 * Page-cache key shared by upload, which writes the file URL, and afterConfirm, which reads
	 * it.
	 */
	protected static final String KEY_URLCACHE = "uploadfileurl";
	private final static Log logger = LogFactory.getLog(StrategicAgreementExcelImportFormPlugin.class);
	
	/**
	 * Returns a new empty list on every call, so the template marks no column red unless a
	 * subclass overrides this. outPutExcel matches entries against the display titles, not the
	 * column keys.
	 */
	public List<String> getExcelMustFillColumn(){
		List<String> excelMustFillColumn = new ArrayList<>();
		return excelMustFillColumn;
	}
	
	protected String getSheetName() {
		String sheetName = ResManager.loadKDString("协议价格明细导入","StrategicAgreementExcelImportFormPlugin_0",
				"pmgt-pmct-formplugin", new Object[0]);
		return sheetName;
	}
	
	/**
	 * The titles line up by position with getExcelColumnKey, and both arrays have 13 entries.
	 * outPutExcel reads columnKey[i] for each title index, so a key array shorter than this one
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	protected String[] getExcelColumnTitle() {
		return new String[] { ResManager.loadKDString("清单编码","StrategicAgreementExcelImportFormPlugin_1",
				"pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("清单名称","StrategicAgreementExcelImportFormPlugin_2", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("物料编码","StrategicAgreementExcelImportFormPlugin_3", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("计量单位","StrategicAgreementExcelImportFormPlugin_4", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("数量","StrategicAgreementExcelImportFormPlugin_5", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("含税单价","StrategicAgreementExcelImportFormPlugin_6", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("不含税单价","StrategicAgreementExcelImportFormPlugin_7", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("税率（%）","StrategicAgreementExcelImportFormPlugin_8", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("含税金额","StrategicAgreementExcelImportFormPlugin_9", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("不含税金额","StrategicAgreementExcelImportFormPlugin_10", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("税额","StrategicAgreementExcelImportFormPlugin_11", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("备注","StrategicAgreementExcelImportFormPlugin_12", "pmgt-pmct-formplugin", new Object[0]),
				ResManager.loadKDString("上级清单编码","StrategicAgreementExcelImportFormPlugin_13", "pmgt-pmct-formplugin", new Object[0])};
	}

	/**
	 * Index 7, "tax", gets the tax-rate drop-down, and indices 0, 1, 2 and 12 are given text
	 * format in outPutExcel.
	 */
	public static String[] getExcelColumnKey() {
		return new String[] { "listnumber", "listname", "materiel", "measureunit", "qty", "pricewithtax",
				"pricewithouttax", "tax", "amountwithtax", "amountwithouttax", "taxamount", "note", "parentlistnumber" };
	}
	
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		// The upload listener can only be attached after the base class has registered its own
		// listeners.
		AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
    }
	
	@Override
	public void upload(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		// Only a single-file upload is accepted. With zero or several files, the cache keeps
		// whatever URL it held before.
		if (urls == null || urls.length != 1) {
			return;
		}
		// 获取excel附件路径
		String url = (String)((Map<String, Object>)urls[0]).get("url");
		// A later upload overwrites the earlier URL, so confirm always returns the most recent
		// single file.
		this.getPageCache().put(KEY_URLCACHE, url);
	}
	
	
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Other operation keys, including close, fall through to the default branch and do nothing
        // here.
        switch (operateKey) {
            case OPERATE_CONFIRM:
                afterConfirm();
                break;
            case OPERATE_DOWNLOADTEMPLATE:
            	downloadTemplate();
                break;
            default:
                break;
        }
    }
	
	protected void afterConfirm() {
		String url = this.getPageCache().get(KEY_URLCACHE);
		// A missing URL and a whitespace-only URL are both treated as no upload.
		if(url == null || "".equals(url.trim())) {
			this.getView().showTipNotification(ResManager.loadKDString("未上传文件。","StrategicAgreementExcelImportFormPlugin_14", "pmgt-pmct-formplugin", new Object[0]));
			return;
		}
		// Only the file URL goes back to the parent, which is left to read and parse the file
		// itself.
		this.getView().returnDataToParent(url);
		this.getView().invokeOperation(OPERATE_CLOSE);
	}

	
	//下载模板
	protected void downloadTemplate()  {
		String sheetName = getSheetName();
        // The localized sheet name is also used as the file name. Passing null data produces a
        // template with header rows only.
        String url = StrategicAgreementExcelImportFormPlugin.outPutExcel(sheetName, sheetName, getExcelColumnTitle(), getExcelColumnKey(), getExcelMustFillColumn(), null);	
		this.getView().download(url);
		this.getView().showSuccessNotification(ResManager.loadKDString("导出成功，已下载到浏览器下载目录。","StrategicAgreementExcelImportFormPlugin_19",
				"pmgt-pmct-formplugin", new Object[0]));
	}
	
	//生成Excel模板
	public static String outPutExcel(String fileName, String sheetName, String[] header, String[] columnKey,
			List<String> mustFillColumn, JSONArray data) {
		// Layout: row 0 is hidden and holds a hash of the keys, row 1 is hidden and holds the keys
		// themselves, row 2 holds the visible titles, and data starts at row 3.
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet(sheetName);

		// A row height of 0 hides the row. Cell A1 is formatted as text ("@") so the hash string
		// from POIHelper is stored as typed.
		Row columnKeyHashRow = sheet.createRow(0);
		columnKeyHashRow.setHeight((short)0);
		Cell columnKeyHashCell = columnKeyHashRow.createCell(0);
		CellStyle columnKeyHashCellCss = wb.createCellStyle();
		DataFormat columnKeyHashCellFormat= wb.createDataFormat(); 
		columnKeyHashCellCss.setDataFormat(columnKeyHashCellFormat.getFormat("@"));
		columnKeyHashCell.setCellStyle(columnKeyHashCellCss);
		columnKeyHashCell.setCellValue(POIHelper.stringArrayToHash(columnKey));	
		
		// Row 1 holds one column key per column, so each column's key travels with the file.
		Row columnKeyRow = sheet.createRow(1);
		columnKeyRow.setHeight((short)0);
		
		Row nameRow = sheet.createRow(2);
		CellStyle titleCellStyle = wb.createCellStyle();// 列头单元格样式
		titleCellStyle.setAlignment(HorizontalAlignment.CENTER);// 水平居中
		titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);// 垂直居中
		titleCellStyle.setBorderTop(BorderStyle.THIN);
		titleCellStyle.setBorderLeft(BorderStyle.THIN);
		titleCellStyle.setBorderRight(BorderStyle.THIN);
		titleCellStyle.setBorderBottom(BorderStyle.THIN);
		titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND); //前景色单元格填充模式
	    titleCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());//前景色为PALE_BLUE
	    Cell columnKeyCell = null, nameCell = null;
		for (int i = 0; i < header.length; i++) {
			// POI column width is in 1/256 of a character. For example, "数量" is 6 UTF-8 bytes, so
			// the width is 6 * 2 * 256 = 3072, which is 12 characters.
			sheet.setColumnWidth(i,header[i].getBytes(StandardCharsets.UTF_8).length * 2 * 256);// 设置宽度
			// 隐藏域使用
			columnKeyCell = columnKeyRow.createCell(i);
			columnKeyCell.setCellValue(columnKey[i]);
			columnKeyCell.setCellStyle(titleCellStyle);
			nameCell = nameRow.createCell(i);
			// A must-fill column gets its own style with a red font, and its title gets "*"
			// appended.
			if (mustFillColumn != null && mustFillColumn.contains(header[i])) {
				CellStyle mustFillColumnStyle = wb.createCellStyle();
				mustFillColumnStyle.setAlignment(HorizontalAlignment.CENTER);// 水平居中
				mustFillColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);// 垂直居中
				mustFillColumnStyle.setBorderTop(BorderStyle.THIN);
				mustFillColumnStyle.setBorderLeft(BorderStyle.THIN);
				mustFillColumnStyle.setBorderRight(BorderStyle.THIN);
				mustFillColumnStyle.setBorderBottom(BorderStyle.THIN);
				mustFillColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND); //前景色单元格填充模式
				mustFillColumnStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());//前景色为PALE_BLUE
				// 字体
				Font mheadFont = wb.createFont();
				mheadFont.setColor(IndexedColors.RED.getIndex());
				mustFillColumnStyle.setFont(mheadFont);
				nameCell.setCellValue(header[i] + "*");
				nameCell.setCellStyle(mustFillColumnStyle);
            } else {
				nameCell.setCellValue(header[i]);
				nameCell.setCellStyle(titleCellStyle);
			}
		}
		
		// 税率列使用已审核税率作为下拉选项
		for (int i = 0; i < columnKey.length; i++) {
			// Only the column keyed "tax" gets a drop-down, filled from tax-rate records whose
			// status is the checked value.
			if(columnKey[i].equals("tax")) {
				QFilter taxrateFiler = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
				DynamicObject[] taxrateCol = BusinessDataServiceHelper.load("bd_taxrate", "number,name,taxrate", new QFilter[] { taxrateFiler });
				int len = taxrateCol.length;
				String[] dataList = new String[len];
				for(int j = 0; j < len; j++) {
					
					BigDecimal taxrate = taxrateCol[j].getBigDecimal("taxrate");
					// String.valueOf keeps the BigDecimal scale, so a stored 13.00 is offered as
					// "13.00".
					dataList[j] = String.valueOf(taxrate);
				}
				// 下拉框
				ContractListingPOIHelper.setDropDownAndHidden(wb, sheetName, 3, 200, i, i, dataList);
			}
		}
		
		CellStyle css = wb.createCellStyle();
		DataFormat format= wb.createDataFormat(); 
		css.setDataFormat(format.getFormat("@"));
		
		// 编码类列设为文本格式，避免前导0被去掉
		sheet.setDefaultColumnStyle(0, css); 
        sheet.setDefaultColumnStyle(1, css); 
        sheet.setDefaultColumnStyle(2, css);
        sheet.setDefaultColumnStyle(12, css); 
		CellStyle cellStyle = wb.createCellStyle();
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setBorderBottom(BorderStyle.THIN);
		// Each JSON object becomes one bordered row from row 3 down. Values are written as strings
		// via toString, and a missing key passes null.
		if (data != null && !data.isEmpty()) {
			for (int i = 0; i < data.size(); i++) {
				JSONObject jsonObject = data.getJSONObject(i);
				nameRow = sheet.createRow(i + 3);
				for (int j = 0; j < columnKey.length; j++) {
					nameCell = nameRow.createCell(j);
					nameCell.setCellValue((jsonObject.get(columnKey[j]) == null ? null : jsonObject.get(columnKey[j]).toString()));
					nameCell.setCellStyle(cellStyle);
				}
			}
		}
		// A blank name is replaced by the current millisecond timestamp. In both cases ".xls" is
		// appended to match the HSSF binary format.
		if (StringUtils.isBlank(fileName)) {
			fileName = System.currentTimeMillis() + ".xls";
		} else {
			fileName = fileName + ".xls";
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A write error is only logged, and the method still saves whatever bytes reached the
		// stream.
		try {
			wb.write(os);
		} catch (IOException e) {
			logger.error(e);
		}
		byte[] content = os.toByteArray();
		InputStream in = new ByteArrayInputStream(content);
		// The bytes are stored in the platform's temporary file cache, and the returned URL is
		// what the view downloads.
		String url=CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
		if(wb !=null){
            try {
                // The workbook is closed only after its bytes have been copied out, and a close
                // failure is logged rather than thrown.
                wb.close();
            } catch (IOException e) {
            	logger.error(e);
            }
        }
		return url;
	}
	
	/**
	 * Type 1 limits whole numbers to between -1000000 and 1000000000, and type 7 builds a list
	 * from dvConstraintArr. Any other type uses the custom formula "BB1". Row and column bounds
	 * are inclusive, as CellRangeAddressList treats them.
	 */
	public static HSSFDataValidation getDataValidation(int firstRow, int lastRow, int firstCol, int lastCol, String tip, String[] dvConstraintArr, int type) {
		// 数据验证的单元格范围(参数:起始行、终止行、起始列、终止列)
		CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
		DVConstraint dvConstraint = null;
		switch(type) {
		case 1:
			// 整数取值范围
			dvConstraint = DVConstraint.createNumericConstraint(DVConstraint.ValidationType.INTEGER, DVConstraint.OperatorType.BETWEEN, "-1000000", "1000000000");
			break;
		case 7:
			// 设置下拉框
			dvConstraint = DVConstraint.createExplicitListConstraint(dvConstraintArr);
			break;
		default:
			dvConstraint = DVConstraint.createCustomFormulaConstraint("BB1");
			break;
		}
		HSSFDataValidation dataValidation = new HSSFDataValidation(addressList, dvConstraint);
		// Every validation gets the localized error box, whatever its type.
		dataValidation.createErrorBox(ResManager.loadKDString("错误提示","StrategicAgreementExcelImportFormPlugin_16", "pmgt-pmct-formplugin", new Object[0]), ResManager.loadKDString("输入格式不符合规范，请重新输入。","StrategicAgreementExcelImportFormPlugin_17", "pmgt-pmct-formplugin", new Object[0]));
		dataValidation.setSuppressDropDownArrow(false);
		// The prompt box is created only when a tip is given. The show flag below is set in both
		// cases.
		if (tip != null) {
			dataValidation.createPromptBox(ResManager.loadKDString("输入提示","StrategicAgreementExcelImportFormPlugin_18", "pmgt-pmct-formplugin", new Object[0]), tip);
		}
		dataValidation.setShowPromptBox(true);
		return dataValidation;
	}
}
