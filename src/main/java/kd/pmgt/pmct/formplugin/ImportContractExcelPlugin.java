/*
 * Lets a user upload a contract Excel file in a dialog and hands the file's URL back to the parent
 * page. The upload listener on the attachment panel stores the URL in the page cache, and the
 * confirm operation later reads it from there, so a file must be uploaded before confirming. The
 * template download operation works independently of any upload.
 */
package kd.pmgt.pmct.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmgt.pmct.common.utils.ContractListingImportAndExportUtils;

/**
 * 合同Excel导入插件
 *
 */
public class ImportContractExcelPlugin extends AbstractFormPlugin implements UploadListener {

    public static final String KEY_ATTACHMENTPANEL = "attachmentpanel";

    private static final String KEY_URLCACHE = "uploadfileurl";

    /**
     * 确认
     */
    public static final String OPERATE_CONFIRM = "confirm";
    /**
     * 下载模板
     */
    public static final String OPERATE_DOWNLOADTEMPLATE = "downloadtemplate";
    /**
     * 关闭
     */
    public static final String OPERATE_CLOSE = "close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registered here so that every upload on the panel reaches the upload method below.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is kept, and a later upload replaces the cached URL.
        if (urls != null && urls.length >= 1) {
            String url = (String) ((Map) urls[0]).get("url");
            this.getPageCache().put(KEY_URLCACHE, url);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case OPERATE_CONFIRM:// 确认
                String url = this.getPageCache().get(KEY_URLCACHE);
                // A missing or blank URL means nothing has been uploaded yet, so the dialog stays
                // open and shows a tip.
                if (url == null || "".equals(url.trim())) {
                    this.getView().showTipNotification(ResManager.loadKDString("未上传文件。",
                            "ImportContractExcelPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
                    return;
                }
                //将上传文件的地址返回给父页面
                this.getView().returnDataToParent(url);
                // The dialog closes only after the URL has been returned to the parent.
                this.getView().invokeOperation(OPERATE_CLOSE);
                break;
            case OPERATE_DOWNLOADTEMPLATE:
                // The exported template URL is downloaded at once, and a success notice shows for
                // 2000 milliseconds.
                String downloadUrl = ContractListingImportAndExportUtils.exportTemplate();
                this.getView().download(downloadUrl);
                this.getView().showSuccessNotification(ResManager.loadKDString("模板导出成功。",
                        "ImportContractExcelPlugin_3", "pmgt-pmct-formplugin", new Object[0]), 2000);
                break;
            default:
                break;
        }
    }
}
