/*
 * Drives a WebOffice editor for a contract's body document: it opens the right file, saves edits
 * back as attachments, and records the result on the document bill and the contract bill. When the
 * form binds, the show parameters are copied into the model, and the code chooses what to open:
 * the document bill's saved file, the last file recorded for the current template, or the
 * template's own file. It then sets track-changes mode and renders bookmarks. The operations
 * savebilldoc, onlinesave and generateattachments only ask the control to save; the actual
 * persistence happens in afterUpload, which moves the uploaded file, upserts bos_attachment rows
 * and updates the document bill. The page cache keys "version", "format" and "filename" carry
 * state between these operations, the two modal dialogs and the upload callback.
 */
package kd.pmgt.pmct.formplugin.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.path.FilePathFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmct.common.utils.ContractOfficeUtil;

/**
 * Also acts as the upload listener of its own WebOffice control, so each save the control performs
 * comes back through afterUpload.
 */
public class ContractDocBillDesignPlugin extends AbstractFormPlugin implements UploadListener {

  private static final Log logger = LogFactory.getLog(ContractDocBillDesignPlugin.class);

  private static final String WEBOFFICEAP = "webofficeap";
  private static final String TEMPDOCURL = "tempdocurl";
  private static final String TEMPDOCNAME = "tempdocname";
  private static final String CONTDOCURL = "contdocurl";
  private static final String CONTDOCNAME = "contdocname";
  private static final String CONTTEMPID = "conttempid";
  /**
   * Model field holding the contract bill id; beforeBindData fills it from the custom parameter
   * "contract", not from a parameter of this name.
   */
  private static final String BILLID = "contractId";
  private static final String FILENAME = "filename";
  private static final String FILEPATH = "filepath";
  private static final String URL = "url";
  private static final String FORMID_CONTTEMPLATE = "pmct_conttemplate";


  private static final String BOS_ATTACHMENT = "bos_attachment";

  private static final String FBILLTYPE = "FBillType";
  private static final String FMODIFYTIME = "FModifyTime";
  private static final String FATTACHMENTNAME = "FAttachmentName";
  private static final String FINTERID = "FInterID";
  private static final String FCREATETIME = "fcreatetime";
  private static final String FALIASFILENAME = "FaliasFileName";
  private static final String FEXTNAME = "FExtName";
  private static final String FATTACHMENTSIZE = "FATTACHMENTSIZE";
  private static final String FCREATEMEN = "FCREATEMEN";
  private static final String FATTACHMENTPANEL = "fattachmentpanel";
  private static final String FDESCRIPTION = "fdescription";
  private static final String FFILEID = "FFileId";
  private static final String FILESOURCE = "filesource";

  /**
   * Model flag set only when a "version" parameter was passed; it switches both afterBindData and
   * afterUpload to the new-version path.
   */
  private static final String NEW = "new";
  /**
   * filesource value that marks attachments generated from the editor; generation uses it to find
   * and delete the previous generated attachment.
   */
  private static final int WEBOFFICE_GEN = 100;
  private static final String ATTACHMENTPANEL = "attachmentpanel";
  private static final String TEXT_ATTACHMENTPANEL = "textattachmentpanel";
  private static final String OPREATE_ONLINE_SAVE = "onlinesave";
  private static final String OPREATE_GENERATE_ATTACHMENTS = "generateattachments";
  private static final String OPREATE_SWITCH_TPL = "switchtpl";

  public static final String LIKE_PMGT_CONTBILLDOC = "%pmgt_contbilldoc%";

  /**
   * Used both as the custom parameter key and as the page cache key for the version number that
   * onlineSave puts into file names.
   */
  private final static String VERSION = "version";


  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
    Object contTempId = paramMap.get(CONTTEMPID);
    Object billId = paramMap.get("contract");
    Object contDocBillId = paramMap.get("contdocbillid");
    this.getModel().setValue(CONTTEMPID, contTempId);
    this.getModel().setValue(BILLID, billId);
    this.getModel().setValue("contdocbillid", contDocBillId);

    if (paramMap.get(VERSION) != null) {
      // The page cache stores strings, so the version is kept as text; onlineSave and
      // selectbodytplCloseCallBack parse it back with Integer.parseInt.
      this.getPageCache().put(VERSION, String.valueOf(paramMap.get("version")));
      this.getModel().setValue(NEW, Boolean.TRUE);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    Object contDocBillId = this.getModel().getValue("contdocbillid");
    // Without a document bill id (blank or 0) nothing is opened and the editor stays empty; a
    // non-numeric id makes Long.parseLong throw.
    if (StringUtils.isBlank(contDocBillId) || Long.parseLong(contDocBillId.toString()) == 0L) {
      logger.error("{}界面({})获取合同正文ID为空，请检查数据是否异常。",
          EntityMetadataCache.getDataEntityType(this.getView().getEntityId()).getDisplayName(),
          this.getView().getEntityId());
      return;
    }

    Object billId = this.getModel().getValue(BILLID);
    DynamicObject contDocBill = BusinessDataServiceHelper
        .loadSingle(contDocBillId, "pmct_contdocbill");
    String billDocUrl = contDocBill.getString("billdocurl");
    String billDocName = contDocBill.getString("billdocname");

    WebOffice webOffice = (WebOffice) getControl(WEBOFFICEAP);
    Object contTempId = this.getModel().getValue(CONTTEMPID);

    // Without a template (null or id 0) a blank Word document is opened, and tracking and
    // bookmarks are skipped.
    if (contTempId == null || Long.parseLong(contTempId.toString()) == 0L) {
      webOffice.openNew(WebOfficeFileType.word);
      return;
    }

    // isFirst means the template's own file is being opened rather than a previously saved body;
    // it later selects NO_TRACE instead of TRACKING_EDIT.
    boolean isFirst = false;
    DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
    Boolean isNew = (Boolean) this.getModel().getValue(NEW);

    // New-version mode reuses the document bill's saved file only if the bill has template entries
    // and its conttemp key equals the selected template id; otherwise it starts from the template
    // file.
    if (isNew) {

      DynamicObjectCollection templateEntry = contDocBill
          .getDynamicObjectCollection("templateentry");
      if (templateEntry.size() != 0
          && contDocBill.getDynamicObject("conttemp").getPkValue()
          .equals(contTempId)) {

      } else {
        isFirst = true;

        billDocName = contTemp.getString(TEMPDOCNAME);
        billDocUrl = contTemp.getString(TEMPDOCURL);
      }

    } else {

      // When billdocurl is blank, the code falls back to the lastbilldocurl and lastbilldocname of
      // the template entry whose template id matches the bill's conttemp_id.
      if (StringUtils.isBlank(billDocUrl)) {
        DynamicObjectCollection templateEntry = contDocBill
            .getDynamicObjectCollection("templateentry");
        for (DynamicObject templateEntryObj : templateEntry) {
          DynamicObject template = templateEntryObj
              .getDynamicObject("template");
          if (template == null) {
            continue;
          }
          String curTempId = contDocBill.getString("conttemp_id");
          if (StringUtils.equals(template.getString("id"), curTempId)) {
            billDocUrl = templateEntryObj.getString("lastbilldocurl");
            billDocName = templateEntryObj.getString("lastbilldocname");
            break;
          }
        }
      }

      // There are two existence checks, one for attachments filed under the document bill and one
      // for attachments filed under the contract bill. If either is missing, or no URL was found,
      // the template file is reopened. For example, if a saved URL exists but the contract has no
      // attachments, the template is opened with isFirst true.
      QFilter fInterIdFilter = new QFilter(FINTERID, "=", contDocBillId.toString());
      QFilter fInterIdFilter1 = new QFilter(FINTERID, "=", billId.toString());
      boolean exists = QueryServiceHelper.exists(BOS_ATTACHMENT, new QFilter[]{fInterIdFilter});

      boolean existOnCont = QueryServiceHelper
          .exists(BOS_ATTACHMENT, new QFilter[]{fInterIdFilter1});

      if (StringUtils.isBlank(billDocUrl) || !exists || !existOnCont) {
        isFirst = true;

        billDocName = contTemp.getString(TEMPDOCNAME);
        billDocUrl = contTemp.getString(TEMPDOCURL);
      }
    }

    if (StringUtils.isBlank(billDocUrl)) {
      webOffice.openNew(WebOfficeFileType.word);
      return;

    }

    // Resolves the stored path to a real path and then to a full URL; an empty URL returns before
    // tracking, bookmarks or read-only handling are applied.
    billDocUrl = FilePathFactory.getFilePath().getRealPath(billDocUrl);
    String newDocUrl = UrlService.getAttachmentFullUrl(billDocUrl);
    if (StringUtils.isEmpty(newDocUrl)) {
      return;
    }
    // Puts the UTF-8 encoded file name in place of every occurrence of the raw name in the URL;
    // Java always supports UTF-8, so the catch branch does not run in practice.
    String billDocNameEncode = "";
    try {
      billDocNameEncode = URLEncoder.encode(billDocName, StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException ex) {
      logger.error(ex);
    }
    newDocUrl = newDocUrl.replace(billDocName, billDocNameEncode);
    webOffice.open(newDocUrl);

    // The template type decides which contract form to load, and the loaded bill supplies the
    // values that renderContract writes into the bookmarks.
    String billFormId = getBillFormId(contTemp);

    DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billFormId);
    String userName = RequestContext.get().getUserName();
    if (isFirst) {
      webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
    } else {
      webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
    }

    DynamicObjectCollection bookMarkEntryCol = contTemp
        .getDynamicObjectCollection("bookmarkentry");
    // Bookmarks are rendered only when the template defines bookmark entries. Only keys flagged
    // canedit become editable areas, and protection is applied only when isWebOfficeOrLocalWps is
    // true. getPassword throws if the password parameter is blank.
    if (bookMarkEntryCol.size() > 0) {
      List<String> canEditBookMarkList = bookMarkEntryCol.stream()
          .filter(entry -> entry.getBoolean("canedit"))
          .map(entry -> entry.getString("bookmarkkey"))
          .collect(Collectors.toList());
      ContractOfficeUtil.renderContract(getView(), webOffice, contTemp, bill);
      if (isWebOfficeOrLocalWps()) {
        webOffice.setEditableAreas(canEditBookMarkList, getPassword());
      }
    }

    // 判断是否是只读查看
    Object onlyView = this.getView()
        .getFormShowParameter().getCustomParam("onlyView");
    // Any non-null onlyView parameter disables the save button and locks the document with the
    // system password.
    if (onlyView != null) {
      this.getView().setEnable(Boolean.FALSE, "bar_save");
      webOffice.limitDoc(getPassword());
    }
  }

  /**
   * Maps conttemplatetype to a contract form id. OUT, OUTADDAGREEMENT, INADDAGREEMENT and
   * STRATEGICAGREEMENT have their own forms; any other value, including null, gives
   * pmct_incontract. For example, "INADDAGREEMENT" gives pmct_inaddagreement.
   */
  private String getBillFormId(DynamicObject contTemp) {
    String conttemplatetype = contTemp.getString("conttemplatetype");
    String billFormId = "pmct_incontract";
    if (StringUtils.equals("OUT", conttemplatetype)) {
      billFormId = "pmct_outcontract";
    } else if (StringUtils.equals("OUTADDAGREEMENT", conttemplatetype)) {
      billFormId = "pmct_outaddagreement";
    } else if (StringUtils.equals("INADDAGREEMENT", conttemplatetype)) {
      billFormId = "pmct_inaddagreement";
    } else if (StringUtils.equals("STRATEGICAGREEMENT", conttemplatetype)) {
      billFormId = "pmct_strategicagreement";
    }
    return billFormId;
  }

  /**
   * Upserts a bos_attachment row keyed by FInterID = pkId and FaliasFileName = aliasFileName,
   * saves it, and returns it. A new row gets every column set; an existing row only gets its
   * modify time, size and file id refreshed.
   */
  public DynamicObject uploadDoc(Long pkId, String billType, String aliasFileName,
      String attachmentName, String url, int fileSize, String attachmentpanel, int fileSource) {

    QFilter fInterIdFilter = new QFilter(FINTERID, "=", pkId.toString());
    QFilter fattachmentnameFilter = new QFilter(FALIASFILENAME, "=", aliasFileName);
    String selectString =
        FFILEID + "," + FCREATEMEN + "," + FATTACHMENTSIZE + "," + FATTACHMENTNAME + ","
            + FALIASFILENAME + "," + FCREATETIME + "," + FMODIFYTIME;
    DynamicObject[] contBillDocFileObjArr = BusinessDataServiceHelper
        .load(BOS_ATTACHMENT, selectString, new QFilter[]{fInterIdFilter, fattachmentnameFilter});

    Date now = new Date();
    if (contBillDocFileObjArr.length <= 0) {
      DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);
      // The id is generated before the row is filled so the row can be saved as a complete new
      // record in a single call.
      long id = ORM.create().genLongId(BOS_ATTACHMENT);
      dynamicObject.set("id", id);
      dynamicObject.set("FNUMBER", getFileNumberString());
      dynamicObject.set(FBILLTYPE, billType);
      dynamicObject.set(FATTACHMENTPANEL, attachmentpanel);
      dynamicObject.set(FINTERID, pkId);
      dynamicObject.set(FMODIFYTIME, now);
      dynamicObject.set(FCREATETIME, now);
      dynamicObject.set(FALIASFILENAME, aliasFileName);
      dynamicObject.set(FATTACHMENTNAME, attachmentName);
      // The extension is the text after the last dot, so "a.b.docx" gives "docx"; a name with no
      // dot gives the whole name, because lastIndexOf returns -1.
      dynamicObject.set(FEXTNAME,
          aliasFileName != null ? aliasFileName.substring(aliasFileName.lastIndexOf('.') + 1) : "");
      dynamicObject.set(FATTACHMENTSIZE, fileSize);
      dynamicObject.set(FCREATEMEN, RequestContext.get().getUserId());

      // The description is chosen from the contract template stored in the model, not from the
      // billType argument. Addenda, strategic agreements and all other forms each get their own
      // localized text.
      Object contTempId = this.getModel().getValue(CONTTEMPID);
      DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
      String billFormId = getBillFormId(contTemp);
      if (StringUtils.equals(billFormId, "pmct_inaddagreement") || StringUtils
          .equals(billFormId, "pmct_outaddagreement")) {
        dynamicObject.set(FDESCRIPTION,
            ResManager.loadKDString("补充协议正文附件", "ContractDocBillDesignPlugin_2",
                "pmgt-pmct-formplugin"));
      } else if (StringUtils.equals(billFormId, "pmct_strategicagreement")) {
        dynamicObject.set(FDESCRIPTION,
            ResManager.loadKDString("战略协议正文附件", "ContractDocBillDesignPlugin_3",
                "pmgt-pmct-formplugin"));
      } else {
        dynamicObject.set(FDESCRIPTION,
            ResManager.loadKDString("合同正文附件", "ContractDocBillDesignPlugin_0",
                "pmgt-pmct-formplugin"));
      }
      dynamicObject.set(FFILEID, url);
      dynamicObject.set(FILESOURCE, fileSource);
      SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
      return dynamicObject;
    } else {
      // If several rows match, only the first returned row is updated; the others are left
      // unchanged.
      DynamicObject contDocAttach = contBillDocFileObjArr[0];
      contDocAttach.set(FMODIFYTIME, now);
      contDocAttach.set(FATTACHMENTSIZE, fileSize);
      contDocAttach.set(FFILEID, url);
      SaveServiceHelper.save(new DynamicObject[]{contDocAttach});
      return contDocAttach;
    }
  }

  /**
   * Builds "rc-upload-<current millis>-<n>", where n is in 1..99 because nextInt(99) yields 0..98.
   * For example, a suffix draw of 41 gives "...-42".
   */
  protected String getFileNumberString() {
    StringBuilder prefixStr = new StringBuilder("rc-upload-");
    long currentTimeMillis = System.currentTimeMillis();
    Random r = new SecureRandom();
    int suffix = r.nextInt(99) + 1;
    return prefixStr.append(currentTimeMillis).append('-').append(suffix).toString();
  }

  /**
   * 同步正文附件到合同单据的附件中
   */
  protected void sycFileToCont(DynamicObject attachment, String billFormId, Object billId) {

    String selectString =
        FFILEID + "," + FCREATEMEN + "," + FATTACHMENTSIZE + "," + FATTACHMENTNAME + ","
            + FALIASFILENAME + "," + FCREATETIME + "," + FMODIFYTIME;
    QFilter fInterIdFilter = new QFilter(FINTERID, "=", billId.toString());
    String fileName = attachment.getString(FALIASFILENAME);
    QFilter fattachmentnameFilter = new QFilter(FATTACHMENTNAME, "=", fileName);
    DynamicObject[] contBillDocFileObjArr = BusinessDataServiceHelper
        .load(BOS_ATTACHMENT, selectString, new QFilter[]{fInterIdFilter, fattachmentnameFilter});

    if (contBillDocFileObjArr.length <= 0) {
      DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);
      long id = ORM.create().genLongId(BOS_ATTACHMENT);
      dynamicObject.set("id", id);
      dynamicObject.set("FNUMBER", getFileNumberString());
      dynamicObject.set(FBILLTYPE, billFormId);
      dynamicObject.set(FATTACHMENTPANEL, ATTACHMENTPANEL);
      dynamicObject.set(FINTERID, billId);
      // Times, size and file id are copied from the source row, so both rows point to the same
      // stored file rather than to a copy.
      dynamicObject.set(FMODIFYTIME, attachment.get(FMODIFYTIME));
      dynamicObject.set(FCREATETIME, attachment.get(FCREATETIME));
      dynamicObject.set(FALIASFILENAME, fileName);
      dynamicObject.set(FATTACHMENTNAME, fileName);
      dynamicObject
          .set(FEXTNAME, fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
      dynamicObject.set(FATTACHMENTSIZE, attachment.get(FATTACHMENTSIZE));
      // The creator here comes from getCurrUserId, while uploadDoc uses getUserId.
      dynamicObject.set(FCREATEMEN, RequestContext.get().getCurrUserId());

      if (StringUtils.equals(billFormId, "pmct_inaddagreement") || StringUtils
          .equals(billFormId, "pmct_outaddagreement")) {
        dynamicObject.set(FDESCRIPTION, ResManager
            .loadKDString("补充协议正文附件", "ContractDocBillDesignPlugin_2",
                "pmgt-pmct-formplugin"));
      } else if (StringUtils.equals(billFormId, "pmct_strategicagreement")) {
        dynamicObject.set(FDESCRIPTION, ResManager
            .loadKDString("战略协议正文附件", "ContractDocBillDesignPlugin_3",
                "pmgt-pmct-formplugin"));
      } else {
        dynamicObject.set(FDESCRIPTION, ResManager
            .loadKDString("合同正文附件", "ContractDocBillDesignPlugin_0",
                "pmgt-pmct-formplugin"));
      }
      dynamicObject.set(FFILEID, attachment.get(FFILEID));

      SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    } else {
      DynamicObject contDocAttach = contBillDocFileObjArr[0];
      contDocAttach.set(FMODIFYTIME, attachment.get(FMODIFYTIME));
      contDocAttach.set(FATTACHMENTSIZE, attachment.get(FATTACHMENTSIZE));
      contDocAttach.set(FFILEID, attachment.get(FFILEID));
      SaveServiceHelper.save(new DynamicObject[]{contDocAttach});
    }

  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    if (StringUtils.equals("savebilldoc", operateKey)) {
      saveBillDoc();
    } else if (StringUtils.equals(OPREATE_ONLINE_SAVE, operateKey)) {
      onlineSave();
    } else if (StringUtils.equals(OPREATE_GENERATE_ATTACHMENTS, operateKey)) {
      generateattachments();
    } else if (StringUtils.equals(OPREATE_SWITCH_TPL, operateKey)) {
      ContractOfficeUtil.openSelectbodytpl(this);
    }
  }

  /**
   * Builds the next default document name. It takes the prefix "<billname>_<tempname>_V", finds
   * the document bill's attachments whose name contains that prefix, and returns the prefix plus
   * the next whole version followed by ".0". With no match, the result is "<prefix>1.0".
   */
  protected String getContDocName(DynamicObject contTemp) {
    Object billId = this.getModel().getValue(BILLID);
    String billFormId = getBillFormId(contTemp);
    DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, billFormId);
    String billName = billObj.getString("billname");
    String tempName = contTemp.getString("name");

    Object contDocBillId = this.getModel().getValue("contdocbillid");
    QFilter fInterIdFilter = new QFilter(FINTERID, "=", contDocBillId.toString());
    String patternName = String.format("%s_%s_V", billName, tempName);
    QFilter fattachmentnameFilter = new QFilter(FATTACHMENTNAME, "like",
        String.format("%s%s%s", "%", patternName, "%"));
    String selectString =
        FFILEID + "," + FCREATEMEN + "," + FATTACHMENTSIZE + "," + FATTACHMENTNAME + ","
            + FALIASFILENAME + "," + FCREATETIME + "," + FMODIFYTIME;
    DynamicObject[] contBillDocFileObjArr = BusinessDataServiceHelper
        .load(BOS_ATTACHMENT, selectString, new QFilter[]{fInterIdFilter, fattachmentnameFilter},
            "FAttachmentName desc");

    String contDocName;
    if (contBillDocFileObjArr.length <= 0) {
      contDocName = String.format("%s1.0", patternName);
    } else {
      // Derives the next version from the highest matching name, e.g. "B_T_V3.0.docx" with prefix
      // "B_T_V" gives "3.0", which becomes 4 and then "B_T_V4.0".
      int version = 0;
      for (DynamicObject contBillDocFileObj : contBillDocFileObjArr) {
        String fattachmentName = contBillDocFileObj.getString(FATTACHMENTNAME);
        // The version text sits between the prefix length and the last dot, and
        // BigDecimal.intValue drops any fraction, so "3.5" counts as 3. Because the maximum is
        // taken over all rows, the descending sort order does not affect the result.
        String versionStr = fattachmentName.substring(patternName.length(), fattachmentName.lastIndexOf('.'));
        version = Math.max(version, new BigDecimal(versionStr).intValue());
      }
      contDocName = String.format("%s%s.0", patternName, version + 1);
    }

    return contDocName;
  }

  /**
   * Reads the pmct application parameter textpassword, which protects editable areas and read-only
   * documents. A blank value throws KDBizException, which aborts the calling open or save.
   */
  protected String getPassword() {
    Object systemParameter = SystemParamHelper.getAppParameter("textpassword", "pmct");
    if (StringUtils.isBlank(systemParameter)) {
      throw new KDBizException(ResManager
          .loadKDString("请联系管理员，在系统参数中设置正文密码。", "ContractDocBillDesignPlugin_9",
              "pmgt-pmct-formplugin"));
    }
    return systemParameter.toString();
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    super.closedCallBack(event);
    String actionId = event.getActionId();
    if (StringUtils.equals("pmct_generateattachments", actionId)
        && event.getReturnData() != null) {
      generateAttachmentsCloseCallBack((Map<String, String>) event.getReturnData());
    } else if (StringUtils.equals("pmct_selectbodytpl", actionId)
        && event.getReturnData() != null) {
      selectbodytplCloseCallBack(event.getReturnData());
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    WebOffice webOffice = (WebOffice) getControl(WEBOFFICEAP);
    webOffice.addUploadListener(this);
  }

  @Override
  public void afterUpload(UploadEvent evt) {
    String contDocUrl = (String) this.getModel().getValue(CONTDOCURL);
    String contDocName = (String) this.getModel().getValue(CONTDOCNAME);
    Object[] urls = evt.getUrls();
    String callbackKey = evt.getCallbackKey();

    Map<String, String> urlMap = handleFileUrl(urls, contDocName);
    String filePath = urlMap.get(FILEPATH);
    String fileName = urlMap.get(FILENAME);
    String url = urlMap.get(URL);

    Map<String, String> uploadDataMap = uploadTempFile(url, contDocUrl, filePath, fileName);
    fileName = uploadDataMap.get(FILENAME);
    url = uploadDataMap.get(URL);

    if (StringUtils.equals(WEBOFFICEAP, callbackKey)) {

      this.getModel().setValue(CONTDOCURL, url);
      this.getModel().setValue(CONTDOCNAME, fileName);
      // The size comes from uploadTempFile as text and is "0" when the URL was not a temp file or
      // the stream size could not be read.
      int fileSize = Integer.parseInt(uploadDataMap.get("filesize"));
      Long billId = this.getModel().getDataEntity().getLong(BILLID);
      // 查询合同模板，确定单据类型
      Object contTempId = this.getModel().getValue(CONTTEMPID);
      DynamicObject contTemp = BusinessDataServiceHelper
          .loadSingle(contTempId, FORMID_CONTTEMPLATE);
      String billFormId = getBillFormId(contTemp);
      // 获取合同文本信息
      Long contDocBillId = this.getModel().getDataEntity().getLong("contdocbillid");
      DynamicObject contDocBill = BusinessDataServiceHelper
          .loadSingle(contDocBillId, "pmct_contdocbill");

      // 判断是生成pdf的doc还是点击保存照常上传的doc
      if ((Boolean) this.getModel().getValue(NEW)) {
        // A cached format means this upload was started by generateattachments or its dialog
        // callback; no format means it came from a plain save.
        String format = this.getPageCache().get("format");
        if (format != null) {
          // 在线生成附件
          String attachmentName = this.getPageCache().get("filename");
          if (StringUtils.equals(format, "PDF")) {
            InputStream in = FileAttachmentHelper.wordToPdf(url, fileName);
            String pdfFileName = fileName.substring(0, fileName.lastIndexOf('.'));
            pdfFileName = String.format("%s.pdf", pdfFileName);

            int pdfFileSize = 0;
            try {
              // available() gives the bytes readable without blocking, and this value is stored as
              // the PDF size.
              pdfFileSize = in.available();
            } catch (IOException e) {
              logger.error(e);
            }
            // The PDF path is the real path of the Word file with its last extension swapped, so
            // ".../x.docx" becomes ".../x.pdf".
            String decryptUrl = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
            String pdfUrl = String
                .format("%s.pdf", decryptUrl.substring(0, decryptUrl.lastIndexOf('.')));
            // 上传之前，先解密word
            logger.info("beforedUploadPDF,ecryptWordUrl:{},pdfUrl:{},pdfFileName:{}", decryptUrl,
                pdfUrl, pdfFileName);
            FileAttachmentHelper.uploadFile(in, pdfFileName, pdfUrl);
            // 删除旧文件
            QFilter fInterIdFilter = new QFilter(FINTERID, "=", billId.toString());
            QFilter fattachmentPanelFilter = new QFilter(FATTACHMENTPANEL, "=", TEXT_ATTACHMENTPANEL);
            QFilter fileSourceFilter = new QFilter(FILESOURCE, "=", WEBOFFICE_GEN);
            DeleteServiceHelper
                .delete(BOS_ATTACHMENT,
                    new QFilter[]{fInterIdFilter, fattachmentPanelFilter, fileSourceFilter});
            // 保存新文件
            attachmentName = String.format("%s%s", attachmentName, ".pdf");
            uploadDoc(billId, billFormId, pdfFileName, attachmentName, pdfUrl, pdfFileSize,
                TEXT_ATTACHMENTPANEL, WEBOFFICE_GEN);
          } else {
            // 删除旧文件
            QFilter fInterIdFilter = new QFilter(FINTERID, "=", billId.toString());
            QFilter fattachmentPanelFilter = new QFilter(FATTACHMENTPANEL, "=", TEXT_ATTACHMENTPANEL);
            QFilter fileSourceFilter = new QFilter(FILESOURCE, "=", WEBOFFICE_GEN);
            DeleteServiceHelper
                .delete(BOS_ATTACHMENT,
                    new QFilter[]{fInterIdFilter, fattachmentPanelFilter, fileSourceFilter});
            // 保存新文件
            attachmentName = String.format("%s%s", attachmentName, ".doc");
            uploadDoc(billId, billFormId, fileName, attachmentName, url, fileSize,
                TEXT_ATTACHMENTPANEL, WEBOFFICE_GEN);
          }

          // Clearing filename and format makes the next upload count as a plain save, not as
          // another generation.
          getPageCache().remove("filename");
          getPageCache().remove("format");

          this.getView().showSuccessNotification(
              ResManager.loadKDString("生成附件成功。", "ContractDocBillDesignPlugin_7",
                  "pmgt-pmct-formplugin"));
        } else {
          // 点击保存
          this.getView().showSuccessNotification(
              ResManager.loadKDString("保存成功。", "ContractDocBillDesignPlugin_8",
                  "pmgt-pmct-formplugin"));
        }

        logger.info("beforeUpdateDocBillNewVersion,fileName:{},url:{},", fileName,
            FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url));
        // In new-version mode the bill's URL, name and template are overwritten and its template
        // entries are replaced by one row for the current template.
        updateDocBillNewVersion(fileName, url, contDocBill);

      } else {
        // If the document bill has no attachments yet, every bos_attachment row filed under the
        // contract bill is deleted before the new file is written and mirrored.
        QFilter fInterIdFilter = new QFilter(FINTERID, "=", contDocBillId.toString());
        boolean exists = QueryServiceHelper.exists(BOS_ATTACHMENT, new QFilter[]{fInterIdFilter});
        if (!exists) {
          fInterIdFilter = new QFilter(FINTERID, "=", billId.toString());
          DeleteServiceHelper.delete(BOS_ATTACHMENT, new QFilter[]{fInterIdFilter});
        }
        // The document-bill row is upserted by file name with filesource 0, and the returned row
        // is the source that sycFileToCont copies onto the contract.
        DynamicObject billDocAttach = uploadDoc(contDocBillId, "pmct_contdocbill",
            fileName, fileName, url, fileSize, ATTACHMENTPANEL, 0);

        // 同步附件面板至合同
        sycFileToCont(billDocAttach, billFormId, billId);

        updateDocBill(fileName, url, contDocBill);
        this.getView().showSuccessNotification(
            ResManager.loadKDString("保存成功。", "ContractDocBillDesignPlugin_8",
                "pmgt-pmct-formplugin"));
      }

      // The document bill is saved once after either branch; this persists the changes made by
      // updateDocBill or updateDocBillNewVersion, which do not save on their own.
      SaveServiceHelper.save(new DynamicObject[]{contDocBill});

      // 更新单据 是否生成正文标识为 是
      if (billFormId.equals("pmct_outcontract")
          || billFormId.equals("pmct_incontract")) {
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, billFormId);
        if (billObj != null) {
          billObj.set("hasconttext", "1");
          SaveServiceHelper.update(billObj);
        }
      }
    }


  }

  /**
   * Sets the bill's URL and name, and records them on the template entry whose template equals the
   * bill's conttemp_id, pointing that entry at the model's template. If no entry matches, a new
   * entry is appended. The caller must save the bill afterwards.
   */
  protected void updateDocBill(String fileName, String url, DynamicObject contDocBill) {
    contDocBill.set("billdocurl", url);
    contDocBill.set("billdocname", fileName);
    DynamicObjectCollection templateEntry = contDocBill
        .getDynamicObjectCollection("templateentry");
    Object tempId = this.getModel().getValue(CONTTEMPID);
    boolean isExistTemp = false;
    for (DynamicObject templateEntryObj : templateEntry) {
      DynamicObject template = templateEntryObj.getDynamicObject("template");
      if (template == null) {
        continue;
      }

      String curTempId = contDocBill.getString("conttemp_id");
      if (!StringUtils.equals(template.getString("id"), curTempId)) {
        continue;
      }

      isExistTemp = true;
      templateEntryObj.set("template", tempId);
      templateEntryObj.set("lastbilldocurl", url);
      templateEntryObj.set("lastbilldocname", fileName);
      break;
    }

    if (!isExistTemp) {
      DynamicObject templateEntryObj = templateEntry.addNew();
      templateEntryObj.set("template", tempId);
      templateEntryObj.set("lastbilldocurl", url);
      templateEntryObj.set("lastbilldocname", fileName);
    }
  }

  /**
   * Resets the bill to the new version: it sets the URL, name and template, then clears the
   * template entries and leaves exactly one row for the model's template. The caller must save the
   * bill afterwards.
   */
  protected void updateDocBillNewVersion(String fileName, String url, DynamicObject contDocBill) {
    contDocBill.set("billdocurl", url);
    contDocBill.set("billdocname", fileName);
    Object tempId = this.getModel().getValue(CONTTEMPID);
    contDocBill.set("conttemp", tempId);

    DynamicObjectCollection templateEntry = contDocBill
        .getDynamicObjectCollection("templateentry");
    templateEntry.clear();
    DynamicObject templateEntryObj = new DynamicObject(templateEntry.getDynamicObjectType());

    templateEntryObj.set("template", tempId);
    templateEntryObj.set("lastbilldocurl", url);
    templateEntryObj.set("lastbilldocname", fileName);

    templateEntry.add(templateEntryObj);
  }

  public static void openWebOfficeFile(WebOffice webOffice, String url, String fileName) {
    String tUrl = UrlService.getAttachmentFullUrl(url);
    // Splits the last path segment on '.'. Unless it has exactly one dot, a random UUID name with
    // the "doc" extension is used. The segment is taken without its leading '/', and the rebuilt
    // URL keeps the '/' in its base part.
    String urlName = tUrl.substring(tUrl.lastIndexOf('/') + 1);
    String[] files = urlName.split("\\.");
    // For example, ".../report.docx" keeps "report" (URL-encoded) with "docx", while
    // ".../a.b.docx" or a name without a dot gets a random UUID with "doc".
    String tFileName = files.length == 2 ? files[0] : UUID.randomUUID().toString();
    try {
      tFileName = URLEncoder.encode(tFileName, StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException e) {
      logger.error(e);
    }
    String tExtend = files.length == 2 ? files[1] : "doc";
    fileName = tFileName + '.' + tExtend;
    tUrl = tUrl.substring(0, tUrl.lastIndexOf('/') + 1);
    tUrl = tUrl + fileName;
    webOffice.openAll(tUrl, fileName);
  }

  /**
   * Reads only urls[0]; an empty array throws ArrayIndexOutOfBoundsException. When the entry is a
   * Map, its "url" value becomes both the file path and the URL. The name is tempDocName if given,
   * otherwise the upload's name, otherwise "NONAMEDOC". A non-Map entry leaves all three values as
   * empty strings.
   */
  public static Map<String, String> handleFileUrl(Object[] urls, String tempDocName) {
    Map<String, String> dataMap = new HashMap<>();

    Object urlData = urls[0];
    String filePath = "";
    String fileName = "";
    String url = "";
    if (urlData instanceof java.util.Map) {
      filePath = ((Map) urlData).get("url").toString();
      // 未传入正文名称时使用上传文件名称
      if (StringUtils.isBlank(tempDocName)) {
        String name = ((Map) urlData).get("name").toString();
        fileName = name;
        if (StringUtils.isBlank(name)) {
          fileName = "NONAMEDOC";
        }
      } else {
        fileName = tempDocName;
      }
      url = filePath;
    }
    dataMap.put(FILENAME, fileName);
    dataMap.put(FILEPATH, filePath);
    dataMap.put(URL, url);
    return dataMap;
  }

  /**
   * Only URLs containing "tempfile" are moved into the attachment service; any other URL is
   * returned unchanged with filesize "0". The result map always has filename, filepath, url and
   * filesize keys.
   */
  public static Map<String, String> uploadTempFile(String url, String docurl, String filePath,
      String fileName) {
    Map<String, String> dataMap = new HashMap<>();
    int fileSize = 0;
    if (url.contains("tempfile")) {

      TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
      InputStream in = cache.getInputStream(url);
      FileService service = FileServiceFactory.getAttachmentFileService();
      FileItem fileItem;
      // With an existing document URL, the upload overwrites that real path (no new file when it
      // exists). Otherwise a fresh path from generateBillDocPath is used, and a new file is
      // created if that path is taken.
      if (StringUtils.isNotBlank(docurl)) {
        // 已有正文地址，覆盖原文件
        docurl = FileServiceFactory.getAttachmentFileService().getFileServiceExt()
            .getRealPath(docurl);
        fileItem = new FileItem(fileName, docurl, in);
        fileItem.setCreateNewFileWhenExists(false);
      } else {
        String path = ContractOfficeUtil.generateBillDocPath(fileName);
        fileItem = new FileItem(fileName, path, in);
        fileItem.setCreateNewFileWhenExists(true);
      }
      try {
        fileSize = fileItem.getInputStream().available();
      } catch (IOException e) {
        logger.error(e);
      }
      String turl = service.upload(fileItem);
      // The temp cache entry is removed only after the upload returns, and the returned stored URL
      // replaces the temp URL.
      cache.remove(url);
      url = turl;
    }
    dataMap.put(FILENAME, fileName);
    dataMap.put(FILEPATH, filePath);
    dataMap.put(URL, url);
    dataMap.put("filesize", String.valueOf(fileSize));
    return dataMap;
  }

  /**
   * Reapplies the template's editable bookmark areas before the editor saves. getPassword is
   * called first and unconditionally, so a blank password parameter aborts the save even when the
   * template has no bookmarks.
   */
  private void beforeSaveDoc() {
    WebOffice webOffice = (WebOffice) getControl(WEBOFFICEAP);
    String passWord = getPassword();
    Object contTempId = this.getModel().getValue(CONTTEMPID);
    DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
    DynamicObjectCollection bookMarkEntryCol = contTemp
        .getDynamicObjectCollection("bookmarkentry");
    List<String> canEditBookMarkList = bookMarkEntryCol.stream()
        .filter(entry -> entry.getBoolean("canedit"))
        .map(entry -> entry.getString("bookmarkkey"))
        .collect(Collectors.toList());
    if (bookMarkEntryCol.size() > 0 && isWebOfficeOrLocalWps()) {
      webOffice.setEditableAreas(canEditBookMarkList, passWord);
    }
  }

  /**
   * Names the saved file after the model's document name, or after getContDocName when that is
   * blank. The suffix is ".docx" only if the name already ends with it, otherwise ".doc"; for
   * example, "B_T_V2.0" is saved as "B_T_V2.0.doc".
   */
  private void saveBillDoc() {
    beforeSaveDoc();
    // 获取模板
    Object contTempId = this.getModel().getValue(CONTTEMPID);
    DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
    // 获取原文档名称
    String contDocName = (String) this.getModel().getValue(CONTDOCNAME);

    if (StringUtils.isBlank(contDocName)) {
      contDocName = getContDocName(contTemp);
    }

    String suffix =
        StringUtils.isNotBlank(contDocName) && contDocName.endsWith(".docx") ? ".docx" : ".doc";
    WebOffice webOffice = (WebOffice) getControl(WEBOFFICEAP);
    webOffice.save(String.format("%s%s", contDocName, suffix));
  }

  /**
   * Saves under the model's document name. Without one, it builds "<billno>_V<version>.0.doc", for
   * example "CT1_V2.0.doc" for version 2. The cached version must exist, because Integer.parseInt
   * throws on the null value returned when beforeBindData received no version.
   */
  private void onlineSave() {
    beforeSaveDoc();
    Object contTempId = this.getModel().getValue(CONTTEMPID);
    DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
    String billFormId = getBillFormId(contTemp);
    // 获取单据
    Object billId = this.getModel().getValue(BILLID);
    DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, billFormId);
    String contDocName = (String) this.getModel().getValue(CONTDOCNAME);
    if (StringUtils.isEmpty(contDocName)) {
      String suffix = contDocName != null && contDocName.endsWith(".docx") ? ".docx" : ".doc";
      int version = Integer.parseInt(this.getPageCache().get(VERSION));
      contDocName = String
          .format("%s_V%s.0%s", billObj.getString("billno"), version, suffix);
    }
    WebOffice webOffice = (WebOffice) getControl(WEBOFFICEAP);
    webOffice.save(contDocName);
  }

  /**
   * Looks for the contract's existing editor-generated attachment. If there is none, it opens a
   * modal dialog seeded with the bill number, and the answer comes back through closedCallBack. If
   * one exists, it reuses that attachment's format and name and saves at once.
   */
  private void generateattachments() {
    Object billId = this.getModel().getValue(BILLID);
    QFilter panelFilter = new QFilter(FATTACHMENTPANEL, "=", TEXT_ATTACHMENTPANEL);
    QFilter billIdFilter = new QFilter(FINTERID, "=", String.valueOf(billId));
    QFilter fileSourceFilter = new QFilter(FILESOURCE, "=", WEBOFFICE_GEN);
    DynamicObject attachment = BusinessDataServiceHelper
        .loadSingle(BOS_ATTACHMENT, new QFilter[]{panelFilter, billIdFilter, fileSourceFilter});

    if (attachment == null) {
      HashMap<String, Object> map = new HashMap<>();
      map.put("formId", "pmct_generateattachments");
      FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCloseCallBack(new CloseCallBack(this, "pmct_generateattachments"));

      Object contTempId = this.getModel().getValue(CONTTEMPID);
      DynamicObject contTemp = BusinessDataServiceHelper
          .loadSingle(contTempId, FORMID_CONTTEMPLATE);
      String billFormId = getBillFormId(contTemp);
      DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, billFormId);

      parameter.setCustomParam("billno", billObj.getString("billno"));

      getView().showForm(parameter);
    } else {
      // 按已生成附件的类型确定格式
      String extName = attachment.getString("FExtName");
      // Only the extension "pdf" selects PDF; every other extension, including "docx", regenerates
      // as Word.
      if (StringUtils.equals("pdf", extName)) {
        getPageCache().put("format", "PDF");
      } else {
        getPageCache().put("format", "Word");
      }

      String fileName = attachment.getString("FAttachmentName");
      // Drops the last extension, so "Body.pdf" becomes "Body"; afterUpload appends ".pdf" or
      // ".doc" again.
      fileName = fileName.substring(0, fileName.lastIndexOf('.'));
      getPageCache().put("filename", fileName);
      onlineSave();
    }
  }

  private void generateAttachmentsCloseCallBack(Map<String, String> returnData) {
    // Both values must be cached before onlineSave, because afterUpload reads them when the
    // editor's upload arrives.
    getPageCache().put("filename", returnData.get("filename"));
    getPageCache().put("format", returnData.get("format"));
    onlineSave();
  }

  /**
   * Switches to the chosen template. A different id updates the model and raises the cached
   * version by one, for example from 1 to 2; choosing the current template keeps the version.
   * Clearing the document name and URL makes the next save create a new file named from the
   * version instead of overwriting.
   */
  private void selectbodytplCloseCallBack(Object contTempId) {
    if (!contTempId.equals(this.getModel().getValue(CONTTEMPID))) {
      this.getModel().setValue(CONTTEMPID, contTempId);
      int version = Integer.parseInt(getPageCache().get(VERSION));
      getPageCache().put(VERSION, String.valueOf((version + 1)));
    }

    DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);

    this.getModel().setValue(CONTDOCNAME, null);
    this.getModel().setValue(CONTDOCURL, null);

    String billDocUrl = contTemp.getString(TEMPDOCURL);
    String billDocName = contTemp.getString(TEMPDOCNAME);

    billDocUrl = FilePathFactory.getFilePath().getRealPath(billDocUrl);
    String newDocUrl = UrlService.getAttachmentFullUrl(billDocUrl);
    if (StringUtils.isEmpty(newDocUrl)) {
      return;
    }
    String billDocNameEncode = "";
    try {
      billDocNameEncode = URLEncoder.encode(billDocName, StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException ex) {
      logger.error(ex);
    }
    newDocUrl = newDocUrl.replace(billDocName, billDocNameEncode);

    WebOffice webOffice = (WebOffice) getControl(WEBOFFICEAP);
    webOffice.open(newDocUrl);

    newDocUrl = newDocUrl.replace(billDocName, billDocNameEncode);
    webOffice.open(newDocUrl);

    String billFormId = getBillFormId(contTemp);

    Object billId = this.getModel().getValue(BILLID);
    DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billFormId);
    String userName = RequestContext.get().getUserName();
    // A freshly opened template is not tracked, matching the isFirst case in afterBindData.
    webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);

    DynamicObjectCollection bookMarkEntryCol = contTemp
        .getDynamicObjectCollection("bookmarkentry");
    if (bookMarkEntryCol.size() > 0) {
      List<String> canEditBookMarkList = bookMarkEntryCol.stream()
          .filter(entry -> entry.getBoolean("canedit"))
          .map(entry -> entry.getString("bookmarkkey"))
          .collect(Collectors.toList());
      ContractOfficeUtil.renderContract(getView(), webOffice, contTemp, bill);
      if (isWebOfficeOrLocalWps()) {
        webOffice.setEditableAreas(canEditBookMarkList, getPassword());
      }
    }
  }

  /**
   * Reads editbuttongroup from the public bos_fileserverconfig parameters. A blank value returns
   * true; otherwise only "1" returns true, so "2" returns false and editable areas are skipped.
   */
  private boolean isWebOfficeOrLocalWps() {
    Map<String, Object> newAttachParam = ((IParameterReaderService) ServiceSvcFactory
        .getService(IParameterReaderService.class))
        .loadPublicParameterFromCache("bos_fileserverconfig");
    Object editType = newAttachParam.get("editbuttongroup");
    if (StringUtils.isNotBlank(editType)) {
      return "1".equals(editType);
    }
    return true;
  }

}
