/*
 * Handles the custom operations of a contract list. Before an operation runs, it branches on the
 * operate key and opens a related page: the contract's rich-text body, a new bill flagged as from
 * a template, a kanban, or the status-change history. When the selection does not fit the
 * operation, it shows a message instead. After an operation, only a successful or result-less
 * "statuschange" goes on: it checks the contract's current status and any pending status-change
 * bills, then opens a modal status-change form. In both status-change paths the contract's pay
 * direction picks between the inbound and the ordinary status-change form.
 */
package kd.pmgt.pmct.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ContractTplListPlugin extends AbstractListPlugin {
    private static final String STATUSCHANGE = "statuschange";
    private static final String STATUSHISTORY = "statushistory";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key picks the branch below; a key that matches none of them passes through
        // with nothing done here.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        ListView listView = (ListView) this.getView();
        //查看合同正文：打开所选合同对应的富文本单据
        if (StringUtils.equals("viewconttext", operateKey)) {
            // Uses only the first selected row; an empty selection is refused first.
            if (listView.getSelectedRows().getBillListSelectedRowCollection().isEmpty()) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt("请选择行。", "ContractTplListPlugin_1",
                                "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            // Reads the first selected bill row again from the view; the emptiness check above
            // ensures it exists, and its primary key is cast to Long.
            ListSelectedRow contractRow = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
            Long contractPk = (Long) contractRow.getPrimaryKeyValue();
            //查询合同对应的富文本
            QFilter billIdFilter = new QFilter("billid", "=", contractPk);
            // Looks up the rich-text bill linked to the contract through its billid field,
            // selecting only its id; a null result means the contract has no body text, and the
            // branch stops with a tip.
            DynamicObject richText = QueryServiceHelper.queryOne("pmct_contrichtextbill",
                    "id", new QFilter[]{billIdFilter});
            if (richText == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前合同没有合同正文，请重新选择合同。", "ContractTplListPlugin_7",
                        "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            // The full contract is loaded under the list's own form id because its type and bill
            // status go into the parameters; contracttype is read without a null check, so the
            // contract is expected to carry a type.
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractPk, listView.getBillFormId());

            DynamicObject contractType = contract.getDynamicObject("contracttype");

            // The map names the rich-text form and carries its record id, plus the contract id,
            // type id, bill status and list form id, into the opened page.
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("fromkey", "list");
            paramMap.put("formId", "pmct_contrichtextbill");

            paramMap.put("pkId", richText.get("id").toString());
            paramMap.put("billid", contractPk);
            paramMap.put("contracttypeid", contractType.getPkValue());

            paramMap.put("billstatus", contract.getString("billstatus"));
            paramMap.put("billtypename", listView.getBillFormId());
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("createfromtemp", operateKey)) {
            // Opens an empty bill of the list's form id in a new main tab, with custom parameter
            // fromTemp set to the string "true" for the bill form to read.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(listView.getBillFormId());
            showParameter.setCustomParam("fromTemp", "true");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if ("showdataview".equals(operateKey)) {
            // Zero selected rows and several selected rows are refused with separate messages, so
            // only a single contract reaches the kanban.
            int rows = listView.getSelectedRows().getBillListSelectedRowCollection().size();
            if (rows < 1) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt("请选择行。", "ContractTplListPlugin_1",
                                "pmgt-pmct-formplugin", new Object[0]));
                return;
            } else if (rows > 1) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt("不支持同时查看多个合同，请选择一个合同进行查看。", "ContractTplListPlugin_8",
                                "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow row = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
            String billStatus = row.getBillStatus();
            // Rows whose bill status is anything but "C" are refused, and the operation is
            // cancelled.
            if (!"C".equals(billStatus)) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt("单据未审核，无法查看合同看板。", "ContractTplListPlugin_3",
                                "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object pk = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
            // The contract is loaded from pmct_contracttpl only to read its pay direction for the
            // kanban.
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(pk, "pmct_contracttpl");
            // The kanban receives these values through the nested customParams entry, with the
            // contract id passed as a string.
            Map<Object, Object> customMap = new HashMap<>();
            customMap.put("contractId", pk.toString());
            customMap.put("payDirection", contract.get("paydirection"));

            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmct_contractkanban");
            map.put("customParams", customMap);

            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);

        } else if ("statushistory".equals(operateKey)) {
            int rows = listView.getSelectedRows().getBillListSelectedRowCollection().size();
            // Exactly one row must be selected.
            if (rows != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一个合同。", "ContractTplListPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListSelectedRow row = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
            Long contractPk = (Long) row.getPrimaryKeyValue();
            // The history list is filtered on the contract field, so it shows only the change
            // bills of the selected contract.
            ListShowParameter parameter = new ListShowParameter();
            parameter.getListFilterParameter().getQFilters().add(new QFilter("contract", "=", contractPk));
            String payDirection = BusinessDataServiceHelper.loadSingle(contractPk, "pmct_contracttpl")
                    .getString("paydirection");
            // The pay direction is compared case-insensitively with the IN value; any other value,
            // null included, opens the pmct_statuschange list.
            if (StringUtils.equalsIgnoreCase(PayDirectionEnum.IN.getValue(), payDirection)) {
                parameter.setBillFormId("pmct_instatuschange");
            } else {
                parameter.setBillFormId("pmct_statuschange");
            }
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }

    }

    /**
     * A failed operation result stops here, while a null result is treated like a success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The whole selection is passed on, so the row-count check happens in
        // doChangeContractStatus.
        ListSelectedRowCollection selectedRows = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection();
        if ("statuschange".equals(operateKey)) {
            doChangeContractStatus(selectedRows);
        }
    }

    /**
     * 合同状态变更
     */
    private void doChangeContractStatus(ListSelectedRowCollection selectedRowCollection) {
        // Only a single selected contract is accepted; otherwise a tip is shown and no form opens.
        int rows = selectedRowCollection.size();
        if (rows != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一个合同。", "ContractTplListPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow row = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pmct_contracttpl");
        // contractstatus is read without a null check, and its number decides below whether a
        // change is allowed.
        DynamicObject contStatus = contract.getDynamicObject("contractstatus");
        // Contracts in draft, in audit or closed cannot change status; the tip fills the status's
        // name field into %s, so a closed contract's tip shows that status name.
        List<String> statusNums = Stream.of(ContractStatusEnum.INDRAFT.getValue(), ContractStatusEnum.INAUDIT.getValue(),
                ContractStatusEnum.CLOSED.getValue()).collect(Collectors.toList());
        if (statusNums.contains(contStatus.getString("number"))) {
            String tip = String.format(
                    ResManager.loadKDString("合同状态为%s，无法进行状态变更。", "ContractTplListPlugin_9", "pmgt-pmct-formplugin", new Object[0]),
                    contStatus.getString("name"));
            this.getView().showTipNotification(tip);
            return;
        }
        QFilter contFilter = new QFilter("contract", "=", contract.getPkValue());
        // Any status change of this contract not yet checked blocks a new one, so at most one is
        // pending at a time. The bill type searched follows the pay direction.
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
        String staChangeEntity = StringUtils.equals(contract.getString("paydirection"), PayDirectionEnum.IN.getValue())
                ? "pmct_instatuschange" : "pmct_statuschange";
        // Only the id field is loaded, because all that matters is whether any match exists.
        DynamicObject[] staChanges = BusinessDataServiceHelper.load(staChangeEntity, "id",
                new QFilter[]{contFilter, statusFilter});
        if (staChanges.length > 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("合同存在未审核的状态变更记录，请查看变更记录。", "ContractTplListPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        // These two ids become the custom parameters of the status-change bill, which opens as a
        // modal of fixed 1180 by 708 pixel size.
        Map<String, Object> map = new HashMap<>(16);
        map.put("contractId", contract.getPkValue());
        map.put("contstatusId", contStatus.getPkValue());
        StyleCss css = new StyleCss();
        css.setHeight("708px");
        css.setWidth("1180px");
        BillShowParameter parameter = new BillShowParameter();
        // Same pay-direction rule as the entity search above: IN opens pmct_instatuschange, and
        // anything else opens pmct_statuschange.
        if (StringUtils.equals(contract.getString("paydirection"), PayDirectionEnum.IN.getValue())) {
            parameter.setFormId("pmct_instatuschange");
        } else {
            parameter.setFormId("pmct_statuschange");
        }
        parameter.setCustomParams(map);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(parameter);
    }

}
