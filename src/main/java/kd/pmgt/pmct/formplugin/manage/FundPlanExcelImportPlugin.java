/*
 * Runs an import dialog that lets the user download an Excel template, upload a filled workbook
 * and turn it into entry rows for the page that opened it. getEntryKey picks the target entry from
 * the payDirection and billType show parameters, and both the template export and the import use
 * that key. The upload listener caches the single uploaded file URL in the page cache, and the
 * confirm operation reads it back, so an upload has to happen before confirm. On confirm, imported
 * contract rows are checked against the contract status, audit and direction conditions and then
 * for duplicates. Only then are they serialized, returned to the parent view and the dialog
 * closed.
 */
package kd.pmgt.pmct.formplugin.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.business.manage.MonthlyFundPlanExcelSupport;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * 导入复杂excel插件
 */
public class FundPlanExcelImportPlugin extends AbstractPmctFormPlugin implements UploadListener {

    private static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    private static final String OPERATION_DOWNLOAD_TEMPLATE = "downloadtemplate";
    private static final String OPERATION_CONFIRM = "confirm";
    private static final String PAGE_CACHE_UPLOAD_FILE_URL = "uploadfileurl";

    /**
     * One helper instance serves the whole dialog: it builds the template export and parses the
     * uploaded workbook, each call taking a parameter map.
     */
    private MonthlyFundPlanExcelSupport excelSupport = new MonthlyFundPlanExcelSupport();

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Registering here is what routes the panel's upload events to upload below; without it no
        // file URL is cached and confirm has nothing to import.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case OPERATION_DOWNLOAD_TEMPLATE:
                // The template is built for the parent view, the page that opened this dialog, so
                // its entity id and page id are passed along with the entry key.
                Map<String,Object> params = new HashMap<>();
                //设置不是导出数据
                params.put("isExportData",false);
                String entryKey = getEntryKey();
                params.put("entryKey",entryKey);
                params.put("entitynumber", this.getView().getParentView().getEntityId());
                params.put("parentpageid", this.getView().getParentView().getPageId());
                // The export returns a URL, which the view then downloads.
                String url = excelSupport.executeExportTask(params);
                getView().download(url);
                break;
            case OPERATION_CONFIRM:
                Map<String,Object> importParams = new HashMap<>();
                // Reads the URL that upload stored, under the same key as
                // PAGE_CACHE_UPLOAD_FILE_URL.
                String url1 = getPageCache().get("uploadfileurl");
                importParams.put("url",url1);
                entryKey = getEntryKey();
                importParams.put("entryKey",entryKey);
                importParams.put("entitynumber", this.getView().getParentView().getEntityId());
                importParams.put("parentpageid", this.getView().getParentView().getPageId());
                // appId is filled with the parent entity id, the same value sent as entitynumber.
                importParams.put("appId", this.getView().getParentView().getEntityId());
                importParams.put("pageid", this.getView().getPageId());

                DynamicObjectCollection importDataList = excelSupport.executeImportTask(importParams);
                // A null result is treated as invalid import data: an error is shown and the
                // dialog stays open so a corrected file can be uploaded.
                if (importDataList == null) {
                    this.getView().showErrorNotification(ResManager.loadKDStringExt("导入数据有误，请修改数据后重新导入。","FundPlanExcelImportPlugin_3","pmgt-pmct-formplugin",new Object[0]));
                    return;
                }
                // Each imported contract row must match a contract that is audited, has a running
                // or closed status and has the incoming pay direction. The first row that fails
                // stops the whole import and names that contract's bill number.
                if (StringUtils.equals("incontractplanentity",entryKey)) {
                    for (DynamicObject entry : importDataList) {
                        Object pkValue = entry.getDynamicObject("incontract").getPkValue();
                        QFilter pkFilter = new QFilter("id", "=", pkValue);
                        QFilter payDirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
                        // getContractFilter builds a new list on each call, so the id and
                        // direction filters added here do not carry over to the next row; each row
                        // costs one status query and one contract query.
                        List<QFilter> contractFilter = getContractFilter();
                        contractFilter.add(pkFilter);
                        contractFilter.add(payDirectionFilter);
                        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_incontractf7", "id", contractFilter.toArray(new QFilter[0]));
                        if (contracts.length == 0) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("合同%s不满足被选中条件，请修改数据后导入。","FundPlanExcelImportPlugin_1","pmgt-pmct-formplugin",new Object[0]), entry.getDynamicObject("incontract").getString("billno")));
                            return;
                        }
                    }
                } else if (StringUtils.equals("outcontractplanentity",entryKey)) {
                    for (DynamicObject entry : importDataList) {
                        Object pkValue = entry.getDynamicObject("outcontract").getPkValue();
                        QFilter pkFilter = new QFilter("id", "=", pkValue);
                        QFilter payDirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
                        List<QFilter> contractFilter = getContractFilter();
                        contractFilter.add(pkFilter);
                        contractFilter.add(payDirectionFilter);
                        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontractf7", "id", contractFilter.toArray(new QFilter[0]));
                        if (contracts.length == 0) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("合同%s不满足被选中条件，请修改数据后导入。","FundPlanExcelImportPlugin_1","pmgt-pmct-formplugin",new Object[0]), entry.getDynamicObject("outcontract").getString("billno")));
                            return;
                        }
                    }
                }
                // The duplicate check runs only after every contract row has passed; it shows its
                // own error and returns true to stop here.
                if (checkDuplicateData(importDataList)) {
                    return;
                }

                // A blank pmct_monthlyfundplan object is built only to get the row type of the
                // entry named by entryKey, so the serialized rows follow that entry's structure.
                DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_monthlyfundplan")).getDynamicObjectCollection(entryKey).getDynamicObjectType();

                // The serialized string is what the parent view receives; the close operation that
                // follows ends this dialog.
                String returnData = DynamicObjectSerializeUtil.serialize(importDataList.toArray(), dt);
                this.getView().returnDataToParent(returnData);

                this.getView().invokeOperation("close");
                break;
            default:
        }
    }

    /**
     * 校验导入数据重复唯一判断
     */
    protected boolean checkDuplicateData(DynamicObjectCollection importDataList) {

        // 初始化是否存在重复数据
        boolean hasDuplicateData = false;
        // The entry type name decides which field identifies a row. For example, contract ids A,
        // B, A give 2 distinct values for 3 rows, and 2 < 3 flags a duplicate. Non-contract rows
        // compare their item values, so two rows with equal items, including both missing, also
        // count. A name outside the four listed leaves the flag false.
        String entryFormId = importDataList.getDynamicObjectType().getName();
        // 设置不同单据体的判断
        if (StringUtils.equals(entryFormId, "incontractplanentity")) {
            // 收入 - 合同
            hasDuplicateData =
                importDataList.stream().map(entry -> entry.getDynamicObject("incontract").getPkValue().toString())
                    .distinct().count() < importDataList.size();
        } else if (StringUtils.equals(entryFormId, "outcontractplanentity")) {
            // 支出 - 合同
            hasDuplicateData =
                importDataList.stream().map(entry -> entry.getDynamicObject("outcontract").getPkValue().toString())
                    .distinct().count() < importDataList.size();
        } else if (StringUtils.equals(entryFormId, "innoncontractplanentity")) {
            // 收入 - 非合同
            hasDuplicateData =
                importDataList.stream().map(entry -> entry.getString("nonincomeitem"))
                    .distinct().count() < importDataList.size();
        } else if (StringUtils.equals(entryFormId, "outnoncontractplanentity")) {
            // 支出 - 非合同
            hasDuplicateData =
                importDataList.stream().map(entry -> entry.getString("nonoutcomeitem"))
                    .distinct().count() < importDataList.size();
        }
        // 重复数据提示
        if (hasDuplicateData) {
            // The same duplicate-contract message is used for the non-contract entries as well.
            this.getView().showErrorNotification(ResManager.loadKDStringExt("导入数据存在重复的合同，请修改数据后导入。","FundPlanExcelImportPlugin_2","pmgt-pmct-formplugin",new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 查询收款/付款合同过滤条件
     */
    protected List<QFilter> getContractFilter() {
        // Status is resolved in two steps: status records whose number matches getContractStatus
        // are loaded, and their ids become the in-list on the contract's contractstatus field.
        QFilter contStatusFilter = getContractStatus();
        DynamicObject[] contStatusList =
            BusinessDataServiceHelper.load("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
        QFilter contractStatusFilter = new QFilter("contractstatus", "in",
            Arrays.stream(contStatusList).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        // The contract bill must also be audited (CHECKED); callers add the id and pay direction
        // filters to this list.
        QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        List<QFilter> filters = new ArrayList<>();
        filters.add(contractStatusFilter);
        filters.add(billStatusFilter);
        return filters;
    }

    // 过滤为进行中或终止的合同
    protected QFilter getContractStatus() {
        // Protected so that a subclass can change the accepted status numbers; getContractFilter
        // uses whatever filter this returns.
        return new QFilter("number", "in", Arrays.asList(ContractStatusEnum.RUNNING.getValue(), ContractStatusEnum.CLOSED.getValue()));
    }

    /**
     * 根据收付方向和单据类型确定单据体标识
     *
     * 收入
     * incontractplanentity     -  收入合同计划单据体
     * innoncontractplanentity  -  收入非合同计划单据体
     *
     * 支出
     * outcontractplanentity    -  支出合同计划单据体
     * outnoncontractplanentity -  支出非合同计划单据体
     */
    @NotNull
    private String getEntryKey() {
        String payDirection = (String)this.getView().getFormShowParameter().getCustomParam("payDirection");
        String billType = (String)this.getView().getFormShowParameter().getCustomParam("billType");
        // This default also covers any unmatched or missing parameter pair, so the method never
        // returns null. For example, OUT with nonContract yields outnoncontractplanentity.
        String entryKey = "incontractplanentity";
        if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue()) && StringUtils.equals(billType, "contract")) {
            entryKey = "incontractplanentity";
        } else if (StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue()) && StringUtils.equals(billType, "contract")) {
            entryKey = "outcontractplanentity";
        } else if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue()) && StringUtils.equals(billType, "nonContract")) {
            entryKey = "innoncontractplanentity";
        } else if (StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue()) && StringUtils.equals(billType, "nonContract")) {
            entryKey = "outnoncontractplanentity";
        }
        return entryKey;
    }

    @Override
    public void upload(UploadEvent evt){
        Object[] urls = evt.getUrls();
        // Only a single-file upload is kept. Zero or several files leave the previously cached URL
        // in place. The file's entry is a map, and its url value is what gets cached.
        if (urls != null && urls.length == 1) {
            String url = (String)((Map<String,String>)urls[0]).get("url");
            getPageCache().put(PAGE_CACHE_UPLOAD_FILE_URL,url);
        }
    }

}
