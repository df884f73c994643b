/*
 * Backs the strategic agreement list: it narrows the rows shown, checks and routes list
 * operations, and opens related forms. setFilter limits the rows to audited latest versions in
 * chosen states, plus every row whose billstatus is "A" or "B". beforeDoOperation switches on the
 * operation key and validates the selected row. For change, cancel and modify it stores the
 * operation key and the selected id as custom params on the list's own show parameter.
 * beforeShowBill later reads that pair to seed the new bill with previousbill and
 * agreementbillfrom. Signing opens a modal form whose close is handled in closedCallBack, and
 * afterDoOperation reports unsign results and opens sign details.
 */
package kd.pmgt.pmct.formplugin.argeement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.AgreementSrouceEnum;
import kd.pmgt.pmbs.common.enums.AgreementStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

/**
 * 战略协议列表插件
 */
public class StrategicAgreementListPlugin extends AbstractPmctListPlugin {

    /**
     * Adds one combined filter to the list's filter set. A row shows if it is audited ("C"), is
     * the latest version and is in one of five agreement states. A row also shows if its
     * billstatus is "A" or "B", whatever its state or version.
     */
    @Override
    public void setFilter(SetFilterEvent e){
        // The base plugin's filters are kept, and this filter is added alongside them, so both
        // apply.
        super.setFilter(e);

        List<String> list1 = new ArrayList<>();
        list1.add(AgreementStatusEnum.EFFECTING.getValue());
        list1.add(AgreementStatusEnum.UNEFFECT.getValue());
        list1.add(AgreementStatusEnum.CANCEL.getValue());
        list1.add(AgreementStatusEnum.EXPIRE.getValue());
        list1.add(AgreementStatusEnum.APPROVAL.getValue());
        // All three conditions must hold here. For example, an audited older version with islatest
        // not "1" is hidden even if it is effecting.
        QFilter filter1 = new QFilter("agreementstate", "in", list1).and(new QFilter("billstatus", QCP.equals, "C")).and("islatest", "=", "1");

        List<String> list2 = new ArrayList<>();
        list2.add("A");
        list2.add("B");
        QFilter filter2 = new QFilter("billstatus", "in", list2);

        // OR joins the two halves. A row with billstatus "B" passes through filter2 alone,
        // whatever its agreementstate or islatest.
        QFilter filter = filter1.or(filter2);

        e.getQFilters().add(filter);
    }

    /**
     * 变更协议出历史版本页面
     * @param idList
     */
    protected void changeShowList(List idList) throws KDBizException{
        // The size of idList picks the filter: one id gives that bill's change chain, none gives
        // the current org's audited bills, and several give the chains of their source bills. The
        // matched ids then go to the f7 list as one string.
        QFilter filter;
        if(idList.size() == 1){
            // Only the sourcebill field is loaded, because that is all this branch needs from the
            // selected bill.
            DynamicObject currentSelectAgreement = BusinessDataServiceHelper.loadSingle(
                    "pmct_strategicagreement", "sourcebill", new QFilter[]{new QFilter("id", "in", idList)});
            DynamicObject sourcebill = currentSelectAgreement.getDynamicObject("sourcebill");
            // A bill with no sourcebill was never produced by a change, so it has no change
            // history to show.
            if(sourcebill == null){
                throw new KDBizException(ResManager.loadKDString("当前协议尚未变更。", "StrategicAgreementListPlugin_26", "pmgt-pmct-formplugin"));
            }
            Long sourceId = (Long)sourcebill.getPkValue();
            // 刨除作废的
            QFilter filter1 = new QFilter("agreementstate", "<>", AgreementStatusEnum.CANCEL.getValue());
            // Matches the source bill itself and every bill created from it. For example, source
            // 100 with changes 101 and 102 (sourcebill 100) yields 100, 101 and 102. Filter1 then
            // drops any of them whose state is cancelled.
            QFilter filter2 = new QFilter("id",QCP.equals,sourceId).or("sourcebill",QCP.equals,sourceId);
            filter = filter1.and(filter2);
        }else if (idList.size() == 0) {
            // With nothing selected, it lists audited bills of the request's current org that are
            // expired, suspended, effecting or not yet effective.
            long userMainOrgId = RequestContext.get().getOrgId();
            filter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()).and("org", QCP.equals, userMainOrgId)
                    .and("agreementstate",QCP.in,new String[]{AgreementStatusEnum.EXPIRE.getValue(), AgreementStatusEnum.SUSPEND.getValue(),
                            AgreementStatusEnum.EFFECTING.getValue(),AgreementStatusEnum.UNEFFECT.getValue()});
        }else{
            // A HashSet is used, so selected bills that share one source add that source id only
            // once. Bills without a sourcebill add nothing.
            Set<Object> sourceList = new HashSet<>();
            DynamicObject[] currentSelectAgreement = BusinessDataServiceHelper.load(
                    "pmct_strategicagreement", "sourcebill", new QFilter[]{new QFilter("id", "in", idList)});
            for(DynamicObject row : currentSelectAgreement){
                DynamicObject sourceId = row.getDynamicObject("sourcebill");
                if(null != sourceId){
                    sourceList.add(sourceId.getPkValue());
                }
            }
            // Any bill whose agreementbillfrom is CHANGED matches, along with the collected
            // sources and the bills derived from them.
            filter = new QFilter("agreementbillfrom", QCP.equals, AgreementSrouceEnum.CHANGED.getValue())
                    .or("id",QCP.in,sourceList)
                    .or(new QFilter("sourcebill",QCP.in,sourceList));
        }
        // The property list is empty because only primary keys are read from the result.
        DynamicObject[] list = BusinessDataServiceHelper.load("pmct_strategicagreement", "", new QFilter[] {filter});
        // Joins the keys with commas and no trailing comma. For example, keys 100, 101 and 102
        // become "100,101,102", and an empty result gives an empty string.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i< list.length; i++) {
            ids.append(list[i].getPkValue().toString());
            if (i < list.length -1) {
                ids.append(",");
            }
        }
        ListShowParameter showListForm = new ListShowParameter();
        showListForm.setBillFormId("pmct_strategicagreementf7");
        showListForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The target list receives the id string under the custom param key "agreementhistory".
        showListForm.setCustomParam("agreementhistory",ids.toString());
        getView().showForm(showListForm);
    }

    /**
     * 作废协议历史页面
     * @param idList
     */
    protected void cancelShowList(List idList) throws KDBizException {
        // Loads every audited, cancelled agreement's billno, with no org filter. Only the
        // single-id and multi-id branches use this array.
        QFilter filter = new QFilter("agreementstate", QCP.equals, AgreementStatusEnum.CANCEL.getValue())
                .and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        DynamicObject[] agreementList = BusinessDataServiceHelper.load("pmct_strategicagreement", "billno", new QFilter[]{filter});
        QFilter qFilter = null;
        // 作废的单据如果有多个版本，需要找出对应作废协议的单号
        if(idList.size()==1){
            // Casts the selected key to Long, so the key is expected to be a Long.
            Long pkValue = (Long) idList.get(0);
            DynamicObject agreement = BusinessDataServiceHelper.loadSingle("pmct_strategicagreement", "billno",
                    new QFilter("id", QCP.equals, pkValue).toArray());
            String billNo = (String)agreement.get("billno");
            Long cancelBillid = null;
            Boolean flag = false;
            // The loop does not break, so if several cancelled rows share the selected billno, the
            // last one in the array is chosen. flag only records that some row matched.
            for(DynamicObject row : agreementList){
                if(billNo.equals(row.getString("billno"))){
                    cancelBillid = (Long)row.getPkValue();
                    flag =true;
                }
            }
            // No cancelled row with the same billno means this agreement has not been cancelled.
            if(!flag){
                throw new KDBizException(ResManager.loadKDString("该协议尚未作废。", "StrategicAgreementListPlugin_1", "pmgt-pmct-formplugin"));
            }
            // Opens the cancelled version read-only in a new main tab, not the row that was
            // selected.
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmct_strategicagreement");
            map.put("pkId", String.valueOf(cancelBillid));
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }else if(idList.size() == 0){
            // With nothing selected, it lists the latest audited cancelled bills of the request's
            // current org, and throws if there are none.
            long userMainOrgId = RequestContext.get().getOrgId();
            qFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()).and("org", QCP.equals, userMainOrgId)
                    .and("agreementstate",QCP.equals,AgreementStatusEnum.CANCEL.getValue())
                    .and("islatest","=","1");
            DynamicObject[] list = BusinessDataServiceHelper.load("pmct_strategicagreement", "billno", new QFilter[]{qFilter});
            if(list.length==0){
                throw new KDBizException(ResManager.loadKDString("当前无作废单据。", "StrategicAgreementListPlugin_29", "pmgt-pmct-formplugin"));
            }
            hyperlinkSearch(list);
        }else {
            DynamicObject[] agreement = BusinessDataServiceHelper.load("pmct_strategicagreement", "billno",
                    new QFilter("id", QCP.in, idList).toArray());
            List<Long> filterlist = new ArrayList<>();
            // For each selected bill, anyMatch stops at the first cancelled row with the same
            // billno, so each selected bill adds at most one id. limit(length) keeps every element
            // of the array. Two selected bills with the same billno add the same id twice.
            for (DynamicObject row : agreement) {
                  String billNo = (String)row.get("billno");
                  Arrays.stream(agreementList).limit(agreementList.length).anyMatch(dynamicObject -> {
                      String rowBillNo = (String) dynamicObject.get("billno");
                      if (billNo.equals(rowBillNo)) {
                          filterlist.add((Long) dynamicObject.getPkValue());
                          return true;
                      }
                      return false;
                  });

            }
            // Reloads by the collected ids so that hyperlinkSearch gets DynamicObjects carrying
            // their primary keys.
            DynamicObject[] list = BusinessDataServiceHelper.load("pmct_strategicagreement", "",
                    new QFilter("id", QCP.in, filterlist).toArray());
            hyperlinkSearch(list);
        }

    }

    /**
     * Wraps each row's primary key in a LinkQueryPkId. It then opens the f7 list in a new main
     * tab, restricted to exactly those keys through the link-query collection.
     */
    protected void hyperlinkSearch(DynamicObject[] list) {
        LinkQueryPkIdCollection xCollection = new LinkQueryPkIdCollection();
        for (DynamicObject sa : list) {
            xCollection.add(new LinkQueryPkId(sa.getPkValue()));
        }
        ListShowParameter showListForm = new ListShowParameter();
        showListForm.setBillFormId("pmct_strategicagreementf7");
        showListForm.setLinkQueryPkIdCollection(xCollection);
        showListForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showListForm);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key chooses the branch below, and keys not listed fall through with no
        // extra check.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The entity type is looked up once and used by the loadSingle calls that fetch a full
        // bill by primary key.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_strategicagreement");
        ListSelectedRowCollection selectedRows = this.getSelectedRows().getBillListSelectedRowCollection();
        if("changeagreement".equals(operateKey)){
            // The count is checked before the bill is loaded from the first selected row.
            if(selectedRows.size()!=1){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("请选择单个协议进行变更操作。", "StrategicAgreementListPlugin_3", "pmgt-pmct-formplugin"));
            }
            // Loads the whole selected bill so that its billstatus, agreementstate and billno can
            // be checked.
            DynamicObject Bill = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),dt);
            Object billStatus = Bill.get("billstatus");
            Object agreementState = Bill.get("agreementstate");
            // After the tip the method returns, so a refused bill is neither checked further nor
            // stored on the list for beforeShowBill.
            if(!StatusEnum.CHECKED.getValue().equals(billStatus) || AgreementStatusEnum.CANCEL.getValue().equals(agreementState)){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                getView().showTipNotification(ResManager.loadKDString("只有审核后且未作废的协议才允许变更。", "StrategicAgreementListPlugin_4", "pmgt-pmct-formplugin"),5000);
                return;
            }
            Object billNo = Bill.get("billno");
            Bill.get("version");

            // Looks for a bill with the same billno that is in temp-save or unchecked status and
            // came from a change. Such a bill is an unfinished change, so a second change is
            // refused.
            QFilter filter = new QFilter("billno", QCP.equals, billNo)
                    .and("billstatus", QCP.in, new String[]{StatusEnum.TEMPSAVE.getValue(), StatusEnum.UNCHECKED.getValue()})
                    .and("agreementbillfrom", QCP.equals, AgreementSrouceEnum.CHANGED.getValue());
            DynamicObject[] agreementList = BusinessDataServiceHelper.load("pmct_strategicagreement", "", filter.toArray());
            if(agreementList.length != 0){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("协议已变更，无法再次变更。", "StrategicAgreementListPlugin_30", "pmgt-pmct-formplugin"));
            }

            // Stores the key and the selected id as a string on this list's show parameter.
            // beforeShowBill reads both later to link the new bill to this one.
            this.getView().getFormShowParameter().setCustomParam("operateKey",operateKey);
            this.getView().getFormShowParameter().setCustomParam("selectedRows",selectedRows.get(0).getPrimaryKeyValue().toString());
        }else if("cancelagreement".equals(operateKey)){
            if(selectedRows.size()!=1){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("请选择单个协议进行作废操作。", "StrategicAgreementListPlugin_6", "pmgt-pmct-formplugin"));
            }
            // Cancel checks run in order: the bill must be audited, must not already be cancelled,
            // and must not be referenced by an outcontract. There must also be no pending cancel
            // bill for the same billno and version.
            DynamicObject Bill = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),dt);
            if(!StatusEnum.CHECKED.getValue().equals(Bill.get("billstatus"))){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("只有审核后的协议才允许作废。", "StrategicAgreementListPlugin_7", "pmgt-pmct-formplugin"));
            }
            Object agreementState = Bill.get("agreementstate");
            if(AgreementStatusEnum.CANCEL.getValue().equals(agreementState)){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("协议已作废，无法再次作废。", "StrategicAgreementListPlugin_31", "pmgt-pmct-formplugin"));
            }
            Long pkValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
            // checkReferenced returns true when at least one pmct_outcontract row points at this
            // agreement.
            if(checkReferenced(pkValue)){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
            throw new KDBizException(ResManager.loadKDString("该战略协议已被后续业务引用，无法作废，请删除相关单据。", "StrategicAgreementListPlugin_32", "pmgt-pmct-formplugin"));
            }

            Object billNo = Bill.get("billno");
            Object version = Bill.get("version");

            // The version condition means that only a pending cancel bill for this exact version
            // blocks the cancel. A pending cancel bill for another version of the same billno does
            // not.
            DynamicObject[] agreementList = BusinessDataServiceHelper.load("pmct_strategicagreement", "billno,billstatus",
                    new QFilter("billno", QCP.equals, billNo)
                            .and("billstatus", QCP.in, new String[]{StatusEnum.TEMPSAVE.getValue() ,StatusEnum.UNCHECKED.getValue()})
                            .and("agreementbillfrom", QCP.equals, AgreementSrouceEnum.CANCEL.getValue()).and("version", QCP.equals, version).toArray());
            if(agreementList.length != 0){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("协议已废弃。", "StrategicAgreementListPlugin_28", "pmgt-pmct-formplugin"));
            }

            this.getView().getFormShowParameter().setCustomParam("operateKey",operateKey);
            this.getView().getFormShowParameter().setCustomParam("selectedRows",selectedRows.get(0).getPrimaryKeyValue().toString());
        }else if("suspendagreement".equals(operateKey)){
            // Suspend only checks the selection count here, and sets no custom params.
            if(selectedRows.size()!=1){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("请选择单个协议进行中止操作。", "StrategicAgreementListPlugin_11", "pmgt-pmct-formplugin"));
            }
        }else if("modify".equals(operateKey)){
            // No count check is made here, and the first selected row's id is stored.
            // beforeShowBill removes the key but takes no branch for "modify".
            this.getView().getFormShowParameter().setCustomParam("operateKey",operateKey);
            this.getView().getFormShowParameter().setCustomParam("selectedRows",selectedRows.get(0).getPrimaryKeyValue().toString());
        }else if("agreementhistory".equals(operateKey)){
            if(selectedRows.size()!=1){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("请选择单个协议进行协议变更记录操作。", "StrategicAgreementListPlugin_23", "pmgt-pmct-formplugin"));
            }
            // A one-element list makes changeShowList take its single-bill branch.
            ArrayList<Object> idList = new ArrayList<>();
            Object id = selectedRows.get(0).getPrimaryKeyValue();
            idList.add(id);
            changeShowList(idList);
        }else if("agreementkanban".equals(operateKey)){
            if(selectedRows.size()!=1){
                // Unlike the other count checks, this one throws without first calling setCancel.
                throw new KDBizException(ResManager.loadKDString("请选择单个协议进行操作。", "StrategicAgreementListPlugin_12", "pmgt-pmct-formplugin"));
            }
            Object id = selectedRows.get(0).getPrimaryKeyValue();
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmct_strategicagreement");
            map.put("pkId", id.toString());
            // Opens the selected agreement itself read-only in a new main tab.
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }else if("cancelhistory".equals(operateKey)){
            if(selectedRows.size()!=1){
                args.setCancel(true);//设置操作取消
                //显示一条提示信息
                throw new KDBizException(ResManager.loadKDString("请选择单个协议进行协议作废记录操作。", "StrategicAgreementListPlugin_24", "pmgt-pmct-formplugin"));
            }
            // A one-element list makes cancelShowList open the matching cancelled version
            // directly.
            ArrayList<Object> idList = new ArrayList<>();
            Object id = selectedRows.get(0).getPrimaryKeyValue();
            idList.add(id);
            cancelShowList(idList);
        }else  if ("signup".equals(operateKey)) {
            doAgreementSign(args, selectedRows);
        } else if("unsignup".equals(operateKey)){
            // Unsign needs exactly one row and is refused for draft, approval and pending states.
            // afterDoOperation checks the outcome.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个战略协议。", "StrategicAgreementListPlugin_33", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
            String id = selectedRows.get(0).getPrimaryKeyValue().toString();
            DynamicObject agreement = BusinessDataServiceHelper.loadSingle(id, "pmct_strategicagreement");
            Object agreementStatus = agreement.get("agreementstate");
            //拟稿中、审批中、已批准的协议不能反签订
            if(AgreementStatusEnum.DRAFT.getValue().equals(agreementStatus) || AgreementStatusEnum.APPROVAL.getValue().equals(agreementStatus)
                    || AgreementStatusEnum.PENDING.getValue().equals(agreementStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("协议状态为“拟稿中”、“审批中”、“已批准”的数据不能执行此操作。", "StrategicAgreementListPlugin_22", "pmgt-pmct-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * Queries pmct_outcontract rows whose strategicagreement field matches the key, and returns
     * whether there is at least one.
     */
    protected boolean checkReferenced(Long pkValue){
        DynamicObject[] agreementsOutContract = BusinessDataServiceHelper.load("pmct_outcontract", "strategicagreement",
                new QFilter("strategicagreement", QCP.in, pkValue).toArray());
        return agreementsOutContract.length >0 ? true : false;
    }


    @Override
    protected void clearSelection() {
        super.clearSelection();
    }

    /**
     * Reads the operation key that beforeDoOperation stored, then removes it, so a later bill
     * opening without a fresh change or cancel finds no key. The selectedRows param stays in place
     * but is only read when the key matches.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        ListView view = (ListView)e.getSource();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String operateKey = (String)customParams.get("operateKey");
        customParams.remove("operateKey");
        if("changeagreement".equals(operateKey)){
            // The id was stored as a string, so it is parsed back to Long here.
            Long previousBillId = Long.valueOf((String)customParams.get("selectedRows"));
            doAgreementChangedOrCancel(e,previousBillId,AgreementSrouceEnum.CHANGED.getValue());
            // The list selection is cleared after the new bill's parameters have been seeded.
            this.clearSelection();
        }else if("cancelagreement".equals(operateKey)){
            Long previousBillId = Long.valueOf((String)customParams.get("selectedRows"));
            doAgreementChangedOrCancel(e,previousBillId,AgreementSrouceEnum.CANCEL.getValue());
            this.clearSelection();
        }
    }

    /**
     * Puts the previous bill's id and the source kind (CHANGED or CANCEL) into the custom params
     * of the bill form about to open.
     */
    protected void doAgreementChangedOrCancel(BeforeShowBillFormEvent event, Long previousBillId, String agreementSourceFrom){
        event.getParameter().getCustomParams().put("previousbill",previousBillId);
        event.getParameter().getCustomParams().put("agreementbillfrom",agreementSourceFrom);
    }

    /**
     * Only one selected agreement in the APPROVAL state can be signed. Otherwise the operation is
     * cancelled with a tip and no form opens.
     */
    protected void doAgreementSign(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRowsCollection) {
        if (selectedRowsCollection.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个战略协议。", "StrategicAgreementListPlugin_33", "pmgt-pmct-formplugin"));
            args.setCancel(true);
            return;
        }
        Map<String, Object> map = new HashMap<>(16);
        String id = selectedRowsCollection.get(0).getPrimaryKeyValue().toString();
        DynamicObject agreement = BusinessDataServiceHelper.loadSingle(id, "pmct_strategicagreement");
        Object agreementStatus = agreement.get("agreementstate");
        //只有已批准的可以签约
        if(!AgreementStatusEnum.APPROVAL.getValue().equals(agreementStatus)){
            this.getView().showTipNotification(ResManager.loadKDString("只有协议状态为“已批准”的数据，才能签订。", "StrategicAgreementListPlugin_34", "pmgt-pmct-formplugin"),5000);
            args.setCancel(true);
            return;
        }
        // The agreement id is sent as both agreementId and pkId, together with its valid and
        // expire dates, to the pmct_agreementsign form.
        map.put("agreementId", id);
        map.put("formId", "pmct_agreementsign");
        map.put("pkId", id);
        map.put("agreementvaliddate", agreement.getDate("agreementvaliddate"));
        map.put("agreementexpiredate", agreement.getDate("agreementexpiredate"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        // The sign form opens in add-new status as a modal dialog.
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The action id "pmct_agreementsign" is what closedCallBack matches to recognize this form
        // closing.
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_agreementsign"));
        showParameter.setCaption(ResManager.loadKDString("签约信息", "StrategicAgreementListPlugin_15", "pmgt-pmct-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object data = closedCallBackEvent.getReturnData();
        // Success is shown only for the sign form's action id and only when that form returned
        // data. Closing the form with no return data shows nothing and leaves the list as it is.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "pmct_agreementsign") && data != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("签订成功。", "StrategicAgreementListPlugin_16", "pmgt-pmct-formplugin"));
            this.getView().updateView();
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // After an unsign, the bill is reloaded and success is reported only if its state now
        // equals APPROVAL. beforeDoOperation does not accept that state as a starting point.
        if ("unsignup".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows().getBillListSelectedRowCollection();
            String id = selectedRows.get(0).getPrimaryKeyValue().toString();
            DynamicObject agreement = BusinessDataServiceHelper.loadSingle(id, "pmct_strategicagreement");
            if(agreement.get("agreementstate").equals(AgreementStatusEnum.APPROVAL.getValue())){
                this.getView().showSuccessNotification(ResManager.loadKDString("反签订成功。", "StrategicAgreementListPlugin_17", "pmgt-pmct-formplugin"));
                this.getView().updateView();
            }
        } else if("viewsignmessage".equals(operateKey)){
            ListSelectedRowCollection selectedRows = this.getSelectedRows().getBillListSelectedRowCollection();
            // Sign details need exactly one selected row. No selection and multiple selections
            // each get their own tip.
            if (selectedRows != null && selectedRows.size() > 0) {
                if (selectedRows.size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据查看签订信息。", "StrategicAgreementListPlugin_35", "pmgt-pmct-formplugin"));
                }else {
                    String billNo = selectedRows.get(0).getBillNo();
                    Object id = selectedRows.get(0).getPrimaryKeyValue();

                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_strategicagreement");
                    DynamicObject strategicAgreement = BusinessDataServiceHelper.loadSingle(id, dt);
                    String agreementState = strategicAgreement.getString("agreementstate");
                    // Agreements in draft, approval or pending states have no sign details to
                    // view.
                    if(agreementState.equals(AgreementStatusEnum.DRAFT.getValue()) || agreementState.equals(AgreementStatusEnum.APPROVAL.getValue())
                            || agreementState.equals(AgreementStatusEnum.PENDING.getValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("协议状态下不能查看签订信息。", "StrategicAgreementListPlugin_21", "pmgt-pmct-formplugin"));
                        return;
                    }

                    // The sign record is found by the agreement's billno. Its primary key becomes
                    // the page id, while pkId and agreementId carry the agreement's own id.
                    DynamicObject agreementSign = BusinessDataServiceHelper.loadSingle("pmct_agreementsign", "id", new QFilter[]{new QFilter("billno", "=", billNo)});

                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("pmct_agreementsign");
                    showParameter.setCustomParam("agreementId", id);
                    showParameter.setPkId(id);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setPageId(agreementSign.getPkValue().toString());
                    showParameter.setCaption(ResManager.loadKDString("签约信息", "StrategicAgreementListPlugin_15", "pmgt-pmct-formplugin"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(showParameter);
                }

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "StrategicAgreementListPlugin_20", "pmgt-pmct-formplugin"));
            }
        }

    }



}
