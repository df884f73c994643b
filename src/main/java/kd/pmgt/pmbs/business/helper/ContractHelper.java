package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * Contract helpers shared by the contract bills.
 */
public class ContractHelper {

    /**
     * The listing card entry of the claim bills, and the sub-entry of listing rows under it: the listing area.
     */
    private static final String LIST_CARD_KEY = "kapianentry";
    private static final String LIST_SUB_ENTRY_KEY = "entryentity";

    /**
     * Page-cache key telling the server-side plan check whether the bill's plan panel is shown ("true"/"false");
     * see ContractEditHelper.setCheckParameter.
     */
    private static final String PLAN_VISIBLE_CACHE_KEY = "visible";

    /**
     * The view permission item and the org function (business unit) under which a user's right to see a project is
     * read from the project's org.
     */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";
    private static final String ORG_FUNC_BU = "15";

    /**
     * Narrows a contract pick list to the contracts a bill of the given form may be raised on: audited contracts in
     * a status that allows it, of the given pay direction when one is given.
     */
    public static void getContractByStatus(String billFormId, ListShowParameter parameter, String payDirection) {
        // The filters are appended to the list getQFilters returns, after any already there. Each
        // call adds them again.
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // A blank pay direction leaves the direction open.
        if (StringUtils.isNotBlank(payDirection)) {
            filters.add(new QFilter("paydirection", "=", payDirection));
        }
        filters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        // Status is matched on the status record's number, not its id.
        filters.add(new QFilter("contractstatus.number", "in",
                Arrays.asList(ContractStatusEnum.APPROVED.getValue(), ContractStatusEnum.RUNNING.getValue())));
    }

    /**
     * Whether the project of a contract row (contpro) may be changed: only when the bill has no header project and
     * the contract is settled by several parties (multipartsettlement) and shares projects
     * (contproscope.multisettlepro). A given header project, a null contract, a single-party contract or one
     * without shared projects lock it.
     */
    public static boolean getContractProjectEnable(DynamicObject project, DynamicObject contract) {
        // A header project locks the row project whatever the contract is.
        if (project != null) {
            return false;
        }
        // Reloaded because a pick value may carry neither multipartsettlement nor contproscope.
        DynamicObject fullContract = loadFullContract(contract);
        return fullContract != null && fullContract.getBoolean("multipartsettlement")
                && !getScopeProjectIds(fullContract).isEmpty();
    }

    /**
     * The default project (bd_project) of a new contract row: the bill's header project when given; else the
     * contract's own project; else, for a multi-party settlement contract, its one shared project the current user
     * may see (see getSharePermPros) when there is exactly one. Null otherwise, also for a null contract.
     */
    public static DynamicObject getContractProject(String appId, String entityId, DynamicObject project,
            DynamicObject contract) {
        if (project != null) {
            return project;
        }
        DynamicObject fullContract = loadFullContract(contract);
        if (fullContract == null) {
            return null;
        }
        DynamicObject contractProject = fullContract.getDynamicObject("project");
        if (contractProject != null) {
            // Reloaded as bd_project so the caller gets the whole project, not the contract's
            // reference to it.
            return BusinessDataServiceHelper.loadSingle(contractProject.getPkValue(), "bd_project");
        }
        if (fullContract.getBoolean("multipartsettlement")) {
            Set<Object> sharedIds = getPermittedProjectIds(appId, entityId, getScopeProjectIds(fullContract));
            // Zero or several visible shared projects give no default, and the user has to pick
            // one.
            if (sharedIds.size() == 1) {
                return BusinessDataServiceHelper.loadSingle(sharedIds.iterator().next(), "bd_project");
            }
        }
        return null;
    }

    /**
     * The ids of the projects a contract shares (contproscope.multisettlepro) that the current user may see on the
     * view's form: a super user sees every project, anyone else the projects whose org is one of the orgs on which
     * they hold the view permission of the form's entity. Empty for a null contract or one sharing no project.
     */
    public static Set<Object> getSharePermPros(IFormView view, DynamicObject contract) {
        DynamicObject fullContract = loadFullContract(contract);
        if (fullContract == null) {
            return new LinkedHashSet<>();
        }
        // Without a view, null app and entity ids reach the permission lookup. A super user is
        // unaffected, since that lookup is skipped for them.
        String appId = view == null ? null : view.getFormShowParameter().getAppId();
        String entityId = view == null ? null : view.getEntityId();
        return getPermittedProjectIds(appId, entityId, getScopeProjectIds(fullContract));
    }

    /**
     * The project F7 filter of a contract row: "id in" the contract's own project and, for a multi-party settlement
     * contract, the shared projects the current user may see on that form (as getSharePermPros). Matches nothing
     * when the contract has neither; a null contract matches nothing either.
     */
    public static QFilter getEntryProFilter(String appId, String entityId, DynamicObject contract) {
        // A set, so the contract's project is listed once even when it is also shared. Insertion
        // order is kept.
        Set<Object> projectIds = new LinkedHashSet<>();
        DynamicObject fullContract = loadFullContract(contract);
        if (fullContract != null) {
            DynamicObject contractProject = fullContract.getDynamicObject("project");
            if (contractProject != null) {
                projectIds.add(contractProject.getPkValue());
            }
            if (fullContract.getBoolean("multipartsettlement")) {
                projectIds.addAll(getPermittedProjectIds(appId, entityId, getScopeProjectIds(fullContract)));
            }
        }
        return new QFilter("id", "in", new ArrayList<>(projectIds));
    }

    /**
     * The contracts (pmct_contract) marked for multi-party settlement (multipartsettlement) that a settlement of the
     * project and org may be raised on. A given project must be the contract's project or one of its shared projects
     * (contproscope.multisettlepro); a given org must be the contract's org or one of its shared orgs
     * (contorgscope.multisettleorg). A null argument does not restrict.
     */
    public static DynamicObject[] getContractByMultiPartSettle(Long projectId, Long orgId) {
        QFilter filter = new QFilter("multipartsettlement", "=", Boolean.TRUE);
        if (projectId != null) {
            // Project and org are tested independently. A contract can match the project through
            // its shared scope and the org through its own org.
            filter.and(new QFilter("project", "=", projectId).or("contproscope.multisettlepro", "=", projectId));
        }
        if (orgId != null) {
            filter.and(new QFilter("org", "=", orgId).or("contorgscope.multisettleorg", "=", orgId));
        }
        // Only these fields are loaded. A caller needing more must load the contract again.
        return BusinessDataServiceHelper.load("pmct_contract", "id,billno,billname,project,org,multipartsettlement",
                filter.toArray());
    }

    /**
     * Cumulative tax-inclusive payable amount (entryentity.thispayableamount) of the contract's lines on audited
     * payment applies (pmct_paymentapply); all periods when period is null, else only applies of that period.
     */
    public static BigDecimal getPaymentApplyThisPayableAmount(Object contractPk, Object period) {
        return sumApplyEntryAmount("pmct_paymentapply", "thispayableamount", contractPk, period);
    }

    /**
     * Cumulative tax-inclusive applied amount (entryentity.applyoftaxamount) of the contract's lines on audited
     * income applies (pmct_incomeapply); all periods when period is null, else only applies of that period.
     */
    public static BigDecimal getInComeApplyApplyOfTaxAmount(Object contractPk, Object period) {
        return sumApplyEntryAmount("pmct_incomeapply", "applyoftaxamount", contractPk, period);
    }

    /**
     * Untaxed amount (applypaytotal) of the contract's audited one-off payment applies (pmct_applymentpay).
     */
    public static BigDecimal getSingleContractPaymentApplyCurPayAmount(Object contractPk) {
        // Zero when there are no audited applies or contractPk is null. A null total on an apply
        // counts as zero.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject apply : loadAuditedApplymentPays(contractPk)) {
            total = total.add(zeroIfNull(apply.getBigDecimal("applypaytotal")));
        }
        return total;
    }

    /**
     * Tax (curpaytotal - applypaytotal) of the contract's audited one-off payment applies (pmct_applymentpay).
     */
    public static BigDecimal getSingleContractPaymentApplyTax(Object contractPk) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject apply : loadAuditedApplymentPays(contractPk)) {
            // Tax per apply is curpaytotal minus applypaytotal, summed over applies. Applies of
            // 113/100 and 56.5/50 give 13 + 6.5 = 19.5. A null field counts as zero.
            total = total.add(zeroIfNull(apply.getBigDecimal("curpaytotal"))
                    .subtract(zeroIfNull(apply.getBigDecimal("applypaytotal"))));
        }
        return total;
    }

    /**
     * Shows the listing area of a claim bill (the card entry kapianentry and its listing rows entryentity) when the
     * bill's contract is a list contract (isonlist) and the bill needs settlement (isneedsettle); hides it otherwise,
     * also when the bill has no contract.
     */
    public static void showContractList(IFormView view) {
        IDataModel model = view.getModel();
        // Reloaded because the value on the bill may not carry isonlist.
        DynamicObject contract = loadContract((DynamicObject) model.getValue("contract"));
        boolean visible = contract != null && contract.getBoolean("isonlist") && isNeedSettle(model);
        view.setVisible(visible, LIST_CARD_KEY, LIST_SUB_ENTRY_KEY);
    }

    /**
     * Rebuilds the listing card rows (cardKey) from the contract: the old cards and their listing rows are removed
     * and, for a list contract (isonlist) whose contract type has list configs, one card is added per config with
     * its name (modelname), id (listmodelid) and sign (cmptype "(+)", "(-)" or "(0)" for compute rule "00", "01" or
     * "02"). A null or non-list contract leaves no cards. The first card is then selected and clicked, so that the
     * form's row-click handlers take it as the current card, and the listing area is shown or hidden as
     * showContractList decides.
     */
    public static void initListCardEntry(IFormView view, String cardKey, DynamicObject contract) {
        IDataModel model = view.getModel();
        // Cleared first so a rerun does not stack cards, and so a null or non-list contract leaves
        // none.
        model.deleteEntryData(cardKey);
        DynamicObject fullContract = loadContract(contract);
        if (fullContract != null && fullContract.getBoolean("isonlist")) {
            DynamicObjectCollection listConfigs =
                    ContractTypeUtils.getListConfigs(fullContract.getDynamicObject("contracttype"));
            if (listConfigs != null) {
                for (DynamicObject listConfig : listConfigs) {
                    int rowIndex = model.createNewEntryRow(cardKey);
                    model.setValue("modelname", listConfig.getString("tabname"), rowIndex);
                    model.setValue("listmodelid", listConfig.getPkValue(), rowIndex);
                    // An unknown compute rule gives a null sign.
                    model.setValue("cmptype", getCmpType(listConfig.getString("computerule")), rowIndex);
                }
            }
        }
        // The view is refreshed before selecting, so the card control already holds the new rows.
        view.updateView(cardKey);
        CardEntry cardEntry = view.getControl(cardKey);
        if (cardEntry != null && model.getEntryRowCount(cardKey) > 0) {
            cardEntry.selectRows(0);
            cardEntry.entryRowClick(0);
        }
        // Visibility follows the bill's own contract field, not the contract argument.
        showContractList(view);
    }

    /**
     * Shows the income plan panel (panelKey) when a contract is given and the bill needs settlement (isneedsettle),
     * hides it otherwise, and records that in the page cache ("visible") for the submit check. When shown, the
     * control strategy of the plan rows (entryKey) without a node setting is locked.
     */
    public static void showIncomePlanEntry(IFormView view, DynamicObject contract, String panelKey, String entryKey) {
        boolean visible = showPlanPanel(view, contract, panelKey);
        if (visible) {
            // Locking is only done when the panel is shown. A hidden panel's rows keep their
            // enable state.
            lockStrategyWithoutNode(view, entryKey);
        }
    }

    /**
     * Shows the pay plan panel (panelKey) when a contract is given and the bill needs settlement (isneedsettle),
     * hides it otherwise, and records that in the page cache ("visible") for the submit check. When shown, the
     * control strategy of the plan rows (entryKey) without a node setting is locked, and the supplier column is
     * editable only for a multi-party contract (ismulticontract).
     */
    public static void showPayPlanEntry(IFormView view, DynamicObject contract, String panelKey, String entryKey) {
        boolean visible = showPlanPanel(view, contract, panelKey);
        if (visible) {
            lockStrategyWithoutNode(view, entryKey);
            // The panel is only shown for a given contract, so the reloaded contract is not null
            // here.
            DynamicObject fullContract = loadContract(contract);
            view.setEnable(fullContract.getBoolean("ismulticontract"), "supplier");
        }
    }

    /**
     * Reloads the bill's income plan (entry panelKey + "entry") from the contract's collect items
     * (pmbs_contractcollectitem) that were not generated (autogenerated off) and do not come from a performance
     * record (sourcebilltype not PERFORM), oldest first, and shows the panel (page cache "visible" = "true"). Without
     * a contract, or when the bill does not need settlement (isneedsettle off), the plan is emptied and the panel
     * hidden ("visible" = "false"). Rows without a node setting get their control strategy locked.
     */
    public static void loadIncomePlanEntry(IFormView view, DynamicObject contract, String panelKey) {
        // The entry key is derived from the panel key: panel "plan" gives entry "planentry".
        String entryKey = panelKey + "entry";
        IDataModel model = view.getModel();
        // Emptied before the visibility check so a hidden panel keeps no stale rows.
        model.deleteEntryData(entryKey);
        if (!showPlanPanel(view, contract, panelKey)) {
            // Refreshed even when hidden, so the client drops the deleted rows.
            view.updateView(entryKey);
            return;
        }
        // showPlanPanel returned true, so contract is not null here.
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        QFilter autogenFilter = new QFilter("autogenerated", "=", Boolean.FALSE);
        QFilter sourceFilter = new QFilter("sourcebilltype", "<>", PayPlanSourceEnum.PERFORM.getValue());
        String selectProperties = String.join(",", "id", "customer", "collecttype", "collectfeq", "collectway",
                "collectpercent", "collectamount", "plancollecttime", "remarks", "sourcebill", "nodesetting",
                "ctrlstrategy", "nodesettingsource", "name");
        DynamicObject[] incomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", selectProperties,
                new QFilter[]{contractFilter, autogenFilter, sourceFilter}, "createtime");
        // Completion states for all items come from one query rather than one per row.
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper.getSrcObjCompleteMap(incomeItems);
        DynamicObjectCollection planEntry = model.getEntryEntity(entryKey);
        for (DynamicObject incomeItem : incomeItems) {
            // Rows go straight into the entry collection rather than through createNewEntryRow, so
            // the updateView below is what shows them.
            DynamicObject planRow = new DynamicObject(planEntry.getDynamicObjectType());
            // setIfDeclared lets bills whose plan entry lacks some of these columns share this
            // loader.
            setIfDeclared(planRow, "customer", incomeItem.get("customer"));
            setIfDeclared(planRow, "incometype", incomeItem.getString("collecttype"));
            setIfDeclared(planRow, "incomefeq", incomeItem.getString("collectfeq"));
            setIfDeclared(planRow, "incomeway", incomeItem.getDynamicObject("collectway"));
            setIfDeclared(planRow, "incomepercent", incomeItem.getBigDecimal("collectpercent"));
            setIfDeclared(planRow, "incomeamountoftax", incomeItem.getBigDecimal("collectamount"));
            setIfDeclared(planRow, "planincometime", incomeItem.getDate("plancollecttime"));
            setIfDeclared(planRow, "remarks", incomeItem.getString("remarks"));
            // The item id is stored as text. setBillNameInContractCollectEntry parses it back to
            // look up the name.
            setIfDeclared(planRow, "conplanitemid", incomeItem.getString("id"));
            // Read as a long, so an item without a source bill gives "0", not null or blank.
            setIfDeclared(planRow, "incomeplansourceid", String.valueOf(incomeItem.getLong("sourcebill")));
            DynamicObject nodeSetting = incomeItem.getDynamicObject("nodesetting");
            setIfDeclared(planRow, "nodesetting", nodeSetting);
            setIfDeclared(planRow, "taskcompletestate", getTaskCompleteState(completeMap, incomeItem));
            setIfDeclared(planRow, "nodesettingsource", incomeItem.getString("nodesettingsource"));
            setIfDeclared(planRow, "ctrlstrategy", incomeItem.getString("ctrlstrategy"));
            setIfDeclared(planRow, "incomeitemname", incomeItem.getString("name"));
            planEntry.add(planRow);
        }
        view.updateView(entryKey);
        // Locking runs after the refresh, on the rows now in the entry. Row indexes match entry
        // positions.
        lockStrategyWithoutNode(view, entryKey);
    }

    /**
     * Reloads the bill's pay plan (entry panelKey + "entry") from the contract's pay items (pmbs_contractpayitem)
     * that were not generated (autogenerated off) and come from the pay plan (source PAYPLAN), oldest first, and
     * shows the panel (page cache "visible" = "true"). Without a contract, or when the bill does not need settlement
     * (isneedsettle off), the plan is emptied and the panel hidden ("visible" = "false"). Rows without a node
     * setting get their control strategy locked; the supplier is editable only for a multi-party contract.
     */
    public static void loadPayPlanEntry(IFormView view, DynamicObject contract, String panelKey) {
        String entryKey = panelKey + "entry";
        IDataModel model = view.getModel();
        model.deleteEntryData(entryKey);
        if (!showPlanPanel(view, contract, panelKey)) {
            view.updateView(entryKey);
            return;
        }
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        QFilter autogenFilter = new QFilter("autogenerated", "=", Boolean.FALSE);
        QFilter sourceFilter = new QFilter("source", "=", ContractPayItemSourceEnum.PAYPLAN.getValue());
        String selectProperties = String.join(",", "id", "supplier", "paytype", "payfeq", "payway", "paypercent",
                "payamount", "planpaytime", "remarks", "payplanentryid", "nodesetting", "ctrlstrategy",
                "nodesettingsource", "name");
        DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem", selectProperties,
                new QFilter[]{contractFilter, autogenFilter, sourceFilter}, "createtime");
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper.getSrcObjCompleteMap(payItems);
        DynamicObjectCollection planEntry = model.getEntryEntity(entryKey);
        for (DynamicObject payItem : payItems) {
            DynamicObject planRow = new DynamicObject(planEntry.getDynamicObjectType());
            setIfDeclared(planRow, "supplier", payItem.get("supplier"));
            setIfDeclared(planRow, "paytype", payItem.getString("paytype"));
            setIfDeclared(planRow, "payfeq", payItem.getString("payfeq"));
            setIfDeclared(planRow, "payway", payItem.getDynamicObject("payway"));
            setIfDeclared(planRow, "paypercent", payItem.getBigDecimal("paypercent"));
            setIfDeclared(planRow, "payamountoftax", payItem.getBigDecimal("payamount"));
            setIfDeclared(planRow, "planpaytime", payItem.getDate("planpaytime"));
            setIfDeclared(planRow, "remarks", payItem.getString("remarks"));
            setIfDeclared(planRow, "payplansourceid", payItem.getString("payplanentryid"));
            setIfDeclared(planRow, "conplanitemid", payItem.getPkValue().toString());
            setIfDeclared(planRow, "nodesetting", payItem.getDynamicObject("nodesetting"));
            setIfDeclared(planRow, "taskcompletestate", getTaskCompleteState(completeMap, payItem));
            setIfDeclared(planRow, "nodesettingsource", payItem.getString("nodesettingsource"));
            setIfDeclared(planRow, "ctrlstrategy", payItem.getString("ctrlstrategy"));
            // The name in the current language comes first. A blank one falls back to the plain
            // string value.
            String payItemName = payItem.getLocaleString("name").getLocaleValue();
            if (StringUtils.isBlank(payItemName)) {
                payItemName = payItem.getString("name");
            }
            setIfDeclared(planRow, "payitemname", payItemName);
            planEntry.add(planRow);
        }
        view.updateView(entryKey);
        lockStrategyWithoutNode(view, entryKey);
        DynamicObject fullContract = loadContract(contract);
        // The panel is shown, so a contract was given and the reload is not null. The supplier
        // column stays locked for a contract that is not multi-party.
        view.setEnable(fullContract.getBoolean("ismulticontract"), "supplier");
    }

    /**
     * Shows the plan panel when a contract is given and the bill needs settlement, hides it otherwise, and caches
     * the outcome for the submit check; the outcome.
     */
    private static boolean showPlanPanel(IFormView view, DynamicObject contract, String panelKey) {
        boolean visible = contract != null && isNeedSettle(view.getModel());
        view.setVisible(visible, panelKey);
        // Written on both outcomes so the submit check never reads a stale "true" from an earlier
        // call.
        view.getPageCache().put(PLAN_VISIBLE_CACHE_KEY, String.valueOf(visible));
        return visible;
    }

    /**
     * Locks the control strategy of the plan rows that have no node setting; a strategy needs a node.
     */
    private static void lockStrategyWithoutNode(IFormView view, String entryKey) {
        DynamicObjectCollection planEntry = view.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < planEntry.size(); i++) {
            // Rows with a node setting are not touched here, so this never re-enables a strategy
            // locked earlier.
            if (planEntry.get(i).get("nodesetting") == null) {
                view.setEnable(Boolean.FALSE, i, "ctrlstrategy");
            }
        }
    }

    /**
     * The completion state of a plan item's node setting task (TaskCompleteStateEnum value), from the states by
     * source entity; null when the item has no node setting or the node is no task.
     */
    private static String getTaskCompleteState(Map<String, Map<Object, String>> completeMap, DynamicObject item) {
        DynamicObject nodeSetting = item.getDynamicObject("nodesetting");
        if (nodeSetting == null) {
            return null;
        }
        String source = item.getString("nodesettingsource");
        // A blank source falls back to the task entity, the same way getSrcObjCompleteMap files
        // such rows.
        Map<Object, String> states = completeMap.get(StringUtils.isBlank(source)
                ? NodeSettingSourceEnum.PMBS_TASK.getValue() : source);
        // The state maps are keyed by Long, so the pk goes through its text to match whatever type
        // it has.
        return states == null ? null : states.get(Long.valueOf(nodeSetting.getPkValue().toString()));
    }

    /**
     * Sets a plan row column the bill's plan entry declares; a column the entry does not have is left out.
     */
    private static void setIfDeclared(DynamicObject row, String field, Object value) {
        // Columns the entry does not declare are skipped rather than set.
        if (row.getDynamicObjectType().getProperty(field) != null) {
            row.set(field, value);
        }
    }

    private static boolean isNeedSettle(IDataModel model) {
        // Null and false both count as not needing settlement.
        return Boolean.TRUE.equals(model.getValue("isneedsettle"));
    }

    /**
     * The full contract (pmct_contracttpl) behind a possibly partial contract value; null for null.
     */
    private static DynamicObject loadContract(DynamicObject contract) {
        if (contract == null) {
            return null;
        }
        // Always loaded as pmct_contracttpl, whatever entity the value came from. When nothing is
        // found, the given value is used as is.
        DynamicObject fullContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl");
        return fullContract == null ? contract : fullContract;
    }

    /**
     * The card sign of a list config's compute rule: "00" adds "(+)", "01" subtracts "(-)", "02" is left out "(0)".
     */
    public static String getCmpType(String computeRule) {
        if ("00".equals(computeRule)) {
            return "(+)";
        } else if ("01".equals(computeRule)) {
            return "(-)";
        } else if ("02".equals(computeRule)) {
            return "(0)";
        }
        return null;
    }

    private static BigDecimal sumApplyEntryAmount(String entityId, String amountField, Object contractPk,
            Object period) {
        BigDecimal total = BigDecimal.ZERO;
        // No contract sums to zero without a query.
        if (contractPk == null) {
            return total;
        }
        // This picks applies with at least one line of the contract. Other contracts' lines on the
        // same apply are dropped by the check below.
        QFilter filter = new QFilter("entryentity.entrycontract", "=", pkOf(contractPk));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        if (period != null) {
            // period and contractPk may each be a DynamicObject or a bare pk.
            filter.and(new QFilter("period", "=", pkOf(period)));
        }
        DynamicObject[] applies = BusinessDataServiceHelper.load(entityId,
                "id,entryentity.entrycontract,entryentity." + amountField, filter.toArray());
        // Compared as text so a Long pk and a String pk of the same id match.
        String contractId = pkOf(contractPk).toString();
        for (DynamicObject apply : applies) {
            for (DynamicObject entry : apply.getDynamicObjectCollection("entryentity")) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                if (contract != null && contractId.equals(contract.getPkValue().toString())) {
                    total = total.add(zeroIfNull(entry.getBigDecimal(amountField)));
                }
            }
        }
        return total;
    }

    private static DynamicObject[] loadAuditedApplymentPays(Object contractPk) {
        if (contractPk == null) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("contract", "=", pkOf(contractPk));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        return BusinessDataServiceHelper.load("pmct_applymentpay", "id,applypaytotal,curpaytotal", filter.toArray());
    }

    /**
     * The contract as stored, under the entity of the value given (a pick value may hold only part of it); the value
     * itself when it is not stored, null for null.
     */
    private static DynamicObject loadFullContract(DynamicObject contract) {
        if (contract == null) {
            return null;
        }
        DynamicObject fullContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                contract.getDataEntityType().getName());
        return fullContract == null ? contract : fullContract;
    }

    /**
     * The ids of the projects the contract shares (contproscope.multisettlepro), in row order, empty rows left out.
     */
    private static Set<Object> getScopeProjectIds(DynamicObject contract) {
        Set<Object> projectIds = new LinkedHashSet<>();
        DynamicObjectCollection scope = contract.getDynamicObjectCollection("contproscope");
        if (scope != null) {
            for (DynamicObject row : scope) {
                DynamicObject sharedProject = row.getDynamicObject("multisettlepro");
                if (sharedProject != null) {
                    projectIds.add(sharedProject.getPkValue());
                }
            }
        }
        return projectIds;
    }

    /**
     * Those of the projects the current user may see: all for a super user, else the projects whose org is one of
     * the orgs on which the user holds the view permission of the app's entity.
     */
    private static Set<Object> getPermittedProjectIds(String appId, String entityId, Collection<Object> projectIds) {
        Set<Object> permitted = new LinkedHashSet<>();
        // Empty input gives empty output without a permission lookup.
        if (projectIds == null || projectIds.isEmpty()) {
            return permitted;
        }
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId)) {
            // A super user skips the org check entirely.
            permitted.addAll(projectIds);
            return permitted;
        }
        List<Long> permOrgIds = ProjectPermissionHelper.getAllPermOrgsByPermItem(ORG_FUNC_BU, String.valueOf(userId),
                appId, entityId, VIEW_PERM_ITEM);
        // No permitted org means no visible project.
        if (permOrgIds == null || permOrgIds.isEmpty()) {
            return permitted;
        }
        Set<Long> visible = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", new ArrayList<>(projectIds)).and("org", "in", permOrgIds);
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id", filter.toArray())) {
            visible.add(project.getLong("id"));
        }
        // The input is walked, not the query result, so the output keeps the input's order and pk
        // objects. Ids are compared as Long since the query returns longs.
        for (Object projectId : projectIds) {
            if (visible.contains(Long.valueOf(projectId.toString()))) {
                permitted.add(projectId);
            }
        }
        return permitted;
    }

    private static Object pkOf(Object value) {
        // Accepts a DynamicObject or a bare pk.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
