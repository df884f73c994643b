/*
 * Drives a contract-template design form around a WebOffice document control and a bookmark entry
 * grid. beforeBindData loads the template named by the conttempid parameter, with its bookmark
 * rows and a field list for its type, and afterBindData opens the stored document or a blank one,
 * locking it for onlyview. Field and bookmark operations set a page-cache flag under
 * CHANGE_NOT_SAVE, and savedoc prunes bookmark rows, saves the document and clears the flag.
 * Uploads arrive in afterUpload, which moves temporary files into the attachment file service and
 * then either opens them or writes the file and bookmark rows back to the template.
 */
package kd.pmgt.pmct.formplugin.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmct.common.utils.ContractOfficeUtil;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

/**
 * 合同模板设计插件
 */
public class ContractTemplateDesignPlugin extends AbstractPmctFormPlugin implements WebOfficeDataListener,UploadListener, RowClickEventListener {
    private static final Log logger = LogFactory.getLog(ContractDocBillDesignPlugin.class);
    private static final String WEBOFFICEAP = "webofficeap";
    private static final String TEMPDOCURL = "tempdocurl";
    private static final String TEMPDOCNAME = "tempdocname";
    private static final String CONTTEMPID = "conttempid";
    private static final String FILENAME = "filename";
    private static final String FILEPATH = "filepath";
    private static final String URL = "url";
    private static final String FILE_SIZE = "fileSize";
    private static final String FORMID_CONTTEMPLATE = "pmct_conttemplate";
    private static final String FINTERID = "finterid";
    private static final String FATTACHMENTPANEL = "fattachmentpanel";
    private static final String BOS_ATTACHMENT = "bos_attachment";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    /**
     * This key is used in two places: as the page-cache key of the unsaved-changes flag, stored as
     * the string "true" or "false", and as the callback id of the discard confirmation, which lets
     * confirmCallBack recognise its own dialog.
     */
    private static final String	CHANGE_NOT_SAVE = "cahngeNotSave";

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicking a bookmark row moves the document cursor to that bookmark. Rows of any other
        // entry grid are ignored.
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        int rowIndex = evt.getRow();
        // Row -1 means no data row was hit, so there is no bookmark key to read.
        if (rowIndex == -1) {
            return;
        }
        if (StringUtils.equals("bookmarkentry", entryKey)) {
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            String bookMarkKey = (String) this.getModel().getValue("bookmarkkey", rowIndex);
            webOffice.locateMark(bookMarkKey);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Fills the model fields that later steps read (onlyview, conttempid, tempdocurl and
        // tempdocname) and loads the bookmark rows and the fields that can be selected.
        super.beforeBindData(e);
        final Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        IFormView view = this.getView();
        Object onlyView = paramMap.get("onlyView");
        this.getModel().setValue("onlyview",onlyView);
        Object contTempId = paramMap.get(CONTTEMPID);
        // Without a template id nothing else can be loaded. The method logs and returns, which
        // leaves tempdocurl blank, so afterBindData opens a blank document.
        if (StringUtils.isBlank(contTempId) )  {
            logger.error("{}\u754c\u9762({})\u83b7\u53d6\u4f20\u9012\u7684\u53c2\u6570\u5408\u540c\u6a21\u677fID\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u662f\u5426\u5f02\u5e38\u3002",
                    EntityMetadataCache.getDataEntityType(this.getView().getEntityId()).getDisplayName(),
                    this.getView().getEntityId());
            return;
        }
        this.getModel().setValue(CONTTEMPID, contTempId);
        DynamicObject contTemplate = BusinessDataServiceHelper.loadSingle(contTempId,FORMID_CONTTEMPLATE);
        this.getModel().setValue(TEMPDOCURL, contTemplate.get("tempdocurl"));
        // The form's document name is the template number plus ".doc", so number T01 gives
        // T01.doc. savedoc saves under this name, and afterUpload passes it to handleFileUrl.
        this.getModel().setValue(TEMPDOCNAME, String.format("%s.doc",contTemplate.getString("number")));
        String contTempType = contTemplate.getString("conttemplatetype");
        ContractOfficeUtil.loadTempBookMarkEntry(view,contTemplate);
        // The field list offered for insertion depends on the template type, with one contract
        // entity for each type. A type outside these five adds no fields.
        if(StringUtils.equals("IN",contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_incontract");
        }else if(StringUtils.equals("OUT",contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_outcontract");
        }else if(StringUtils.equals("OUTADDAGREEMENT",contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_outaddagreement");
        }else if(StringUtils.equals("INADDAGREEMENT",contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_inaddagreement");
        }else if(StringUtils.equals("STRATEGICAGREEMENT",contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_strategicagreement");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Any non-empty effective parameter disables the save toolbar button. The document itself
        // still opens below.
        String effective = (String) this.getView().getFormShowParameter().getCustomParam("effective");
        if(StringUtils.isNotEmpty(effective)){
            this.getView().setEnable(Boolean.FALSE, "bar_save");
        }
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        // 没有模板文件时新建空白文档，否则打开已有模板文件
        Object tempDocUrl = this.getModel().getValue(TEMPDOCURL);
        if (StringUtils.isBlank(tempDocUrl)) {
            webOffice.openNew(WebOfficeFileType.word);
        } else {
            // The template is loaded again to read the file name stored on it, which can differ
            // from the number-based name held in tempdocname.
            Object contTempId = this.getModel().getValue(CONTTEMPID);
            DynamicObject contTemplate = BusinessDataServiceHelper.loadSingle(contTempId,FORMID_CONTTEMPLATE);
            String tempName = contTemplate.getString(TEMPDOCNAME);
            String newDocUrl = UrlService.getAttachmentFullUrl(tempDocUrl.toString());
            // An empty full URL returns early, so neither the document nor the read-only lock
            // below is applied.
            if (StringUtils.isEmpty(newDocUrl)) {
                return;
            }
            String encode = "";
            // The raw file name inside the URL is replaced by its percent-encoded form. For
            // example, a stored name "a b.doc" becomes "a+b.doc" in the opened URL.
            try {
                encode = URLEncoder.encode(tempName, StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException ex) {
                logger.error(ex);
            }
            newDocUrl = newDocUrl.replace(tempName, encode);
            webOffice.open(newDocUrl);
        }
        // onlyview comes from the custom parameter copied into the model in beforeBindData. When
        // it is true, the document is locked with the password from the system parameters.
        boolean onlyView = this.getModel().getDataEntity().getBoolean("onlyview");
        if (onlyView){
            webOffice.limitDoc(getPassword());
        }
    }

    /**
     * 获取系统参数中设置的正文密码
     */
    protected String getPassword() {
        // Reads the textpassword parameter of the pmct application. A blank value raises a
        // business exception, so a read-only open fails until that parameter is set.
        Object systemParameter = SystemParamHelper.getSystemParameter("textpassword", "pmct");
        if (StringUtils.isBlank(systemParameter)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff0c\u5728\u7cfb\u7edf\u53c2\u6570\u4e2d\u8bbe\u7f6e\u6b63\u6587\u5bc6\u7801\u3002", "ContractTemplateDesignPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
        }
        return systemParameter.toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        // savedoc first requests all bookmarks, and onGetAllBookmarks uses the answer to prune
        // stale rows. It then turns on edit tracking under the current user's name and saves under
        // tempdocname. The control's upload reaches afterUpload through the listener added in
        // registerListener.
        if (StringUtils.equals("savedoc", operateKey)) {
            webOffice.getAllBookmarks();
            String userName = RequestContext.get().getUserName();
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
            String tempName = (String)this.getModel().getValue(TEMPDOCNAME);
            webOffice.save(tempName);
            // The flag is cleared as soon as the save is requested, before any upload result
            // arrives.
            this.getPageCache().put(CHANGE_NOT_SAVE, Boolean.FALSE.toString());
        } else if (StringUtils.equals("selectfield", operateKey)) {
            ContractOfficeUtil.selectField(view,webOffice);
            this.getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        } else if (StringUtils.equals("deletebookmark", operateKey)) {
            ContractOfficeUtil.delectField(view,webOffice);
            this.getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        } else if (StringUtils.equals("setbookmark", operateKey)) {
            ContractOfficeUtil.addBookMarkForSelection(view,webOffice);
            this.getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        } else if(StringUtils.equals("doclose",operateKey)){
            webOffice.isDocChanged();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Editing the canedit value of a bookmark row counts as an unsaved change. Other property
        // changes leave the flag as it is.
        if (StringUtils.equals("canedit", key)) {
            this.getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // The form closes only when the discard confirmation is answered with Yes. Any other
        // answer keeps the form open with its edits.
        if (StringUtils.equals(CHANGE_NOT_SAVE, callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("close");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the toolbar and the document control report uploads here, and afterUpload branches
        // on the callback keys bar_uploaddoc and webofficeap. The data listener routes the
        // bookmark and change-check callbacks to this class.
        Toolbar uploadDocButton = this.getControl("toolbarap");
        uploadDocButton.addUploadListener(this);
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
        EntryGrid bookMarkEntry = this.getControl("bookmarkentry");
        bookMarkEntry.addRowClickListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        String tempDocUrl = (String) this.getModel().getValue(TEMPDOCURL);
        String tempDocName = (String) this.getModel().getValue(TEMPDOCNAME);
        Object[] urls = evt.getUrls();
        String callbackKey = evt.getCallbackKey();
        // Only the first returned URL is used. handleFileUrl derives the name and path, and
        // uploadTempFile then swaps a temporary-cache URL for a file-service one.
        Map<String,String> urlMap = handleFileUrl(urls,tempDocName);
        String filePath = urlMap.get(FILEPATH);
        String fileName = urlMap.get(FILENAME);
        String url = urlMap.get(URL);

        // 临时文件转存到文件服务
        Map<String,String> uploadDataMap = uploadTempFile(url,tempDocUrl,filePath,fileName);
        fileName = uploadDataMap.get(FILENAME);
        url = uploadDataMap.get(URL);

        // A toolbar upload only opens the new file in the control. Nothing is written to the
        // template record in this branch.
        if (StringUtils.equals("bar_uploaddoc", callbackKey)) {
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            openWebOfficeFile(webOffice,url,fileName);
        } else if (StringUtils.equals(WEBOFFICEAP, callbackKey)) {
            // A save from the control updates the form fields and then persists the same file data
            // on the template record.
            this.getModel().setValue(TEMPDOCURL, url);
            this.getModel().setValue(TEMPDOCNAME, fileName);
            // 回写合同模板的文件信息及书签分录
            Object contTempId = this.getModel().getValue(CONTTEMPID);
            DynamicObject contTemplate = BusinessDataServiceHelper.loadSingle(contTempId,FORMID_CONTTEMPLATE);
            contTemplate.set(TEMPDOCURL, url);
            contTemplate.set(TEMPDOCNAME, fileName);
            DynamicObjectCollection bookMarkEntryCol = contTemplate.getDynamicObjectCollection("bookmarkentry");
            // The template's bookmark rows are rebuilt entirely from the grid rows by copying five
            // fields from each. An empty grid leaves the template with no bookmarks.
            bookMarkEntryCol.clear();
            DynamicObjectType bookEntryDt = bookMarkEntryCol.getDynamicObjectType();
            DynamicObjectCollection designBookMarkEntryCol = this.getModel().getEntryEntity("bookmarkentry");
            for (DynamicObject dynamicObject : designBookMarkEntryCol) {
                DynamicObject  bookEntry = new DynamicObject(bookEntryDt);
                bookEntry.set("bookmarkkey",dynamicObject.get("bookmarkkey"));
                bookEntry.set("bookmarktype",dynamicObject.get("bookmarktype"));
                bookEntry.set("bookmarkprop",dynamicObject.get("bookmarkprop"));
                bookEntry.set("bookmarkvalue",dynamicObject.get("bookmarkvalue"));
                bookEntry.set("canedit",dynamicObject.get("canedit"));
                bookMarkEntryCol.add(bookEntry);
            }
            SaveServiceHelper.save(new DynamicObject[]{contTemplate});
            // 替换附件面板中的旧附件
            QFilter fInterIdFilter = new QFilter(FINTERID, "=", String.valueOf(contTemplate.getPkValue()));
            QFilter fattachmentPanelFilter = new QFilter(FATTACHMENTPANEL, "=", ATTACHMENT_PANEL);
            DeleteServiceHelper.delete(BOS_ATTACHMENT, new QFilter[]{fInterIdFilter,fattachmentPanelFilter});
            FileAttachmentHelper.setFileInAttachmentPanel(contTemplate.getPkValue(), FORMID_CONTTEMPLATE, fileName, fileName, url, Integer.parseInt(uploadDataMap.get(FILE_SIZE)), ATTACHMENT_PANEL);
            this.getView().showSuccessNotification( ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "ContractTemplateDesignPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
        }
    }

    /**
     * 在WebOffice控件中打开文件
     */
    public static void openWebOfficeFile(WebOffice webOffice, String url, String fileName){
        // Opens an uploaded file by its full attachment URL after rewriting the last path segment
        // into an encoded, normalised name.
        String tUrl = UrlService.getAttachmentFullUrl(url);
        // The substring drops the leading slash, so splitting "abc.docx" on dots gives "abc" and
        // "docx"; any name without exactly one dot gets a random UUID base and a "doc" extension.
        String turl = tUrl.substring(tUrl.lastIndexOf('/') + 1);
        String[] files = turl.split("\\.");
        String tFileName = files.length == 2 ? files[0] : UUID.randomUUID().toString();
        try {
            // Only the base name is encoded and the extension is left as it is. For example,
            // ".../x/a b.docx" opens as ".../x/a+b.docx" with the name "a+b.docx".
            tFileName = URLEncoder.encode(tFileName, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            logger.error(e);
        }
        final String tExtend = files.length == 2 ? files[1] : "doc";
        fileName = tFileName + '.' + tExtend;
        tUrl = tUrl.substring(0,tUrl.lastIndexOf('/') + 1);
        // The directory part keeps its trailing slash, so appending the rebuilt name gives a
        // valid path.
        tUrl = tUrl + fileName;
        webOffice.openAll(tUrl, fileName);
    }

    /**
     * 解析上传返回的地址，得到文件名、文件路径和地址
     */
    public static Map<String, String> handleFileUrl(Object[] urls, String tempDocName) {
        Map<String,String> dataMap = new HashMap<>();
        // Only urls[0] is read, so the array must hold at least one element. An element that is
        // neither a String nor a Map yields three empty strings.
        Object urlData = urls[0];
        String filePath = "";
        String fileName = "";
        String url = "";
        // A String element is the path itself. Its last segment is normalised as in
        // openWebOfficeFile: "/t/v1.2.doc" splits into three parts, so the name becomes a random
        // UUID plus ".doc".
        if (urlData instanceof String) {
            filePath = urlData.toString();
            // As in openWebOfficeFile, the extracted name is taken without its leading slash.
            fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
            String[] files = fileName.split("\\.");
            String tFileName = files.length == 2 ? files[0] : UUID.randomUUID().toString();
            try {
                tFileName = URLEncoder.encode(tFileName, StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
            final String tExtend = files.length == 2 ? files[1] : "doc";
            fileName = tFileName + '.' + tExtend;
            url = filePath;
        } else if (urlData instanceof Map) {
            // A Map element supplies its url entry as the path. For the name, the caller's
            // tempDocName comes first, then the map's name entry, then NONAMEDOC.
            filePath = ((Map) urlData).get(URL).toString();
            if (StringUtils.isBlank(tempDocName)) {
                String name = ((Map) urlData).get("name").toString();
                fileName = name;
                if (StringUtils.isBlank(name)) {
                    fileName = "NONAMEDOC";
                }
            } else {
                fileName = tempDocName;
            }
            // In both branches url and filePath hold the same value. uploadTempFile may later
            // replace url.
            url = filePath;
        }
        dataMap.put(FILENAME,fileName);
        dataMap.put(FILEPATH,filePath);
        dataMap.put(URL,url);
        return dataMap;
    }

    /**
     * 将临时文件上传到附件文件服务，返回文件名、路径、地址和文件大小
     */
    public static Map<String, String> uploadTempFile(String url, String docurl, String filePath, String fileName) {
        Map<String,String> dataMap = new HashMap<>();
        String turl = "";
        int fileSize = 0;
        // Only URLs containing tempfile are moved. Any other URL is returned unchanged with
        // fileSize 0, and afterUpload records that 0 as the attachment size.
        if (url.contains("tempfile")) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = cache.getInputStream(url);
            FileService service = FileServiceFactory.getAttachmentFileService();
            FileItem fileItem = null;
            if (StringUtils.isNotBlank(docurl)) {
                // 已有文件时覆盖原文件
                docurl = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(docurl);
                // The upload targets the resolved real path of the existing document, keeps the
                // plain file name, and does not ask for a new file.
                fileItem = new FileItem(fileName, docurl, in);
                fileItem.setCreateNewFileWhenExists(false);
            } else {
                // With no existing document, a template path is generated from the file name and
                // the stored name is URL-encoded, so "a b.doc" becomes "a+b.doc".
                String path = ContractOfficeUtil.generateTplPath(fileName);
                String utf8FileName = fileName;
                try {
                    utf8FileName = URLEncoder.encode(utf8FileName, StandardCharsets.UTF_8.toString());
                } catch (UnsupportedEncodingException e) {
                    logger.error(e);
                }
                fileItem = new FileItem(utf8FileName, path, in);
                fileItem.setCreateNewFileWhenExists(true);
            }
            try {
                // The size is read from available() on the stream before the upload. An
                // IOException leaves it at 0.
                fileSize = fileItem.getInputStream().available();
            } catch (IOException e) {
                logger.error(e);
            }
            turl = service.upload(fileItem);
            // The temporary cache entry is removed after the upload. url switches to the path the
            // file service returned, which afterUpload stores as tempdocurl.
            cache.remove(url);
            url = turl;
        }
        dataMap.put(FILENAME,fileName);
        dataMap.put(FILEPATH,filePath);
        dataMap.put(URL,url);
        dataMap.put(FILE_SIZE,String.valueOf(fileSize));
        return dataMap;
    }


    /**
     * 只保留文档中仍存在的书签分录
     * @param event
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent event) {
        List<String> bookmarks = event.getBookmarks();
        DynamicObjectCollection bookMarkEntryCol = this.getModel().getEntryEntity("bookmarkentry");
        // A row is kept, in grid order, only when its bookmarkkey appears in the control's list,
        // so rows for bookmarks deleted from the document are dropped. The collection is refilled
        // in place, so the entry cache and the grid view must both be refreshed for the model and
        // the screen to agree.
        List<DynamicObject> collect = bookMarkEntryCol.stream().filter(row -> bookmarks.contains(row.getString("bookmarkkey"))).collect(Collectors.toList());
        bookMarkEntryCol.clear();
        bookMarkEntryCol.addAll(collect);
        this.getModel().updateEntryCache(bookMarkEntryCol);
        this.getView().updateView("bookmarkentry");
    }

    /**
     * Does nothing, so bookmark check results are ignored.
     */
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {

    }

    /**
     * 文档有未保存的更改时提示确认，否则直接关闭
     * @param event
     */
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {
        // A change reported by the control sets the flag, but a report of no change does not clear
        // it. Earlier field or bookmark edits therefore still trigger the confirmation.
        if (event.isChanged()) {
            this.getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        }
        // A missing flag counts as no change, so a document that was never edited closes without a
        // prompt.
        final String changeNotSave = this.getView().getPageCache().get(CHANGE_NOT_SAVE);
        if (changeNotSave != null && Boolean.parseBoolean(changeNotSave)) {
            this.getView().showConfirm(ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "ContractTemplateDesignPlugin_1", "pmgt-pmct-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                            CHANGE_NOT_SAVE));
        }else {
            this.getView().invokeOperation("close");
        }

    }

    /**
     * This callback and the three after it do nothing, so those control results are ignored.
     */
    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {

    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {

    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {

    }
}
