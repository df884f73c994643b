/*
 * Edit-form plugin for outgoing contracts that fills the form from stored records, filters every
 * lookup picker, and keeps dependent fields in step as the user edits. When the form opens,
 * afterBindData chooses a data source: a saved contract outside the draft, in-audit and approved
 * states is rebuilt from its latest audited revision, pay items, listings and attachments, while
 * every other saved contract shows the values of revision 1. propertyChanged keeps pay plan
 * suppliers, pay amounts and percentages, budget items and task completion states consistent with
 * the header. Bid result selection passes through a confirm dialog and shares page-cache keys
 * "bidresultid", "partb" and "originPartB" between propertyChanged, confirmCallBack and the save
 * and submit handlers.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.helper.SerializeHelper;
import kd.pmgt.pmbs.common.enums.AgreementAdapteScopeEnum;
import kd.pmgt.pmbs.common.enums.AgreementStatusEnum;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.common.utils.ContractSupplierHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * @description 支出合同编辑插件
 */
public class OutContractEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {

    /**
     * Key of the pay plan entry; it is also the name of the matching collection on contract
     * revisions, so loadOutContPlanEntry reads the same key on both sides.
     */
    private static final String CONTPAYPLANENTRY = "outcontpayplanentry";
    private static final String ADVCONAP = "advconap1";
    private static final String RISKPANEL = "risk_panel";
    private static final String BTN_DEL_COMP1 = "delcomp1";
    private static final String BTN_DEL_COMP2 = "delcomp2";
    /**
     * Callback id given to the delete-pay-plan confirm dialog and matched again in
     * confirmCallBack, so both places must use this same value.
     */
    private static final String CALLBACKDELETEPAYPLANENTRY = "deletepayplanentry";
    private static final String CALLBACKBIDRESULT = "bidresult";
    private static final String LOAD_PLAN_ENTRY_COMP = "loadplanentrycomp";
    private static final String LOAD_RISK_ITEM_COMP = "loadriskitem";
    private static final String CONTRISKENTRY = "riskentry";

    /**
     * Custom form parameter; doViewContract sets it to "oldContrct", and any non-blank value makes
     * afterBindData show the original version instead of the latest data.
     */
    private static final String VIEWSTYLE = "viewStyle";
    private static final String CONTRACTSTATUS = "contractstatus";
    /**
     * Page-cache flag written by the refresh operation; while it is present, loadLastAttachment
     * returns without querying or rebinding the attachment panels.
     */
    private static final String REFRESH_FLAG = "refreshflag";
    private static Log logger = LogFactory.getLog(OutContractEditPlugin.class);

    /**
     * Operation key for adding a pay plan row; afterDoOperation uses it to fill the new row, and
     * beforeDoOperation matches the same literal to recount the plan first.
     */
    private static final String CTRL_NEWENTRY = "newentry";
    private static final String CTRL_DELETEENTRY = "deleteentry";

    private static final String SUBMIT = "submit";
    private static final String UNSUBMIT = "unsubmit";
    private static final String UNAUDIT = "unaudit";
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    private static final String TEXTATTACHMENTPANEL = "textattachmentpanel";
    private static final String LASTATTACHMENTPANEL = "lastattachmentpanel";
    private static final String LASTTEXTATTACHMENTPANEL = "lasttextattachmentpanel";
    private static final String FILEFLEX = "fileflex";
    private static final String LASTFILEFLEX = "lastfileflex";
    private static final String ADJUST = "adjust";

    /**
     * Picks the data to display once the model is bound, then sets risk-panel visibility from the
     * bill status. New, unsaved bills also get their accounting org derived from the business org.
     * The steps after the fromDatabase check never run for a contract loaded from the database.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String viewStyle = (String) formShowParameter.getCustomParam(VIEWSTYLE);
        // 已保存的合同在非查看旧版本、且状态不为起草、审核中、已批准时，加载最新合同数据；否则加载原始版本
        boolean ifExist = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        DynamicObject contractStatus = this.getModel().getDataEntity().getDynamicObject(CONTRACTSTATUS);
        // Both conditions must hold: a bill that was never saved, or one with no contract status,
        // goes to the outer else and only hides the old-version button and the last-attachment
        // area.
        if (ifExist && null != contractStatus) {
            String contStatus = this.getModel().getDataEntity().getDynamicObject(CONTRACTSTATUS).getString("number");
            if (!StringUtils.isNotBlank(viewStyle) && (!StringUtils.equals(contStatus, ContractStatusEnum.INDRAFT.getValue()) && !StringUtils.equals(contStatus, ContractStatusEnum.INAUDIT.getValue()) && !StringUtils.equals(contStatus, ContractStatusEnum.APPROVED.getValue()))) {
                this.gainLastNewContract();
                loadLastAttachment();
                // The latest-data branch swaps which attachment area is visible: fileflex is
                // hidden and lastfileflex (filled by loadLastAttachment) stays shown, and
                // amount-edit flags and the modify bar are hidden.
                this.getView().setVisible(Boolean.TRUE, new String[]{"tbviewoldcontract"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"isadjustamount","isenteramount"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fileflex"});
            } else {
                // Draft, in-audit, approved and old-version views show the version-1 revision
                // values; pay plan bill names are then filled in again, and the last-attachment
                // area is hidden.
                this.gainOriginalContract();
                ContractPayItemHelper.setBillNameInPayPlanEntry(this.getModel());
                this.getView().setVisible(Boolean.FALSE, new String[]{"lastfileflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"tbviewoldcontract"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"lastfileflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbviewoldcontract"});
        }

        //风险标签
        int riskEntryCount = this.getModel().getEntryRowCount(CONTRISKENTRY);
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // In temporary-save status the risk panel and its delete button appear only when risk rows
        // exist, and the load button only when there are none; in any other status loading and
        // deleting are both hidden.
        if (StringUtils.equals(StatusEnum.TEMPSAVE.getValue(), billStatus)) {
            this.getView().setVisible(riskEntryCount > 0, new String[]{RISKPANEL, BTN_DEL_COMP2});
            this.getView().setVisible(riskEntryCount == 0, new String[]{LOAD_RISK_ITEM_COMP});
        } else {
            this.getView().setVisible(riskEntryCount > 0, new String[]{RISKPANEL});
            this.getView().setVisible(Boolean.FALSE, new String[]{LOAD_RISK_ITEM_COMP, BTN_DEL_COMP2});
        }
        // Everything below is for bills that were not read from the database, so an existing
        // contract keeps its stored accounting org.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            return;
        }
        // The hook returns true here; a subclass can override isOpenAccountOrgNullCheck to skip
        // deriving fiaccountorg from the business org.
        if (isOpenAccountOrgNullCheck()) {
            DynamicObject org = (DynamicObject) getModel().getValue(getAccountingOrg());
            if (org != null) {
                // The org service returns a map describing the company above the chosen business
                // org; its "id" entry becomes fiaccountorg.
                Map<String, Object> bizOrg = OrgUnitServiceHelper.getCompanyByOrg(Long.valueOf(org.getPkValue().toString()), Boolean.FALSE, Boolean.TRUE);
                logger.error("orgName={},ID={},bizOrg={}。", org.getLocaleString("name"), org.getPkValue(), bizOrg);
                // A null or empty map means no accounting org could be found: the user sees an
                // error naming the business org and fiaccountorg is left untouched.
                if (bizOrg == null || bizOrg.isEmpty()) {
                    logger.error("orgName={},ID={} is Empty。", org.getLocaleString("name"), org.getPkValue());
                    getView().showErrorNotification(String.format(ResManager.loadKDString("业务组织：%s，所属的核算组织不存在。", "OutContractEditPlugin_11", "pmgt-pmct-formplugin", new Object[0]), org.getLocaleString("name")));
                } else {
                    getModel().setValue("fiaccountorg", bizOrg.get("id"));
                }
            }
        }
    }

    /**
     * In view status the data-change check on close is turned off entirely. Otherwise the
     * business-changed flag of the payitemname column is cleared on every pay plan row, so names
     * filled in by the form itself do not alone count as unsaved edits.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.VIEW)) {
            e.setCheckDataChange(false);
            return;
        }
        // The property ordinal is looked up once from the entry type and reused for each row's
        // state.
        DynamicObjectCollection outContPayPlanEntry = this.getModel().getEntryEntity(CONTPAYPLANENTRY);
        DynamicProperty payItemNameProp = outContPayPlanEntry.getDynamicObjectType().getProperty("payitemname");
        for (DynamicObject payPlan : outContPayPlanEntry) {
            payPlan.getDataEntityState().setBizChanged(payItemNameProp.getOrdinal(), Boolean.FALSE);
        }
    }

    /**
     * After data loads, fills taskcompletestate on each pay plan row that has a node setting,
     * using the completion map the pay item helper builds for all rows at once.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection payPlanEntrys = this.getModel().getEntryEntity(CONTPAYPLANENTRY);
        //获取状态
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper.getSrcObjCompleteMap(payPlanEntrys.toArray(new DynamicObject[payPlanEntrys.size()]));
        // Only the map for the task source entity is read; a row whose node setting id is missing
        // from it gets null as its state.
        Map<Object, String> mapData = completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        for (DynamicObject payPlanEntry : payPlanEntrys) {
            DynamicObject nodeSetting = payPlanEntry.getDynamicObject("nodesetting");
            if (null == nodeSetting) {
                continue;
            }
            payPlanEntry.set("taskcompletestate", mapData.get(nodeSetting.getPkValue()));
        }
    }

    /**
     * Runs after an operation has finished, so the row added by newentry already exists in the
     * model.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case CTRL_NEWENTRY ://新增付款计划行
                DynamicObjectCollection entrys = getModel().getEntryEntity(CONTPAYPLANENTRY);
                // The added row is taken to be the last one, so for an entry of 3 rows the new row
                // index is 2.
                int rowIndex = (entrys.size() - 1);
                DynamicObject partB = (DynamicObject) getModel().getValue("partb");
                if (partB != null) {
                    getModel().setValue("supplier", partB, rowIndex);
                }
                // Control strategy stays locked on the new row until a node setting is chosen; the
                // nodesetting branch of propertyChanged unlocks it.
                getView().setEnable(false, rowIndex, "ctrlstrategy");
                break;
            case SUBMIT:
            // Submit, unsubmit and unaudit can change the bill's state, so the pay plan bill names
            // are filled in again afterwards.
            case UNSUBMIT:
            case UNAUDIT:
                ContractPayItemHelper.setBillNameInPayPlanEntry(this.getModel());
                break;
            default:
        }
    }

    /**
     * Hook checked by afterBindData; returning false skips the accounting-org lookup for new
     * bills.
     */
    protected boolean isOpenAccountOrgNullCheck() {
        return true;
    }

    /**
     * Rebuilds the listing, pay plan and risk entries from their latest stored sources in that
     * order; the id field must be set, since it is turned into a long for the risk lookup.
     */
    private void gainLastNewContract() {
        this.loadListModelEntryData();
        this.loadLastOutContPlanEntry();
        this.loadLastRiskEntry(Long.parseLong(this.getModel().getValue("id").toString()));
    }

    /**
     * Gathers attachments from every record that belongs to this contract and binds them to the
     * last-attachment panels. Normal attachments come from the latest audited revision (or the
     * contract itself when there is none), the sign record, all audited out-contract revisions and
     * add agreements; text attachments come from the revision or contract and the add agreements.
     */
    private void loadLastAttachment() {
        String refresh = this.getPageCache().get(REFRESH_FLAG);
        if (refresh == null) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            List<Map<String, Object>> newAttachments = new ArrayList(10);
            List<Map<String, Object>> newTextAttachments = new ArrayList(10);
            // One filter, audited status plus this contract's id, is reused for the three revision
            // and agreement queries below.
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            statusFilter.and(new QFilter("contract", "=", dataEntity.getPkValue()));
            // Sorted by audit date descending, so index 0 is the most recently audited revision
            // and only its attachments are taken.
            DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", String.join(",", "billno", "auditdate"), new QFilter[]{statusFilter}, "auditdate desc");
            if (contractRevisions != null && contractRevisions.length > 0) {
                DynamicObject contractRevision = contractRevisions[0];
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_contractrevision", contractRevision.getPkValue(), "attachmentpanel");
                if (attachments != null && attachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(attachments);
                    newAttachments.addAll(attachments);
                }

                List<Map<String, Object>> textAttachments = AttachmentServiceHelper.getAttachments("pmct_contractrevision", contractRevision.getPkValue(), "textattachmentpanel");
                if (textAttachments != null && textAttachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(textAttachments);
                    newTextAttachments.addAll(textAttachments);
                }
            } else {
                // With no audited revision, the contract's own panels supply the attachments
                // instead.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_outcontract", dataEntity.getPkValue(), "attachmentpanel");
                if (attachments != null && attachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(attachments);
                    newAttachments.addAll(attachments);
                }

                List<Map<String, Object>> textAttachments = AttachmentServiceHelper.getAttachments("pmct_outcontract", dataEntity.getPkValue(), "textattachmentpanel");
                if (textAttachments != null && textAttachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(textAttachments);
                    newTextAttachments.addAll(textAttachments);
                }
            }

            // Only the normal attachment panel of the sign record is read; it has no text
            // attachments here.
            DynamicObject contractSign = BusinessDataServiceHelper.loadSingle("pmct_contsign", "id", new QFilter[]{new QFilter("contract", "=", dataEntity.getPkValue())});
            if (null != contractSign) {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_contsign", contractSign.getPkValue(), "attachmentpanel");
                if (attachments != null && attachments.size() > 0) {
                    FileAttachmentHelper.setAttachmentUrl(attachments);
                    newAttachments.addAll(attachments);
                }
            }

            // Unlike the contract revision above, every audited out-contract revision adds its
            // attachments, not just the newest.
            DynamicObject[] outContractRevisions = BusinessDataServiceHelper.load("pmct_outcontractrevision", String.join(",", "billno", "auditdate"), new QFilter[]{statusFilter}, "auditdate desc");
            if (outContractRevisions != null && outContractRevisions.length > 0) {
                for (DynamicObject outContractRevision : outContractRevisions) {
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_outcontractrevision", outContractRevision.getPkValue(), "attachmentpanel");
                    if (attachments != null && attachments.size() > 0) {
                        FileAttachmentHelper.setAttachmentUrl(attachments);
                        newAttachments.addAll(attachments);
                    }
                }
            }

            // Each audited add agreement contributes both its normal and its text attachments.
            DynamicObject[] outContractAddAgreements = BusinessDataServiceHelper.load("pmct_outaddagreement", String.join(",", "billno", "auditdate"), new QFilter[]{statusFilter}, "auditdate desc");
            if (outContractAddAgreements != null && outContractAddAgreements.length > 0) {
                for (DynamicObject outContractAddAgreement : outContractAddAgreements) {
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_outaddagreement", outContractAddAgreement.getPkValue(), "attachmentpanel");
                    if (attachments != null && attachments.size() > 0) {
                        FileAttachmentHelper.setAttachmentUrl(attachments);
                        newAttachments.addAll(attachments);
                    }

                    List<Map<String, Object>> textAttachments = AttachmentServiceHelper.getAttachments("pmct_outaddagreement", outContractAddAgreement.getPkValue(), "textattachmentpanel");
                    if (textAttachments != null && textAttachments.size() > 0) {
                        FileAttachmentHelper.setAttachmentUrl(textAttachments);
                        newTextAttachments.addAll(textAttachments);
                    }
                }
            }

            // attachmentInfo is shared by both blocks, so when both lists are non-empty the second
            // cache write holds both panels under one key.
            IPageCache cache = (IPageCache) this.getView().getService(IPageCache.class);
            Map<String, Object> attachmentInfo = new HashMap();
            String cacheJsonString;
            if (newAttachments.size() > 0) {
                AttachmentPanel panel = this.getControl("lastattachmentpanel");
                // The key is tied to the page id, so each open form keeps its own cached
                // attachment list; when both lists are empty nothing is cached and neither panel
                // is rebound.
                String cacheKey = "TampAttCache" + this.getView().getPageId();
                attachmentInfo.put("lastattachmentpanel", newAttachments);
                cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
                cache.put(cacheKey, cacheJsonString);
                panel.bindData(newAttachments);
                this.getView().updateView("lastattachmentpanel");
            }

            if (newTextAttachments.size() > 0) {
                AttachmentPanel textPanel = this.getControl("lasttextattachmentpanel");
                String cacheKey = "TampAttCache" + this.getView().getPageId();
                attachmentInfo.put("lasttextattachmentpanel", newTextAttachments);
                cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
                cache.put(cacheKey, cacheJsonString);
                textPanel.bindData(newTextAttachments);
                this.getView().updateView("lasttextattachmentpanel");
            }

        }
    }

    /**
     * Fills the risk entry from the audited revision with the highest version number for the given
     * contract; with no audited revision the risk entry is left as it is.
     */
    private void loadLastRiskEntry(Long contractPk) {
        QFilter contFilter = new QFilter("contract", "=", contractPk).and("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", "id", new QFilter[]{contFilter}, "versionnumber desc");
        if (contractRevisions != null && contractRevisions.length > 0) {
            Map<String, DynamicObject> revisionMap = new HashMap();
            // The first query only fetches ids; the full revisions, including their risk entries,
            // are then loaded by those ids.
            Object[] revisionIds = Arrays.stream(contractRevisions).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
            contractRevisions = BusinessDataServiceHelper.load(revisionIds, EntityMetadataCache.getDataEntityType("pmct_contractrevision"));

            // The map is keyed by contract id and keeps the revision with the larger
            // versionnumber, so revisions 1, 2 and 3 leave only revision 3 whatever order the full
            // load returns them in. All rows share this contract, so at most one entry survives.
            for (DynamicObject contractRevision : contractRevisions) {
                String conPkValue = contractRevision.getDynamicObject("contract").getPkValue().toString();
                DynamicObject lastRevision = (DynamicObject) revisionMap.get(conPkValue);
                if (lastRevision == null) {
                    revisionMap.put(conPkValue, contractRevision);
                } else {
                    BigDecimal lastVersion = lastRevision.getBigDecimal("versionnumber");
                    BigDecimal curVersion = contractRevision.getBigDecimal("versionnumber");
                    if (curVersion.compareTo(lastVersion) > 0) {
                        revisionMap.put(conPkValue, contractRevision);
                    }
                }
            }

            Set<Map.Entry<String, DynamicObject>> revisionEntrySet = revisionMap.entrySet();

            for (Map.Entry<String, DynamicObject> revisionEntry : revisionEntrySet) {
                DynamicObject contractRevision = (DynamicObject) revisionEntry.getValue();
                this.loadRiskEntry(contractRevision);
            }
        }

    }

    /**
     * Rebuilds the pay plan rows from the contract's pay items whose source is the pay plan,
     * oldest first. When no such items exist the existing rows stay, but the entry cache and view
     * are still refreshed.
     */
    private void loadLastOutContPlanEntry() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity(CONTPAYPLANENTRY);
        QFilter contFilter = (new QFilter("contract", "=", this.getModel().getValue("id"))).and("source", "=", ContractPayItemSourceEnum.PAYPLAN.getValue());
        DynamicObject[] contractPayItems = BusinessDataServiceHelper.load("pmbs_contractpayitem", "id", new QFilter[]{contFilter}, "createtime asc");
        if (null != contractPayItems && contractPayItems.length > 0) {
            // Existing rows are cleared only once at least one pay item is found.
            entries.clear();
            List<Object> payItemIds = (List) Arrays.stream(contractPayItems).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_contractpayitem");
            contractPayItems = BusinessDataServiceHelper.load(payItemIds.toArray(), dt);

            for (DynamicObject contractPayItem : contractPayItems) {
                boolean autogenerated = contractPayItem.getBoolean("autogenerated");
                // Automatically generated pay items are skipped, so only items that came from
                // user-entered plan rows reappear as rows.
                if (!autogenerated) {
                    DynamicObject item = entries.addNew();
                    item.set("supplier", contractPayItem.get("supplier"));
                    item.set("payway", contractPayItem.get("payway"));
                    item.set("paytype", contractPayItem.get("paytype"));
                    // The pay item stores the payment method under payfeq; it maps to the row's
                    // paymethod column.
                    item.set("paymethod", contractPayItem.get("payfeq"));
                    item.set("paypercent", contractPayItem.get("paypercent"));
                    item.set("payamount", contractPayItem.get("payamount"));
                    item.set("planpaytime", contractPayItem.get("planpaytime"));
                    item.set("remarks", contractPayItem.get("remarks"));
                    item.set("nodesettingsource", contractPayItem.get("nodesettingsource"));
                    item.set("ctrlstrategy", contractPayItem.get("ctrlstrategy"));
                    // The pay item id is kept as a string on the row, linking the row back to its
                    // stored pay item.
                    item.set("conplanitemid", contractPayItem.getPkValue().toString());
                    // The localized name is preferred; when it is blank the plain string value of
                    // the name field is used.
                    String payItemName = contractPayItem.getLocaleString("name").getLocaleValue();
                    if (StringUtils.isBlank(payItemName)) {
                        payItemName = contractPayItem.getString("name");
                    }

                    item.set("payitemname", payItemName);
                    DynamicObject nodeSetting = contractPayItem.getDynamicObject("nodesetting");
                    item.set("nodesetting", nodeSetting);
                    if (null != nodeSetting) {
                        // The node setting is reloaded as a task to read its completion status:
                        // on-time or overdue completion gives COMPLETE, any other status, null
                        // included, gives INCOMPLETE.
                        nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                        String completionStatus = nodeSetting.getString("completionstatus");
                        String status;
                        if (!CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus) && !CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) {
                            status = TaskCompleteStateEnum.INCOMPLETE.getValue();
                        } else {
                            status = TaskCompleteStateEnum.COMPLETE.getValue();
                        }

                        item.set("taskcompletestate", status);
                    }
                }
            }

        }
        // The cache update and view refresh run even when no pay items were found, so the grid
        // redraws whatever rows the entry holds.
        this.getModel().updateEntryCache(entries);
        this.getView().updateView("outcontpayplanentry");
    }

    /**
     * Shows the first version of the contract: it looks for the revision with versionnumber 1 and
     * copies its head fields, risk rows and pay plan rows into the form.
     */
    private void gainOriginalContract() {
        QFilter contFilter = new QFilter("contract", "=", this.getModel().getValue("id")).and("versionnumber", "=", 1);
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", "id", new QFilter[]{contFilter});
        // Only exactly one match is used; with none or several the form keeps its own data,
        // although the bill names are still filled in below.
        if (contractRevisions != null && contractRevisions.length == 1) {
            String contractRevisionId = contractRevisions[0].getPkValue().toString();
            DynamicObject contractRevision = BusinessDataServiceHelper.loadSingle(contractRevisionId, "pmct_contractrevision");
            this.loadHeadData(contractRevision);
            this.loadRiskEntry(contractRevision);
            this.loadOutContPlanEntry(contractRevision);

        }
        // Bill names are filled in whether or not a revision was found.
        ContractPayItemHelper.setBillNameInPayPlanEntry(this.getModel());
    }

    /**
     * Copies the contract name, pay rate and percentage mode from a revision into the form header;
     * a missing pay rate becomes zero.
     */
    private void loadHeadData(DynamicObject contractRevision) {
        String contractName = contractRevision.getString("contractname");
        BigDecimal payRate = null == contractRevision.get("payrate") ? BigDecimal.ZERO : contractRevision.getBigDecimal("payrate");
        this.getModel().setValue("billname", contractName);
        this.getModel().setValue("payrate", payRate);
        Boolean percentModel = contractRevision.getBoolean("outpercentmodel");
        this.getModel().setValue("percentmodel", percentModel);
    }

    /**
     * Rebuilds listing models and their sub-listing rows from stored contract listing records,
     * recomputes per-model totals and tax rates, resets the header amounts from the latest totals,
     * and finally shows either the card entry or the tree of listing rows.
     */
    private void loadListModelEntryData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
        // The helper is given this contract's id and the form's listing model entry to fill before
        // the sums below are taken.
        ContractEditHelper.setNewListModel(this.getModel().getDataEntity().getPkValue(), listModelEntry);
        Boolean isOnList = (Boolean) model.getValue("isonlist");
        Boolean isMultiRate = (Boolean) model.getValue("ismultirate");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Without a currency both amount and price precision fall back to 10 decimal places.
        int amtPrecision = null == currency ? 10 : currency.getInt("amtprecision");
        int pricePrecision = null == currency ? 10 : currency.getInt("priceprecision");
        // Sub-listing rows are rebuilt only for contracts on listing mode with at least one
        // listing model; otherwise the loop is skipped and only the header reset below runs.
        if (listModelEntry.size() > 0 && isOnList) {
            BigDecimal originalOfTaxAmount = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            DynamicObjectType sublistDy = ((DynamicObjectCollection) this.getModel().getEntryEntity("sublistentry")).getDynamicObjectType();

            for (DynamicObject listModel : listModelEntry) {
                DynamicObjectCollection sublistEntries = new DynamicObjectCollection(sublistDy, listModel);
                String listModelId = listModel.getString("listmodelid");
                QFilter contFilter = (new QFilter("contractid", "=", model.getValue("id").toString())).and("listingmodel", "=", listModelId);
                String allProperty = "modifier, createtime, modifytime, number, name, status, creator, enable, masterid, level, longnumber, fullname, isleaf, parent, sysnumber, measureunit, qty, taxprice, taxrate, rateobj, amount, price, tax, oftax, desc, lstsettleqty, lstsettleoftaxamount, changeqty, chgeffectqty, chgoftaxamount, totalqty, curtaxprice, lstoftaxamount, avgtaxprice, ischanged, isaddnew, material, sequence, entryid, currency, listparentid, listingmodel, contractid, paydirection,listingbudgetitem,latestamount";
                // Rows come back in descending sysnumber order; the loop below walks them from the
                // end, so rows are added in ascending sysnumber order.
                DynamicObject[] listEntries = BusinessDataServiceHelper.load("pmct_contractlist", allProperty, new QFilter[]{contFilter}, "sysnumber desc");
                if (null != listEntries && listEntries.length > 0) {
                    sublistEntries.clear();
                    BigDecimal rowOfTax = BigDecimal.ZERO;
                    BigDecimal rowTax = BigDecimal.ZERO;

                    BigDecimal lstOfAmount;
                    BigDecimal rate;
                    // A new collection is filled for each model and attached at the end, replacing
                    // the model's old sub-listing rows only when records were found.
                    for (int i = listEntries.length - 1; i >= 0; --i) {
                        DynamicObject listEntry = listEntries[i];
                        DynamicObject item = sublistEntries.addNew();
                        item.set("id", listEntry.get("id"));
                        item.set("listnumber", listEntry.getString("number"));
                        item.set("listname", listEntry.getString("name"));
                        item.set("level", listEntry.getInt("level"));
                        item.set("longnumber", listEntry.getString("longnumber"));
                        item.set("isleaf", listEntry.getBoolean("isleaf"));
                        item.set("parent", listEntry.getDynamicObject("parent"));
                        item.set("sysnumber", listEntry.getString("sysnumber"));
                        item.set("measureunit", listEntry.getDynamicObject("measureunit"));
                        item.set("rate", listEntry.getBigDecimal("taxrate"));
                        item.set("rateobj", listEntry.getDynamicObject("rateobj"));
                        BigDecimal lstOfTaxAmount = listEntry.getBigDecimal("lstoftaxamount");
                        item.set("oftax", lstOfTaxAmount);
                        // Only leaf rows are added to the model totals, so a parent row and its
                        // children are not summed together.
                        if (listEntry.getBoolean("isleaf")) {
                            rowOfTax = rowOfTax.add(lstOfTaxAmount);
                        }

                        item.set("desc", listEntry.getString("desc"));
                        item.set("qty", listEntry.getBigDecimal("totalqty"));
                        item.set("taxprice", listEntry.getBigDecimal("curtaxprice"));
                        // The stored tax rate is a percentage; 13 becomes 0.13.
                        rate = listEntry.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100L));
                        // Price excludes tax: a tax-inclusive price of 113 at 13% gives 113 / 1.13
                        // = 100, rounded half-up (mode 4) to the price precision.
                        BigDecimal price = listEntry.getBigDecimal("curtaxprice").divide(BigDecimal.ONE.add(rate), pricePrecision, 4);
                        item.set("price", price);
                        // The stored latest amount wins when non-zero; otherwise the net amount is
                        // derived, e.g. tax-inclusive 226 at 13% gives 200, and the tax below is
                        // 226 - 200 = 26.
                        lstOfAmount = listEntry.getBigDecimal("latestamount");
                        if (lstOfAmount == null || lstOfAmount.compareTo(BigDecimal.ZERO) == 0) {
                            lstOfAmount = lstOfTaxAmount.divide(BigDecimal.ONE.add(rate), amtPrecision, 4);
                        }

                        item.set("tax", lstOfTaxAmount.subtract(lstOfAmount));
                        if (listEntry.getBoolean("isleaf")) {
                            rowTax = rowTax.add(item.getBigDecimal("tax"));
                        }

                        item.set("amount", lstOfAmount);
                        item.set("material", listEntry.getDynamicObject("material"));
                        item.set("seq", listEntry.getInt("sequence"));
                        item.set("listparentid", listEntry.getString("listparentid"));
                        item.set("sublistmodelid", listEntry.getLong("listingmodel_id"));
                        item.set("listingbudgetitem", listEntry.getDynamicObject("listingbudgetitem"));
                    }

                    listModel.set("rowoftax", rowOfTax);
                    // Row tax is rounded half-up to amount precision before the net total is taken
                    // as tax-inclusive total minus tax.
                    rowTax = rowTax.setScale(amtPrecision, 4);
                    BigDecimal rowOriginalAmount = rowOfTax.subtract(rowTax);
                    listModel.set("rowtax", rowTax);
                    listModel.set("rowamount", rowOriginalAmount);
                    BigDecimal taxRate;
                    // With several rates the model's rate is derived from its totals, e.g. tax 26
                    // over net 200 gives 0.13, stored as 13; a zero net total leaves rowtaxrate
                    // unchanged. With one rate the header lsttaxrate is copied, or zero when it is
                    // empty.
                    if (isMultiRate) {
                        if (listModel.getBigDecimal("rowamount").compareTo(BigDecimal.ZERO) != 0) {
                            taxRate = rowTax.divide(listModel.getBigDecimal("rowamount"), amtPrecision, 4);
                            listModel.set("rowtaxrate", taxRate.multiply(BigDecimal.valueOf(100L)));
                        }
                    } else {
                        DynamicObject lstTaxRate = (DynamicObject) model.getValue("lsttaxrate");
                        taxRate = BigDecimal.ZERO;
                        if (lstTaxRate != null) {
                            taxRate = lstTaxRate.getBigDecimal("taxrate");
                        }

                        listModel.set("rowtaxrate", taxRate);
                    }

                    // A comparison type containing "+" adds the model's totals to the running
                    // header sums and one containing "-" subtracts them; a blank or other type
                    // leaves the sums unchanged.
                    String cmpType = listModel.getString("cmptype");
                    if (StringUtils.isNotBlank(cmpType) && cmpType.contains("+")) {
                        originalOfTaxAmount = originalOfTaxAmount.add(rowOfTax);
                        taxAmount = taxAmount.add(rowTax);
                    } else if (StringUtils.isNotBlank(cmpType) && cmpType.contains("-")) {
                        originalOfTaxAmount = originalOfTaxAmount.subtract(rowOfTax);
                        taxAmount = taxAmount.subtract(rowTax);
                    }

                    // The rebuilt rows replace the model's sub-listing only inside this branch, so
                    // models with no stored records keep their current rows.
                    listModel.set("sublistentry", sublistEntries);
                }
            }

            BigDecimal originalAmount;
            if (isOnList && !isMultiRate && null != model.getValue("taxrate")) {
                DynamicObject dataEntity = model.getDataEntity();
                BigDecimal taxRate = dataEntity.getDynamicObject("taxrate").getBigDecimal("taxrate");
                originalAmount = originalOfTaxAmount.divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))), amtPrecision, 4);
                taxAmount = originalOfTaxAmount.subtract(originalAmount);
            }

            if (isMultiRate) {
                originalAmount = originalOfTaxAmount.subtract(taxAmount);
                if (originalAmount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal taxRate = taxAmount.divide(originalAmount, amtPrecision, 4);
                    model.setValue("avgtaxrate", taxRate.multiply(BigDecimal.valueOf(100L)));
                }
            }
        }

        // The header amounts are taken from the stored latest totals; the tax amount is their
        // difference, e.g. 1130 and 1000 give 130.
        BigDecimal totalOfTaxAmount = (BigDecimal) model.getValue("totaloftaxamount");
        BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
        // These writes happen between beginInit and endInit so they do not raise propertyChanged;
        // otherwise the originaloftaxamount handler would rescale every pay plan row.
        model.beginInit();
        model.setValue("originaloftaxamount", totalOfTaxAmount);
        model.setValue("originalamount", totalAmount);
        model.setValue("taxamount", totalOfTaxAmount.subtract(totalAmount));
        model.setValue("taxrate", model.getValue("lsttaxrate"));
        model.setValue("avgtaxrate", model.getValue("lstavgtaxrate"));
        model.endInit();
        this.getView().updateView("originaloftaxamount");
        this.getView().updateView("originalamount");
        this.getView().updateView("taxamount");
        this.getView().updateView("taxrate");
        this.getView().updateView("avgtaxrate");
        model.updateEntryCache(listModelEntry);
        this.getView().updateView("listmodelentry");
        // A single listing model hides the card entry but shows the listing panel; several show
        // both; with no models the visibility is left as it was.
        if (listModelEntry.size() == 1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listmodelentry"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"contractlistingpanel"});
        } else if (listModelEntry.size() > 1) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"contractlistingpanel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"listmodelentry"});
        }

        // With more than one model, clicking the first card row takes over the rest of the
        // display; with one or none the tree is built directly from the current sub-listing rows.
        int rowCount = model.getEntryRowCount("listmodelentry");
        if (rowCount > 1) {
            CardEntry cardEntry = this.getControl("listmodelentry");
            cardEntry.selectRows(0);
            cardEntry.entryRowClick(0);

        } else {
            this.initTreeListEntry();
        }

    }

    /**
     * Clears the tree listing entry and rebuilds it row by row from the current sub-listing entry,
     * then expands it. Each tree row takes its id from the sub-listing row, so the pid values of
     * child rows point at their parents in the tree.
     */
    private void initTreeListEntry() {
        this.getModel().deleteEntryData("treelistentry");
        DynamicObjectCollection subListEntry = this.getModel().getEntryEntity("sublistentry");
        DynamicObjectCollection treeListEntry = this.getModel().getEntryEntity("treelistentry");
        String payDirection = (String) this.getModel().getValue("paydirection");
        DynamicObjectType dt = treeListEntry.getDynamicObjectType();

        // Without a sub-listing entry the tree stays empty and the view is not refreshed.
        if (subListEntry != null) {
            for (int i = 0; i < subListEntry.size(); ++i) {
                DynamicObject listing = new DynamicObject(dt);
                listing.set("treesysnumber", subListEntry.get(i).get("sysnumber"));
                listing.set("treelistnumber", subListEntry.get(i).get("listnumber"));
                listing.set("treematerial", subListEntry.get(i).get("material"));
                listing.set("treemeasureunit", subListEntry.get(i).get("measureunit"));
                listing.set("treeqty", subListEntry.get(i).get("qty"));
                listing.set("treetaxprice", subListEntry.get(i).get("taxprice"));
                listing.set("treerate", subListEntry.get(i).get("rate"));
                listing.set("treeamount", subListEntry.get(i).get("amount"));
                listing.set("treeprice", subListEntry.get(i).get("price"));
                listing.set("treetax", subListEntry.get(i).get("tax"));
                listing.set("treeprice", subListEntry.get(i).get("price"));
                listing.set("treeoftax", subListEntry.get(i).get("oftax"));
                listing.set("treedesc", subListEntry.get(i).get("desc"));
                listing.set("treeisleaf", subListEntry.get(i).get("isleaf"));
                listing.set("treelistname", subListEntry.get(i).get("listname"));
                listing.set("treerateobj", subListEntry.get(i).get("rateobj"));
                // The listing budget item is carried only for outgoing pay direction.
                if (StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue())) {
                    listing.set("treelistingbudgetitem", subListEntry.get(i).get("listingbudgetitem"));
                }

                // A null or empty parent id becomes "0", the value doSetBlankChildren treats as a
                // top-level row.
                String pid = "0";
                if (subListEntry.get(i).get("listparentid") != null && !"".equals(subListEntry.get(i).get("listparentid"))) {
                    pid = String.valueOf(subListEntry.get(i).get("listparentid"));
                }

                listing.set("pid", pid);
                // Keeping the sub-listing id is what lets pid matching find a row's children
                // later.
                listing.set("id", subListEntry.get(i).getString("id"));
                treeListEntry.add(listing);
            }

            TreeEntryGrid grid = this.getControl("treelistentry");
            // The tree is shown fully expanded.
            grid.setCollapse(false);
            this.getModel().updateEntryCache(treeListEntry);
            this.getView().updateView("treelistentry");
        }
    }

    /**
     * Replaces the form's risk rows with copies of the given revision's risk rows, five fields per
     * row.
     */
    private void loadRiskEntry(DynamicObject contractRevision) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity(CONTRISKENTRY);
        DynamicObjectCollection riskEntry = contractRevision.getDynamicObjectCollection(CONTRISKENTRY);
        // Clearing happens before the emptiness check, so a revision without risk rows leaves the
        // form with no risk rows.
        entries.clear();
        if (riskEntry != null && riskEntry.size() > 0) {

            for (int i = 0; i < riskEntry.size(); ++i) {
                DynamicObject item = entries.addNew();
                DynamicObject entry = (DynamicObject) riskEntry.get(i);
                item.set("risktype", entry.get("risktype"));
                item.set("riskname", entry.get("riskname"));
                item.set("riskdesc", entry.get("riskdesc"));
                item.set("measures", entry.get("measures"));
                item.set("islegalrisk", entry.get("islegalrisk"));
            }
        }
        this.getModel().updateEntryCache(entries);
        this.getView().updateView(CONTRISKENTRY);
    }

    /**
     * Replaces the form's pay plan rows with copies of the given revision's plan rows, deriving
     * each row's task completion state from its node setting; a revision with no plan rows leaves
     * the form's rows untouched.
     */
    private void loadOutContPlanEntry(DynamicObject contractRevision) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity(CONTPAYPLANENTRY);
        DynamicObjectCollection outContPayPlanEntry = contractRevision.getDynamicObjectCollection(CONTPAYPLANENTRY);
        // Rows are cleared only when the revision actually has plan rows to copy.
        if (outContPayPlanEntry != null && outContPayPlanEntry.size() > 0) {
            entries.clear();

            for (int i = 0; i < outContPayPlanEntry.size(); ++i) {
                DynamicObject item = entries.addNew();
                DynamicObject entry = (DynamicObject) outContPayPlanEntry.get(i);
                item.set("supplier", entry.get("supplier"));
                item.set("payway", entry.get("payway"));
                item.set("paytype", entry.get("paytype"));
                item.set("paymethod", entry.get("paymethod"));
                item.set("paypercent", entry.get("paypercent"));
                item.set("payamount", entry.get("payamount"));
                item.set("planpaytime", entry.get("planpaytime"));
                // The revision keeps the payment note in paydescription, which maps to the row's
                // remarks column.
                item.set("remarks", entry.get("paydescription"));
                DynamicObject nodeSetting = entry.getDynamicObject("nodesetting");
                item.set("nodesetting", nodeSetting);
                if (null != nodeSetting) {
                    // The completion state follows the same rule as in loadLastOutContPlanEntry:
                    // on-time or overdue completion is COMPLETE, anything else INCOMPLETE.
                    nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                    String completionStatus = nodeSetting.getString("completionstatus");
                    String status;
                    if (!CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus) && !CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) {
                        status = TaskCompleteStateEnum.INCOMPLETE.getValue();
                    } else {
                        status = TaskCompleteStateEnum.COMPLETE.getValue();
                    }

                    item.set("taskcompletestate", status);
                    item.set("nodesettingsource", entry.get("nodesettingsource"));
                    item.set("ctrlstrategy", entry.get("ctrlstrategy"));
                    item.set("conplanitemid", String.valueOf(entry.getLong("conpayitemid")));
                }
            }
        }

        this.getModel().updateEntryCache(entries);
        this.getView().updateView(CONTPAYPLANENTRY);
    }

    /**
     * Registers this plugin as the before-select listener on each lookup field handled in
     * beforeF7Select, and replaces the detail view of the project and node-setting fields with
     * custom forms.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contractEdit = getControl("refcontract");
        contractEdit.addBeforeF7SelectListener(this);
        BasedataEdit budgetItem = (BasedataEdit) this.getView().getControl("budgetitem");
        budgetItem.addBeforeF7SelectListener(this);
        BasedataEdit listingBudgetItem = (BasedataEdit) this.getView().getControl("treelistingbudgetitem");
        listingBudgetItem.addBeforeF7SelectListener(this);
        BasedataEdit parentPro = (BasedataEdit) this.getView().getControl("project");
        // Opening the project detail is cancelled and the project detail form from ProjectHelper
        // is shown instead.
        parentPro.addBeforeF7ViewDetailListener((beforeF7ViewDetailEvent) -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        BasedataEdit partB = getControl("partb");
        partB.addBeforeF7SelectListener(this);
        BasedataEdit treeMaterial = getControl("treematerial");
        treeMaterial.addBeforeF7SelectListener(this);
        BasedataEdit strategicAgreement = getControl("strategicagreement");
        strategicAgreement.addBeforeF7SelectListener(this);
        BasedataEdit wbsEdit = getControl("wbsname");
        wbsEdit.addBeforeF7SelectListener(this);
        BasedataEdit supplierEdit = getControl("supplier");
        supplierEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit bidResult = getControl("bidresult");
        bidResult.addBeforeF7SelectListener(this);
        BasedataEdit multiSettlePro = (BasedataEdit) this.getView().getControl("multisettlepro");
        multiSettlePro.addBeforeF7SelectListener(this);
        BasedataEdit nodeSettingEdit = (BasedataEdit) this.getControl("nodesetting");
        nodeSettingEdit.addBeforeF7SelectListener(this);
        // The default detail view is cancelled; when the chosen node setting is not the latest,
        // the latest record with the same source task is found and the report task view is opened
        // for that id.
        nodeSettingEdit.addBeforeF7ViewDetailListener(evt -> {
            evt.setCancel(true);
            Object pkId = evt.getPkId();
            if (null != pkId) {
                DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId, NodeSettingSourceEnum.PMBS_TASK.getValue());
                if (!nodeSetting.getBoolean("islatest")) {
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), String.join(","), new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue()), new QFilter("islatest", "=", true)});
                    pkId = nodeSetting.getPkValue();
                }
            }
            this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
        });
    }

    /**
     * Handles form operations before they run. Several branches only prepare or open other forms,
     * and two recount the pay plan so amounts are consistent before rows are added or removed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // The operation itself is not cancelled here; the rows are deleted only if the user
        // confirms, in confirmCallBack.
        if ("deleteplanentrycomp".equals(operateKey)) {
            ConfirmCallBackListener planCallback = new ConfirmCallBackListener(CALLBACKDELETEPAYPLANENTRY, this);
            this.getView().showConfirm(ResManager.loadKDString("付款计划的数据将被删除，是否继续？", "OutContractEditPlugin_0", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, planCallback);
        }

        DynamicObject budgetItem;
        // Without a budget item on the contract the operation is cancelled and an error raised;
        // otherwise the budget balance form opens modally with the budget item id.
        if ("showbudget".equals(operateKey)) {
            budgetItem = this.getModel().getDataEntity().getDynamicObject("budgetitem");
            if (budgetItem == null) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("当前合同未关联对应的预算项。", "OutContractEditPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmct_checkbudgetbalance");
            showParameter.setCustomParam("budget", budgetItem.getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }

        // Before saving, the contract is detached from bid results that were removed, and its
        // status is reset to the draft status record.
        if ("save".equals(operateKey)) {
            this.setBidResult();
            QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
            DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
            this.getModel().setValue("contractstatus", contStatusObj);
        }

        // Submit also detaches the contract from removed bid results but does not set the status
        // here.
        if (StringUtils.equals("submit", operateKey)) {
            this.setBidResult();
        }

        if (StringUtils.equals("doviewoldcontract", operateKey)) {
            this.doViewContract();
        }

        // Marks the page so the next data bind does not reload attachments; see
        // loadLastAttachment.
        if (StringUtils.equals("refresh", operateKey)) {
            this.getPageCache().put("refreshflag", String.valueOf(true));
        }

        // The map tells the helper which entry and columns hold the pay plan and its total, and
        // that the plan is for the outgoing direction.
        if (StringUtils.equals(ADJUST, operateKey)) {
            Map<String, String> paramMap = new HashMap(16);
            paramMap.put("direction", PayDirectionEnum.OUT.getValue());
            paramMap.put("planEntry", CONTPAYPLANENTRY);
            paramMap.put("percentModel", "percentmodel");
            paramMap.put("payPercent", "paypercent");
            paramMap.put("payAmount", "payamount");
            paramMap.put("Originaloftaxamount", "originaloftaxamount");
            ContractEditHelper.adjustPayPlan(this.getView(), paramMap);
        }

        // Both adding and deleting a row trigger a recount before the operation runs.
        if (StringUtils.equals("newentry", operateKey)) {
            recountOutPayPlan();
        }

        if (StringUtils.equals("deleteentry", operateKey)) {
            recountOutPayPlan();
        }

    }

    /**
     * Sets the contract status to draft, then for each bid result id cached by getOldBidResult
     * removes this contract from that bid message's contract rows and saves the bid message. The
     * cache entry is removed afterwards so the next save does not repeat the work.
     */
    private void setBidResult() {
        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
        DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
        this.getModel().setValue("contractstatus", contStatusObj);
        // The cached value is a JSON list of ids; a missing or empty value means no bid result was
        // removed since the last save.
        String bidResult = this.getPageCache().get("bidresultid");
        DynamicObject contract = this.getModel().getDataEntity();
        if (bidResult != null && !bidResult.isEmpty()) {
            List<Object> bidResultIds = SerializationUtils.fromJsonStringToList(bidResult, Object.class);
            if (bidResultIds != null && bidResultIds.size() > 0) {

                int index = 0;

                // index counts the contract rows before the row whose value at property index 2
                // equals this contract's id.
                for (Object bidResultId : bidResultIds) {
                    DynamicObject bidMessage = BusinessDataServiceHelper.loadSingle(bidResultId, EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
                    DynamicObjectCollection contractCollection = bidMessage.getDynamicObjectCollection("contractcode");

                    // With rows A, B, C and this contract at B, the loop stops with index 1.
                    for (DynamicObject bidContract : contractCollection) {
                        if (bidContract.get(2).equals(contract.getPkValue())) {
                            break;
                        }
                        ++index;
                    }

                    // If no row matched, index equals the row count, e.g. 3 for three rows, so
                    // nothing is removed or saved.
                    if (index < contractCollection.size()) {
                        contractCollection.remove(index);
                        SaveServiceHelper.update(bidMessage);
                    }

                    // The counter is reset for the next bid message.
                    index = 0;
                }
            }

            // Removed only inside the non-empty branch; when nothing was cached there is nothing
            // to remove.
            this.getPageCache().remove("bidresultid");
        }

    }

    /**
     * Opens this same contract read-only in a new main tab, with viewStyle set so the opened form
     * shows the first version instead of the latest data.
     */
    private void doViewContract() {
        Map<String, Object> param = new HashMap();
        String pkId = this.getModel().getValue("id").toString();
        param.put("pkId", pkId);
        param.put("formId", "pmct_outcontract");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        showParameter.setStatus(OperationStatus.VIEW);
        // Any non-blank viewStyle sends afterBindData into its original-version branch.
        showParameter.setCustomParam("viewStyle", "oldContrct");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_outcontract"));
        this.getView().showForm(showParameter);
    }

    @Deprecated
    private void setDefaultSupplierByMultiContract() {
        boolean isMultiContract = (Boolean) this.getModel().getValue("ismulticontract");
        if (!isMultiContract) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CONTPAYPLANENTRY);
            entryEntity.forEach(entry -> {
                entry.set("supplier", this.getModel().getValue("partb"));
            });
        }
    }


    /**
     * Handles the answers to the two confirm dialogs this plugin opens, matched by callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) throws KDException {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes every pay plan row is deleted.
        if (callBackId.equals(CALLBACKDELETEPAYPLANENTRY)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData(CONTPAYPLANENTRY);
                this.getView().setVisible(Boolean.FALSE, new String[0]);
            }
        } else if (callBackId.equals(CALLBACKBIDRESULT)) {
            // On No the bid result is cleared and party B goes back to the value cached before the
            // dialog. Clearing bidresult re-enters propertyChanged, whose setPartB blanks party B,
            // so the restore must come after it to take effect.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.getModel().setValue("bidresult", null);
                String originPartB = (String) this.getView().getPageCache().get("originPartB");
                if (StringUtils.isNotBlank(originPartB)) {
                    this.getModel().setValue("partb", Long.parseLong(originPartB));
                } else {
                    this.getModel().setValue("partb", null);
                }

                this.getView().getPageCache().remove("originPartB");
            } else {
                // On Yes party B becomes the winning bidder cached by setPartB, or empty when
                // nothing was cached.
                String partB = (String) this.getView().getPageCache().get("partb");
                if (StringUtils.isNotBlank(partB)) {
                    this.getModel().setValue("partb", Long.parseLong(partB));
                } else {
                    this.getModel().setValue("partb", null);
                }

                this.getView().getPageCache().remove("partb");
            }
        }

    }

    /**
     * Narrows each lookup list before it opens, using the current header values; several branches
     * cancel the lookup with a tip when a required field such as project or party B is empty.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) throws KDBizException {
        super.beforeF7Select(event);
        // The property name selects the branch; project and strategic agreement are read up front
        // because several branches depend on them.
        String name = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject strategicAgreement = (DynamicObject) this.getModel().getValue("strategicagreement");
        String agreeScopeOrg;
        switch (name) {
            // Referenced contracts are limited to the contract's org and to the status filter from
            // ContractHelper, plus the project when one is set. The org field must be filled,
            // since its id is read unconditionally.
            case "refcontract":
                ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
                parameter.getListFilterParameter().getQFilters().add(orgFilter);
                ContractHelper.getContractByStatus("pmct_contract", parameter, "");
                if (null != project) {
                    QFilter projectFilter = new QFilter("project", "=", project.getLong("id"));
                    parameter.getListFilterParameter().getQFilters().add(projectFilter);
                }
                break;
            // Both budget fields list only budget items of the current project whose source type
            // is not "IN" and that have no child items.
            case "budgetitem":
            case "treelistingbudgetitem":
                if (null != project) {
                    List<QFilter> qFilters = new ArrayList();
                    QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                    QFilter sourceTypeFilter = new QFilter("sourcetype", "!=", "IN");
                    qFilters.add(projectFilter);
                    qFilters.add(sourceTypeFilter);
                    DynamicObject[] budgetItems = BusinessDataServiceHelper.load("pmas_projectbudget", "parent", qFilters.toArray(new QFilter[0]));
                    if (budgetItems.length == 0) {
                        event.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("当前项目不存在预算项。", "OutContractEditPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
                        return;
                    }

                    // 只保留没有下级的预算项
                    List<Object> ids = (List<Object>) Arrays.stream(budgetItems).filter(budgetItem -> {
                        QFilter parentFilter = new QFilter("parent", "=", budgetItem.getLong("id"));
                        // Each candidate is checked with its own query for children, so the number
                        // of queries grows with the project's budget items.
                        DynamicObject[] children = BusinessDataServiceHelper.load("pmas_projectbudget", "", new QFilter[]{parentFilter});
                        return children == null || children.length == 0;
                    }).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                    QFilter filter = new QFilter("id", "in", ids);
                    ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                    listShowParameter.getListFilterParameter().getQFilters().add(filter);
                } else {
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "OutContractEditPlugin_12", "pmgt-pmct-formplugin", new Object[0]));
                }
                break;
            // With a strategic agreement, party B is limited by its scope: scope "B" allows the
            // suppliers listed in its party B scope rows, any other scope only the agreement's own
            // party B.
            case "partb":
                if (null != strategicAgreement) {
                    agreeScopeOrg = (String) strategicAgreement.get("partbscope");
                    if ("B".equals(agreeScopeOrg)) {
                        this.agreementFilter(strategicAgreement, param, "partbscopeentry", "supplier");
                    } else {
                        DynamicObject partB = strategicAgreement.getDynamicObject("partb");
                        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", partB.getPkValue()));
                    }
                }
                break;
            // With a strategic agreement, materials are restricted to those in its price detail
            // rows unless every row's listnumber is an empty string.
            case "treematerial":
                if (null != strategicAgreement) {
                    DynamicObjectCollection priceDetailEntry = strategicAgreement.getDynamicObjectCollection("pricedetailentry");
                    boolean anyMatch = true;
                    for (DynamicObject row : priceDetailEntry) {
                        Object listNumber = row.get("listnumber");
                        if (null == listNumber || !listNumber.toString().equals("")) {
                            anyMatch = false;
                            break;
                        }
                        anyMatch = true;
                    }
                    if (!anyMatch) {
                        this.agreementFilter(strategicAgreement, param, "pricedetailentry", "materiel");
                    }
                }

                // Multi-select is allowed only when picking on the last tree row: with 5 rows, row
                // 4 may select several materials and rows 0 to 3 only one.
                int row = event.getRow();
                DynamicObjectCollection treeListEntry = this.getModel().getEntryEntity("treelistentry");
                param.setMultiSelect(false);
                if (treeListEntry != null && treeListEntry.size() == row + 1) {
                    param.setMultiSelect(true);
                }
                break;
            // WBS choices are limited to the WBS records of the current project; without a project
            // the lookup is cancelled with a tip.
            case "wbsname":
                if (project != null) {
                    QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                    logger.info(String.format("支出合同查询 wbs 过滤条件: %s", proFilter));
                    DynamicObject[] wbsObj = BusinessDataServiceHelper.load("pmbs_wbs", String.join(",", "number", "longnumber"), new QFilter[]{proFilter});
                    Set<Object> wbsIdSet = new HashSet(16);

                    for (DynamicObject dy : wbsObj) {
                        wbsIdSet.add(dy.getPkValue());
                    }

                    // With no WBS records the id set is empty, so the "in" filter has no values.
                    QFilter wbsFilter = new QFilter("id", "in", wbsIdSet.toArray());
                    event.addCustomQFilter(wbsFilter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "OutContractEditPlugin_12", "pmgt-pmct-formplugin", new Object[0]));
                    event.setCancel(true);
                }
                break;
            // Bid results are limited to ids taken from the entry rows of audited supplier
            // identification records of the current project.
            case "bidresult":
                if (project != null) {
                    QFilter proFilter = new QFilter("project.id", "=", project.getPkValue());
                    QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                    DynamicObject[] suppliers = BusinessDataServiceHelper.load("pmfs_supplierident", "id", new QFilter[]{proFilter, statusFilter});
                    List<Object> supplierId = new ArrayList(10);
                    if (suppliers != null) {
                        for (DynamicObject supplier : suppliers) {
                            if (supplier != null) {
                                DynamicObject supplierObject = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), EntityMetadataCache.getDataEntityType("pmfs_supplierident"));
                                DynamicObjectCollection entryCollection = supplierObject.getDynamicObjectCollection("entryentity");

                                // Each identification record is fully loaded to read its entry
                                // rows, and every row with an id contributes that id.
                                for (DynamicObject entry : entryCollection) {
                                    if (entry.getPkValue() != null) {
                                        supplierId.add(entry.getPkValue());
                                    }
                                }
                            }
                        }
                    }

                    QFilter supplierFilter = new QFilter("id", "in", supplierId.toArray());
                    event.addCustomQFilter(supplierFilter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "OutContractEditPlugin_12", "pmgt-pmct-formplugin", new Object[0]));
                    event.setCancel(true);
                }
                break;
            // Suppliers can be picked only after party B is set; the allowed set is built from
            // party B and the other parties by ContractSupplierHelper.
            case "supplier":
                DynamicObject partB = (DynamicObject) this.getModel().getValue("partb");
                if (partB == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“合同乙方”。", "OutContractEditPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                    event.setCancel(true);
                } else {
                    DynamicObjectCollection otherParts = (DynamicObjectCollection)this.getModel().getValue("otherpart");
                    QFilter supplierIdFilter = ContractSupplierHelper.getContractSupplierFilter(partB, otherParts);
                    event.addCustomQFilter(supplierIdFilter);
                }
                break;
            case "strategicagreement":
                this.beforeSelectStrategic(param);
                break;
            case "nodesetting":
                this.beforeSelectNodeSetting(param);
                break;
            // Settlement projects are limited to projects that have an approval record whose
            // status is set and is not business-closed, suspended or quit.
            case "multisettlepro":
                List<QFilter> proQFilters = param.getListFilterParameter().getQFilters();
                List<String> excludeStatusIds = new ArrayList();
                excludeStatusIds.add(ProjectStatusEnum.BUSSINESS_CLOSE.getId());
                excludeStatusIds.add(ProjectStatusEnum.SUSPEND.getId());
                excludeStatusIds.add(ProjectStatusEnum.QUIT.getId());
                // The excluded status ids are converted to longs before going into the "not in"
                // filter.
                QFilter proStatusFilter = new QFilter("prostatus", "not in", kd.pmgt.pmbs.common.utils.StringUtils.stringArrToLongArr((String[]) excludeStatusIds.toArray(new String[excludeStatusIds.size()])));
                // A zero status is excluded as well; the same filter is also added to the list
                // filters below.
                proStatusFilter.and("prostatus", "!=", 0);
                DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval", "pro", new QFilter[]{proStatusFilter});
                Set<Object> projectIdSet = (Set) Arrays.stream(projectApprovals).filter(o -> {
                    return o.getDynamicObject("pro") != null;
                }).map((projectApproval) -> {
                    return projectApproval.getDynamicObject("pro").getPkValue();
                }).collect(Collectors.toSet());
                proQFilters.add(new QFilter("id", "in", projectIdSet));
                proQFilters.add(proStatusFilter);
        }
    }

    /**
     * Limits node settings to latest records of the current project whose transaction type is the
     * one numbered "004", shown in the list F7 form; a subclass can override this.
     */
    protected void beforeSelectNodeSetting(ListShowParameter param) {
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        param.setFormId("bos_listf7");
        // Without a project the filter compares project with null instead of being dropped.
        QFilter qFilter = new QFilter("project", "=", null != project ? project.getPkValue() : null);
        param.getListFilterParameter().getQFilters().add(qFilter);
        qFilter = new QFilter("number", "=", "004");
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[]{qFilter});
        qFilter = new QFilter(String.join(".", "transactiontype", "fbasedataid_id"), "in", txType.getPkValue());
        param.getListFilterParameter().getQFilters().add(qFilter);
        // Only the latest version of each node setting is offered.
        qFilter = new QFilter("islatest", "=", true);
        param.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * Limits strategic agreements to those in effect, audited, latest and of the contract's type,
     * that either cover the whole scope or list the contract's org, and the current project too
     * when one is set. The contract type must be chosen first, otherwise an error is raised.
     */
    public void beforeSelectStrategic(ListShowParameter param) {
        DynamicObject contractType = (DynamicObject) this.getModel().getValue("contracttype");
        if (null == contractType) {
            throw new KDBizException(ResManager.loadKDString("选择战略协议前，请先选择合同类型。", "OutContractEditPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgPkValue = (Long) org.getPkValue();
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            Set<Long> agreeIdSet = new HashSet(16);
            // Candidate agreements are loaded with their org scope rows and project scope rows.
            QFilter specialFilter = new QFilter("agreementstate", "=", AgreementStatusEnum.EFFECTING.getValue()).and("billstatus", "=", "C").and("islatest", "=", "1").and("agreementtype", "=", contractType.getPkValue());
            DynamicObject[] specialAgreements = BusinessDataServiceHelper.load("pmct_strategicagreement", "orgscopeentry,orgscopeentry.scopeorg,projectscopeentry,projectscopeentry.project", specialFilter.toArray());

            Long projectPkValue;
            for (DynamicObject agreementObj : specialAgreements) {
                DynamicObjectCollection orgScopeEntry = agreementObj.getDynamicObjectCollection("orgscopeentry");
                if (null != orgPkValue && null != orgScopeEntry) {
                    for (DynamicObject dynamicObject : orgScopeEntry) {
                        Long scopeOrgPkValue = (Long) dynamicObject.getDynamicObject("scopeorg").getPkValue();
                        if (null != scopeOrgPkValue) {
                            // With a project set, an org match counts only when the project also
                            // appears among that org row's project scope rows; without a project,
                            // an org match alone is enough.
                            if (orgPkValue.compareTo(scopeOrgPkValue) == 0 && null != project) {
                                DynamicObjectCollection subProjectScopeEntry = dynamicObject.getDynamicObjectCollection("projectscopeentry");
                                for (DynamicObject row : subProjectScopeEntry) {
                                    Long scopeProject = (Long) row.getDynamicObject("project").getPkValue();
                                    projectPkValue = (Long) project.getPkValue();
                                    if (projectPkValue.compareTo(scopeProject) == 0) {
                                        agreeIdSet.add((Long) agreementObj.getPkValue());
                                    }
                                }
                            } else if (orgPkValue.compareTo(scopeOrgPkValue) == 0 && null == project) {
                                agreeIdSet.add((Long) agreementObj.getPkValue());
                            }
                        }
                    }
                }
            }

            // Agreements whose adapt scope is the whole scope are added regardless of org or
            // project.
            QFilter wholeFilter = new QFilter("agreementstate", "=", AgreementStatusEnum.EFFECTING.getValue()).and("islatest", "=", "1").and("billstatus", "=", "C").and("agreementtype", "=", contractType.getPkValue()).and("adaptescope", "=", AgreementAdapteScopeEnum.WHOLE.getValue());
            DynamicObject[] wholeAgreements = BusinessDataServiceHelper.load("pmct_strategicagreement", "", wholeFilter.toArray());

            for (DynamicObject row : wholeAgreements) {
                agreeIdSet.add((Long) row.getPkValue());
            }

            // The same id filter is passed both as a serialized default filter in the custom
            // parameters and as a list filter; project is sent as 0 when none is chosen.
            Map<String, Object> map = new HashMap();
            map.put("org", orgPkValue);
            map.put("project", project == null ? Integer.valueOf(0) : project.getPkValue());
            map.put("openstyle", "F7");
            QFilter agreeIdFilter = new QFilter("id", "in", agreeIdSet);
            map.put("defaultFilter", SerializeHelper.serialize(agreeIdFilter));
            param.setCustomParams(map);
            param.getListFilterParameter().getQFilters().add(agreeIdFilter);
        }
    }


    /**
     * Restricts a lookup to the ids found in one column of a strategic agreement entry; rows with
     * an empty cell in that column are skipped.
     */
    private void agreementFilter(DynamicObject strategicAgreement, ListShowParameter param, String strategicAgreementEntryEntity, String agreementF7) {
        DynamicObjectCollection supplierEntries = strategicAgreement.getDynamicObjectCollection(strategicAgreementEntryEntity);
        if (null != supplierEntries) {
            List<Object> list = new ArrayList();
            for (DynamicObject row : supplierEntries) {
                DynamicObject f7InRow = row.getDynamicObject(agreementF7);
                if (null != f7InRow) {
                    Long o = (Long) row.getDynamicObject(agreementF7).getPkValue();
                    list.add(o);
                }
            }
            // If every cell is empty the "in" list is empty; if the entry itself is missing no
            // filter is added at all.
            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", list));
        }
    }

    /**
     * Keeps dependent values in step when a field changes. Only the first change in the change set
     * is read, for both the new value and the row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        switch (name) {
            case "treelistingbudgetitem":
                this.setBlankChildren(e.getChangeSet()[0]);
                break;
            case "budgetitem":
                this.budgetItemChanged(e.getChangeSet()[0]);
                break;
            // Choosing a strategic agreement clears party B and resets all amounts and listing
            // rows; clearing the agreement changes nothing.
            case "strategicagreement":
                if (null != newValue) {
                    Object value = model.getValue("partb");
                    this.afterAgreementClearUp(value, "partb");
                    // Setting the header total to zero re-enters the originaloftaxamount branch,
                    // which rescales pay plan rows from their percentages to zero.
                    model.setValue("originaloftaxamount", 0);
                    model.setValue("originalamount", 0);
                    model.setValue("taxamount", 0);
                    DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
                    // Every listing model loses its sub-listing rows and its totals, and the tree
                    // rows are deleted.
                    if (listModelEntry != null && !listModelEntry.isEmpty()) {
                        for (DynamicObject listModel : listModelEntry) {
                            DynamicObjectCollection contractListEntry = listModel.getDynamicObjectCollection("sublistentry");
                            contractListEntry.clear();
                            listModel.set("rowamount", 0);
                            listModel.set("rowtax", 0);
                            listModel.set("rowoftax", 0);
                        }

                        this.getView().updateView("sublistentry");
                        this.getView().updateView("listmodelentry");
                        model.deleteEntryData("treelistentry");
                    }
                }
                break;
            // The full contract type is loaded to copy its in-cost flag, which is then locked, and
            // its pay control value.
            case "contracttype":
                DynamicObject contractType = model.getDataEntity().getDynamicObject("contracttype");
                if (contractType != null) {
                    contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                    this.getModel().setValue("isincost", contractType.getBoolean("isincost"));
                    this.getView().setEnable(false, new String[]{"isincost"});
                    this.getModel().setValue("contractpaycontrol", contractType.getString("contractpaycontrol"));
                }
                break;
            // A new project clears the bid result, which re-enters this method through the
            // bidresult branch, and clears every budget item.
            case "project":
                model.setValue("bidresult", null);
                this.clearBudgetItem(model);
                break;
            // The old bid result ids must be cached before setPartB runs, because setPartB may
            // clear the field again.
            case "bidresult":
                this.getOldBidResult(e);
                this.setPartB();
                break;
            // Pay plan suppliers follow party B. For a multi-party contract a row keeps its
            // supplier while it is party B or one of the other parties; rows with any other
            // supplier or none get the new party B.
            case "partb":
                Boolean isMultiContract = (Boolean) this.getModel().getValue("ismulticontract");
                if (isMultiContract) {
                    DynamicObject partB = (DynamicObject) model.getValue("partb");
                    DynamicObjectCollection otherParts = (DynamicObjectCollection) model.getValue("otherpart");
                    List<Object> supplierIds = (List) otherParts.stream().map(entry -> entry.get("fbasedataid_id")).collect(Collectors.toList());
                    if (newValue != null) {
                        supplierIds.add(((DynamicObject) newValue).getPkValue());
                    }
                    DynamicObjectCollection outContractPayPlanEntries = model.getEntryEntity("outcontpayplanentry");
                    outContractPayPlanEntries.forEach(entry -> {
                        DynamicObject supplier = entry.getDynamicObject("supplier");
                        // Example: other parties S1 and S2, new party B P; a row with S1 keeps it,
                        // a row with X becomes P, an empty row becomes P.
                        if (supplier != null && !supplierIds.contains(supplier.getPkValue())) {
                            entry.set("supplier", newValue);
                        } else {
                            if (supplier == null) {
                                entry.set("supplier", partB);
                            }
                        }
                    });
                    this.getView().updateView("outcontpayplanentry");
                } else {
                    // For a single-party contract every row's supplier is overwritten with the new
                    // party B, or cleared when party B was cleared.
                    DynamicObjectCollection outContractPayPlanEntries = model.getEntryEntity("outcontpayplanentry");
                    if (newValue != null) {
                        outContractPayPlanEntries.forEach(entry -> {
                            entry.set("supplier", newValue);
                        });
                    } else {
                        outContractPayPlanEntries.forEach(entry -> {
                            entry.set("supplier", null);
                        });
                    }
                    this.getView().updateView("outcontpayplanentry");
                }
                break;
            // Changing the other parties reassigns to party B every pay plan row whose supplier is
            // empty or no longer among party B and the other parties.
            case "otherpart":
                DynamicObject partB = (DynamicObject) model.getValue("partb");
                DynamicObjectCollection otherParts = (DynamicObjectCollection) model.getValue("otherpart");
                List<Object> supplierIds = (List) otherParts.stream().map(entry -> entry.get("fbasedataid_id")).collect(Collectors.toList());
                if (partB != null) {
                    supplierIds.add(partB.getPkValue());
                }
                DynamicObjectCollection outContractPayPlanEntries = model.getEntryEntity("outcontpayplanentry");
                outContractPayPlanEntries.forEach(entry -> {
                    DynamicObject supplier = entry.getDynamicObject("supplier");
                    // Rows with a supplier outside the allowed set and empty rows both end up with
                    // party B, which may itself be null.
                    if (supplier != null && !supplierIds.contains(supplier.getPkValue())) {
                        entry.set("supplier", partB);
                    } else {
                        if (supplier == null) {
                            entry.set("supplier", partB);
                        }
                    }
                });
                this.getView().updateView("outcontpayplanentry");
                break;
            // A new header total rescales every pay plan row: a row with a percentage gets its
            // amount recomputed, and a row with only an amount gets its percentage recomputed.
            case "originaloftaxamount":
                DynamicObjectCollection outContPayPlanEntries = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection(CONTPAYPLANENTRY);
                BigDecimal originalOfTaxAmount = this.getModel().getDataEntity().getBigDecimal("originaloftaxamount");

                for (int i = 0; i < outContPayPlanEntries.size(); ++i) {
                    DynamicObject outContPayPlanEntry = (DynamicObject) outContPayPlanEntries.get(i);
                    BigDecimal payPercent = outContPayPlanEntry.getBigDecimal("paypercent").divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP);
                    BigDecimal payAmount = outContPayPlanEntry.getBigDecimal("payamount");
                    // Each row's writes sit between beginInit and endInit so they do not re-enter
                    // the payamount or paypercent branches.
                    this.getModel().beginInit();
                    // Percentage wins when non-zero: total 1000 and 30% give 1000 × 0.30 = 300.
                    if (BigDecimal.ZERO.compareTo(payPercent) != 0) {
                        this.getModel().setValue("payamount", originalOfTaxAmount.multiply(payPercent), i);
                        this.getView().updateView("payamount", i);
                    } else if (BigDecimal.ZERO.compareTo(payAmount) != 0) {
                        // With percentage zero and amount 250 on a total of 1000, the percentage
                        // becomes 250 / 1000 × 100 = 25; a zero total gives 0%.
                        payPercent = BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0 ? payAmount.divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)) : BigDecimal.ZERO;
                        this.getModel().setValue("paypercent", payPercent, i);
                        this.getView().updateView("paypercent", i);
                    }

                    this.getModel().endInit();
                }
                break;
            // A percentage edit first recounts the plan through the helper, then sets the row
            // amount from the header total.
            case "paypercent":
                this.recountOutPayPlan();
                BigDecimal payPercent = (BigDecimal) this.getModel().getValue("paypercent", rowIndex);
                payPercent = payPercent.divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP);
                originalOfTaxAmount = this.getModel().getDataEntity().getBigDecimal("originaloftaxamount");
                this.getModel().beginInit();
                // Percentage 25 on a total of 800 gives 800 × 0.25 = 200; with a zero total the
                // amount is left as it is.
                if (BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0) {
                    this.getModel().setValue("payamount", originalOfTaxAmount.multiply(payPercent), rowIndex);
                    this.getView().updateView("payamount", rowIndex);
                }

                this.getModel().endInit();
                break;
            // An amount edit recounts the plan, then derives the row percentage from the header
            // total.
            case "payamount":
                this.recountOutPayPlan();
                originalOfTaxAmount = this.getModel().getDataEntity().getBigDecimal("originaloftaxamount");
                BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount", rowIndex);
                this.getModel().beginInit();
                if (BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0) {
                    // The ratio is rounded to 10 places before scaling: 200 / 800 = 0.25 gives 25.
                    this.getModel().setValue("paypercent", payAmount.divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)), rowIndex);
                }

                // A zero total gives 0%, since the ratio cannot be taken.
                if (BigDecimal.ZERO.compareTo(originalOfTaxAmount) == 0) {
                    this.getModel().setValue("paypercent", BigDecimal.ZERO, rowIndex);
                }

                this.getView().updateView("paypercent", rowIndex);
                this.getModel().endInit();
                break;
            // Node setting drives the row's task state and whether control strategy can be edited.
            case "nodesetting":
                // Clearing the node setting locks control strategy and clears it along with the
                // task state.
                if (null == newValue) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ctrlstrategy"});
                    this.getModel().setValue("ctrlstrategy", null, rowIndex);
                    this.getModel().setValue("taskcompletestate", null, rowIndex);
                    return;
                }
                DynamicObject task = BusinessDataServiceHelper.loadSingle(((DynamicObject) newValue).getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                String completionStatus = task.getString("completionstatus");
                String taskState;
                // On-time or overdue completion gives COMPLETE; any other status gives INCOMPLETE,
                // and control strategy is unlocked.
                if (CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus) || CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)) {
                    taskState = TaskCompleteStateEnum.COMPLETE.getValue();
                } else {
                    taskState = TaskCompleteStateEnum.INCOMPLETE.getValue();
                }
                this.getModel().setValue("taskcompletestate", taskState, rowIndex);
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"ctrlstrategy"});
        }
    }

    /**
     * Clears the header budget item, then every listing budget item in the tree rows and in each
     * model's sub-listing rows, and writes the collections back before refreshing.
     */
    private void clearBudgetItem(IDataModel model) {
        model.setValue("budgetitem", null);
        DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
        // The tree rows are cleared once per listing model, so with no listing models the tree
        // rows keep their budget items.
        for (DynamicObject listModelEntryObj : listModelEntry) {
            DynamicObjectCollection treeListEntry = this.getModel().getEntryEntity("treelistentry");
            for (DynamicObject treeListEntryObj : treeListEntry) {
                treeListEntryObj.set("treelistingbudgetitem", null);
            }
            DynamicObjectCollection subListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
            for (DynamicObject subListEntryObj : subListEntry) {
                subListEntryObj.set("listingbudgetitem", null);
            }
            // Writing the collections back through the model makes the cleared values part of the
            // model state.
            this.getModel().setValue("treelistentry", treeListEntry);
        }
        this.getModel().setValue("listmodelentry", listModelEntry);
        this.getView().updateView("sublistentry");
        this.getView().updateView("treelistentry");
    }

    /**
     * Caches the ids of the bid results that were selected before this change, for setBidResult to
     * detach the contract from them when it is saved or submitted.
     */
    private void getOldBidResult(PropertyChangedArgs e) {
        DynamicObjectCollection oldValueCollection = (DynamicObjectCollection) e.getChangeSet()[0].getOldValue();
        // The old cache entry is removed first, so an empty previous value leaves no stale ids
        // behind.
        this.getPageCache().remove("bidresultid");
        if (oldValueCollection != null && !oldValueCollection.isEmpty()) {
            Set<Object> bidResultIds = new HashSet(16);

            for (DynamicObject oldValue : oldValueCollection) {
                if (oldValue != null) {
                    // The id is read from property index 2 of each old row; a set drops
                    // duplicates.
                    bidResultIds.add(oldValue.get(2));
                }
            }

            if (!bidResultIds.isEmpty()) {
                this.getPageCache().put("bidresultid", SerializationUtils.toJsonString(bidResultIds));
            }

        }
    }

    /**
     * Derives party B from the selected bid results. One common winning bidder becomes party B,
     * after a confirmation when the bid results are also used by other contracts; different
     * winners clear both fields with an error; no winner clears party B.
     */
    public void setPartB() {
        DynamicObject contract = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidEntry = contract.getDynamicObjectCollection("bidresult");
        if (bidEntry != null) {
            Set<Object> bidId = new HashSet();
            Set<Object> contractId = new HashSet();

            // Each selected bid result is loaded as a bid message to read its winning bidder and
            // the contracts listed in its contract rows.
            for (DynamicObject bid : bidEntry) {
                if (bid != null) {
                    DynamicObject bidResult = BusinessDataServiceHelper.loadSingle(bid.get("fbasedataid_id"), EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
                    DynamicObject succeedBidder = bidResult.getDynamicObject("succeedbidder");
                    if (succeedBidder != null) {
                        bidId.add(succeedBidder.getPkValue());
                    }

                    DynamicObjectCollection contractEntry = bidResult.getDynamicObjectCollection("contractcode");

                    for (DynamicObject dy : contractEntry) {
                        // Rows pointing at this contract are ignored, so only references from
                        // other contracts count.
                        if (dy != null && !dy.get("fbasedataid_id").equals(contract.getPkValue())) {
                            contractId.add(dy.get("fbasedataid_id"));
                        }
                    }
                }
            }

            // Example: two bid results both won by supplier S gives one winner; if one of them
            // also lists contract K, the confirm dialog opens.
            if (bidId.size() == 1) {
                // The winner and the current party B are cached for confirmCallBack, which applies
                // one or the other depending on the answer.
                if (!contractId.isEmpty()) {
                    this.getView().getPageCache().remove("partb");
                    this.getView().getPageCache().put("partb", String.valueOf(bidId.toArray()[0]));
                    DynamicObject partB = (DynamicObject) this.getModel().getValue("partb");
                    this.getView().getPageCache().remove("originPartB");
                    if (partB != null) {
                        this.getView().getPageCache().put("originPartB", partB.getPkValue().toString());
                    }

                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKBIDRESULT, this);
                    String confirmTip = ResManager.loadKDString("本招标结果已被其他合同引用，请确认本次招标需签署多份合同。", "OutContractEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, confirmCallBacks);
                } else {
                    // Without other contracts the winner becomes party B directly, with no dialog.
                    this.getModel().setValue("partb", Long.parseLong(bidId.toArray()[0].toString()));
                }
            } else if (bidId.size() > 1) {
                // Clearing bidresult here re-enters propertyChanged, which runs getOldBidResult
                // and setPartB again on the emptied field.
                this.getView().showErrorNotification(ResManager.loadKDStringExt("不是同一个中标人，不能合并签署合同。", "OutContractEditPlugin_6", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().setValue("bidresult", null);
                this.getModel().setValue("partb", null);
            } else {
                this.getModel().setValue("partb", null);
            }
        } else {
            this.getModel().setValue("partb", null);
        }

    }

    /**
     * Entry point for a listing budget item change on one tree row; hands the new value, row and
     * tree rows to doSetBlankChildren.
     */
    protected void setBlankChildren(ChangeData changeData) {
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        DynamicObjectCollection lists = this.getModel().getEntryEntity("treelistentry");
        this.doSetBlankChildren(newValue, rowIndex, lists);
    }

    /**
     * Gives the row's new budget item to each of its direct children that has none. Only rows
     * after rowIndex are scanned, so children must follow their parent in the tree order built by
     * initTreeListEntry.
     */
    private void doSetBlankChildren(DynamicObject newValue, int rowIndex, DynamicObjectCollection lists) {
        // An out-of-range row index is logged and nothing is filled.
        if (rowIndex >= lists.size()) {
            logger.error("rowIndex: {}, 索引越界，无法自动填充分摊明细子级空白预算项。", rowIndex);
        } else {
            // The parent's id string is compared with each later row's pid.
            String parentId = (String) Optional.ofNullable(lists.get(rowIndex).getPkValue().toString()).orElse("0");

            // Rows with pid "0" are top-level and never treated as children; rows that already
            // have a budget item are skipped.
            for (int index = rowIndex + 1; index < lists.size(); ++index) {
                String pid = lists.get(index).getString("pid");
                if (pid != null && !"0".equals(pid) && null == lists.get(index).getString("treelistingbudgetitem") && parentId.equals(pid)) {
                    // Setting the value raises propertyChanged for that row, which fills its own
                    // blank children in turn; rows under other rows are left alone.
                    this.getModel().setValue("treelistingbudgetitem", newValue, index);
                }
            }
        }
    }

    /**
     * Returns true only when the project's first approval record has project cost control set; a
     * null project or no approval record gives false.
     */
    protected boolean isControlProjectBudget(DynamicObject project) {
        if (project == null) {
            return false;
        } else {
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            return proApp != null && proApp.length > 0 && proApp[0].getBoolean("projectcostcontrol");
        }
    }

    /**
     * Writes null into the field only when it currently holds a value, so an empty field is not
     * written again.
     */
    private void afterAgreementClearUp(Object object, String field) {
        if (null != object) {
            this.getModel().setValue(field, null);
        }

    }

    /**
     * Copies a newly chosen header budget item into the listing rows of a listing contract. Rows
     * with no budget item, or with the previous header budget item, receive the new one; rows
     * holding any other item keep it.
     */
    protected void budgetItemChanged(ChangeData changeData) {
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        if (newValue != null && this.getModel().getDataEntity().getBoolean("isonlist")) {
            DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");

            DynamicObject budgetItem;
            for (DynamicObject model : listModelEntry) {
                DynamicObjectCollection listEntry = model.getDynamicObjectCollection("sublistentry");

                for (DynamicObject list : listEntry) {
                    budgetItem = list.getDynamicObject("listingbudgetitem");
                    // Example: old A, new B; a row with A becomes B, a row with C keeps C, an
                    // empty row becomes B. When there was no old value only empty rows change.
                    if (budgetItem != null && (oldValue == null || !budgetItem.getPkValue().equals(oldValue.getPkValue()))) {
                        continue;
                    }
                    list.set("listingbudgetitem", newValue);
                }
            }

            // The tree rows follow the same rule as the sub-listing rows.
            DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treelistentry");
            for (DynamicObject entry : treeEntry) {
                budgetItem = entry.getDynamicObject("treelistingbudgetitem");
                if (budgetItem != null && (oldValue == null || !budgetItem.getPkValue().equals(oldValue.getPkValue()))) {
                    continue;
                }
                entry.set("treelistingbudgetitem", newValue);
            }

            // The edited collections are written back through the model before the tree is
            // refreshed.
            this.getModel().setValue("listmodelentry", listModelEntry);
            this.getModel().setValue("treelistentry", treeEntry);
            this.getView().updateView("treelistentry");
        }
    }

    @Deprecated
    protected void listingBudgetItemChanged(ChangeData changeData) {
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if (oldValue != null && newValue != null) {
            int rowCount = this.getModel().getEntryRowCount("treelistentry");
            DynamicObject changedEntity = this.getModel().getEntryRowEntity("treelistentry", rowIndex);
            String changedEntryId = changedEntity.getPkValue().toString();

            for (int i = 0; i < rowCount; ++i) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("treelistentry", i);
                DynamicObject budgetItem = rowEntity.getDynamicObject("treelistingbudgetitem");
                if (StringUtils.equals(rowEntity.getString("pid"), changedEntryId) && budgetItem != null && budgetItem.getPkValue().equals(oldValue.getPkValue())) {
                    this.getModel().setValue("treelistingbudgetitem", newValue.getPkValue(), i);
                }
            }
        }

    }

    /**
     * The map names the pay plan entry and its columns so ContractEditHelper.recountPayPlan can
     * work on them; it is the same key set as the adjust operation, without a pay direction.
     */
    private void recountOutPayPlan() {
        Map<String, String> percentParamMap = new HashMap(16);
        percentParamMap.put("planEntry", CONTPAYPLANENTRY);
        percentParamMap.put("percentModel", "percentmodel");
        percentParamMap.put("payPercent", "paypercent");
        percentParamMap.put("payAmount", "payamount");
        percentParamMap.put("Originaloftaxamount", "originaloftaxamount");
        ContractEditHelper.recountPayPlan(this.getView(), percentParamMap);
    }

}
