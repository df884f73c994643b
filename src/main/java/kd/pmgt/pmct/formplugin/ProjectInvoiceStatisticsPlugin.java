/*
 * Builds a project invoice statistics page: once a project is chosen it loads that project's
 * incoming and outgoing invoices, fills one entry grid per side, totals them, draws a bar chart
 * and shows the output-minus-input tax balance. A change of the project field, or the viewchart or
 * refresh operation, runs updateData, which calls the two loaders first because the chart and the
 * balance label only read the total fields those loaders write into the model. The date range
 * comes from either the start and end period fields or one of three quick-search checkboxes, and
 * the change handlers keep those two kinds of input apart by clearing one when the other is set.
 * Hyperlinks in either grid open the invoice bill, or the contract kanban form with a pay
 * direction, in a new main tab.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.OutInvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 项目发票统计表单插件
 */
public class ProjectInvoiceStatisticsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(ProjectInvoiceStatisticsPlugin.class);
    /**
     * Category labels for the chart's x axis, filled once per plugin instance by getAxisArray and
     * then reused on every chart redraw.
     */
    private String[] xAxisArray;

    /**
     * 设置横坐标
     */
    protected void getAxisArray() {
        // The labels are built only when the array is still missing or empty, so repeated
        // refreshes reuse the same array. Their order (tax, amount, tax-included amount) must
        // match the order in which updateInvoiceChart adds values to each bar series.
        if (this.xAxisArray == null || this.xAxisArray.length == 0) {
            this.xAxisArray = new String[]{ResManager.loadKDString("发票税额", "ProjectInvoiceStatisticsPlugin_3", "pmgt-pmct-formplugin"),
                    ResManager.loadKDString("发票金额", "ProjectInvoiceStatisticsPlugin_4", "pmgt-pmct-formplugin"),
                    ResManager.loadKDString("发票含税金额", "ProjectInvoiceStatisticsPlugin_5", "pmgt-pmct-formplugin")};
        }
    }

    /**
     * 选择项目时设置权限过滤条件
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the project picker is restricted; F7 lookups on any other field pass through
        // unchanged.
        String propName = event.getProperty().getName();
        if (StringUtils.equals("project", propName)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Collects the organisations on which the current user holds the given permission item
            // for this app and entity, with the identifiers passed as they stand; the helper turns
            // them into the set of project ids offered in the picker.
            List<Long> orgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
                    RequestContext.get().getUserId(),
                    getView().getFormShowParameter().getAppId(), getView().getEntityId(), "47150e89000000ac");
            //查询当前用户有权限的项目列表
            Set<Long> hasPermProjectIdList = ProjectF7FilterHelper.loadHasPermProjectList(getView(), orgList);
            //添加过滤
            QFilter idFilter = new QFilter("id", "in", hasPermProjectIdList);
            // The filter is appended to the list's existing filters, so it narrows the picker
            // further rather than replacing earlier conditions.
            showParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A "project" custom parameter supplied by the caller is the only thing that skips the
        // empty start state.
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        Object project = paramMap.get("project");
        // Without that parameter the page opens with only the initial panel visible;
        // afterDoOperation later reverses these four visibility settings once a project is
        // present.
        if (project == null) {
            getView().setVisible(Boolean.TRUE, "initflex");
            getView().setVisible(Boolean.FALSE, "balanceoftax");
            getView().setVisible(Boolean.FALSE, "invoicedetailap");
            getView().setVisible(Boolean.FALSE, "invoicechartap");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //项目选择时增加权限过滤
        BasedataEdit projectEdit = (BasedataEdit) getView().getControl("project");
        projectEdit.addBeforeF7SelectListener(this);
        //进项发票明细超链接
        EntryGrid inInvoiceEntry = (EntryGrid) this.getControl("inentryentity");
        inInvoiceEntry.addHyperClickListener(this);
        //销项发票明细超链接
        EntryGrid outInvoiceEntry = (EntryGrid) this.getControl("outentryentity");
        outInvoiceEntry.addHyperClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // Both operations share one path: check the project, switch the panels to their result
        // layout, show the project name, then reload every figure.
        if (StringUtils.equals("viewchart", operateKey) || StringUtils.equals("refresh", operateKey)) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            // Without a project there is nothing to query, so the user gets a tip and the panels
            // keep their current visibility.
            if (project == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProjectInvoiceStatisticsPlugin_10", "pmgt-pmct-formplugin"));
                return;
            }
            this.getView().setVisible(Boolean.FALSE, "initflex");
            this.getView().setVisible(Boolean.TRUE, "balanceoftax");
            this.getView().setVisible(Boolean.TRUE, "invoicedetailap");
            this.getView().setVisible(Boolean.TRUE, "invoicechartap");
            Label projectLabel = (Label) this.getView().getControl("projectlabelap");
            projectLabel.setText(project.getString("name"));
            this.updateData();
        }
    }

    /**
     * 查找发票信息
     */
    private void updateData() {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // Repeats the project check because propertyChanged calls this method even when the
        // project has just been cleared; in that case the grids, totals and chart are left as they
        // were.
        if (project == null) return;
        // The two loaders must run before the chart and the balance, which read intotal* and
        // outtotal* from the model rather than recomputing them.
        this.getInInvoiceAmount();
        this.getOutInvoiceAmount();
        this.updateInvoiceChart();
        this.setbalanceTax();
    }

    /**
     * 根据字段变化刷新数据或校验查询期间
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the new value is that of the first
        // changed row or field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A project change reloads the data straight away without touching panel visibility. A
        // cleared project leaves the old name in the label, and updateData then returns at its
        // guard.
        if (StringUtils.equals("project", propName)) {
            DynamicObject newProject = (DynamicObject) newValue;
            if (newProject != null) {
                Label projectLabel = (Label) this.getView().getControl("projectlabelap");
                projectLabel.setText(newProject.getString("name"));
            }
            this.updateData();
            return;
        }

        // A manual start period switches off every quick-search checkbox first, so getPeriodFilter
        // later uses the periods instead of a checkbox range.
        if (StringUtils.equals("startperiod", propName)) {
            //清空快捷查询
            clearQuickSearch();
            //验证开始期间与截止期间
            DynamicObject startPeriod = (DynamicObject) newValue;
            DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
            // The new start is checked against the current end; when the order is wrong only the
            // new start is reset, and the end period stays.
            if (!isPeriodValid(startPeriod, endPeriod)) {
                getView().showTipNotification(ResManager.loadKDString("起始期间不能晚于截止期间。", "ProjectInvoiceStatisticsPlugin_1", "pmgt-pmct-formplugin"));
                //清空期间
                this.getModel().setValue("startperiod", null);
            }
            return;
        }

        // Mirrors the start-period branch: checkboxes are cleared, then the new end is checked
        // against the existing start and only the end is reset if they conflict.
        if (StringUtils.equals("endperiod", propName)) {
            //清空快捷查询
            clearQuickSearch();
            //验证开始期间与截止期间
            DynamicObject endPeriod = (DynamicObject) newValue;
            DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
            if (!isPeriodValid(startPeriod, endPeriod)) {
                getView().showTipNotification(ResManager.loadKDString("截止期间不能早于起始期间。", "ProjectInvoiceStatisticsPlugin_9", "pmgt-pmct-formplugin"));
                //清空期间
                this.getModel().setValue("endperiod", null);
            }
            // Changing a period does not reload the figures; they refresh on the next viewchart or
            // refresh operation or on a project change.
            return;
        }

        // Ticking any of the three checkboxes clears both periods and the other two boxes, so at
        // most one quick-search option stays selected.
        if (StringUtils.equals("thismonth", propName)) {
            clearOtherData(propName);
        } else if (StringUtils.equals("thisyear", propName)) {
            clearOtherData(propName);
        } else if (StringUtils.equals("total", propName)) {
            clearOtherData(propName);
        }
    }

    /**
     * 验证起始期间与截止期间是否有效
     *
     * @param startPeriod 起始期间
     * @param endPeriod   截止期间
     * @return true-有效,false-无效
     */
    protected boolean isPeriodValid(DynamicObject startPeriod, DynamicObject endPeriod) {
        // A missing period on either side leaves the range open, so it counts as valid.
        if (startPeriod == null || endPeriod == null) return true;
        // Compares the start period's first day with the end period's last day. Picking the same
        // period for both is valid, because its begin date comes before its end date; only a start
        // that falls on or after the end's last day fails.
        Date begindate = startPeriod.getDate("begindate");
        Date enddate = endPeriod.getDate("enddate");
        //开始日期须早于结束日期
        return begindate.compareTo(enddate) < 0;
    }

    /**
     * 获取查询期间的过滤器
     *
     * @return 查询期间的过滤器
     */
    private QFilter getPeriodFilter() {
        QFilter periodFilter = null;
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        // Explicit periods take priority; the checkboxes are read only when both periods are
        // empty. The model values are cast to boolean, so each checkbox field is expected to hold
        // a non-null value.
        if (startPeriod == null && endPeriod == null) {
            boolean isThisMonth = (boolean) this.getModel().getValue("thismonth");
            boolean isThisYear = (boolean) this.getModel().getValue("thisyear");
            boolean isTotal = (boolean) this.getModel().getValue("total");
            // If more than one box were ticked, this month wins over this year, and this year over
            // total.
            if (isThisMonth) {
                //本月
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, 0);
                //设置月份的第一天
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                //当月的第一天
                Date begindate = calendar.getTime();

                calendar.add(Calendar.MONTH, 0);
                // The same calendar is moved to the month's last day, taken from getActualMaximum,
                // so a 30-day month ends on day 30 and February follows leap years. The time stays
                // at midnight from the steps above.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                //当月的最后一天
                Date enddate = calendar.getTime();
                //构造过滤器
                periodFilter = new QFilter("invoicedate", ">=", begindate).and(new QFilter("invoicedate", "<=", enddate));
            } else if (isThisYear) {
                //今年
                Calendar calendar = Calendar.getInstance();
                //设置日期为这一年的第一个月
                calendar.set(Calendar.MONTH, 0);
                //设置当前月份的第一天
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                //当年的第一天
                Date begindate = calendar.getTime();

                // From January the calendar moves forward by the maximum month index, 11, landing
                // on the first day of December; the next line moves it to that month's last day,
                // still at midnight.
                calendar.add(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                //当年的最后一天
                Date enddate = calendar.getTime();
                periodFilter = new QFilter("invoicedate", ">=", begindate).and(new QFilter("invoicedate", "<=", enddate));
            } else if (isTotal) {
                //不做处理
                return null;
            } else {
                return null;
            }
        } else if (startPeriod != null && endPeriod == null) {
            Date begindate = startPeriod.getDate("begindate");
            periodFilter = new QFilter("invoicedate", ">=", begindate);
        } else if (startPeriod == null && endPeriod != null) {
            Date enddate = endPeriod.getDate("enddate");
            periodFilter = new QFilter("invoicedate", "<=", enddate);
        } else if (startPeriod != null && endPeriod != null) {
            Date begindate = startPeriod.getDate("begindate");
            Date enddate = endPeriod.getDate("enddate");
            periodFilter = new QFilter("invoicedate", ">=", begindate).and(new QFilter("invoicedate", "<=", enddate));
        }
        return periodFilter;
    }

    /**
     * 清除快捷查询
     */
    private void clearQuickSearch() {
        // The checkboxes are cleared in init mode so that these writes do not run
        // propertyChanged's checkbox branch, which would in turn clear the periods the user has
        // just set. Because init mode does not push values to the client, each field is then
        // refreshed with updateView.
        this.getModel().beginInit();
        this.getModel().setValue("thismonth", false);
        this.getModel().setValue("thisyear", false);
        this.getModel().setValue("total", false);
        this.getModel().endInit();
        this.getView().updateView("thismonth");
        this.getView().updateView("thisyear");
        this.getView().updateView("total");
    }

    /**
     * 清空其他数据
     *
     * @param propName 当前勾选的快捷查询字段
     */
    private void clearOtherData(String propName) {
        // Runs in init mode so that clearing the periods does not reach the period branches of
        // propertyChanged, which would clear the quick search again and undo the box just ticked.
        this.getModel().beginInit();
        this.getModel().setValue("startperiod", null);
        this.getModel().setValue("endperiod", null);
        //清空其他两个快捷字段
        if (StringUtils.equals("thismonth", propName)) {
            this.getModel().setValue("thisyear", false);
            this.getModel().setValue("total", false);
        } else if (StringUtils.equals("thisyear", propName)) {
            this.getModel().setValue("thismonth", false);
            this.getModel().setValue("total", false);
        } else if (StringUtils.equals("total", propName)) {
            this.getModel().setValue("thismonth", false);
            this.getModel().setValue("thisyear", false);
        }
        this.getModel().endInit();
        //刷新基础资料
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
        //刷新复选框
        this.getView().updateView("thismonth");
        this.getView().updateView("thisyear");
        this.getView().updateView("total");
    }

    /**
     * 设置进销项税额差额
     */
    private void setbalanceTax() {
        // Reads the totals that getInInvoiceAmount and getOutInvoiceAmount have just written, so
        // it must run after both of them. Those loaders reset the totals to zero first, so an
        // empty result gives a balance of zero.
        BigDecimal inTotalTax = (BigDecimal) this.getModel().getValue("intotaltax");
        BigDecimal outTotalTax = (BigDecimal) this.getModel().getValue("outtotaltax");
        //销项总税额-进项总税额
        BigDecimal inOutBalanceTax = outTotalTax.subtract(inTotalTax);
        Label balancetax = (Label) this.getView().getControl("balancetax");
        // The pattern adds thousands separators, keeps up to two decimals and drops trailing
        // zeros. For example, out 1,500.00 minus in 1,200.50 gives 299.5, which is shown as
        // "299.5", and 1234567.891 is shown as "1,234,567.89".
        DecimalFormat df1 = new DecimalFormat("###,###.##");
        balancetax.setText(df1.format(inOutBalanceTax));
        Map<String, Object> propMap = new HashMap<>();
        Map<String, Object> otherMap = new HashMap<>();
        // Zero counts as positive. The label matching the sign is coloured green or red, and the
        // other label is greyed, so exactly one of the two is highlighted.
        if (inOutBalanceTax.compareTo(BigDecimal.ZERO) >= 0) {

            propMap.put("fc", "#00FF66");
            propMap.put("bc", "#00FF66");
            otherMap.put("fc", "#b2b2b2");
            otherMap.put("bc", "#b2b2b2");
            this.getView().updateControlMetadata("positivelabel", propMap);
            this.getView().updateControlMetadata("negativelabel", otherMap);
        } else {
            propMap.put("fc", "#FF0000");
            propMap.put("bc", "#FF0000");
            otherMap.put("fc", "#b2b2b2");
            otherMap.put("bc", "#b2b2b2");
            this.getView().updateControlMetadata("negativelabel", propMap);
            this.getView().updateControlMetadata("positivelabel", otherMap);
        }
    }

    /**
     * 查找进项发票金额
     */
    private void getInInvoiceAmount() {
        // The caller has already checked that a project is set, so the cast result is not null
        // here. Only bills in status C are read, limited further by the period filter.
        QFilter projectFilter = new QFilter("project", "=", ((DynamicObject) this.getModel().getValue("project")).getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter periodFilter = getPeriodFilter();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice",
                "contract,invoicetypeid,invoicetypeid.name,invoicecode,invoiceno,invoicedate,invoicestatus,receivedate" +
                        ",entryentity,totalamount,totaltax,totaloftaxamount",
                new QFilter[]{billStatusFilter, projectFilter, periodFilter});
        //先清空分录
        this.getModel().deleteEntryData("inentryentity");
        if (invoices.length > 0) {
            this.getModel().batchCreateNewEntryRow("inentryentity", invoices.length);
        }
        //记录总发票税额与总发票金额（已审核且未作废）
        BigDecimal proTotalTax = BigDecimal.ZERO;
        BigDecimal proTotalAmount = BigDecimal.ZERO;
        BigDecimal proTotalTaxAmount = BigDecimal.ZERO;
        // The totals are reset before the loop so that an empty result, or one holding only
        // cancelled invoices, shows zero instead of the previous project's figures.
        this.getModel().setValue("intotaltax", BigDecimal.ZERO);
        this.getModel().setValue("intotalamount", BigDecimal.ZERO);
        this.getModel().setValue("intotaltaxamount", BigDecimal.ZERO);
        for (int i = 0; i < invoices.length; i++) {
            IDataModel model = this.getModel();
            // The contract cell is filled only when the invoice has a contract, so rows without
            // one keep an empty contract link.
            if (invoices[i].getDynamicObject("contract") != null) {
                model.setValue("incontract", invoices[i].getDynamicObject("contract").getPkValue(), i);
            }
            model.setValue("ininvoice", invoices[i].getPkValue(), i);
            model.setValue("ininvoicecode", invoices[i].get("invoicecode"), i);
            model.setValue("ininvoiceno", invoices[i].get("invoiceno"), i);
            model.setValue("ininvoicedate", invoices[i].get("invoicedate"), i);
            model.setValue("ininvoicestatus", invoices[i].get("invoicestatus"), i);
            BigDecimal totalTax = invoices[i].getBigDecimal("totaltax");
            BigDecimal totalAmount = invoices[i].getBigDecimal("totalamount");
            BigDecimal totalOfTaxAmount = invoices[i].getBigDecimal("totaloftaxamount");
            model.setValue("ininvoicetax", totalTax, i);
            model.setValue("ininvoiceamount", totalAmount, i);
            model.setValue("ininvoicetaxamount", totalOfTaxAmount, i);
            // Cancelled invoices are listed in the grid but left out of the totals. The status is
            // read back from the row just written and compared with InvoiceStatusEnum.CANCEL_2.
            if (!InvoiceStatusEnum.CANCEL_2.getValue().equals(model.getValue("ininvoicestatus", i))) {
                // Each value is rounded to two decimals half-up before it is added. For example,
                // 10.005 and 20.004 become 10.01 and 20.00, giving a total of 30.01.
                proTotalTax = proTotalTax.add(totalTax.setScale(2, RoundingMode.HALF_UP));
                proTotalAmount = proTotalAmount.add(totalAmount.setScale(2, RoundingMode.HALF_UP));
                proTotalTaxAmount = proTotalTaxAmount.add(totalOfTaxAmount.setScale(2, RoundingMode.HALF_UP));
                // The running totals are written after every counted row, so the value left after
                // the last non-cancelled row is the final total.
                this.getModel().setValue("intotaltax", proTotalTax);
                this.getModel().setValue("intotalamount", proTotalAmount);
                this.getModel().setValue("intotaltaxamount", proTotalTaxAmount);
            }
        }
    }

    /**
     * 查找销项发票金额
     */
    private void getOutInvoiceAmount() {
        // Same flow as the incoming loader but for pmct_outinvoice, filling outentryentity and the
        // outtotal* fields.
        QFilter projectFilter = new QFilter("project", "=", ((DynamicObject) this.getModel().getValue("project")).getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter periodFilter = getPeriodFilter();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_outinvoice",
                String.join(",", "contract", "invoicetype", "invoicecode", "invoiceno",
                        "invoicedate", "receivedate", "entryentity", "totalamount", "totaltax",
                        "totaloftaxamount, invoicestatus"),
                new QFilter[]{billStatusFilter, projectFilter, periodFilter});
        //先清空分录
        this.getModel().deleteEntryData("outentryentity");
        // One row is created per loaded invoice, keeping row i aligned with invoices[i].
        if (invoices.length > 0) {
            this.getModel().batchCreateNewEntryRow("outentryentity", invoices.length);
        }
        //记录总发票税额与总发票金额（已审核且未作废）
        BigDecimal proTotalTax = BigDecimal.ZERO;
        BigDecimal proTotalAmount = BigDecimal.ZERO;
        BigDecimal proTotalTaxAmount = BigDecimal.ZERO;
        // Zeroing the totals first means that no invoices, or only cancelled ones, leaves 0 in
        // every output total.
        this.getModel().setValue("outtotaltax", BigDecimal.ZERO);
        this.getModel().setValue("outtotalamount", BigDecimal.ZERO);
        this.getModel().setValue("outtotaltaxamount", BigDecimal.ZERO);
        for (int i = 0; i < invoices.length; i++) {
            IDataModel model = this.getModel();
            if (invoices[i].getDynamicObject("contract") != null) {
                model.setValue("outcontract", invoices[i].getDynamicObject("contract").getPkValue(), i);
            }
            model.setValue("outinvoice", invoices[i].getPkValue(), i);
            model.setValue("outinvoicetype", invoices[i].get("invoicetype"), i);
            model.setValue("outinvoicecode", invoices[i].get("invoicecode"), i);
            model.setValue("outinvoiceno", invoices[i].get("invoiceno"), i);
            model.setValue("outinvoicedate", invoices[i].get("invoicedate"), i);
            model.setValue("outinvoicestatus", invoices[i].get("invoicestatus"), i);
            BigDecimal totalTax = invoices[i].getBigDecimal("totaltax");
            BigDecimal totalAmount = invoices[i].getBigDecimal("totalamount");
            BigDecimal totalOfTaxAmount = invoices[i].getBigDecimal("totaloftaxamount");
            model.setValue("outinvoicetax", totalTax, i);
            model.setValue("outinvoiceamount", totalAmount, i);
            model.setValue("outinvoicetaxamount", totalOfTaxAmount, i);
            // The status is read straight from the loaded invoice here, not from the grid, and
            // compared with OutInvoiceStatusEnum.CANCEL_6. As on the incoming side, cancelled
            // invoices are shown but not counted.
            if (!invoices[i].getString("invoicestatus").equals(OutInvoiceStatusEnum.CANCEL_6.getValue())) {
                proTotalTax = proTotalTax.add(totalTax.setScale(2, RoundingMode.HALF_UP));
                proTotalAmount = proTotalAmount.add(totalAmount.setScale(2, RoundingMode.HALF_UP));
                proTotalTaxAmount = proTotalTaxAmount.add(totalOfTaxAmount.setScale(2, RoundingMode.HALF_UP));
                this.getModel().setValue("outtotaltax", proTotalTax);
                this.getModel().setValue("outtotalamount", proTotalAmount);
                this.getModel().setValue("outtotaltaxamount", proTotalTaxAmount);
            }
        }
    }

    /**
     * 更新发票图形化外显
     */
    private void updateInvoiceChart() {
        HistogramChart invoiceChart = (HistogramChart) this.getControl("chartap");
        // The chart is cleared and its axes and series are rebuilt on every refresh, so values
        // from an earlier project never stay in the chart.
        invoiceChart.clearData();
        this.getAxisArray();
        invoiceChart.createXAxis("", this.xAxisArray);
        invoiceChart.createYAxis(ResManager.loadKDString("金额", "ProjectInvoiceStatisticsPlugin_6", "pmgt-pmct-formplugin"));
        invoiceChart.setShowTooltip(true);
        // The output series is created before the input series, which sets their order in the
        // chart and in the legend.
        BarSeries outInvoice = invoiceChart.createBarSeries(ResManager.loadKDString("销项", "ProjectInvoiceStatisticsPlugin_7", "pmgt-pmct-formplugin"));
        BarSeries inInvoice = invoiceChart.createBarSeries(ResManager.loadKDString("进项", "ProjectInvoiceStatisticsPlugin_8", "pmgt-pmct-formplugin"));
        outInvoice.setColor("#60B060");
        inInvoice.setColor("#219DEF");
        invoiceChart.setLegendAlign(XAlign.right, YAlign.top);
        // Each series gets three values in the same order as xAxisArray (tax, amount, tax-included
        // amount), so each bar sits under the matching category. The totals are re-rounded to two
        // decimals for display.
        inInvoice.addData("", ((BigDecimal) this.getModel().getValue("intotaltax")).setScale(2, RoundingMode.HALF_UP), "#219DEF");
        inInvoice.addData("", ((BigDecimal) this.getModel().getValue("intotalamount")).setScale(2, RoundingMode.HALF_UP), "#219DEF");
        inInvoice.addData("", ((BigDecimal) this.getModel().getValue("intotaltaxamount")).setScale(2, RoundingMode.HALF_UP), "#219DEF");
        outInvoice.addData("", ((BigDecimal) this.getModel().getValue("outtotaltax")).setScale(2, RoundingMode.HALF_UP), "#60B060");
        outInvoice.addData("", ((BigDecimal) this.getModel().getValue("outtotalamount")).setScale(2, RoundingMode.HALF_UP), "#60B060");
        outInvoice.addData("", ((BigDecimal) this.getModel().getValue("outtotaltaxamount")).setScale(2, RoundingMode.HALF_UP), "#60B060");
        //设置柱状图数据标签，按千分位格式显示
        DecimalFormat df1 = new DecimalFormat("###,###.##");
        List<Object> outData = outInvoice.getData();
        for (Object outDatum : outData) {
            // Each point is assumed to be a map holding a "value" key; a label block is added so
            // the bar shows its value with thousands separators, such as "12,345.6", instead of
            // the raw number.
            Map<String, Object> dataMap = (Map<String, Object>) outDatum;
            Map<String, Object> labelMap = new HashMap(16);
            Map<String, Object> normalMap = new HashMap(16);
            normalMap.put("show", true);
            normalMap.put("formatter", df1.format(dataMap.get("value")));
            labelMap.put("normal", normalMap);
            dataMap.put("label", labelMap);
        }
        List<Object> inData = inInvoice.getData();
        for (Object inDatum : inData) {
            Map<String, Object> dataMap = (Map<String, Object>) inDatum;
            Map<String, Object> labelMap = new HashMap(16);
            Map<String, Object> normalMap = new HashMap(16);
            normalMap.put("show", true);
            normalMap.put("formatter", df1.format(dataMap.get("value")));
            labelMap.put("normal", normalMap);
            dataMap.put("label", labelMap);
        }
        // Nothing is sent to the client until bindData is called, after all the per-point labels
        // have been added.
        invoiceChart.bindData(null);
    }

    /**
     * 发票明细超链接点击，查看发票或合同详情
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Field names are matched ignoring case. The row index comes from the event and is used to
        // read that row of the matching grid.
        String key = e.getFieldName();
        int index = e.getRowIndex();
        // Invoice-number links open the invoice bill of the matching side, and contract links on
        // either side open the same kanban form.
        if (StringUtils.equalsIgnoreCase(key, "ininvoiceno")) {
            this.openInvoiceView("pmct_ininvoice", "inentryentity", "ininvoice", index);
        } else if (StringUtils.equalsIgnoreCase(key, "incontract")) {
            this.openDyContractView("pmct_contractkanban", "inentryentity", "incontract", index);
        } else if (StringUtils.equalsIgnoreCase(key, "outinvoiceno")) {
            this.openInvoiceView("pmct_outinvoice", "outentryentity", "outinvoice", index);
        } else if (StringUtils.equalsIgnoreCase(key, "outcontract")) {
            this.openDyContractView("pmct_contractkanban", "outentryentity", "outcontract", index);
        }
    }

    /**
     * 打开新页签查看单据
     *
     * @param key         单据标识
     * @param entryentity 分录标识
     * @param invoice     字段标识
     * @param index       分录行号
     */
    private void openInvoiceView(String key, String entryentity, String invoice, int index) {
        // The entry field named by the invoice argument holds the invoice reference set by the
        // loaders, and its primary key selects the bill to show.
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, index);
        Map<String, Object> map = new HashMap<>();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(key);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(row.getDynamicObject(invoice).getPkValue());
        // An empty style and an empty custom parameter map are attached, so the bill opens with
        // defaults in a new main tab.
        StyleCss css = new StyleCss();
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCustomParams(map);
        this.getView().showForm(parameter);
    }

    private void openDyContractView(String key, String entryentity, String contract, int index) {
        // The contract reference in the row is set only when the invoice had a contract, so this
        // lookup depends on that cell being filled.
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, index);
        Map<String, Object> map = new HashMap<>();
        map.put("contractId", row.getDynamicObject(contract).getPkValue());
        // Pay direction is the reverse of the row side: outgoing invoice contracts open with the
        // in direction, and incoming ones with the out direction.
        if ("outcontract".equals(contract)) {
            map.put("payDirection", PayDirectionEnum.IN.getValue());
        } else {
            map.put("payDirection", PayDirectionEnum.OUT.getValue());
        }
        // The map holds both the target form id and the custom parameters (contractId,
        // payDirection); createFormShowParameter builds the show parameter from this single map.
        map.put("formId", key);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
