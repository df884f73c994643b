/*
 * Drives a contract dashboard form with three charts for a chosen organisation, year and pay
 * direction: a pie of new-contract amounts per organisation, a pie of contract counts per amount
 * grade, and a bar chart of amounts per month. Each chart setter queries contracts with bill
 * status C through getContractsByFilter for the organisation and its subordinates, sums amounts
 * (multiplied by the exchange rate for multi-currency contracts), draws the chart and stores a
 * label-to-contract-ids map in the form show parameter. The click handler later reads those maps
 * back and opens a contract list limited to the clicked slice or bar, so a chart must be drawn
 * before its clicks can drill down. afterBindData sets default filters and draws all three charts,
 * and the refresh operations redraw one chart each.
 */
package kd.pmgt.pmct.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

public class ContractCenterFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Used only by getOrgAndChildrenRelationMap, to log how many organisation nodes were loaded
     * and built and how many milliseconds each step took.
     */
    private static final Log logger = LogFactory.getLog(ContractCenterFormPlugin.class);
    /**
     * 颜色数组
     */
    private static final String[] COLORSARRAY = {"#73BF00", "#2894FF", "#FF0080", "#7B7B7B", "#921AFF", "#B766AD",
            "#7373B9", "#408080", "#804040", "#00FFFF"};

    /**
     * 图形最大显示数据项
     **/
    private static final int MAX_SHOW_ITEMS = 10;

    /**
     * Builds twelve localised month labels with January at index 0, so indexing with
     * Calendar.MONTH yields a date's month label; setChartDateThree uses these labels as map keys
     * and axis categories, and the click handler looks them up by the clicked name, so all of them
     * must come from this method.
     */
    private String[] getMonthArray() {
        return new String[]{ResManager.loadKDString("1月", "ContractCenterFormPlugin_0", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("2月", "ContractCenterFormPlugin_1", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("3月", "ContractCenterFormPlugin_2", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("4月", "ContractCenterFormPlugin_3", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("5月", "ContractCenterFormPlugin_4", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("6月", "ContractCenterFormPlugin_5", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("7月", "ContractCenterFormPlugin_6", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("8月", "ContractCenterFormPlugin_7", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("9月", "ContractCenterFormPlugin_8", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("10月", "ContractCenterFormPlugin_9", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("11月", "ContractCenterFormPlugin_10", "pmgt-pmct-formplugin", new Object[0]),
                ResManager.loadKDString("12月", "ContractCenterFormPlugin_11", "pmgt-pmct-formplugin", new Object[0])};
    }

    /**
     * Subscribes this plugin to clicks on the four chart controls and to F7 selection on the four
     * organisation fields; click and beforeF7Select then branch on the control or property key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PieChart pieContractAmount = this.getControl("piecontractamount");
        pieContractAmount.addClickListener(this);
        PieChart pieContractAmount1 = this.getControl("piecontractamount1");
        pieContractAmount1.addClickListener(this);
        CustomChart customChart = this.getControl("customchartap");
        customChart.addClickListener(this);
        CustomChart customChart1 = this.getControl("customchartap1");
        customChart1.addClickListener(this);
        // F7选择
        OrgEdit org = this.getControl("orgfield");
        org.addBeforeF7SelectListener(this);
        OrgEdit org1 = this.getControl("orgfield1");
        org1.addBeforeF7SelectListener(this);
        OrgEdit org2 = this.getControl("orgfield2");
        org2.addBeforeF7SelectListener(this);
        OrgEdit org3 = this.getControl("orgfield3");
        org3.addBeforeF7SelectListener(this);
    }

    /**
     * The three refresh keys each clear one chart and redraw it from that chart's own year,
     * pay-direction and organisation fields, and setgrade opens the amount-grade list that
     * setChartDateTwo reads.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("refershonechart".equals(formOperate.getOperateKey())) {
            PieChart pieContractAmount = this.getControl("piecontractamount");
            // An empty organisation field arrives as null and makes the setter throw, while an
            // empty year or direction makes it return after this clear, leaving the chart without
            // data.
            pieContractAmount.clearData();
            Object year = this.getModel().getValue("yearfield");
            Object payDirection = this.getModel().getValue("radiogroupfield");
            DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield");
            this.setChartDateOne(year, payDirection, org);
        } else if ("refershtwochart".equals(formOperate.getOperateKey())) {
            Chart chart = (Chart) this.getControl("piecontractamount1");
            chart.clearData();
            Object year = this.getModel().getValue("yearfield1");
            Object payDirection = this.getModel().getValue("radiogroupfield1");
            DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield1");
            this.setChartDateTwo(year, payDirection, org);
        } else if ("refershthreechart".equals(formOperate.getOperateKey())) {
            Chart chart = (Chart) this.getControl("customchartap");
            chart.clearData();
            Object year = this.getModel().getValue("yearfield2");
            Object payDirection = this.getModel().getValue("radiogroupfield2");
            DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield2");
            this.setChartDateThree(year, payDirection, org);
        } else if ("setgrade".equals(formOperate.getOperateKey())) {
            // Opens the grade list in a fixed-size modal dialog as a plain list rather than a
            // lookup, with multi-select on; grades saved there change how setChartDateTwo buckets
            // amounts on its next draw.
            ListShowParameter parameter = new ListShowParameter();
            parameter.setLookUp(false);
            parameter.setMultiSelect(true);
            parameter.setBillFormId("pmct_contractamtgrade");
            StyleCss css = new StyleCss();
            css.setWidth("780px");
            css.setHeight("430px");
            parameter.getOpenStyle().setInlineStyleCss(css);
            parameter.setShowTitle(false);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }

    }

    /**
     * Sets every filter group to the organisation of the current request, pay direction 1 and the
     * current calendar year, pushes each value to the view, then draws the three charts from those
     * defaults.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 初始化筛选条件
        long orgId = RequestContext.get().getOrgId();
        // Loaded as a bos_org object because the setters read its primary key and, in their
        // currency error message, its localised name.
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        this.getModel().setValue("orgfield", currentOrg);
        this.getView().updateView("orgfield");
        this.getModel().setValue("radiogroupfield", "1");
        this.getView().updateView("radiogroupfield");
        this.getModel().setValue("orgfield1", currentOrg);
        this.getView().updateView("orgfield1");
        this.getModel().setValue("radiogroupfield1", "1");
        this.getView().updateView("radiogroupfield1");
        this.getModel().setValue("orgfield2", currentOrg);
        this.getView().updateView("orgfield2");
        this.getModel().setValue("radiogroupfield2", "1");
        this.getView().updateView("radiogroupfield2");
        this.getModel().setValue("orgfield3", currentOrg);
        this.getView().updateView("orgfield3");
        this.getModel().setValue("radiogroupfield3", "1");
        this.getView().updateView("radiogroupfield3");
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Stored as an Integer; the setters call year.toString() and parse it back, so any value
        // whose text is a plain integer works.
        this.getModel().setValue("yearfield", Integer.valueOf(currentYear));
        this.getModel().setValue("yearfield1", Integer.valueOf(currentYear));
        this.getModel().setValue("yearfield2", Integer.valueOf(currentYear));
        this.getView().updateView("yearfield");
        this.getView().updateView("yearfield1");
        this.getView().updateView("yearfield2");
        // 初始化图形
        Object year = this.getModel().getValue("yearfield");
        Object payDirection = this.getModel().getValue("radiogroupfield");
        // The current organisation object is passed directly instead of being read back from
        // orgfield, while year and direction are read back from the model after being set.
        this.setChartDateOne(year, payDirection, currentOrg);
        year = this.getModel().getValue("yearfield1");
        payDirection = this.getModel().getValue("radiogroupfield1");
        this.setChartDateTwo(year, payDirection, currentOrg);
        year = this.getModel().getValue("yearfield2");
        payDirection = this.getModel().getValue("radiogroupfield2");
        this.setChartDateThree(year, payDirection, currentOrg);
    }

    /**
     * Drills down from a chart click: the clicked label is looked up in the label-to-ids map
     * cached by that chart's setter and a contract list for those ids is opened, with the bill
     * form taken from the pay direction currently selected in that chart's filter group.
     */
    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        // isAssignableFrom is asked of the source's class, so the branch runs when that class is
        // CustomChart, PieChart or a supertype of either; chart keys other than the three handled
        // below, such as customchartap1, lead to no action.
        if (eventObject.getSource().getClass().isAssignableFrom(CustomChart.class)
                || eventObject.getSource().getClass().isAssignableFrom(PieChart.class)) {
            ChartClickEvent event = (ChartClickEvent) eventObject;
            Chart chart = (Chart) event.getSource();
            if ("piecontractamount".equals(chart.getKey())) {
                // A null name or the localised no-data label marks the grey placeholder slice
                // drawn when there are no contracts, which has no ids to open.
                if (event.getName() == null || ResManager.loadKDString("无数据", "ContractCenterFormPlugin_21", "pmgt-pmct-formplugin", new Object[0]).equals(event.getName())) {
                    return;
                }
                // Reads the map cached by rebuildData, keyed by organisation name and the
                // other-organisations label, not the id-keyed org_contractMap set in
                // setChartDateOne.
                Map<String, JSONArray> orgContractMap = (Map<String, JSONArray>) this.getView().getFormShowParameter().getCustomParam("org_ContractMapUsedForDrillDown");
                String formBillId = getContractFormBillId(this.getModel().getValue("radiogroupfield"));
                ListShowParameter parameter = hrefSetting(orgContractMap, event.getName(), formBillId);
                this.getView().showForm(parameter);
            } else if ("piecontractamount1".equals(chart.getKey())) {
                if (event.getName() == null || ResManager.loadKDString("无数据", "ContractCenterFormPlugin_21", "pmgt-pmct-formplugin", new Object[0]).equals(event.getName())) {
                    return;
                }
                Map<String, JSONArray> gearContractMap = (Map<String, JSONArray>) this.getView().getFormShowParameter().getCustomParam("dangwei_contractMap");
                String formBillId = getContractFormBillId(this.getModel().getValue("radiogroupfield1"));
                ListShowParameter parameter = hrefSetting(gearContractMap, event.getName(), formBillId);
                this.getView().showForm(parameter);
            } else if ("customchartap".equals(chart.getKey())) {
                // The bar chart has no placeholder bar, so only a null name is filtered out; a
                // month without contracts has no key in the map and reaches hrefSetting as a
                // missing entry.
                if (event.getName() == null) {
                    return;
                }
                Map<String, JSONArray> monthContractMap = (Map<String, JSONArray>) this.getView().getFormShowParameter().getCustomParam("month_contractMap");
                String formBillId = getContractFormBillId(this.getModel().getValue("radiogroupfield2"));
                ListShowParameter parameter = hrefSetting(monthContractMap, event.getName(), formBillId);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * For a non-super user the picker of each of the four organisation fields is filtered to the
     * organisations the user holds the given permission on plus all their subordinates in view 15;
     * super users get no filter here, and both cases pass orgFuncId 15 to the picker.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldname = event.getProperty().getName();
        if ("orgfield".equals(fieldname) || "orgfield1".equals(fieldname) || "orgfield2".equals(fieldname)
                || "orgfield3".equals(fieldname)) {
            List<Long> orgIdList = new ArrayList<>(16);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
            if (!superUser) {
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                        Long.parseLong(RequestContext.get().getUserId()), "15", this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
                List<Long> orgList = result.getHasPermOrgs();
                orgIdList.addAll(orgList);
                // Expanding to subordinates lets a user pick any organisation below one they hold
                // permission on; the chart setters expand the chosen organisation again the same
                // way.
                List<Long> childOrg = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIdList, true);
                QFilter orgFilter = new QFilter("id", "in", childOrg);
                showParameter.getListFilterParameter().setFilter(orgFilter);
            }
            showParameter.setCustomParam("orgFuncId", "15");
        }
    }

    /**
     * 获取合同单据
     *
     * @param payDirection 收付方向
     * @return 合同单据
     */
    protected String getContractFormBillId(Object payDirection) {
        String formBillId;
        // Only the string 1 maps to incoming contracts; null, any other value or a non-string such
        // as the Integer 1 falls to outgoing contracts, the same test getContractsByFilter
        // applies.
        if ("1".equals(payDirection)) {
            formBillId = "pmct_incontract";
        } else {
            formBillId = "pmct_outcontract";
        }
        return formBillId;
    }

    /**
     * 饼状图字段超链接设置
     *
     * @param contractMap 合同映射关系
     * @param keyName     键名称
     * @param formBillId  单据id
     */
    protected ListShowParameter hrefSetting(Map<String, JSONArray> contractMap, String keyName, String formBillId) {
        // Builds a list view of formBillId opened in a new main tab, limited to the ids stored
        // under keyName, passed both as link-query primary keys and as an id-in filter.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        JSONArray ids = contractMap.get(keyName);
        QFilter idFilter = null;
        // A missing key or an empty id array leaves idFilter null and adds no link-query keys, so
        // this method puts no id restriction on the list.
        if (ids != null && ids.size() != 0) {
            LinkQueryPkIdCollection xCollection = new LinkQueryPkIdCollection();
            for (Object id : ids) {
                xCollection.add(new LinkQueryPkId(id));
            }
            parameter.setLinkQueryPkIdCollection(xCollection);
            // toJavaList(Long.class) turns the JSON elements into Long values for the in-filter on
            // the numeric id field.
            idFilter = new QFilter("id", "in", ids.toJavaList(Long.class));
        }
        parameter.getListFilterParameter().setFilter(idFilter);
        parameter.setBillFormId(formBillId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 设置合同金额分析（三个）图形值
     *
     * @param year         年度
     * @param payDirection 收付方向
     * @param org          业务组织
     */
    protected void setChartDateThree(Object year, Object payDirection, DynamicObject org) {
        // A missing organisation is reported to the user as an error, while a missing year or pay
        // direction returns before any query and draws nothing.
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("业务组织不能为空。", "ContractCenterFormPlugin_31", "pmgt-pmct-formplugin", new Object[0]));
        }
        if (year == null || payDirection == null) {
            return;
        }
        List<Long> orgIds = new ArrayList<>(10);
        // The primary key is cast to Long, so it must already be a Long; the list is then expanded
        // to the organisation and its subordinates in view 15.
        orgIds.add((Long) org.getPkValue());
        // 获取业务组织及下级组织对应关系
        List<Long> orgIdList = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);
        // If the expanded list came back empty, getContractsByFilter would drop the organisation
        // condition and return contracts of every organisation.
        Map<Object, DynamicObject> contractMap = getContractsByFilter(orgIdList, Integer.parseInt(year.toString()), payDirection);
        // 柱状图数据
        Map<Object, BigDecimal> dataMap = new HashMap<>(16);
        // 月度合同重新映射深化，便于下钻
        Map<String, Set<Long>> monthContractMap = new HashMap<>(16);
        if (contractMap != null && !contractMap.isEmpty()) {
            for (DynamicObject contract : contractMap.values()) {
                BigDecimal amount = contract.getBigDecimal("totaloftaxamount");
                boolean isMultiCurrency = contract.getBoolean("ismulticurrency");
                // The tax-inclusive total is multiplied by the contract's exchange rate before
                // summing, e.g. 1000 at rate 7.1 adds 7100 to its month.
                if (isMultiCurrency) {
                    amount = amount.multiply(contract.getBigDecimal("exchangerate"));
                }
                // 签订日期
                Date signDate = contract.getDate("signdate");
                Calendar cal = Calendar.getInstance();
                cal.setTime(signDate);
                // Calendar.MONTH is zero-based like the label array: a sign date in March gives
                // index 2 and the third label.
                String month = getMonthArray()[cal.get(Calendar.MONTH)];
                // The first contract of a month creates both the sum and the id set, and later
                // ones add to them, so the two maps always hold the same month keys.
                BigDecimal total = dataMap.get(month);
                if (total == null) {
                    dataMap.put(month, amount);
                    Set<Long> contractIds = new HashSet<>(1);
                    contractIds.add(Long.valueOf(contract.getPkValue().toString()));
                    monthContractMap.put(month, contractIds);
                } else {
                    total = total.add(amount);
                    dataMap.put(month, total);
                    Set<Long> contractIds = monthContractMap.get(month);
                    contractIds.add(Long.valueOf(contract.getPkValue().toString()));
                    monthContractMap.put(month, contractIds);
                }
            }
        }
        // 缓存数据
        this.getView().getFormShowParameter().setCustomParam("month_contractMap", monthContractMap);
        // Caches the show parameter so the click handler's later request can read the month map;
        // this runs before the currency check below, so the map is replaced even when that check
        // throws.
        this.getView().cacheFormShowParameter();
        // 获得指定业务组织的本位币币种
        DynamicObject currency = CurrencyHelper.getCurrency(Long.valueOf(org.getPkValue().toString()));
        // The currency is looked up for the selected organisation only and serves just as the
        // y-axis name via its sign; no amount is converted to it.
        if (currency == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到组织%s所属核算组织的本位币币种设置。", "ContractCenterFormPlugin_38", "pmgt-pmct-formplugin", new Object[0]), org.getLocaleString("name")
                    .getLocaleValue()));
        }
        // 合同金额分析
        CustomChart customChart = this.getControl("customchartap");
        // 横坐标
        Axis xaXis = customChart.createXAxis("", AxisType.category);
        // All twelve months are categories even when some have no contracts.
        xaXis.setCategorys(getMonthArray());
        // 合同金额以对数轴显示数据
        customChart.createYAxis(currency.getString("sign"), AxisType.log);
        // 柱状图
        BarSeries series = customChart.createBarSeries(ResManager.loadKDString("月度新签合同金额趋势分析", "ContractCenterFormPlugin_19", "pmgt-pmct-formplugin", new Object[0]));
        // Adds one value per month in calendar order on a logarithmic y axis; a month without
        // contracts adds null, which keeps every later month aligned with its category.
        for (String month : getMonthArray()) {
            series.addData(dataMap.get(month));
            series.setBarWidth("20");
        }
        // 标题
        Map<String, Object> titleMap = customChart.getTitleData();
        titleMap.put("x", "center");
        customChart.setLegendVertical(true);
        customChart.setShowTooltip(true);
        customChart.bindData(null);
    }

    /**
     * 设置合同金额分析（两个）图形值
     *
     * @param year         年度
     * @param payDirection 收付方向
     * @param org          业务组织
     */
    protected void setChartDateTwo(Object year, Object payDirection, DynamicObject org) {
        // Same guards as the monthly chart: a null organisation throws and a null year or
        // direction returns before any query.
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("业务组织不能为空。", "ContractCenterFormPlugin_31", "pmgt-pmct-formplugin", new Object[0]));
        }
        if (year == null || payDirection == null) {
            return;
        }
        List<Long> orgIds = new ArrayList<>(10);
        orgIds.add((Long) org.getPkValue());
        // 获取业务组织及下级组织对应关系
        List<Long> orgIdList = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);
        // The contracts are loaded before the grades are checked, so this query runs even when the
        // grade check below throws.
        Map<Object, DynamicObject> contractMap = getContractsByFilter(orgIdList, Integer.parseInt(year.toString()), payDirection);
        // 档位数据
        DynamicObject[] gears = BusinessDataServiceHelper.load("pmct_contractamtgrade", "id,number,name,maxamount", new QFilter[0], "maxamount");
        // All grade records are loaded, ordered by their upper bound; with none defined the user
        // is told to set grades through the setting button on the right.
        if (gears == null || gears.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请点击右侧“设置”按钮，进行档位设置。", "ContractCenterFormPlugin_36", "pmgt-pmct-formplugin", new Object[0]));
        }
        // 饼状图数据
        Map<String, BigDecimal> dataMap = new HashMap<>(16);
        // 各档位的合同卡片
        Map<String, Set<Long>> gearContractMap = new HashMap<>(16);
        if (contractMap != null && !contractMap.isEmpty()) {
            for (DynamicObject contract : contractMap.values()) {
                BigDecimal amount = contract.getBigDecimal("totaloftaxamount");
                boolean isMultiCurrency = contract.getBoolean("ismulticurrency");
                if (isMultiCurrency) {
                    amount = amount.multiply(contract.getBigDecimal("exchangerate"));
                }
                // An amount that is not below any grade's upper bound gets a null grade name and
                // is counted under a null key.
                String gear = getAmountForGear(gears, amount);
                BigDecimal count = dataMap.get(gear);
                // dataMap holds contract counts as BigDecimal, not amounts: three contracts in one
                // grade give that grade the value 3.
                if (count == null) {
                    dataMap.put(gear, BigDecimal.ONE);
                    Set<Long> contractIds = new HashSet<>(1);
                    contractIds.add(Long.valueOf(contract.getPkValue().toString()));
                    gearContractMap.put(gear, contractIds);
                } else {
                    count = count.add(BigDecimal.ONE);
                    dataMap.put(gear, count);
                    Set<Long> contractIds = gearContractMap.get(gear);
                    contractIds.add(Long.valueOf(contract.getPkValue().toString()));
                    gearContractMap.put(gear, contractIds);
                }
            }
        }
        // 缓存数据
        this.getView().getFormShowParameter().setCustomParam("dangwei_contractMap", gearContractMap);
        // Caches the grade-name-to-ids map for the click handler before the pie is built.
        this.getView().cacheFormShowParameter();
        // 年度新签合同数量分析（饼状图）
        PieChart pieContractAmount = this.getControl("piecontractamount1");
        PieSeries series = pieContractAmount.createPieSeries(
                ResManager.loadKDString("年度新签合同数量分析（单位：个）", "ContractCenterFormPlugin_26", "pmgt-pmct-formplugin", new Object[0]));
        pieContractAmount.setShowTooltip(true);
        series.setRadius("20%", "65%");
        series.setCenter("50%", "50%");
        ItemValue[] items;
        // One slice per grade that has at least one contract, in HashMap order; colours cycle
        // through the ten-colour array, so an eleventh grade reuses the first colour.
        if (!dataMap.isEmpty()) {
            Set<Map.Entry<String, BigDecimal>> entrySet = dataMap.entrySet();
            items = new ItemValue[entrySet.size()];
            int index = 0;
            for (Map.Entry<String, BigDecimal> entry : entrySet) {
                ItemValue itemValue = new ItemValue(entry.getKey(), entry.getValue(), COLORSARRAY[index % MAX_SHOW_ITEMS]);
                items[index] = itemValue;
                index++;
            }
        } else {
            // With no contracts a single grey, zero-valued no-data slice is drawn, which the click
            // handler skips by name.
            items = new ItemValue[1];
            ItemValue itemValue = new ItemValue(ResManager.loadKDString("无数据", "ContractCenterFormPlugin_21", "pmgt-pmct-formplugin", new Object[0]), BigDecimal.ZERO, "#BEBEBE");
            items[0] = itemValue;
        }
        series.setData(items);
        pieContractAmount.addTooltip("formatter", ResManager.loadKDString("{b}：{c}个（{d}%）", "ContractCenterFormPlugin_34", "pmgt-pmct-formplugin", new Object[0]));
        pieContractAmount.addTooltip("trigger", "item");
        pieContractAmount.setLegendAlign(XAlign.left, YAlign.top);
        pieContractAmount.bindData(null);
    }

    /**
     * 设置合同金额分析（一个）图形值
     *
     * @param year         年度
     * @param payDirection 收付方向
     * @param org          业务组织
     */
    protected void setChartDateOne(Object year, Object payDirection, DynamicObject org) {
        // Unlike the other setters, the currency check runs before any contract query, so a
        // missing currency setting stops this chart before anything is loaded.
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("业务组织不能为空。", "ContractCenterFormPlugin_31", "pmgt-pmct-formplugin", new Object[0]));
        }
        if (year == null || payDirection == null) {
            return;
        }
        // 获得指定业务组织的本位币币种
        DynamicObject currency = CurrencyHelper.getCurrency(Long.valueOf(org.getPkValue().toString()));
        if (currency == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到组织%s所属核算组织的本位币币种设置。", "ContractCenterFormPlugin_38", "pmgt-pmct-formplugin", new Object[0]), org.getLocaleString(
                    "name").getLocaleValue()));
        }
        List<Long> orgIds = new ArrayList<>(10);
        orgIds.add((Long) org.getPkValue());
        // 获取业务组织及下级组织对应关系
        List<Long> orgIdList = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);
        // Passing null drops the organisation condition, so this first query loads every matching
        // contract of the year and direction across all organisations, only to learn which
        // organisations have any.
        Map<Object, DynamicObject> allContractMap = getContractsByFilter(null, Integer.parseInt(year.toString()), payDirection);
        // 当前组织与下级组织范围内的新签合同过滤
        Set<Long> allContractOrgIdSet = allContractMap.values().stream()
                .map(item -> Long.valueOf(item.getDynamicObject("org").getPkValue()
                        .toString())).collect(Collectors.toSet());
        // 过滤出包含当前组织与下级组织的合同
        orgIdList = orgIdList.stream().filter(allContractOrgIdSet::contains).collect(Collectors.toList());
        // 合同统计中，饼状图数据
        Map<Object, DynamicObject> contractMap = new HashMap<>(1);
        // The second query runs only when some organisation in the subtree has contracts; calling
        // it with an empty list would drop the organisation condition and load every
        // organisation's contracts.
        if (!orgIdList.isEmpty()) {
            contractMap = getContractsByFilter(orgIdList, Integer.parseInt(year.toString()), payDirection);
        }
        // 组织与合同映射关系,供后续饼状图点击跳转
        Map<Long, List<Long>> orgContractMap = new HashMap<>(10);
        // 组织与金额映射关系
        Map<Long, BigDecimal> orgAmountMap = new HashMap<>(16);
        // Sums converted amounts and collects contract ids per contract organisation, so
        // orgAmountMap and orgContractMap always hold the same keys.
        for (DynamicObject contract : contractMap.values()) {
            DynamicObject contractOrg = contract.getDynamicObject("org");
            Long contractOrgId = Long.valueOf(contractOrg.getPkValue().toString());
            BigDecimal total = orgAmountMap.get(contractOrgId);
            if (total == null) {
                total = BigDecimal.ZERO;
            }
            boolean isMultiCurrency = contract.getBoolean("ismulticurrency");
            BigDecimal amount = contract.getBigDecimal("totaloftaxamount");
            if (isMultiCurrency) {
                amount = amount.multiply(contract.getBigDecimal("exchangerate"));
            }
            total = total.add(amount);
            orgAmountMap.put(contractOrgId, total);
            // 一个组织下多个合同，合同放在一个列表
            List<Long> contractIdList = orgContractMap.get(contractOrgId);
            if (contractIdList == null) {
                contractIdList = new ArrayList<>(1);
            }
            // The primary key is cast to Long for the id list that rebuildData later copies into
            // the drill-down map.
            contractIdList.add((Long) contract.getPkValue());
            orgContractMap.put(contractOrgId, contractIdList);
        }
        // 重新对映射关系添加缓存
        this.getView().getFormShowParameter().setCustomParam("org_contractMap", orgContractMap);
        // 年度新签合同金额分析（饼状图）
        PieChart pieContractAmount = this.getControl("piecontractamount");
        PieSeries series = pieContractAmount.createPieSeries(
                String.format(ResManager.loadKDString("年度新签合同金额分析（币种：%s）", "ContractCenterFormPlugin_39", "pmgt-pmct-formplugin", new Object[0]), currency.getString("sign")));
        pieContractAmount.setShowTooltip(true);
        series.setRadius("20%", "63%");
        series.setCenter("50%", "55%");
        ItemValue[] items = null;
        // Slice names are organisation ids as text at this point; rebuildData parses them back to
        // load names and find id lists, and when no organisation has contracts items stays null
        // and rebuildData supplies the no-data slice.
        if (!orgAmountMap.isEmpty()) {
            Set<Map.Entry<Long, BigDecimal>> entrySet = orgAmountMap.entrySet();
            items = new ItemValue[entrySet.size()];
            int index = 0;
            for (Map.Entry<Long, BigDecimal> entry : entrySet) {
                ItemValue itemValue = new ItemValue(entry.getKey().toString(), entry.getValue(),
                        COLORSARRAY[index % MAX_SHOW_ITEMS]);
                items[index] = itemValue;
                index++;
            }
        }
        // 饼状图显示维度限制在10个：前9个分别是不同组织内的合同，后面一个为其他组织的合同
        series.setData(rebuildData(items, orgContractMap));
        pieContractAmount.addTooltip("formatter", "{b} : " + currency.getString("sign") + "{c}（{d}%）");
        pieContractAmount.addTooltip("trigger", "item");
        pieContractAmount.setLegendAlign(XAlign.left, YAlign.top);
        pieContractAmount.bindData(null);
    }

    /**
     * 重构数据
     *
     * @param items       数据列表
     * @param orgContractMap 组织合同映射关系
     * @return 返回重构数据
     */
    protected ItemValue[] rebuildData(ItemValue[] items, Map<Long, List<Long>> orgContractMap) {
        // Null or empty input returns one grey zero-valued no-data slice and leaves the cached
        // drill-down map unchanged, since the return comes before the map is stored.
        if (items == null || items.length == 0) {
            items = new ItemValue[1];
            ItemValue itemValue = new ItemValue(ResManager.loadKDString("无数据", "ContractCenterFormPlugin_21", "pmgt-pmct-formplugin", new Object[0]), BigDecimal.ZERO, "#BEBEBE");
            items[0] = itemValue;
            return items;
        }

        int showItemSize;
        // The result holds at most MAX_SHOW_ITEMS slices; with fewer items each item keeps its own
        // slot.
        if (items.length <= MAX_SHOW_ITEMS) {
            showItemSize = items.length;
        } else {
            showItemSize = MAX_SHOW_ITEMS;
        }
        // 取前{@linkplain #MAX_SHOW_ITEMS}个数
        ItemValue[] newItems = new ItemValue[showItemSize];
        // 临时排序item列表
        List<ItemValue> toSortItems = new ArrayList<>(MAX_SHOW_ITEMS);
        toSortItems.addAll(Arrays.stream(items).collect(Collectors.toList()));
        // 按值降序排列,超出部分归为其他
        toSortItems.sort((item1, item2) -> {
            // Values are compared as BigDecimal built from doubleValue, largest first, so the
            // biggest organisations receive the named slices.
            BigDecimal bigDecimal2 = BigDecimal.valueOf(item2.getValue().doubleValue());
            BigDecimal bigDecimal1 = BigDecimal.valueOf(item1.getValue().doubleValue());
            return bigDecimal2.compareTo(bigDecimal1);
        });
        List<ItemValue> sortedItems = new ArrayList<>(MAX_SHOW_ITEMS);
        sortedItems.addAll(toSortItems);
        int index = 0;
        // 重构后合同映射关系，用于后续下钻
        Map<String, List<Long>> orgContractMapUsedForDrillDownMap = new HashMap<>(MAX_SHOW_ITEMS);
        String otherOrgName = ResManager.loadKDString("其它组织", "ContractCenterFormPlugin_28", "pmgt-pmct-formplugin", new Object[0]);
        for (ItemValue item : sortedItems) {
            // Indexes 0 to 8 become named slices with their own colours, and every item from index
            // 9 on is summed into slot 9 as other organisations: with 12 items nine are named and
            // the smallest three share slot 9, and with exactly 10 items the tenth alone still
            // becomes the other-organisations slice.
            if (index < (MAX_SHOW_ITEMS - 1)) {
                // 前9个数据
                DynamicObject org = BusinessDataServiceHelper.loadSingle(item.getName(), "bos_org");
                String orgName = org.getLocaleString("name").getLocaleValue();
                // 翻译后组织名
                if (orgName == null) {
                    String orgNumber = org.getString("number");
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("组织“%s”的名称为空，请检查组织数据。", "ContractCenterFormPlugin_37", "pmgt-pmct-formplugin", new Object[0]), orgNumber));
                }
                // 重组为供下钻用的数据
                orgContractMapUsedForDrillDownMap.put(orgName, orgContractMap.get(Long.valueOf(item.getName())));
                // The colour and name are replaced only after the id text has been used for both
                // lookups.
                item.setColor(COLORSARRAY[index]);
                item.setName(orgName);
                newItems[index] = item;
            } else {
                // 其余数据累加到最后一项“其它组织”
                BigDecimal otherTotalAmount;
                // The first overflow item starts the sum from zero and each later one adds to the
                // value already in slot 9, e.g. 300, 200 and 100 give 600.
                if (newItems[MAX_SHOW_ITEMS - 1] == null) {
                    otherTotalAmount = BigDecimal.ZERO;
                } else {
                    otherTotalAmount = new BigDecimal(newItems[MAX_SHOW_ITEMS - 1].getValue().toString());
                }
                otherTotalAmount = otherTotalAmount.add(new BigDecimal(item.getValue().toString()));
                // A new ItemValue replaces slot 9 on each overflow item, always with the last
                // colour.
                newItems[MAX_SHOW_ITEMS - 1] = new ItemValue(otherOrgName, otherTotalAmount, COLORSARRAY[MAX_SHOW_ITEMS - 1]);
                // 其它组织合同映射也要接着构建
                // 第10个以后的数据有可能是多个组织数据累加后的和,所以可能会有多个组织合同,需要添加到一个列表里
                List<Long> otherOrgContractIdList = orgContractMapUsedForDrillDownMap.get(otherOrgName);
                if (otherOrgContractIdList == null) {
                    otherOrgContractIdList = new ArrayList<>(1);
                }
                // Contract ids of every summed organisation are appended to one list under the
                // other-organisations label, so clicking that slice opens all of them.
                otherOrgContractIdList.addAll(orgContractMap.get(Long.valueOf(item.getName())));
                if (otherOrgContractIdList.size() > 0) {
                    orgContractMapUsedForDrillDownMap.put(otherOrgName, otherOrgContractIdList);
                }
            }
            index++;
        }
        // 重新添加缓存
        this.getView().getFormShowParameter().setCustomParam("org_ContractMapUsedForDrillDown", orgContractMapUsedForDrillDownMap);
        // Stores the name-keyed map that the click handler reads for piecontractamount and caches
        // the show parameter for the next request.
        this.getView().cacheFormShowParameter();
        return newItems;
    }

    /**
     * 获得金额所属档位
     *
     * @param gears  档位列表
     * @param amount 金额
     * @return 返回金额所属档位名称
     */
    protected String getAmountForGear(DynamicObject[] gears, BigDecimal amount) {
        // Returns null for missing grades or a null amount.
        if (gears == null || gears.length == 0 || amount == null) {
            return null;
        }
        // Sorted ascending by upper bound here as well, so the result does not depend on the order
        // of the array passed in.
        List<DynamicObject> sortGears = Arrays.stream(gears).sorted(Comparator.comparing(sortGear -> sortGear.getBigDecimal("maxamount"))).collect(Collectors.toList());
        for (DynamicObject gear : sortGears) {
            String gearName = gear.getLocaleString("name").getLocaleValue();
            BigDecimal maxAmount = gear.getBigDecimal("maxamount");
            // 金额小于档位上限时归入该档位
            if (amount.compareTo(maxAmount) < 0) {
                // The first grade whose upper bound is strictly greater than the amount wins: with
                // bounds 100000 and 500000, 99999 goes to the first grade and exactly 100000 to
                // the second.
                return gearName;
            }
        }
        // Reached when the amount is at or above every upper bound; setChartDateTwo then counts it
        // under a null key.
        return null;
    }

    /**
     * 获得业务组织与子节点关系
     *
     * @param rootOrg  根组织
     * @param viewType 视图类型
     * @return 根组织与子节点关系
     */
    protected Map<Long, LinkedHashSet<Map<String, Object>>> getOrgAndChildrenRelationMap(DynamicObject rootOrg, String viewType) {
        // Builds a map from each organisation id under rootOrg to the set of node maps for that
        // organisation and all its descendants; a null root returns null.
        if (rootOrg == null) {
            return null;
        }
        // viewType must be numeric text because it is parsed with Long.valueOf.
        QFilter qFilter = new QFilter("org", "=", Long.valueOf(rootOrg.getPkValue().toString()))
                .and("view", "=", Long.valueOf(viewType));
        // Loads the root's own structure record to get its leaf flag, level and parent, with
        // parent id 0 when it has none.
        DynamicObject root = BusinessDataServiceHelper.loadSingle("bos_org_structure", "id,name,number,org,parent,isleaf,level", new QFilter[]{qFilter});
        Map<Long, LinkedHashSet<Map<String, Object>>> orgAndChildrenRelationMap = new HashMap<>(16);
        // 当前节点的各属性值
        Map<String, Object> orgRootNode = new HashMap<>(16);
        DynamicObject org = root.getDynamicObject("org");
        orgRootNode.put("id", org.get("id"));
        orgRootNode.put("number", org.get("number"));
        orgRootNode.put("name", org.get("name"));
        orgRootNode.put("isleaf", root.getBoolean("isleaf"));
        DynamicObject parent = root.getDynamicObject("parent");
        // 最顶层没有父级
        orgRootNode.put("parentid", parent == null ? 0L : parent.getPkValue());
        orgRootNode.put("level", root.getInt("level"));
        // 当前组织树状映射
        Map<Long, Map<String, Object>> orgTreeNodeMap = new HashMap<>(16);
        long startTime = System.currentTimeMillis();
        // getTreeMap must run first, filling orgTreeNodeMap with every node under the root that
        // getChildrenMap then folds bottom-up; it is given view 15 here whatever viewType was
        // passed.
        getTreeMap("15", orgRootNode, orgTreeNodeMap);
        long endTime = System.currentTimeMillis();
        logger.info("待计算的组织节点总数{}个,耗时{}毫秒", orgTreeNodeMap.size(), (endTime - startTime));
        startTime = System.currentTimeMillis();
        getChildrenMap(orgRootNode, orgTreeNodeMap, orgAndChildrenRelationMap);
        endTime = System.currentTimeMillis();
        logger.info("计算后的组织节点总数{}个，耗时{}毫秒", orgAndChildrenRelationMap.size(), (endTime - startTime));
        return orgAndChildrenRelationMap;
    }

    /**
     * 获得业务组织与子节点关系
     *
     * @param rootNode    根节点
     * @param treeNodeMap 当前业务组织树映射
     * @param nodeAndChildrenMap 当前组织与子节点的映射
     */
    private void getChildrenMap(Map<String, Object> rootNode,
                                Map<Long, Map<String, Object>> treeNodeMap, Map<Long, LinkedHashSet<Map<String, Object>>> nodeAndChildrenMap) {
        // 所有组织中的最大深度
        int maxDepth = 1;
        // First finds the deepest level among the loaded nodes, starting from 1.
        for (Map.Entry<Long, Map<String, Object>> entry : treeNodeMap.entrySet()) {
            Map<String, Object> entryItem = entry.getValue();
            int depth = (int) entryItem.get("level");
            if (depth > maxDepth) {
                maxDepth = depth;
            }
        }
        // 从最底层深度循环向上处理
        for (int level = maxDepth; level >= 1; level--) {
            // Each pass over all nodes handles only the non-leaf nodes of the current level, while
            // leaves are handled on every pass; re-adding a leaf changes nothing because the sets
            // drop equal entries, and going from the deepest level up means a node's set already
            // holds its children's sets when it is merged into its parent.
            for (Map<String, Object> currentNode : treeNodeMap.values()) {
                int depth = (int) currentNode.get("level");
                boolean isLeaf = (boolean) currentNode.get("isleaf");
                long currentNodeId = (long) currentNode.get("id");
                long parentNodeId = (long) currentNode.get("parentid");
                // 末级节点不需要递归，它就只有自己
                // 其父级中需要补齐自己
                if (isLeaf) {
                    // A leaf's own set is just itself, and it adds itself to its parent's set
                    // already on the first pass, before any non-leaf level is reached.
                    LinkedHashSet<Map<String, Object>> currentNodeAndChildrenList = new LinkedHashSet<>();
                    currentNodeAndChildrenList.add(currentNode);
                    nodeAndChildrenMap.put(currentNodeId, currentNodeAndChildrenList);
                    LinkedHashSet<Map<String, Object>> parentNodeAndChildrenList = nodeAndChildrenMap.get(parentNodeId);
                    if (parentNodeAndChildrenList == null) {
                        parentNodeAndChildrenList = new LinkedHashSet<>();
                    }
                    parentNodeAndChildrenList.add(currentNode);
                    nodeAndChildrenMap.put(parentNodeId, parentNodeAndChildrenList);
                    continue;
                }
                // Example: root A at level 1, B at level 2, leaf C under B; C first goes into the
                // sets of C and B, then at level 2 B adds itself to A's set and to its own set {C,
                // B} and merges that into A, giving {B, C}, and at level 1 A's own set becomes {B,
                // C, A}.
                if (level == depth) {
                    LinkedHashSet<Map<String, Object>> parentNodeAndChildrenList = nodeAndChildrenMap.get(parentNodeId);
                    if (parentNodeAndChildrenList == null) {
                        parentNodeAndChildrenList = new LinkedHashSet<>();
                    }
                    parentNodeAndChildrenList.add(currentNode);
                    LinkedHashSet<Map<String, Object>> currentNodeAndChildrenList = nodeAndChildrenMap.get(currentNodeId);
                    if (currentNodeAndChildrenList == null) {
                        currentNodeAndChildrenList = new LinkedHashSet<>();
                    }
                    currentNodeAndChildrenList.add(currentNode);
                    nodeAndChildrenMap.put(currentNodeId, currentNodeAndChildrenList);
                    // 最顶层没有父级，上面已经添加自身节点，直接跳过
                    if (parentNodeId == 0L) {
                        // A non-leaf node whose parent id is 0 keeps only its own set, and nothing
                        // is stored under key 0 for it.
                        continue;
                    }
                    parentNodeAndChildrenList.addAll(currentNodeAndChildrenList);
                    nodeAndChildrenMap.put(parentNodeId, parentNodeAndChildrenList);
                }
            }
        }
        // 清理非本根节点的其他节点数据
        LinkedHashSet<Map<String, Object>> childrenList = nodeAndChildrenMap.get(Long.valueOf(rootNode.get("id").toString()));
        // Keeps only entries whose key is in the root's own set, dropping entries such as the
        // root's real parent that the merging creates; if the root has no set, nothing is removed.
        if (childrenList != null && childrenList.size() > 0) {
            List<Long> children = childrenList.stream().map(node -> (Long) node.get("id")).collect(Collectors.toList());
            Iterator<Map.Entry<Long, LinkedHashSet<Map<String, Object>>>> iterator = nodeAndChildrenMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, LinkedHashSet<Map<String, Object>>> entry = iterator.next();
                if (!children.contains(Long.valueOf(entry.getKey().toString()))) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 获得业务组织树状映射
     *
     * @param viewType    当前视图类型
     * @param rootNode    根节点数据
     * @param treeNodeMap 当前树状映射
     */
    private void getTreeMap(String viewType, Map<String, Object> rootNode, Map<Long, Map<String, Object>> treeNodeMap) {
        // Turns every structure record in view viewType for the root organisation and its
        // subordinates into a node map keyed by organisation id, with the same fields as the root
        // node.
        Long rootNodeId = (Long) rootNode.get("id");
        List<Long> orgIds = new ArrayList<>(10);
        orgIds.add(rootNodeId);
        List<Long> orgIdList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, orgIds, true);
        // The page size comes from the orm.opt.in.maxsize system property when it is set, else
        // 10000; a non-numeric value makes parseInt throw.
        String maxSize = System.getProperty("orm.opt.in.maxsize");
        int pageSize = 10000;
        if (!StringUtils.isEmpty(maxSize)) {
            pageSize = Integer.parseInt(maxSize);
        }
        int pageIndex = 1;
        QFilter qFilter = new QFilter("view", "=", Long.valueOf(viewType)).and("org", "in", orgIdList);
        DynamicObject[] orgArray;
        // 所有的业务组织节点
        List<DynamicObject> orgList = new ArrayList<>(10);
        // Repeats the load with pageIndex - 1 as the page argument, incrementing it each time,
        // until a load returns no records.
        do {
            orgArray = BusinessDataServiceHelper.load("bos_org_structure", "id,name,number,org,parent,isleaf,level", new QFilter[]{qFilter}, null, pageIndex - 1, pageSize);
            pageIndex++;
            if (orgArray.length > 0) {
                List<DynamicObject> orgTempList = Arrays.asList(orgArray);
                orgList.addAll(orgTempList);
            }
        } while (orgArray.length > 0);
        for (DynamicObject childNode : orgList) {
            Map<String, Object> node = new HashMap<>(16);
            DynamicObject org = childNode.getDynamicObject("org");
            // Records without an organisation get no node, so they never appear in any set built
            // by getChildrenMap.
            if (org == null) {
                continue;
            }
            node.put("id", org.get("id"));
            node.put("number", org.get("number"));
            node.put("name", org.get("name"));
            node.put("isleaf", childNode.getBoolean("isleaf"));
            DynamicObject parent = childNode.getDynamicObject("parent");
            // A missing parent becomes 0L, the value getChildrenMap treats as having no parent.
            node.put("parentid", parent == null ? 0L : parent.getPkValue());
            node.put("level", childNode.getInt("level"));
            treeNodeMap.put((Long) node.get("id"), node);
        }
    }

    /**
     * 按指定过滤条件获得合同
     *
     * @param orgIdList    业务组织列表
     * @param year         年度
     * @param payDirection 收付方向
     * @return 查询指定条件下合同
     */
    protected Map<Object, DynamicObject> getContractsByFilter(List<Long> orgIdList, int year, Object payDirection) {
        // The string 1 selects incoming contracts and anything else outgoing ones; the same choice
        // picks the entity type queried, and the enum's value is matched against the contract's
        // paydirection field.
        PayDirectionEnum payDirectionEnum = "1".equals(payDirection) ? PayDirectionEnum.IN : PayDirectionEnum.OUT;
        // 过滤出单据状态为C且属于指定业务组织的合同
        QFilter filter = new QFilter("billstatus", "=", 'C');
        // The organisation condition is added only for a non-empty list, so null or an empty list
        // queries all organisations; setChartDateOne relies on null for its first query.
        if (orgIdList != null && !orgIdList.isEmpty()) {
            filter.and("org", "in", orgIdList);
        }
        // Each Calendar is cleared so every field but the year falls to its earliest value, giving
        // midnight at the start of the year in the default time zone.
        Calendar c = Calendar.getInstance();
        // 清空当前时间
        c.clear();
        c.set(Calendar.YEAR, year);
        // 获取当前计算年的第一天
        Date yearFirstDate = c.getTime();
        Calendar c1 = Calendar.getInstance();
        // 清空当前时间
        c1.clear();
        c1.set(Calendar.YEAR, year + 1);
        // 获取下一年的第一天
        Date yearEndDate = c1.getTime();
        // The range is half-open, from the start of year Y inclusive to the start of year Y+1
        // exclusive, so contracts signed at any moment of Y are included and none of Y+1.
        filter.and("signdate", ">=", yearFirstDate);
        filter.and("signdate", "<", yearEndDate);
        filter.and("paydirection", "=", payDirectionEnum.getValue());
        DynamicObjectType dt;
        if (payDirectionEnum == PayDirectionEnum.IN) {
            dt = EntityMetadataCache.getDataEntityType("pmct_incontract");
        } else {
            dt = EntityMetadataCache.getDataEntityType("pmct_outcontract");
        }
        // Loads the matches through the cached loader as a map whose values the chart setters
        // iterate.
        return BusinessDataServiceHelper.loadFromCache(dt, new QFilter[]{filter});
    }
}
