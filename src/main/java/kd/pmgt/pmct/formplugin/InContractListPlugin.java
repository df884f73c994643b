/*
 * Customizes the income contract list: it limits rows to contracts whose pay direction is IN and
 * routes list operations by operate key, first to checks before the operation runs and then to
 * form launches after it succeeds. Before an operation, single-selection rules can cancel unsign
 * and view-old-contract, and revise and revise-history open revision forms during that stage.
 * After success, sign and sign-info open a modal signing form. Its close callback, keyed by the
 * action id pmct_contsign, shows a success notice and refreshes the list when data comes back.
 * Several handlers load the contract and branch on the number of its status.
 */
package kd.pmgt.pmct.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

/**
 * 收款合同列表插件
 */
public class InContractListPlugin extends AbstractPmctListPlugin {
    /**
     * Property key of the contract's status reference. Handlers read its number to gate actions
     * and its name for messages, and pass the number on to the signing form.
     */
    private static final String CONTRACTSTATUS = "contractstatus";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added after the base filters, so every row shown is an income contract. The revision
        // forms opened below receive the same pay direction value as a custom parameter.
        e.getQFilters().add(new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Every handler gets the rows from the list view's bill selection, read at the moment the
        // operation fires.
        ListSelectedRowCollection selectedRows = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection();
        // Keys not listed pass through untouched. Unsign and view-old-contract are cancelled here
        // on a bad selection. Revise cancels on a blocked status, and both revise keys open their
        // forms during this before-stage.
        switch (operateKey) {
            case "revise":
                this.doContractRevise(args, selectedRows);
                break;
            case "revisehistory":
                this.doReviseHistory(args, selectedRows);
                break;
            case "dounsign":
                this.doContractUnsign(args, selectedRows);
                break;
            case "doviewoldcontract":
                this.beforeDoViewContract(args, selectedRows);
                break;
            default:
                break;
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // A null result counts as success, so only a result that is explicitly unsuccessful skips
        // the after-stage handling.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection selectedRows = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection();
        switch (operateKey) {
            case "dounsign":
                // Unsign opens no form; the refresh reloads the rows so the changed status shows.
                getView().invokeOperation("refresh");
                break;
            case "dosign":
                this.doContractSign(selectedRows);
                break;
            case "dosigninfo":
                this.doSignInfo(selectedRows);
                break;
            case "doviewoldcontract":
                this.doViewContract(selectedRows);
                break;
            default:
                break;
        }

    }

    /**
     * Cancels unsign unless exactly one row is selected. For example, zero or two rows both show
     * the tip and stop the operation.
     */
    private void doContractUnsign(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单个合同。", "InContractListPlugin_1", "pmgt-pmct-formplugin"));
            args.setCancel(true);
        }
    }


    /**
     * Opens the revision list for one contract in a new main tab and passes the contract id and IN
     * pay direction as custom parameters.
     */
    private void doReviseHistory(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() != 1) {
            getView().showErrorNotification(ResManager.loadKDStringExt("请选择单个合同进行修订操作。", "InContractListPlugin_3", "pmgt-pmct-formplugin"));
            return;
        }
        // The row is read again from the view rather than from the parameter. Both come from the
        // same bill selection, which holds exactly one entry at this point.
        ListSelectedRow row = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
        // The cast requires the list's primary key value to be a Long.
        Long contId = (Long) row.getPrimaryKeyValue();
        Map<String, Object> param1 = new HashMap<>();
        param1.put("contractId", contId);
        param1.put("paydirection", PayDirectionEnum.IN.getValue());
        ListShowParameter listShow = new ListShowParameter();
        listShow.setBillFormId("pmct_contractrevision");
        listShow.setCustomParams(param1);
        listShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(listShow);
    }


    /**
     * Decides what revise does for one contract. Blocked statuses cancel, and pending claims,
     * change bills or supplementary agreements stop it with a tip. An unaudited revision is
     * reopened, and only when none of these apply is a new revision created.
     */
    private void doContractRevise(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() != 1) {
            getView().showErrorNotification(ResManager.loadKDStringExt("请选择单个合同进行修订操作。", "InContractListPlugin_3", "pmgt-pmct-formplugin"));
            return;
        }
        ListSelectedRow row = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
        Long contId = (Long) row.getPrimaryKeyValue();

        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contId, "pmct_incontract");
        String contStatus = contract.getDynamicObject(CONTRACTSTATUS).getString("number");
        String contStatusName = contract.getDynamicObject(CONTRACTSTATUS).getString("name");
        // Draft, in-audit, approved and closed contracts cannot be revised. The status name, not
        // its number, fills the message, which is shown with a duration of 3000.
        if (StringUtils.equals(contStatus, ContractStatusEnum.INDRAFT.getValue())
                || StringUtils.equals(contStatus, ContractStatusEnum.INAUDIT.getValue())
                || StringUtils.equals(contStatus, ContractStatusEnum.APPROVED.getValue())
                || StringUtils.equals(contStatus, ContractStatusEnum.CLOSED.getValue())) {
            getView().showTipNotification(String.format(ResManager.loadKDString("合同状态为%s，不能进行修订。", "InContractListPlugin_4", "pmgt-pmct-formplugin"), contStatusName), 3000);
            args.setCancel(true);
            return;
        }
        //查询是否存在未审核的索赔单、修订单、变更单、补充协议
        QFilter contractIdFilter = new QFilter("contract", "=", contId);
        // Shared filters: any bill status other than Checked counts as pending, and each query is
        // limited to this contract's id.
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.Checked.toString());
        // Applied to the claim query alone, so a claim blocks revision only when it is flagged as
        // needing settlement.
        QFilter isNeedSettleFilter = new QFilter("isneedsettle", "=", Boolean.TRUE);
        // Each query loads only the id field, because the code uses only the array lengths and,
        // for revisions, the first primary key.
        DynamicObject[] inClaims = BusinessDataServiceHelper.load("pmct_inclaimbill", "id", new QFilter[]{
                statusFilter, isNeedSettleFilter, contractIdFilter
        });
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", "id", new QFilter[]{
                statusFilter, contractIdFilter
        });
        DynamicObject[] inContractRevisions = BusinessDataServiceHelper.load("pmct_incontractrevision", "id", new QFilter[]{
                statusFilter, contractIdFilter
        });
        DynamicObject[] inContractAddAgrceements = BusinessDataServiceHelper.load("pmct_inaddagreement", "id", new QFilter[]{
                statusFilter, contractIdFilter
        });
        // The order of these checks sets precedence: a pending claim beats an open revision, which
        // beats pending change bills and supplementary agreements. For example, a contract with
        // both a pending claim and an unaudited revision gets only the claim tip.
        if (inClaims.length > 0) {
            getView().showTipNotification(ResManager.loadKDString("该合同无法新增修订单，因为该合同存在未审核的索赔单，请待索赔完成之后再进行处理。", "InContractListPlugin_10", "pmgt-pmct-formplugin"));
            return;
        }
        if (contractRevisions.length > 0) {
            Map<String, Object> param = new HashMap<>(16);
            //打开已存在的未审核修订单
            param.put("contractId", contId);
            param.put("paydirection", PayDirectionEnum.IN.getValue());
            // If several unaudited revisions exist, the first one returned is opened in a new tab
            // instead of a new bill being created.
            DynamicObject contractRevision = contractRevisions[0];
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(contractRevision.getPkValue());
            billShowParameter.setFormId("pmct_contractrevision");
            billShowParameter.setCustomParams(param);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
            return;
        }
        if (inContractRevisions.length > 0) {
            getView().showTipNotification(ResManager.loadKDString("该合同无法新增修订单，因为该合同存在未审核的变更单，请待变更完成之后再进行处理。", "InContractListPlugin_11", "pmgt-pmct-formplugin"));
            return;
        }
        if (inContractAddAgrceements.length > 0) {
            getView().showTipNotification(ResManager.loadKDString("该合同无法新增修订单，因为该合同存在未审核的补充协议，请待补充协议完成之后再进行处理。", "InContractListPlugin_14", "pmgt-pmct-formplugin"));
            return;
        }

        // No blocking documents remain, so a new revision bill opens in add-new mode, carrying the
        // contract id and IN direction.
        Map<String, Object> param = new HashMap<>();
        param.put("contractId", contId);
        param.put("paydirection", PayDirectionEnum.IN.getValue());
        BillShowParameter showbill = new BillShowParameter();
        showbill.setFormId("pmct_contractrevision");
        showbill.setCustomParams(param);
        showbill.setStatus(OperationStatus.ADDNEW);
        showbill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showbill);
    }

    /**
     * 合同签订
     *
     * @param selectedRowCollection 选中行集合
     */
    private void doContractSign(ListSelectedRowCollection selectedRowCollection) {
        // Sign runs this check after the operation has already succeeded, so a wrong selection
        // only stops the form from opening.
        if (selectedRowCollection.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单个合同。", "InContractListPlugin_1", "pmgt-pmct-formplugin"), Integer.valueOf(3000));
            return;
        }
        Map<String, Object> map = new HashMap<>();
        Object id = selectedRowCollection.get(0).getPrimaryKeyValue();
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(id, "pmct_incontract");
        String contStatus = contract.getDynamicObject(CONTRACTSTATUS).getString("number");
        // Only an approved contract can be signed. Any other status number shows the tip and opens
        // nothing.
        if (!StringUtils.equals(contStatus, ContractStatusEnum.APPROVED.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("合同状态为“已批准”时才能执行此操作。", "InContractListPlugin_8", "pmgt-pmct-formplugin"), 3000);
            return;
        }


        // This map is the only input to createFormShowParameter below. It names the pmct_contsign
        // form and carries the contract id, status number and multi-contract flag, and it gains
        // pkId when a sign record exists.
        map.put("contractId", id);
        map.put("formId", "pmct_contsign");
        map.put(CONTRACTSTATUS, contStatus);
        map.put("ismulticontract", contract.get("ismulticontract"));
        FormShowParameter showParameter = new FormShowParameter();
        QFilter contFilter = new QFilter("contract", "=", id);
        // Only the signing fields and the contract link are loaded; the query matches sign records
        // by contract id.
        String selectedProperties = "partaperson, partaphone, "
                + "partbperson, partbphone, partotherperson, partotherphone, "
                + "signdate, signaddress, signaddressdetail, contract";
        // 查询合同签约信息
        DynamicObject[] contractSigns = BusinessDataServiceHelper.load("pmct_contsign", selectedProperties,
                new QFilter[]{contFilter});
        // Exactly one existing sign record opens for editing, with its id and sign date added to
        // the map. No record opens a blank form in add-new mode.
        if (contractSigns != null && contractSigns.length == 1) {
            DynamicObject contractSign = contractSigns[0];
            map.put("pkId", contractSign.getPkValue().toString());
            map.put("signdate", contractSign.getDate("signdate"));
            showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setStatus(OperationStatus.EDIT);
        } else if (contractSigns == null || contractSigns.length == 0) {
            showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        // The callback id pmct_contsign is what closedCallBack matches to report success and
        // refresh.
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_contsign"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 查看签订信息
     *
     * @param selectedRowCollection 选中行集合
     */
    private void doSignInfo(ListSelectedRowCollection selectedRowCollection) {
        // The same single-row rule as signing, again checked only after the operation succeeded.
        if (selectedRowCollection.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单个合同。", "InContractListPlugin_1", "pmgt-pmct-formplugin"), Integer.valueOf(3000));
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // Here the id is kept as a string: the contract is loaded by that string, and the sign
        // query parses it back to a long.
        String id = selectedRowCollection.get(0).getPrimaryKeyValue().toString();
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(id, "pmct_incontract");
        String contStatus = contract.getDynamicObject(CONTRACTSTATUS).getString("number");
        // Draft, in-audit and approved statuses are refused. Unlike revise, a closed contract
        // passes this check.
        if (StringUtils.equals(contStatus, ContractStatusEnum.INDRAFT.getValue())
                || StringUtils.equals(contStatus, ContractStatusEnum.INAUDIT.getValue())
                || StringUtils.equals(contStatus, ContractStatusEnum.APPROVED.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("当前合同状态下不能查看签订信息。", "InContractListPlugin_6", "pmgt-pmct-formplugin"), 3000);
            return;
        }
        map.put("contractId", id);
        map.put("formId", "pmct_contsign");
        map.put(CONTRACTSTATUS, contStatus);
        map.put("ismulticontract", contract.get("ismulticontract"));
        FormShowParameter showParameter = new FormShowParameter();
        QFilter contFilter = new QFilter("contract", "=", Long.parseLong(id));
        String selectedProperties = "partaperson, partaphone, "
                + "partbperson, partbphone, partotherperson, partotherphone, "
                + "signdate, signaddress, signaddressdetail, contract";
        // 查询合同签约信息
        DynamicObject[] contractSigns = BusinessDataServiceHelper.load("pmct_contsign", selectedProperties,
                new QFilter[]{contFilter});
        // One sign record opens read-only, and no record opens in add-new mode. Both branches take
        // the sign date from the contract itself, not from the sign record as signing does.
        if (contractSigns != null && contractSigns.length == 1) {
            DynamicObject contractSign = contractSigns[0];
            map.put("pkId", contractSign.getPkValue().toString());
            showParameter = FormShowParameter.createFormShowParameter(map);
            Object signDate = contract.get("signdate");
            showParameter.setCustomParam("signdate", signDate);
            showParameter.setStatus(OperationStatus.VIEW);
        } else if (contractSigns == null || contractSigns.length == 0) {
            showParameter = FormShowParameter.createFormShowParameter(map);
            Object signDate = contract.get("signdate");
            showParameter.setCustomParam("signdate", signDate);
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        // The same callback id as signing, so closing this form with returned data also shows the
        // success notice and refreshes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_contsign"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object data = closedCallBackEvent.getReturnData();
        // Only closes of the signing form that return data count. Closing it with no return data,
        // or closing the contract view opened below, does nothing beyond the base handling.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "pmct_contsign") && data != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("签订成功。", "InContractListPlugin_7", "pmgt-pmct-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Opens the selected income contract read-only in a new main tab, with a viewStyle custom
     * parameter for the target form. It reads the first selected row; the before-stage check for
     * this key cancels any selection other than one row.
     */
    private void doViewContract(ListSelectedRowCollection selectedRowCollection) {
        String id = selectedRowCollection.get(0).getPrimaryKeyValue().toString();
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(id, "pmct_incontract");
        Map<String, Object> param = new HashMap<>();
        // The key comes from the loaded contract, so pkId is the stored primary key in string
        // form.
        param.put("pkId", contract.getPkValue().toString());
        param.put("formId", "pmct_incontract");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("viewStyle", "oldContrct");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_incontract"));
        this.getView().showForm(showParameter);
    }

    /**
     * Runs before view-old-contract and cancels it unless exactly one row is selected. This way
     * the after-stage handler always finds a row at index zero.
     */
    private void beforeDoViewContract(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRowCollection) {
        if (selectedRowCollection.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "InContractListPlugin_15", "pmgt-pmct-formplugin"), 3000);
            args.setCancel(true);
        }
    }
}
