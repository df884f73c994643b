/*
 * Runs a fund-planning edit form opened from a parent page whose custom parameters choose an
 * incoming or outgoing contract direction. initialize picks the matching planning and fill-back
 * services, and the handlers that follow delegate to them. beforeBindData sets the currencies,
 * dimension choices, visible grids and any contracts passed in, and afterBindData computes the
 * period total and draws the pie chart. Operations auto-plan selected rows, open a contract list
 * whose close callback adds rows, or return the plan to the parent and close. Row clicks load the
 * clicked contract's income or pay items, and dimension or per-row amount changes recompute the
 * total and redraw the chart.
 */
package kd.pmgt.pmct.formplugin.manage;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmct.business.manage.FundPlanPayItemService;
import kd.pmgt.pmct.business.manage.IContractFillBackService;
import kd.pmgt.pmct.business.manage.IContractFundPlanningService;
import kd.pmgt.pmct.business.manage.InContractFillBackService;
import kd.pmgt.pmct.business.manage.InContractFundPlanningService;
import kd.pmgt.pmct.business.manage.OutContractFillBackService;
import kd.pmgt.pmct.business.manage.OutContractFundPlanningService;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * 资金计划安排编辑页插件
 */
public class FundPlanningEditPlugin extends AbstractPmctBillPlugin implements RowClickEventListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(FundPlanningEditPlugin.class);
    /*================== 操作标识==================*/
    //智能安排
    private static final String OPERATION_AUTO_PLANNING = "autoplanning";
    //确定
    private static final String OPERATION_CONFIRM = "confirm";
    //选择签约合同
    private static final String OPERATION_SELECT_CONTRACT = "inselectcontract";
    //删除分录
    private static final String OPERATION_DELETE_ENTRY = "deleteentry";
    //删除分录
    private static final String OPERATION_OUT_DELETE_ENTRY = "outdeleteentry";

    /*================== 视图标识==================*/
    //饼图视图
    private static final String VIEW_PIE_CHART_AP = "piechartap";
    //签约合同计划信息分录视图
    private static final String VIEW_IN_CONTRACT_PLAN_ENTITY = "incontractplanentity";
    //合同计划信息分录视图
    private static final String VIEW_OUT_CONTRACT_PLAN_ENTITY = "outcontractplanentity";
    //付款项目分录视图
    private static final String VIEW_PAY_ITEM_TAB_AP = "payitemtabap";
    //签约分录操作工具条
    private static final String VIEW_IN_TOOL_BAR_AP = "intoolbarap";
    //付款分录操作工具条
    private static final String VIEW_OUT_TOOL_BAR_AP = "outtoolbarap";
    //收入项目分录视图
    private static final String VIEW_INCOME_ITEM_TAB_AP = "incomeitemtabap";

    /*================== 回调标识==================*/
    //选择合同回调返回的标识
    private static final String CALLBACK_SELECT_CONTRACT = "selectcontract";

    //合同回调服务
    protected IContractFillBackService contractFillBackService;
    //合同资金计划安排服务
    protected IContractFundPlanningService contractFundPlanningService;
    //计划付款项目服务
    protected FundPlanPayItemService fundPlanPayItemService = new FundPlanPayItemService();
    //饼图默认最多显示的扇区
    protected int MAX_SHOW_PIE_ITEMS = 9;


    /**
     * Runs before the other handlers here, which call both service fields without null checks.
     * Only an exact match with the IN value selects the incoming services. Any other paydirection,
     * including a missing one, falls through to the outgoing pair.
     */
    @Override
    public void initialize() {
        String payDirection = (String) this.getView().getFormShowParameter().getCustomParam("paydirection");
        if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
            this.contractFundPlanningService = new InContractFundPlanningService();
            this.contractFillBackService = new InContractFillBackService();
        } else {
            this.contractFundPlanningService = new OutContractFundPlanningService();
            this.contractFillBackService = new OutContractFillBackService();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first. Row-click listeners are then added to both
        // contract grids, whichever direction is shown, so entryRowClick must tell them apart by
        // control key.
        super.registerListener(e);
        //合同计划信息分录
        EntryGrid outContractPlanEntityEntry = this.getControl(VIEW_OUT_CONTRACT_PLAN_ENTITY);
        outContractPlanEntityEntry.addRowClickListener(this);

        EntryGrid inContractPlanEntity = this.getControl(VIEW_IN_CONTRACT_PLAN_ENTITY);
        inContractPlanEntity.addRowClickListener(this);

        // Each field is looked up separately and skipped when absent, so a form that lacks one of
        // the two contract fields still opens.
        this.changeContractF7ShowForm("incontract", "pmct_incontract");
        this.changeContractF7ShowForm("outcontract", "pmct_outcontract");
    }

    /**
     * Hooks a contract basedata field so that its F7 view-detail action opens the contract bill
     * form instead of the framework's own detail view. formBillId names the bill form to open.
     */
    private void changeContractF7ShowForm(String contractFormId, String formBillId) {
        //合同F7点查看时改为弹出合同单据详情
        BasedataEdit contract = this.getView().getControl(contractFormId);
        if (contract != null) {
            contract.addBeforeF7SelectListener(this);
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                // Cancelling first stops the default detail page, so only the bill form built by
                // DetailBillUtils is shown for the clicked primary key.
                beforeF7ViewDetailEvent.setCancel(true);//阻止框架执行查看详情功能
                this.getView().showForm(DetailBillUtils.viewDetail(formBillId, beforeF7ViewDetailEvent.getPkId()));//查看详情，展示合同单据
            });
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);


        String stdCurrency = (String) this.getView().getFormShowParameter().getCustomParam("stdcurrency");
        String payDirection = (String) this.getView().getFormShowParameter().getCustomParam("paydirection");
        // When either parameter is blank, binding stops here. The dimension choices, grid
        // visibility, preloaded contracts, org and project are then all left unset.
        if(StringUtils.isBlank(stdCurrency) || StringUtils.isBlank(payDirection)) {
            return;
        }

        // The value is parsed as a long primary key, so a non-numeric parameter throws
        // NumberFormatException. Plan currency starts equal to the standard currency, which is the
        // basis of the currency check made before auto-planning.
        this.getModel().setValue("plancurrency", Long.parseLong(stdCurrency));
        this.getModel().setValue("stdcurrency", Long.parseLong(stdCurrency));
        this.getView().updateView("plancurrency");



        //初始化比较维度
        List<ComboItem> comboItems = this.contractFundPlanningService.initStaticDimensions();
        ComboEdit dimensionComboEdit = this.getControl("dimension");
        // The service must return at least one item, because the default value below is read with
        // get(0) and an empty list would throw.
        dimensionComboEdit.setComboItems(comboItems);
        //设置比较维度默认值
        this.getModel().setValue("dimension", comboItems.get(0).getValue());

        // Exactly one set of grid, tab, toolbar and radio controls stays visible. For example, an
        // IN direction shows incontractplanentity and hides outcontractplanentity.
        if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
            this.getView().setVisible(true, VIEW_IN_CONTRACT_PLAN_ENTITY, VIEW_INCOME_ITEM_TAB_AP, VIEW_IN_TOOL_BAR_AP, "incomeitemradio");
            this.getView().setVisible(false, VIEW_OUT_CONTRACT_PLAN_ENTITY, VIEW_PAY_ITEM_TAB_AP, VIEW_OUT_TOOL_BAR_AP, "radiofield2");

        } else {
            this.getView().setVisible(false, VIEW_IN_CONTRACT_PLAN_ENTITY, VIEW_INCOME_ITEM_TAB_AP, VIEW_IN_TOOL_BAR_AP, "incomeitemradio");
            this.getView().setVisible(true, VIEW_OUT_CONTRACT_PLAN_ENTITY, VIEW_OUT_TOOL_BAR_AP, VIEW_PAY_ITEM_TAB_AP, "radiofield2");
        }


        //主界面选择的合同数据
        String contractsString = (String) this.getView().getFormShowParameter().getCustomParam("selectedcontract");
        // With no preselected contracts, binding ends before the org and project values are read,
        // so those fields keep whatever the model already held.
        if (StringUtils.isBlank(contractsString)) {
            return;
        }
        // The fill-back service turns the passed contract string into entry rows in the model. The
        // cache update then makes the bound grid pick up those rows.
        DynamicObjectCollection contractPlanEntries = this.contractFillBackService.fillFundPlanData2BillEntry(this.getView(), this.getModel(), contractsString);
        this.getModel().updateEntryCache(contractPlanEntries);
        this.getView().updateView(VIEW_IN_CONTRACT_PLAN_ENTITY);

        //设置组织和工程项目的值
        JSONObject orgJson = (JSONObject) this.getView().getFormShowParameter().getCustomParam("org");
        JSONObject projectJson = (JSONObject) this.getView().getFormShowParameter().getCustomParam("project");
        if(orgJson != null){
            // Only the id key of each JSON parameter is used. It is written as the basedata
            // primary key of the org or project field.
            Object orgPk = orgJson.get("id");
            this.getModel().setValue("org", orgPk);
        }
        if(projectJson != null){
            Object projectPk = projectJson.get("id");
            this.getModel().setValue("project", projectPk);
        }

    }

    /**
     * Captions are set first. The period total must be stored before drawChart, because
     * getChartTitle reads periodplanamt to build the centre text.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFieldCaption();

        //计算本期累计安排
        BigDecimal periodPlanAmt = this.contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
        this.getModel().setValue("periodplanamt", periodPlanAmt);
        this.getView().updateView("periodplanamt");

        this.drawChart();
    }

    /**
     * Relabels the target field and the two radio options so that the wording fits receiving or
     * paying. Any direction other than IN gets the paying captions.
     */
    protected void initFieldCaption() {
        String payDirection = (String) this.getView().getFormShowParameter().getCustomParam("paydirection");
        if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
            //设置收入（待分配）目标的显示名称
            FieldEdit distributedamtEdit = this.getView().getControl("distributedamt");
            distributedamtEdit.setCaption(new LocaleString(ResManager.loadKDString("收入（待分配）目标", "FundPlanningEditPlugin_6", "pmgt-pmct-formplugin")));
            //设置开票未收显示名称
            FieldEdit radiofieldEdit = this.getView().getControl("radiofield");
            radiofieldEdit.setCaption(new LocaleString(ResManager.loadKDString("按开票未收", "FundPlanningEditPlugin_7", "pmgt-pmct-formplugin")));
            //设置按结算未收显示名称
            FieldEdit radiofield1Edit = this.getView().getControl("radiofield1");
            radiofield1Edit.setCaption(new LocaleString(ResManager.loadKDString("按结算未收", "FundPlanningEditPlugin_8", "pmgt-pmct-formplugin")));


        } else {
            //设置支出（待分配）目标显示名称
            FieldEdit distributedamtEdit = this.getView().getControl("distributedamt");
            distributedamtEdit.setCaption(new LocaleString(ResManager.loadKDString("支出（待分配）目标", "FundPlanningEditPlugin_9", "pmgt-pmct-formplugin")));
            //设置按收票未付显示名称
            FieldEdit radiofieldEdit = this.getView().getControl("radiofield");
            radiofieldEdit.setCaption(new LocaleString(ResManager.loadKDString("按收票未付", "FundPlanningEditPlugin_10", "pmgt-pmct-formplugin")));
            //设置按结算未付显示名称
            FieldEdit radiofield1Edit = this.getView().getControl("radiofield1");
            radiofield1Edit.setCaption(new LocaleString(ResManager.loadKDString("按结算未付", "FundPlanningEditPlugin_11", "pmgt-pmct-formplugin")));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key is read from the FormOperate source. It chooses one of three branches,
        // and all other keys fall to the default and pass through untouched.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            //智能安排
            case OPERATION_AUTO_PLANNING:
                String payDirection = (String) this.getView().getFormShowParameter().getCustomParam("paydirection");

                BigDecimal distributedAmt = (BigDecimal) this.getModel().getValue("distributedamt");
                String msg;
                if (StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection)) {
                    msg = ResManager.loadKDString("请填写收入（待分配）目标。", "FundPlanningEditPlugin_15", "pmgt-pmct-formplugin");
                } else {
                    msg = ResManager.loadKDString("请先输入支出（待分配）目标。", "FundPlanningEditPlugin_0", "pmgt-pmct-formplugin");
                }

                // A target of zero or less stops auto-planning with a direction-specific tip,
                // before any rows are checked.
                if (distributedAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    this.getView().showTipNotification(msg);
                    return;
                }

                //选中的行
                int[] selectRows;
                boolean preConditionOk;
                // The grid that matches the direction supplies the selected row indexes. These
                // same indexes are later passed to the planning service and used to refresh cells.
                if (StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection)) {
                    EntryGrid entryGrid = this.getControl(VIEW_IN_CONTRACT_PLAN_ENTITY);

                    selectRows = entryGrid.getSelectRows();
                    preConditionOk = this.checkInPlanningPreCondition(selectRows);
                } else {
                    EntryGrid entryGrid = this.getControl(VIEW_OUT_CONTRACT_PLAN_ENTITY);

                    selectRows = entryGrid.getSelectRows();
                    preConditionOk = this.checkOutPlanningPreCondition(selectRows);

                }

                //检查前置条件是否满足
                if (!preConditionOk) {
                    return;
                }

                //安排目标资金
                this.contractFundPlanningService.doFundPlanning(distributedAmt, selectRows, this.getModel());

                // 刷新视图
                for (int selectRow : selectRows) {
                    if (StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection)) {
                        this.getView().updateView("inperiodplanamt", selectRow);
                        this.getView().updateView("inperiodplanamtstd", selectRow);
                    } else {
                        this.getView().updateView("outperiodplanamt", selectRow);
                        this.getView().updateView("outperiodplanamtstd", selectRow);
                    }

                }
                // The total is recomputed before drawChart so that the chart title shows the new
                // sum.
                this.getModel().setValue("periodplanamt", this.contractFundPlanningService.calculatePeriodPlanAmt(this.getModel()));
                this.getView().updateView("periodplanamt");
                this.drawChart();
                break;

            //选择签约合同
            case OPERATION_SELECT_CONTRACT:
                // The callback carries the selectcontract action id, which closedCallBack checks
                // before it reads the returned rows.
                ListShowParameter listShowParameter = this.contractFundPlanningService.showContractListView(this.getView(), this.getModel(), new CloseCallBack(this, CALLBACK_SELECT_CONTRACT));
                this.getView().showForm(listShowParameter);
                break;

            //确定
            case OPERATION_CONFIRM:
                //返回安排数据到父页面
                String returnData = this.contractFundPlanningService.getReturnData(this.getModel());
                this.getView().returnDataToParent(returnData);
                this.getView().invokeOperation("close");
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The two delete keys share one branch. After rows are removed, the total and the chart
        // are rebuilt from what remains.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {
            //删除
            case OPERATION_DELETE_ENTRY:
            case OPERATION_OUT_DELETE_ENTRY:
                //计算本期累计安排
                BigDecimal periodPlanAmt = this.contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                this.getModel().setValue("periodplanamt", periodPlanAmt);
                this.getView().updateView("periodplanamt");
                this.drawChart();

                //清空付款项目分录数据
                this.getModel().deleteEntryData("payitementry");
                break;
            default:
                break;

        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row index is skipped below, since the grids' own comments treat it as the
        // header.
        int clickRowIndex = evt.getRow();
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();

        // The grid's control key tells the two registered grids apart. Each branch clears its
        // sub-entry and refills it from the clicked contract.
        switch (sourceKey) {
            //签约合同分录
            case VIEW_IN_CONTRACT_PLAN_ENTITY:
                //如果不是表头
                if (clickRowIndex >= 0) {
                    //清空原来的收入项目分录数据
                    this.getModel().deleteEntryData("subincomeitementity");
                    //当前合同的收入项目数据
                    DynamicObjectCollection inContractPlanEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(VIEW_IN_CONTRACT_PLAN_ENTITY);

                    // The clicked grid index is used directly as an index into the entity
                    // collection, so grid order and collection order must agree.
                    DynamicObject clickRowObject = inContractPlanEntities.get(clickRowIndex);

                    DynamicObjectCollection incomeItemEntryEntity = this.getModel().getEntryEntity("subincomeitementity");
                    // The service fills the income item collection from the clicked row's
                    // contract. The contract plan collection is then re-cached, and the sub-entry
                    // grid is redrawn.
                    this.fundPlanPayItemService.loadIncomeItemEntry(clickRowObject.getDynamicObject("incontract"), incomeItemEntryEntity);
                    this.getModel().updateEntryCache(inContractPlanEntities);
                    this.getView().updateView("subincomeitementity");
                }
                break;

            case VIEW_OUT_CONTRACT_PLAN_ENTITY:
                //如果不是表头
                if (clickRowIndex >= 0) {
                    //清空原来的付款项目分录数据
                    this.getModel().deleteEntryData("payitementry");
                    //当前合同的付款项目数据
                    DynamicObjectCollection outContractPlanEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(VIEW_OUT_CONTRACT_PLAN_ENTITY);

                    DynamicObject clickRowObject = outContractPlanEntities.get(clickRowIndex);

                    DynamicObjectCollection payItemEntryEntity = this.getModel().getEntryEntity("payitementry");
                    // The pay item collection is filled from the clicked row's outgoing contract
                    // in the same way as the income branch.
                    this.fundPlanPayItemService.loadPayItemEntry(clickRowObject.getDynamicObject("outcontract"), payItemEntryEntity);
                    this.getModel().updateEntryCache(outContractPlanEntities);
                    this.getView().updateView("payitementry");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false with a tip when no row is selected. It also returns false when any selected
     * row's contract currency differs from the plan currency. Primary keys are compared as
     * strings.
     */
    private boolean checkInPlanningPreCondition(int[] selectRows) {
        //没有选中任何行
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先勾选至少一条分录行。", "FundPlanningEditPlugin_1", "pmgt-pmct-formplugin"));
            return false;
        }

        // The loop always runs at least once after the empty check, so the final flag reflects a
        // real comparison. It stops at the first mismatch. For example, with rows 0 and 2
        // selected, a match on row 0 and a mismatch on row 2 give false.
        boolean sameCurrency = false;//检查签约币种与计划币种是否一致
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(VIEW_IN_CONTRACT_PLAN_ENTITY, selectRow);
            DynamicObject planCurrency = (DynamicObject) this.getModel().getValue("plancurrency");

            sameCurrency = StringUtils.equals(rowEntity.getDynamicObject("incurrency").getPkValue().toString(), planCurrency.getPkValue().toString());
            if (!sameCurrency) {
                break;
            }
        }

        if (!sameCurrency) {
            getView().showTipNotification(ResManager.loadKDString("请选择与计划币种相同的合同签约币种。", "FundPlanningEditPlugin_16", "pmgt-pmct-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * Mirrors the incoming check, but against the outgoing grid and its outcurrency field.
     */
    private boolean checkOutPlanningPreCondition(int[] selectRows) {
        //没有选中任何行
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先勾选至少一条分录行。", "FundPlanningEditPlugin_1", "pmgt-pmct-formplugin"));
            return false;
        }

        boolean sameCurrency = false;//检查签约币种与计划币种是否一致
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(VIEW_OUT_CONTRACT_PLAN_ENTITY, selectRow);
            DynamicObject planCurrency = (DynamicObject) this.getModel().getValue("plancurrency");

            // Both sides are reduced to primary-key strings. Plan currency is re-read on each
            // pass, but it does not change during the loop.
            sameCurrency = StringUtils.equals(rowEntity.getDynamicObject("outcurrency").getPkValue().toString(), planCurrency.getPkValue().toString());
            if (!sameCurrency) {
                break;
            }
        }

        if (!sameCurrency) {
            getView().showTipNotification(ResManager.loadKDString("请选择与计划币种相同的合同签约币种。", "FundPlanningEditPlugin_16", "pmgt-pmct-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * 绘图
     */
    private boolean drawChart() {
        // The service maps the selected dimension to an entry property. A blank result means no
        // usable property, so a tip is shown for 3000 ms and false is returned, which
        // propertyChanged uses to roll the dimension back.
        String entryProp = this.contractFundPlanningService.dimension2EntryProp(this.getModel());
        this.getView().updateView("dimension");
        if (StringUtils.isBlank(entryProp)) {
            this.getView().showTipNotification(ResManager.loadKDString("该属性存在没有数据的分录，请重新选择。", "FundPlanningEditPlugin_5", "pmgt-pmct-formplugin"), 3000);
            return false;
        }

        //获取饼图数据
        List<ItemValue> itemValues = this.contractFundPlanningService.getChartData(this.getModel(), entryProp);
        PieChart pieChart = this.getControl(VIEW_PIE_CHART_AP);
        // Clearing first keeps earlier series from piling up, since drawChart runs again after
        // every total or dimension change.
        pieChart.clearData();

        Map<String, String> titleMap = new HashMap<>();
        titleMap.put("color", "#999999");
        pieChart.setTitlePropValue("textStyle", titleMap);
        pieChart.setTitlePropValue("x", "center");
        pieChart.setTitlePropValue("y", "bottom");
        pieChart.setMargin(Position.bottom, "50");


        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("本期计划金额（本位币）", "FundPlanningEditPlugin_3", "pmgt-pmct-formplugin"));
        //默认前9名
        ItemValue otherItem = new ItemValue(ResManager.loadKDString("其他", "FundPlanningEditPlugin_4", "pmgt-pmct-formplugin"), BigDecimal.ZERO);

        // With MAX_SHOW_PIE_ITEMS at 9, indexes 0 to 8 become their own slices and index 9 onward
        // is summed into the other slice. For example, 12 values give 9 slices plus one other
        // slice holding the last three. The order of the slices is the order in which the service
        // returned them.
        for (int i = 0; i < itemValues.size(); i++) {
            //超过默认显示的9条以外的，归为其他
            if (i > MAX_SHOW_PIE_ITEMS - 1) {
                // The sum is kept as a double, so very large amounts are added with double
                // precision, not BigDecimal.
                otherItem.setValue(otherItem.getValue().doubleValue() + itemValues.get(i).getValue().doubleValue());
            } else {
                //前9名默认显示
                series.addData(itemValues.get(i));
            }
        }

        //其他不为0则显示其他的扇形
        if (otherItem.getValue().doubleValue() != 0) {
            series.addData(otherItem);
        }

        // An inner radius of 50% and an outer radius of 70% draw a ring, which leaves the centre
        // free for the title set below.
        series.setRadius("50%", "70%");
        Map<String, Object> titleData = pieChart.getTitleData();
        String title = this.getChartTitle();
        titleData.put("text", title);
        titleData.put("x", "center");
        titleData.put("y", "center");
        pieChart.setShowTooltip(true);
        pieChart.setLegendAlign(XAlign.right, YAlign.center);
        pieChart.setLegendPropValue("x", "75%");
        // The series, title and legend settings are pushed to the client in this single bind.
        pieChart.bindData(null);

        return true;
    }

    /**
     * This builds the centre title as the currency sign followed by the period total. The pattern
     * has amtprecision optional fraction digits; for example, a precision of 2 gives "#.##". A total of 1,000,000 or more is shown in units of ten thousand with two decimals, so
     * 2,500,000 becomes "250.00万". Zero or a negative total is shown as "0".
     */
    protected String getChartTitle() {
        BigDecimal periodPlanAmt = (BigDecimal) this.getModel().getValue("periodplanamt");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("stdcurrency");
        int amtPrecision = currency.getInt("amtprecision");

        // From this point the amount is handled as a double. The thresholds below compare doubles,
        // not BigDecimal values.
        double amountDouble = periodPlanAmt.doubleValue();
        String s = "";
        // One optional digit is added per unit of precision. A precision of 0 leaves the fraction
        // part of the pattern empty.
        for (int i = 0; i < amtPrecision; i++) {
            s = String.format("%s%s", s, "#");
        }

        DecimalFormat amountFormat = new DecimalFormat(String.format("%s%s", "#.", s));
        DecimalFormat bigAmountFormat = new DecimalFormat("#.00");
        String amountStr;
        // Below one million, trailing fraction zeros are dropped. With precision 2, 1234.5 prints
        // as "1234.5" and 1234.5678 prints as "1234.57".
        if (amountDouble > 0 && amountDouble < 1000000) {
            amountStr = amountFormat.format(amountDouble);
        } else if (amountDouble >= 1000000) {
            amountStr = String.format(ResManager.loadKDString("%s万", "FundPlanningEditPlugin_14", "pmgt-pmct-formplugin"), bigAmountFormat.format(amountDouble / 10000));
        } else {
            amountStr = "0";
        }


        // The currency's sign is put in front of the formatted amount, and there is no space
        // between them.
        return String.format("%s%s", currency.getString("sign"), amountStr);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry's old value is used. The dimension branch writes it back
        // when drawing fails.
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (name) {
            //选择比较维度
            case "dimension":
                boolean succeed = this.drawChart();
                if (!succeed) {
                    // If the new dimension has no data, the previous dimension is written back, without
                    // a change event, so an old dimension that has lost its data does not loop.
                    this.getModel().beginInit();
                    this.getModel().setValue("dimension", oldValue);
                    this.getModel().endInit();
                    this.getView().updateView("dimension");
                }
                break;

            // A change to either direction's standard-currency plan amount on any row recomputes
            // the total and redraws the chart.
            case "inperiodplanamtstd":
            case "outperiodplanamtstd":
                //计算本期累计安排
                BigDecimal periodPlanAmt = this.contractFundPlanningService.calculatePeriodPlanAmt(this.getModel());
                this.getModel().setValue("periodplanamt", periodPlanAmt);
                this.getView().updateView("periodplanamt");
                this.drawChart();
                break;
            default:
                break;
        }
    }

    /**
     * 选择带入合同
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The callback fires for any child form this page opened. Only the selectcontract action
        // id is handled here.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (actionId.equals(CALLBACK_SELECT_CONTRACT)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            //null判断，点击X关闭
            if (selectedRows == null) {
                return;
            }

            EntryGrid entryGrid;
            // The grid is chosen from the fill-back service's type, which initialize set from the
            // direction.
            if (this.contractFillBackService instanceof InContractFillBackService) {
                entryGrid = this.getControl(VIEW_IN_CONTRACT_PLAN_ENTITY);
            } else {
                entryGrid = this.getControl(VIEW_OUT_CONTRACT_PLAN_ENTITY);
            }

            //添加之前选中的行
            int[] selectRows = entryGrid.getSelectRows();

            //填充数据到模型
            DynamicObjectCollection contractPlanEntries = this.contractFillBackService.fillBillEntryByContractF7(this.getView(), this.getModel(), selectedRows);
            this.getModel().updateEntryCache(contractPlanEntries);

            //界面呈现
            this.contractFillBackService.updateView(this.getView());

            //添加原先的行
            if (selectRows.length != 0) {
                entryGrid.selectRows(selectRows, selectRows[0]);
            }

            //刷新饼图
            this.drawChart();
        }

    }

    /**
     * Registered on both contract fields. The body is empty, so their F7 lists open without any
     * added filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }
}
