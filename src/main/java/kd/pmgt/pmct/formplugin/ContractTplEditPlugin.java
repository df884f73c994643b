/*
 * Drives the contract bill editor by reacting to field changes, operations, F7 pickers and popup
 * closures on one shared data model. Tax-inclusive, tax-exclusive, tax and base-currency amounts
 * are recomputed from one another whenever an amount, the tax rate or the exchange rate changes.
 * Choosing a project fills the accounting org and drops a referenced contract tied to a different
 * project, and three F7 pickers get extra filters before they open. Clicking a party-person field
 * opens a user list whose close callback writes back the chosen name and phone. The sign and
 * sign-info operations open the contract sign form modally, and closing that form refreshes the
 * bill.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Acts as the click listener for the three party-person text fields and as the F7 listener for
 * three basedata fields, and registerListener wires both up.
 */
public class ContractTplEditPlugin extends AbstractPmctBillPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Each of these three keys serves as a control key, as a model field name and as the prefix of
     * the close-callback id built in click and matched in closedCallBack.
     */
    public static final String PARTAPERSON = "partaperson";
    public static final String PARTBPERSON = "partbperson";
    public static final String PARTOTHERPERSON = "partotherperson";
    /**
     * Written into multipaytype whenever multi-party settlement is switched off.
     */
    public static final String UNIFIED_PAY = "unifiedpay";
    private static final String RISKENTRY = "riskentry";
    private static final String DELCOMP2 = "delcomp2";
    private static final String RISKITEM = "riskitem";
    private static final String RISK_PANEL = "risk_panel";
    /**
     * The confirm dialog opened in beforeDoOperation carries this id, and confirmCallBack uses it
     * to tell that dialog apart from others.
     */
    private static final String CALLBACKDELETERISKENTRY = "deleteriskentry";
    /**
     * These three operation keys are matched case-insensitively in afterDoOperation.
     */
    private static final String OP_DOUNSIGN = "dounsign";
    private static final String OP_DOSIGN = "dosign";
    private static final String OP_DOSIGNINFO = "dosigninfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click casts its event source to TextEdit, so only text-edit controls may be registered
        // here.
        this.addClickListeners(new String[]{PARTAPERSON, PARTBPERSON, PARTOTHERPERSON});

        BasedataEdit multiSettlePro = this.getView().getControl("multisettlepro");
        multiSettlePro.addBeforeF7SelectListener(this);

        BasedataEdit accountOrg = this.getView().getControl("fiaccountorg");
        accountOrg.addBeforeF7SelectListener(this);

        BasedataEdit otherPart = this.getView().getControl("otherpart");
        otherPart.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The flag is false for a bill that was not loaded from the database, so the default below
        // is applied to new bills only and never overwrites a saved value.
        boolean ifExist = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        // 新单据取组织的计税变更标准参数
        if (!ifExist) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                // The parameter is read per business org, so a new bill with no org yet gets no
                // default.
                Object changeStandard = SystemParamHelper.getSystemParameter("taxchangestandard", "pmct", org.getLong("id"));
                this.getModel().setValue("changestandard", changeStandard);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The risk panel is shown only when the risk entry already has rows, which matches the
        // state that loadriskitem and the delete confirmation leave behind.
        int rowCount = this.getModel().getEntryRowCount(RISKENTRY);
        this.getView().setVisible(rowCount > 0, new String[]{RISK_PANEL});
        boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
        FieldEdit taxRate = getControl("taxrate");
        // The header tax rate is mandatory only in single-rate mode, because the amount handlers
        // below recompute from it only in that mode.
        taxRate.setMustInput(!isMultiRate);
        FieldEdit signdate = getControl("signdate");
        // Sign date starts out mandatory exactly when auditassign is set, and propertyChanged
        // keeps the two in step afterwards.
        signdate.setMustInput(this.getModel().getDataEntity().getBoolean("auditassign"));
        DynamicObject contType = ((DynamicObject) this.getModel().getValue("contracttype"));
        // A missing contract type only raises a tip and does not block the form.
        if (contType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5408\u540c\u7c7b\u578b\u3002", "ContractTplEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "deleteriskentrycomp":
                // Nothing is deleted here; the rows are removed in confirmCallBack, and only after
                // the user answers Yes.
                ConfirmCallBackListener riskCallback = new ConfirmCallBackListener(CALLBACKDELETERISKENTRY, this);
                this.getView().showConfirm(ResManager.loadKDString("\u5c06\u5220\u9664\u5408\u540c\u98ce\u9669\u9879\u7684\u6570\u636e\uff0c\u662f\u5426\u786e\u8ba4\u5220\u9664\uff1f", "ContractTplEditPlugin_6", "pmgt-pmct-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Delete, riskCallback);
                break;
            case "loadriskitem":
                // Reveals the risk panel together with its delete button and hides the load entry,
                // which is the reverse of what a confirmed delete does.
                this.getView().setVisible(Boolean.TRUE, new String[]{RISK_PANEL, DELCOMP2});
                this.getView().setVisible(Boolean.FALSE, new String[]{RISKITEM});
                break;
            case "showdataview":
                // The contract board opens only when billstatus equals "C"; otherwise the
                // operation is cancelled and no form is shown.
                if (!"C".equals(this.getModel().getValue("billstatus"))) {
                    this.getView().showMessage(ResManager.loadKDStringExt("\u5355\u636e\u672a\u5ba1\u6838\uff0c\u65e0\u6cd5\u67e5\u770b\u5408\u540c\u770b\u677f\u3002", "ContractTplEditPlugin_1", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The board form receives the contract primary key and its pay direction as custom
                // parameters.
                Map<Object, Object> customMap = new HashMap<>();
                customMap.put("contractId", this.getModel().getDataEntity().getPkValue());
                customMap.put("payDirection", this.getModel().getDataEntity().get("paydirection"));

                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmct_contractkanban");
                map.put("customParams", customMap);

                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            default:
                break;
            // 无需处理
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // After the project operation, a referenced contract whose project differs from the header
        // project is cleared. A referenced contract with no project of its own is kept here,
        // unlike in propertyChanged.
        if (key.equalsIgnoreCase("project")) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project == null) {
                return;
            }
            DynamicObject refContract = (DynamicObject) this.getModel().getValue("refcontract");
            if (refContract == null) {
                return;
            }
            String refContractPro = Optional.ofNullable(refContract.getDynamicObject("project"))
                    .map(DataEntityBase::getPkValue)
                    .map(Object::toString)
                    .orElse(null);
            if (refContractPro != null && !project.getPkValue().toString().equals(refContractPro)) {
                this.getModel().setValue("refcontract", null);
            }
        } else if (key.equalsIgnoreCase("audit")) {
            // Reloads the bill so that values changed on the server by the audit become visible.
            this.getView().invokeOperation("refresh");
        } else if (key.equalsIgnoreCase(OP_DOSIGN)) {
            this.doContractSign();
        } else if (key.equalsIgnoreCase(OP_DOUNSIGN)) {
            this.getView().invokeOperation("refresh");
        } else if (key.equalsIgnoreCase(OP_DOSIGNINFO)) {
            this.doSignInfo();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Both the callback id and a Yes result are required, so Cancel, or any other dialog,
        // leaves the risk rows untouched.
        if (messageBoxClosedEvent.getCallBackId().equals(CALLBACKDELETERISKENTRY)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Removes every risk row and then restores the visibility that loadriskitem had
            // changed.
            this.getModel().deleteEntryData("riskentry");
            this.getView().setVisible(Boolean.FALSE, new String[]{RISK_PANEL});
            this.getView().setVisible(Boolean.TRUE, new String[]{RISKITEM});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read; for entry fields such as multisettlepro, its
        // row index identifies the row to revert.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch (name) {
            case "project":
                if (newValue != null) {
                    DynamicObject project = (DynamicObject) newValue;
                    // Takes the accounting org from an audited project approval. When that lookup
                    // yields 0, it falls back to the last org in the current org's parent chain.
                    long orgId = this.getAccountOrgByProjct(project.getLong("id"));
                    if (orgId == 0L) {
                        orgId = getAccountOrg();
                    }
                    this.getModel().setValue("fiaccountorg", orgId);
                    DynamicObject refContract = (DynamicObject) this.getModel().getValue("refcontract");
                    if (refContract != null) {
                        DynamicObject contractProject = refContract.getDynamicObject("project");
                        // Project ids are compared, so a referenced contract is cleared both when
                        // it has no project and when its project is a different one.
                        if (contractProject == null || contractProject.getLong("id") != project.getLong("id")) {
                            this.getModel().setValue("refcontract", null);
                        }
                    }
                }
                break;
            case "auditassign":
                FieldEdit signdate = getControl("signdate");
                // Boolean.TRUE.equals treats a null new value as false, so the sign date is no
                // longer mandatory.
                signdate.setMustInput(Boolean.TRUE.equals(newValue));
                break;
            case "originaloftaxamount":
                originalOfTaxAmountChanged(newValue);
                break;
            case "originalamount":
                originalAmountChanged(newValue);
                break;
            case "taxrate":
                taxRateChange();
                break;
            case "multipartsettlement":
                multiPartSettlementChange(newValue);
                break;
            case "exchangerate":
                exchangerRateChange();
                break;
            case "multisettlepro":
                DynamicObject newProject = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newProject != null) {
                    // Loads only the status of the chosen project, then the project-status record
                    // whose number is the financial-close value, and compares their primary keys.
                    DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", "prostatus", new QFilter[]{new QFilter("id", "=", newProject.getPkValue())});
                    QFilter proStatusFilter = new QFilter("number", "=", ProjectStatusEnum.FINANCIAL_CLOSE.getValue());
                    DynamicObject proPassStatus = BusinessDataServiceHelper.loadSingle("bd_projectstatus", "id", new QFilter[]{proStatusFilter});
                    if (project != null && project.getDynamicObject("prostatus") != null && project.getDynamicObject("prostatus").getPkValue().equals(proPassStatus.getPkValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u9879\u76ee\u5df2\u8d22\u52a1\u5173\u95ed\uff0c\u4e0d\u5141\u8bb8\u53d1\u751f\u6b64\u4e1a\u52a1\u3002", "ContractTplEditPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
                        // Writing the old value back fires this handler again for the same row; a
                        // null old value skips the check, and a previous project is checked again.
                        this.getModel().setValue("multisettlepro", e.getChangeSet()[0].getOldValue(), rowIndex);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    protected void exchangerRateChange() {
        // 计算本位金额
        changeMultiCurrencyAmount();
    }

    /**
     * Runs only when ismulticurrency is set, and multiplies each of the three original-currency
     * amounts by the exchange rate with no rounding. For example, 113, 13 and 100 at a rate of 7
     * give 791, 91 and 700.
     */
    protected void changeMultiCurrencyAmount() {
        Boolean isMultiCurrency = (Boolean) this.getModel().getValue("ismulticurrency");
        if (isMultiCurrency) {
            BigDecimal originalOfTaxAmount = (BigDecimal) this.getModel().getValue("originaloftaxamount");
            BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount");
            BigDecimal originalAmount = (BigDecimal) this.getModel().getValue("originalamount");
            BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
            this.getModel().setValue("signamount", originalOfTaxAmount.multiply(exchangeRate));
            this.getModel().setValue("stdtaxamount", taxAmount.multiply(exchangeRate));
            this.getModel().setValue("stdoriginalamount", originalAmount.multiply(exchangeRate));
        }
    }

    private void multiPartSettlementChange(Object newValue) {
        Boolean multiPartSettle = (Boolean) newValue;
        // Switching multi-party settlement on seeds one scope row with the header project, or with
        // the header org when there is no project. Each switch-on adds a new row.
        if (multiPartSettle) {
            // 多方结算
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project != null) {
                int row = this.getModel().createNewEntryRow("contproscope");
                this.getModel().setValue("multisettlepro", project, row);
            } else {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                int row = this.getModel().createNewEntryRow("contorgscope");
                this.getModel().setValue("multisettleorg", org, row);
            }
        } else {
            // Switching it off empties both scope entries and resets the pay type to unified.
            this.getModel().deleteEntryData("contorgscope");
            this.getModel().deleteEntryData("contproscope");
            this.getModel().setValue("multipaytype", UNIFIED_PAY);
        }
    }

    /**
     * Recomputes the exclusive amount and the tax from the inclusive amount, but only when the
     * bill is neither multi-rate nor isonlist. An inclusive amount of 113 at rate 13 gives 113 /
     * 1.13 = 100.0000000000 and a tax of 13.0000000000.
     */
    public void taxRateChange() {
        IDataModel model = this.getModel();
        Boolean isMultiRate = (Boolean) model.getValue("ismultirate");
        Boolean isOnList = (Boolean) model.getValue("isonlist");
        if (!isMultiRate && !isOnList) {
            BigDecimal originalOfTaxAmount = (BigDecimal) model.getValue("originaloftaxamount");
            DynamicObject taxRateObject = (DynamicObject) model.getValue("taxrate");
            // With no tax rate chosen, the rate is treated as zero, so the exclusive amount equals
            // the inclusive one.
            BigDecimal taxRate = taxRateObject == null ? BigDecimal.ZERO : taxRateObject.getBigDecimal("taxrate");
            // The rate is stored as a percentage, so 13 becomes 0.13.
            BigDecimal rate = taxRate.divide(BigDecimal.valueOf(100));
            // Divides to scale 10 with rounding mode 4 (ROUND_HALF_UP). For example, 100 at 6%
            // gives 94.3396226415, and the tax is the remainder, 5.6603773585.
            BigDecimal originalAmount = originalOfTaxAmount.divide(BigDecimal.ONE.add(rate), 10, 4);
            BigDecimal taxAmount = originalOfTaxAmount.subtract(originalAmount);
            // The two writes are made in init mode so that they do not fire propertyChanged again
            // and loop between the amount handlers. This is why both fields are refreshed by hand
            // afterwards.
            model.beginInit();
            model.setValue("originalamount", originalAmount);
            model.setValue("taxamount", taxAmount);
            model.endInit();
            this.getView().updateView("originalamount");
            this.getView().updateView("taxamount");
            // Base-currency amounts are refreshed last, once all three original amounts are
            // consistent.
            this.changeMultiCurrencyAmount();
        }
    }

    /**
     * Uses the same formula as taxRateChange, but it takes the freshly entered inclusive amount
     * and checks only ismultirate, not isonlist.
     */
    public void originalOfTaxAmountChanged(Object newValue) {
        IDataModel model = this.getModel();
        Boolean isMultiRate = (Boolean) model.getValue("ismultirate");
        if (!isMultiRate) {
            BigDecimal originalOfTaxAmount = (BigDecimal) newValue;
            DynamicObject taxRateObject = (DynamicObject) model.getValue("taxrate");
            BigDecimal taxRate = taxRateObject == null ? BigDecimal.ZERO : taxRateObject.getBigDecimal("taxrate");
            BigDecimal rate = taxRate.divide(BigDecimal.valueOf(100));
            BigDecimal originalAmount = originalOfTaxAmount.divide(BigDecimal.ONE.add(rate), 10, 4);
            BigDecimal taxAmount = originalOfTaxAmount.subtract(originalAmount);
            model.beginInit();
            model.setValue("originalamount", originalAmount);
            model.setValue("taxamount", taxAmount);
            model.endInit();
            this.getView().updateView("originalamount");
            this.getView().updateView("taxamount");
            this.changeMultiCurrencyAmount();
        }
    }

    /**
     * Works the other way round: inclusive equals exclusive times (1 + rate), with no rounding. An
     * exclusive amount of 100 at 13 gives 113.00, and the tax, 13.00, is the difference.
     */
    public void originalAmountChanged(Object newValue) {
        IDataModel model = this.getModel();
        Boolean isMultiRate = (Boolean) model.getValue("ismultirate");
        if (!isMultiRate) {
            BigDecimal originalAmount = (BigDecimal) newValue;
            DynamicObject taxRateObject = (DynamicObject) model.getValue("taxrate");
            BigDecimal taxRate = taxRateObject == null ? BigDecimal.ZERO : taxRateObject.getBigDecimal("taxrate");
            BigDecimal rate = taxRate.divide(BigDecimal.valueOf(100));
            BigDecimal originalOfTaxAmount = originalAmount.multiply(BigDecimal.ONE.add(rate));
            BigDecimal taxAmount = originalOfTaxAmount.subtract(originalAmount);
            model.beginInit();
            model.setValue("originaloftaxamount", originalOfTaxAmount);
            model.setValue("taxamount", taxAmount);
            model.endInit();
            this.getView().updateView("originaloftaxamount");
            this.getView().updateView("taxamount");
            this.changeMultiCurrencyAmount();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        TextEdit textEdit = (TextEdit) evt.getSource();
        String personProp = textEdit.getKey();
        // 显示用户列表
        ListShowParameter para = ShowFormHelper.createShowListForm("bos_user", false);
        para.setCustomParam("person", personProp);
        para.setShowQuickFilter(true);
        para.setF7Style(3);

        List<QFilter> qFilters = para.getListFilterParameter().getQFilters();
        // The user list is narrowed by the current user's org range for the header project, using
        // id 0 when there is no project. A null range adds no restriction.
        long currUserId = RequestContext.get().getCurrUserId();

        // 获取项目
        long projectId = 0L;
        Object projectObj = this.getModel().getValue("project");
        if (projectObj != null) {
            DynamicObject project = (DynamicObject) projectObj;
            projectId = Long.parseLong(project.getPkValue().toString());
        }

        QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, projectId);
        if (qFilter != null) {
            qFilters.add(qFilter);
        }

        // The callback id is the field key plus "_callback", for example "partbperson_callback",
        // which closedCallBack matches to decide which name and phone pair to fill.
        CloseCallBack closeCallBack = new CloseCallBack(this, String.format("%s_callback", personProp));
        para.setCloseCallBack(closeCallBack);

        this.getView().showForm(para);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object data = closedCallBackEvent.getReturnData();
        // A popup closed without returning data changes nothing, and that includes the sign form,
        // which then shows no success tip.
        if (data == null) {
            return;
        }
        if (data instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) data;
            if (returnData.isEmpty()) {
                return;
            }
            // Only the first selected user is used, and it is reloaded so that its phone can be
            // read.
            ListSelectedRow row = returnData.get(0);
            DynamicObject user = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bos_user");
            Object phone = user.get("phone");
            if (StringUtils.equals(actionId, String.format("%s_callback", PARTAPERSON))) {
                // The person field receives the row's display name as text, not a user reference.
                this.getModel().setValue(PARTAPERSON, row.getName());
                this.getModel().setValue("partaphone", phone);
            } else if (StringUtils.equals(actionId, String.format("%s_callback", PARTBPERSON))) {
                this.getModel().setValue(PARTBPERSON, row.getName());
                this.getModel().setValue("partbphone", phone);
            } else if (StringUtils.equals(actionId, String.format("%s_callback", PARTOTHERPERSON))) {
                this.getModel().setValue(PARTOTHERPERSON, row.getName());
                this.getModel().setValue("partotherphone", phone);
            }
        } else {
            // 签订页面关闭后的结果
            if (StringUtils.equals(actionId, "pmct_contsign")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u7b7e\u8ba2\u6210\u529f\u3002", "ContractTplEditPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Looks up audited project approvals for the project and returns the accounting org id of the
     * first one loaded. It returns 0 when there is no approval or the approval has no accounting
     * org.
     */
    protected long getAccountOrgByProjct(long projectId) {
        QFilter approvalFilter = new QFilter("pro", "=", projectId);
        approvalFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval",
                "accountorg",
                new QFilter[]{approvalFilter});
        if (projectApprovals != null && projectApprovals.length > 0) {
            DynamicObject accountOrg = projectApprovals[0].getDynamicObject("accountorg");
            return accountOrg == null ? 0L : accountOrg.getLong("id");
        }
        return 0L;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "multisettlepro":
                this.beforeMultiSettleProSelect(e);
                break;
            case "fiaccountorg":
                this.beforeOpenAccountOrg(e);
                break;
            case "otherpart":
                this.beforeOpenOtherPart(e);
                break;
            default:
                break;

        }

    }

    /**
     * Cancels the picker with a tip when no business org is set. Parties already on the bill are
     * excluded from the list and also passed as preselected rows.
     */
    private void beforeOpenOtherPart(BeforeF7SelectEvent e) {
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        DynamicObjectCollection otherParts = this.getModel().getEntryEntity("otherpart");
        Object org = this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u7ec4\u7ec7\u3002", "ContractTplEditPlugin_7", "pmgt-pmct-formplugin", new Object[0]));
            e.setCancel(true);
        }
        if (otherParts != null && otherParts.size() > 0) {
            List<Long> selectParts = otherParts.stream()
                    .map((o) -> Long.parseLong(o.get("fbasedataid_id").toString()))
                    .collect(Collectors.toList());

            QFilter qFilter = new QFilter("id", "not in", selectParts);
            qFilters.add(qFilter);
            param.setSelectedRows(selectParts.toArray());
        }
    }

    private void beforeOpenAccountOrg(BeforeF7SelectEvent e) {
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        // Gathers the orgs where the current user holds the given permission item for this app and
        // entity; the returned list is read for its size directly.
        List<Long> hashPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
        if (hashPermOrgUnits.size() == 0) {
            // With no permitted org, an id = 0 filter is added in place of an id list.
            qFilters.add(new QFilter("id", "=", 0L));
        } else {
            String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
            // Expands the permitted orgs to their sub-org units under the pattern taken from the
            // org-separation parameter. The org list then offered is those units plus their
            // parents.
            List<Long> accountOrgs = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, hashPermOrgUnits, "10");
            if (accountOrgs.size() == 0) {
                qFilters.add(new QFilter("id", "=", 0L));
            } else {
                List<Long> allOrgIds = OrgTreeUtils.getParentByOrgIds(accountOrgs, "10");
                if (allOrgIds.size() > 0) {
                    qFilters.add(new QFilter("id", "in", allOrgIds));
                    // The filter-driven F7 click is switched on only when a non-empty id list was
                    // added.
                    param.setF7ClickByFilter(true);
                }
            }
        }
    }

    /**
     * Excludes every project already chosen in a settlement-scope row, so a project cannot appear
     * twice. With no rows, the not-in list is empty.
     */
    private void beforeMultiSettleProSelect(BeforeF7SelectEvent e) {
        List<Object> proList = new ArrayList<>(10);

        DynamicObjectCollection contProScope = this.getModel().getEntryEntity("contproscope");
        for (DynamicObject dynamicObject : contProScope) {
            DynamicObject pro = dynamicObject.getDynamicObject("multisettlepro");
            if (pro != null) {
                proList.add(pro.getPkValue());
            }
        }

        QFilter filter = new QFilter("id", "not in", proList);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().add(filter);


    }

    /**
     * Returns the last id in the current org's parent list, for example 1 from [5, 3, 1], or 0
     * when the list is empty.
     */
    private long getAccountOrg() {
        long currentOrgId = RequestContext.get().getOrgId();
        List<Long> allOrgIds = OrgTreeUtils.getParentByOrgIds(Collections.singletonList(currentOrgId), "10");
        if (!allOrgIds.isEmpty()) {
            return allOrgIds.get(allOrgIds.size() - 1);
        }
        return 0L;
    }

    private void doContractSign() {
        Object id = this.getModel().getDataEntity().getPkValue();
        Map<String, Object> map = new HashMap<>();
        DynamicObject contract = this.getModel().getDataEntity();
        // The contract status is read by its number; signing is allowed only when it equals the
        // approved value, and anything else shows a tip and opens nothing.
        String contStatus = contract.getDynamicObject("contractstatus").getString("number");
        if (!StringUtils.equals(contStatus, ContractStatusEnum.APPROVED.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5408\u540c\u72b6\u6001\u4e3a\u201c\u5df2\u6279\u51c6\u201d\u65f6\u624d\u80fd\u6267\u884c\u6b64\u64cd\u4f5c\u3002", "ContractTplEditPlugin_9", "pmgt-pmct-formplugin", new Object[0]), 3000);
            return;
        }
        map.put("contractId", id);
        map.put("formId", "pmct_contsign");
        map.put("contractstatus", contStatus);
        map.put("ismulticontract", contract.get("ismulticontract"));
        FormShowParameter showParameter = new FormShowParameter();
        QFilter contFilter = new QFilter("contract", "=", id);
        String selectedProperties = "partaperson, partaphone, partbperson, partbphone, partotherperson, partotherphone, signdate, signaddress, signaddressdetail, contract";
        DynamicObject[] contractSigns = BusinessDataServiceHelper.load("pmct_contsign", selectedProperties, new QFilter[]{contFilter});
        // When exactly one sign record exists for the contract, it is opened for editing by its
        // pkId; for incoming pay direction, its sign date is passed along too.
        if (contractSigns != null && contractSigns.length == 1) {
            DynamicObject contractSign = contractSigns[0];
            map.put("pkId", contractSign.getPkValue().toString());
            String payDirection = contract.getString("paydirection");
            if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                map.put("signdate", contractSign.getDate("signdate"));
            }
            showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setStatus(OperationStatus.EDIT);
        } else if (contractSigns == null || contractSigns.length == 0) {
            showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        // The close callback id matches the branch in closedCallBack that shows success and
        // refreshes the bill.
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_contsign"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void doSignInfo() {
        Map<String, Object> map = new HashMap<>();
        Object id = this.getModel().getDataEntity().getPkValue();
        DynamicObject contract = this.getModel().getDataEntity();
        String contStatus = contract.getDynamicObject("contractstatus").getString("number");
        // 暂存、审核中、已批准状态下不能查看签订信息
        if (StringUtils.equals(contStatus, ContractStatusEnum.INDRAFT.getValue()) ||
                StringUtils.equals(contStatus, ContractStatusEnum.INAUDIT.getValue()) ||
                StringUtils.equals(contStatus, ContractStatusEnum.APPROVED.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5408\u540c\u72b6\u6001\u4e0b\u4e0d\u80fd\u67e5\u770b\u7b7e\u8ba2\u4fe1\u606f\u3002", "ContractTplEditPlugin_10", "pmgt-pmct-formplugin", new Object[0]), 3000);
            return;
        }
        map.put("contractId", id);
        map.put("formId", "pmct_contsign");
        map.put("contractstatus", contStatus);
        map.put("ismulticontract", contract.get("ismulticontract"));
        FormShowParameter showParameter = new FormShowParameter();
        QFilter contFilter = new QFilter("contract", "=", id);
        String selectedProperties = "partaperson, partaphone, partbperson, partbphone, partotherperson, partotherphone, signdate, signaddress, signaddressdetail, contract";
        DynamicObject[] contractSigns = BusinessDataServiceHelper.load("pmct_contsign", selectedProperties, new QFilter[]{contFilter});
        // An existing single sign record opens read-only with its own sign date. When there is no
        // record, an add-new form receives the contract's sign date instead.
        if (contractSigns != null && contractSigns.length == 1) {
            DynamicObject contractSign = contractSigns[0];
            map.put("pkId", contractSign.getPkValue().toString());
            showParameter = FormShowParameter.createFormShowParameter(map);
            Object signDate = contractSign.get("signdate");
            showParameter.setCustomParam("signdate", signDate);
            showParameter.setStatus(OperationStatus.VIEW);
        } else if (contractSigns == null || contractSigns.length == 0) {
            showParameter = FormShowParameter.createFormShowParameter(map);
            Object signDate = contract.get("signdate");
            showParameter.setCustomParam("signdate", signDate);
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_contsign"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
