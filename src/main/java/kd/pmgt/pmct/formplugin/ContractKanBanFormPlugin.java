/*
 * Builds a read-only dashboard for one contract: a ten-row amount summary, a pie and a bar chart,
 * tabbed grids of audited related bills, and two listing trees, one of which carries period
 * settlement figures. A contract id arrives either as the contractId custom parameter in
 * afterBindData or from the contract F7 list in closedCallBack. Both paths cache it under contId,
 * fill the header, summary rows and charts, then invoke viewsettle. The page-cache keys contId and
 * payDirection are the state shared by later handlers: afterDoOperation reads them to route each
 * tab operation to a method that clears and refills one grid. Grid hyperlinks open the bill whose
 * pk was stored as the row id.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.OutInvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * @description 合同看板
 */

public class ContractKanBanFormPlugin extends AbstractPmctBillPlugin implements HyperLinkClickListener, RowClickEventListener {


    /**
     * Written to only by hyperLinkClick, when an outgoing apply bill cannot be found in the first
     * form it tries or that lookup throws.
     */
    private static final Log logger = LogFactory.getLog(ContractKanBanFormPlugin.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Only the two period fields trigger a recalculation. The settle columns depend on both
        // periods together, so a change to either one reruns the whole range.
        if ("beginperiod".equals(propName) || "endperiod".equals(propName)) {
            onPeriodChanged();
        }
    }

    /**
     * Rewrites the pre, cur and lst quantity and amount columns of every treelistentry1 row from
     * getSettleListingMap. Rows are matched by their pk, which convertToListingSummaryEntryEntity
     * set to the listing pk. When the map is null (no contract, a missing period, a reversed range
     * or no selected summary card), or holds no entry for a row, that row's six columns are
     * cleared rather than left showing figures from an earlier range.
     */
    private void onPeriodChanged() {
        Map<String, ListingSettleInfo> settleListingMap = getSettleListingMap();
        // The row count is read once before the loop. The loop only sets values, so the number of
        // rows does not change while it runs.
        int rowCount = this.getModel().getEntryRowCount("treelistentry1");
        for (int i = 0; i < rowCount; i++) {
            String listingPk = this.getModel().getEntryRowEntity("treelistentry1", i).getPkValue().toString();
            ListingSettleInfo info = settleListingMap == null ? null : settleListingMap.get(listingPk);
            if (info != null) {
                this.getModel().setValue("preqty", info.getPreQty(), i);
                this.getModel().setValue("preamount", info.getPreAmount(), i);
                this.getModel().setValue("curqty", info.getThisQty(), i);
                this.getModel().setValue("curamount", info.getThisAmount(), i);
                this.getModel().setValue("lstqty", info.getLstQty(), i);
                this.getModel().setValue("lstamount", info.getLstAmount(), i);
            } else {
                this.getModel().setValue("preqty", null, i);
                this.getModel().setValue("preamount", null, i);
                this.getModel().setValue("curqty", null, i);
                this.getModel().setValue("curamount", null, i);
                this.getModel().setValue("lstqty", null, i);
                this.getModel().setValue("lstamount", null, i);
            }
            // Values go through the model row by row, and each of the six cells is pushed to the
            // client separately. Only these columns change; the tree rows themselves are not
            // rebuilt.
            this.getView().updateView("preqty", i);
            this.getView().updateView("preamount", i);
            this.getView().updateView("curqty", i);
            this.getView().updateView("curamount", i);
            this.getView().updateView("lstqty", i);
            this.getView().updateView("lstamount", i);
        }
    }

    /**
     * Fills the amount, tax and tax-inclusive columns of the ten dataentry rows that initEntries
     * creates, so initEntries must run first. The row index carries the meaning: 0 signed, 1
     * addition, 2 revision, 3 claim, 4 total, 5 settle, 6 apply, 7 register, 8 invoice, 9 final
     * account. Most rows take contract totals and derive tax as tax-inclusive minus tax-exclusive.
     * Rows 6 to 8 are summed from other audited bills. The method also sets the currency, shows
     * the listing panels for list-based contracts and clears both periods.
     */
    protected void setData(String contId) {
        IDataModel model = this.getModel();
        // The full contract template is loaded because many total fields are read below. contId is
        // parsed as a long, so a non-numeric id fails here.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(Long.parseLong(contId), "pmct_contracttpl");
        DynamicObject currency = contract.getDynamicObject("currency");
        model.setValue("currency", currency);
        boolean isBasedOnList = contract.getBoolean("isonlist");
        // The dynamic-listing and summary panels are shown only for contracts flagged isonlist,
        // and hidden for all others.
        if (isBasedOnList) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"listingpanel", "summarypanel"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listingpanel", "summarypanel"});
        }
        //默认时间段
        this.getModel().setValue("beginperiod", null);
        // Clearing both periods makes getSettleListingMap return null until the user picks a new
        // range. This keeps a range chosen for another contract from being reused.
        this.getModel().setValue("endperiod", null);


        //原合同金额
        BigDecimal originalAmount = contract.getBigDecimal("originalamount");
        BigDecimal origianlOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
        BigDecimal taxAmount = contract.getBigDecimal("taxamount");
        // Row 0 takes the contract's stored tax amount directly. Rows 1 to 5 instead compute tax
        // as the difference of their two totals.
        this.getModel().setValue("amount", originalAmount, 0);
        this.getModel().setValue("tax", taxAmount, 0);
        this.getModel().setValue("oftaxamount", origianlOfTaxAmount, 0);
        //补充协议
        BigDecimal totalAdditionOfTaxAmt = contract.getBigDecimal("totaladditionoftaxamt");
        BigDecimal totalAdditionAmount = contract.getBigDecimal("totaladditionamount");
        this.getModel().setValue("amount", totalAdditionAmount, 1);
        // Tax is derived by subtraction. For example, a tax-inclusive total of 1130 and a
        // tax-exclusive total of 1000 give 130 in the tax column.
        this.getModel().setValue("tax", totalAdditionOfTaxAmt.subtract(totalAdditionAmount), 1);
        this.getModel().setValue("oftaxamount", totalAdditionOfTaxAmt, 1);
        //合同变更
        BigDecimal totalrevisionoftaxamount = contract.getBigDecimal("totalrevisionoftaxamount");
        BigDecimal totalrevisionamount = contract.getBigDecimal("totalrevisionamount");
        this.getModel().setValue("amount", totalrevisionamount, 2);
        this.getModel().setValue("tax", totalrevisionoftaxamount.subtract(totalrevisionamount), 2);
        this.getModel().setValue("oftaxamount", totalrevisionoftaxamount, 2);
        //合同索赔
        BigDecimal totalclaimoftaxamount = contract.getBigDecimal("totalclaimoftaxamount");
        BigDecimal totalclaimamount = contract.getBigDecimal("totalclaimamount");
        this.getModel().setValue("amount", totalclaimamount, 3);
        this.getModel().setValue("tax", totalclaimoftaxamount.subtract(totalclaimamount), 3);
        this.getModel().setValue("oftaxamount", totalclaimoftaxamount, 3);
        //合同总金额
        BigDecimal totalamount = contract.getBigDecimal("totalamount");
        BigDecimal totaloftaxamount = contract.getBigDecimal("totaloftaxamount");
        // A zero tax-exclusive total falls back to the original amount for the amount column. The
        // tax column still subtracts that fallback from totaloftaxamount: an original 1000 and a
        // tax-inclusive total of 1130 give tax 130.
        if (totalamount.compareTo(BigDecimal.ZERO) == 0) {
            totalamount = originalAmount;
        }
        this.getModel().setValue("amount", totalamount, 4);
        this.getModel().setValue("tax", totaloftaxamount.subtract(totalamount), 4);
        this.getModel().setValue("oftaxamount", totaloftaxamount, 4);
        //合同结算
        BigDecimal totalSettleAmount = contract.getBigDecimal("totalsettleamount");
        BigDecimal totalSettleOftaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
        this.getModel().setValue("amount", totalSettleAmount, 5);
        this.getModel().setValue("tax", totalSettleOftaxAmount.subtract(totalSettleAmount), 5);
        this.getModel().setValue("oftaxamount", totalSettleOftaxAmount, 5);

        //请款 or 付款申请
        BigDecimal totalApplyAmount;
        BigDecimal totalApplyOfTaxAmount;
        String payDirection = contract.getString("paydirection");
        //累计付款申请含税金额
        if (StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue())) {
            // Outgoing contracts sum the payable amounts of their payment applications. Every
            // other direction sums the tax-inclusive amounts of income applications. Both helpers
            // receive null as the second argument.
            totalApplyOfTaxAmount = ContractHelper.getPaymentApplyThisPayableAmount(contract.getPkValue(), null);
        } else {//收入合同取累计请款总金额（含税）
            totalApplyOfTaxAmount = ContractHelper.getInComeApplyApplyOfTaxAmount(contract.getPkValue(), null);
        }

        BigDecimal taxRate;
        //汇总税率
        if (!contract.getBoolean("ismultirate")) {
            // Single-rate contracts read the rate from the taxrate base-data object, while
            // multi-rate contracts use the stored average rate. Either way the value is a
            // percentage, such as 13, and is divided by 100 in the next step.
            taxRate = contract.getDynamicObject("taxrate").getBigDecimal("taxrate");
        } else {
            taxRate = contract.getBigDecimal("avgtaxrate");
        }
        //累计付款申请金额=累计付款申请含税金额/(1+税率)
        totalApplyAmount = totalApplyOfTaxAmount.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"))), currency.getInt("amtprecision"), 4);
        //单一付款申请单金额
        BigDecimal singleContractPaymentApplyCurPayAmount = ContractHelper.getSingleContractPaymentApplyCurPayAmount(contract.getPkValue());
        //单一付款申请单税金
        BigDecimal singleContractPaymentApplyTax = ContractHelper.getSingleContractPaymentApplyTax(contract.getPkValue());
        // The tax-exclusive apply total is the tax-inclusive total divided by 1 + rate/100,
        // rounded half-up (mode 4) to the currency precision. For example, 1130 at 13% with
        // precision 2 gives 1000.00, and the tax column gets 130.00. The single-contract payment
        // apply amount and tax are then added on top, and the tax-inclusive column adds both of
        // them.
        this.getModel().setValue("amount", totalApplyAmount.add(singleContractPaymentApplyCurPayAmount), 6);
        this.getModel().setValue("tax", totalApplyOfTaxAmount.subtract(totalApplyAmount).add(singleContractPaymentApplyTax), 6);
        this.getModel().setValue("oftaxamount", totalApplyOfTaxAmount.add(singleContractPaymentApplyCurPayAmount).add(singleContractPaymentApplyTax), 6);

        //付款/收款登记 总和
        BigDecimal sumOfTaxAmount = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        //付款/收款 获取已审核的付款单/收款单
        boolean isInContract = PayDirectionEnum.IN.getValue().equals(payDirection);
        String key = isInContract ? "pmct_incomeregister" : "pmct_paymentregister";
        QFilter filter = new QFilter("entryentity.entrycontract.id", "=", Long.parseLong(contId));
        // 'C' is the audited status. The bill totals and detail grids on this board count only
        // bills in that status.
        filter.and(new QFilter("billStatus", "=", 'C'));
        // The first load fetches only ids. The second loads the full bills by id with the complete
        // entity type, so the entry collections and their amount fields are available.
        DynamicObject[] bills = BusinessDataServiceHelper.load(key, "id", new QFilter[]{filter});
        if (bills != null && bills.length != 0) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(key);
            // The pk array feeds the by-id load. Duplicates cannot occur because each register
            // appears once in the first query.
            Object[] ids = Arrays.stream(bills).map(x -> x.getPkValue()).toArray();
            bills = BusinessDataServiceHelper.load(ids, dt);
            //累加金额
            for (DynamicObject billInfo : bills) {
                DynamicObjectCollection billEntries = billInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject billEntry : billEntries) {
                    if (billEntry.getDynamicObject("entrycontract") != null) {
                        // A register can carry entries for several contracts, so each entry's
                        // contract pk is compared to contId as a string. Amounts that belong to
                        // other contracts are skipped.
                        if (contId.equals(billEntry.getDynamicObject("entrycontract").getPkValue().toString())) {//保证每条记录都是相同的合同
                            BigDecimal ofTaxAmount, amount, tax;
                            // Incoming contracts read the receipt amount fields and outgoing ones
                            // read the this-payment fields, so one loop covers both register
                            // forms.
                            if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                                ofTaxAmount = billEntry.getBigDecimal("receiptoftaxamount");
                                amount = billEntry.getBigDecimal("receiptamount");
                                tax = billEntry.getBigDecimal("receipttaxamount");
                            } else {
                                ofTaxAmount = billEntry.getBigDecimal("thispaymentoftaxamount");
                                amount = billEntry.getBigDecimal("thispaymentamount");
                                tax = billEntry.getBigDecimal("thispaymenttaxamount");
                            }

                            sumOfTaxAmount = sumOfTaxAmount.add(ofTaxAmount);
                            sumAmount = sumAmount.add(amount);
                            sumTax = sumTax.add(tax);
                        }
                    }
                }
            }

        }
        // When no audited register exists, all three columns of row 7 stay at zero.
        this.getModel().setValue("amount", sumAmount, 7);
        this.getModel().setValue("tax", sumTax, 7);
        this.getModel().setValue("oftaxamount", sumOfTaxAmount, 7);
        //查询合同明细 发票  获取已审核的发票
        QFilter invoiceFilter = new QFilter("contract", "=", Long.parseLong(contId)).and("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Incoming contracts read output invoices and outgoing contracts read input invoices. Each
        // query excludes its own cancelled status code and loads only the two totals used below.
        String formBillId;
        if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
            formBillId = "pmct_outinvoice";
            invoiceFilter.and("invoicestatus", "!=", OutInvoiceStatusEnum.CANCEL_6.getValue());
        } else {
            formBillId = "pmct_ininvoice";
            invoiceFilter.and("invoicestatus", "!=", InvoiceStatusEnum.CANCEL_2.getValue());
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(formBillId, "totalamount,totaloftaxamount", new QFilter[]{invoiceFilter});
        // A null total counts as zero, so one incomplete invoice does not break the sum. An empty
        // result gives zero for both sums.
        BigDecimal totalInvoiceAmount = Arrays.stream(invoices).map(invoice -> invoice.getBigDecimal("totalamount") == null ? BigDecimal.ZERO : invoice.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalInvoiceOfTaxAmount = Arrays.stream(invoices).map(invoice -> invoice.getBigDecimal("totaloftaxamount") == null ? BigDecimal.ZERO : invoice.getBigDecimal("totaloftaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

        this.getModel().setValue("amount", totalInvoiceAmount, 8);
        // Invoice tax is derived from the two summed totals, not summed per invoice, so the three
        // columns always reconcile.
        this.getModel().setValue("tax", totalInvoiceOfTaxAmount.subtract(totalInvoiceAmount), 8);
        this.getModel().setValue("oftaxamount", totalInvoiceOfTaxAmount, 8);

        //最终结算
        BigDecimal appamount = contract.getBigDecimal("appamount");
        BigDecimal apptaxamount = contract.getBigDecimal("apptaxamount");
        this.getModel().setValue("amount", appamount, 9);
        // Final-account tax is written only when the tax-inclusive amount is non-null and has a
        // non-zero integer part; for example, 0.50 truncates to 0 and is skipped. When skipped,
        // the tax cell of the freshly created row stays empty.
        if (apptaxamount != null && apptaxamount.intValue() != 0) {
            this.getModel().setValue("tax", apptaxamount.subtract(appamount), 9);
        }
        this.getModel().setValue("oftaxamount", apptaxamount, 9);

        // Pushes all ten rows to the client at once. setChartData then reads these same model
        // values back.
        this.getView().updateView("dataentry");

    }

    //设置饼图和柱状图数据
    private void setChartData() {
        // Reads contId from the page cache, so callers must store it before calling. The pie and
        // bar values come from the dataentry rows written by setData, except the real paid or
        // received total, which is loaded from the contract.
        String contIdStr = this.getPageCache().get("contId");

        DynamicObject contract = BusinessDataServiceHelper.loadSingle(Long.parseLong(contIdStr), "pmct_contracttpl", "billno,currency,paydirection,totalrealoftaxamount");
        //取币别的保留小数位AmtPrecision，如果币别为空,默认值10
        DynamicObject currency = contract.getDynamicObject("currency");
        // Precision 10 is used when the contract has no currency. Every chart value below is
        // rounded half-up to this precision.
        int amtPrecision = (currency != null) ? currency.getInt("amtprecision") : 10;

        //合同金额构成饼图
        BigDecimal totaloriginaloftaxamount = (BigDecimal) this.getModel().getValue("oftaxamount", 0);
        BigDecimal totalAdditionOfTaxAmt = (BigDecimal) this.getModel().getValue("oftaxamount", 1);
        BigDecimal totalrevisionoftaxamount = (BigDecimal) this.getModel().getValue("oftaxamount", 2);
        BigDecimal totalclaimoftaxamount = (BigDecimal) this.getModel().getValue("oftaxamount", 3);

        // The pie shows rows 0 to 3 (signed, addition, revision, claim) as parts of the contract.
        // setScale with mode 4 rounds half-up: 1234.565 at precision 2 becomes 1234.57.
        PieChart pieChart = this.getControl("piechartap");
        Map<String, String> titleMap = new HashMap(16);
        titleMap.put("color", "#999999");
        // The grey title text style map is reused by the bar chart below, so changing it here
        // restyles both titles.
        pieChart.setTitlePropValue("textStyle", titleMap);
        pieChart.setTitlePropValue("x", "center");
        pieChart.setTitlePropValue("y", "bottom");
        pieChart.setMargin(Position.bottom, "50");
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("合同构成", "ContractKanBanFormPlugin_0", "pmgt-pmct-formplugin"));
        series.addData(new ItemValue(ResManager.loadKDString("合同签订","ContractKanBanFormPlugin_13",  "pmgt-pmct-formplugin"), totaloriginaloftaxamount.setScale(amtPrecision, 4), "#2DC7C9"));
        series.addData(new ItemValue(ResManager.loadKDString("补充协议","ContractKanBanFormPlugin_32", "pmgt-pmct-formplugin"), totalAdditionOfTaxAmt.setScale(amtPrecision, 4), "#fdc200"));
        series.addData(new ItemValue(ResManager.loadKDString("合同变更","ContractKanBanFormPlugin_2", "pmgt-pmct-formplugin"), totalrevisionoftaxamount.setScale(amtPrecision, 4), "#B6A2DF"));
        series.addData(new ItemValue(ResManager.loadKDString("合同索赔","ContractKanBanFormPlugin_3",  "pmgt-pmct-formplugin"), totalclaimoftaxamount.setScale(amtPrecision, 4), "#59B1F0"));
        series.setRadius("50%", "70%");
        // The item maps are read back in insertion order, so indexes 0 to 3 match the four addData
        // calls. All four share one label map that hides the slice labels, leaving values to the
        // tooltip and legend.
        List<Object> data = series.getData();
        Map<String, Object> labelMap = new HashMap(16);
        Map<String, Object> normalMap = new HashMap(16);
        normalMap.put("show", Boolean.FALSE);
        normalMap.put("position", "inner");
        labelMap.put("normal", normalMap);

        Map<String, Object> dataMap = (Map) data.get(0);
        dataMap.put("label", labelMap);

        Map<String, Object> dataMap1 = (Map) data.get(1);
        dataMap1.put("label", labelMap);

        Map<String, Object> dataMap2 = (Map) data.get(2);
        dataMap2.put("label", labelMap);

        Map<String, Object> dataMap3 = (Map) data.get(3);
        dataMap3.put("label", labelMap);

        pieChart.setShowTooltip(true);
        // The legend sits at the right, centred vertically, pushed to 75% across so it does not
        // overlap the ring. The ring runs from 50% to 70% radius.
        pieChart.setLegendAlign(XAlign.right, YAlign.center);
        pieChart.setLegendPropValue("x", "75%");
        // bindData(null) sends the configured pie to the client. All series data must be added
        // before this call.
        pieChart.bindData(null);

        /**
         * 柱状图
         */
        int index = 4;
        // Bars reuse summary rows relative to index 4: 4 total, 5 settle, 6 apply, 8 invoice. Row
        // 7, the register sum, is not charted; the real paid or received bar uses the contract's
        // totalrealoftaxamount instead.
        BigDecimal totaloftaxamount = (BigDecimal) this.getModel().getValue("oftaxamount", index);
        BigDecimal totalsettleoftaxamount = (BigDecimal) this.getModel().getValue("oftaxamount", index + 1);
        //累计请款或付款申请金额
        BigDecimal totalApplyOfTaxAmount = (BigDecimal) this.getModel().getValue("oftaxamount", index + 2);
        //累计实付款或实收款
        BigDecimal totalrealoftaxamount = contract.getBigDecimal("totalrealoftaxamount");
        //累计销项发票或进项发票
        BigDecimal totalinvoiceoftaxamount = (BigDecimal) this.getModel().getValue("oftaxamount", index + 4);

        HistogramChart histogramChart = this.getControl("histogramchartap");
        histogramChart.setTitlePropValue("textStyle", titleMap);
        histogramChart.setTitlePropValue("x", "center");
        histogramChart.setTitlePropValue("y", "bottom");
        histogramChart.setMargin(Position.bottom, "50");
        Axis xaxis;
        // Only the fourth and fifth axis captions differ by direction: paid and invoices-received
        // for outgoing contracts, received and invoices-issued for incoming ones. The bar items
        // below use one fixed set of names for both directions.
        if (PayDirectionEnum.OUT.getValue().equals(contract.getString("paydirection"))) {
            xaxis = histogramChart.createXAxis(ResManager.loadKDString("类型","ContractKanBanFormPlugin_4",  "pmgt-pmct-formplugin"), new String[]{
                    ResManager.loadKDString("合同总金额", "ContractKanBanFormPlugin_5", "pmgt-pmct-formplugin"), ResManager.loadKDString("累计结算金额", "ContractKanBanFormPlugin_6", "pmgt-pmct-formplugin"),
                    ResManager.loadKDString("累计申请金额","ContractKanBanFormPlugin_33",  "pmgt-pmct-formplugin"), ResManager.loadKDString("累计实付金额","ContractKanBanFormPlugin_35",  "pmgt-pmct-formplugin"),
                    ResManager.loadKDString("累计收票金额","ContractKanBanFormPlugin_36",  "pmgt-pmct-formplugin")});
        } else {
            xaxis = histogramChart.createXAxis(ResManager.loadKDString("类型","ContractKanBanFormPlugin_4",  "pmgt-pmct-formplugin"), new String[]{
                    ResManager.loadKDString("合同总金额",  "ContractKanBanFormPlugin_5","pmgt-pmct-formplugin"), ResManager.loadKDString("累计结算金额","ContractKanBanFormPlugin_6",  "pmgt-pmct-formplugin"),
                    ResManager.loadKDString("累计申请金额", "ContractKanBanFormPlugin_33", "pmgt-pmct-formplugin"), ResManager.loadKDString("累计实收金额","ContractKanBanFormPlugin_37",  "pmgt-pmct-formplugin"),
                    ResManager.loadKDString("累计开票金额",  "ContractKanBanFormPlugin_12","pmgt-pmct-formplugin")});
        }
        // The same grey line style map is applied to both axes.
        Axis yaxis = histogramChart.createYAxis(ResManager.loadKDString("金额", "ContractKanBanFormPlugin_9",  "pmgt-pmct-formplugin"));
        Map<String, Object> axisLineMap = new HashMap(16);
        Map<String, Object> lineStyleMap = new HashMap(16);
        lineStyleMap.put("color", "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        xaxis.setPropValue("axisLine", axisLineMap);
        yaxis.setPropValue("axisLine", axisLineMap);
        BarSeries series2 = histogramChart.createSeries(ResManager.loadKDString("数据", "ContractKanBanFormPlugin_10", "pmgt-pmct-formplugin"));

        // Bars are added in the same order as the x-axis categories: total, settle, apply, real,
        // invoice.
        series2.addData(new ItemValue(ResManager.loadKDString("合同总金额",  "ContractKanBanFormPlugin_5","pmgt-pmct-formplugin"), totaloftaxamount.setScale(amtPrecision, 4), "#558ED5"));
        series2.addData(new ItemValue(ResManager.loadKDString("累计结算金额", "ContractKanBanFormPlugin_6", "pmgt-pmct-formplugin"), totalsettleoftaxamount.setScale(amtPrecision, 4), "#00CCFF"));
        series2.addData(new ItemValue(ResManager.loadKDString("累计申请金额",  "ContractKanBanFormPlugin_33","pmgt-pmct-formplugin"), totalApplyOfTaxAmount.setScale(amtPrecision, 4), "#C05067"));
        series2.addData(new ItemValue(ResManager.loadKDString("累计实收付金额",  "ContractKanBanFormPlugin_34","pmgt-pmct-formplugin"), totalrealoftaxamount.setScale(amtPrecision, 4), "#2DC7C9"));
        series2.addData(new ItemValue(ResManager.loadKDString("累计开票金额",  "ContractKanBanFormPlugin_12","pmgt-pmct-formplugin"), totalinvoiceoftaxamount.setScale(amtPrecision, 4), "#B08060"));
        histogramChart.setLegendVertical(true);
        histogramChart.setShowTooltip(true);
        histogramChart.setLegendAlign(XAlign.right, YAlign.bottom);
        histogramChart.bindData(null);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // When the form is opened with a contractId parameter, the contract's currency is put into
        // the model before binding. Without the parameter, the board binds with no currency.
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        Object id = param.get("contractId");
        if (id != null) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(id, "pmct_incontract");
            DynamicObject currency = contract.getDynamicObject("currency");
            this.getModel().setValue("currency", currency);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The board starts in its empty state, with the blank panel and labelap1 shown and the
        // data panel and labelap hidden. initPage swaps these once a contract is known.
        this.getView().setVisible(Boolean.TRUE, new String[]{"blankpanel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"datapanel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"labelap1"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"labelap"});

        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        Object contId = param.get("contractId");

        // The order matters. initEntries creates the rows setData fills, contId must be cached
        // before setChartData reads it, and setChartData reads what setData wrote. Invoking
        // viewsettle then makes the settlement tab the default view.
        if (contId != null) {
            initEntries(contId);
            String contractId = contId.toString();
            this.getPageCache().put("contId", contractId);
            setData(contractId);
            initPage(contractId);
            setChartData();
            this.getView().invokeOperation("viewsettle");
        }
        // A payDirection parameter overwrites the value that initPage has just cached from the
        // contract.
        Object payDirection = param.get("payDirection");
        if (payDirection != null) {
            this.getPageCache().put("payDirection", payDirection.toString());
        }

        //隐藏发票的标记字段
        this.getView().setVisible(Boolean.FALSE, new String[]{"isclaimed", "isreceived", "isdeducted"});
    }

    /**
     * Rebuilds dataentry as exactly ten rows. Their captions fix the meaning of each index used by
     * setData and setChartData, so reordering here shifts every total. Rows 6 to 8 get
     * direction-specific captions. The method also colours the settlement icon and label and hides
     * four other detail panels, to match the viewsettle operation invoked afterwards.
     */
    private void initEntries(Object contId) {

        IDataModel model = this.getModel();
        // Deleting first means repeated calls, such as after switching contracts, do not append a
        // second set of rows.
        model.deleteEntryData("dataentry");
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contId, "pmct_incontract");
        String payDirection = contract.getString("paydirection");
        // The direction is read from the incoming-contract form by pk. Anything other than the IN
        // value uses the outgoing captions.
        boolean isInContract = StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection);
        //动态创建分录行，显示汇总金额
        for (int i = 0; i < 10; i++) {
            // The rows must exist before the setValue calls that follow, which address them by
            // index.
            this.getModel().createNewEntryRow("dataentry");
        }
        //按顺序依次为以下标题
        model.setValue("amounttype", ResManager.loadKDString("合同签订","ContractKanBanFormPlugin_13",  "pmgt-pmct-formplugin"), 0);
        model.setValue("amounttype", ResManager.loadKDString("补充协议","ContractKanBanFormPlugin_32", "pmgt-pmct-formplugin"), 1);
        model.setValue("amounttype", ResManager.loadKDString("合同变更","ContractKanBanFormPlugin_2",  "pmgt-pmct-formplugin"), 2);
        model.setValue("amounttype", ResManager.loadKDString("合同索赔","ContractKanBanFormPlugin_3",  "pmgt-pmct-formplugin"), 3);
        model.setValue("amounttype", ResManager.loadKDString("合同总金额","ContractKanBanFormPlugin_5",  "pmgt-pmct-formplugin"), 4);
        model.setValue("amounttype", ResManager.loadKDString("合同结算","ContractKanBanFormPlugin_14",  "pmgt-pmct-formplugin"), 5);
        model.setValue("amounttype", isInContract ? ResManager.loadKDString("请款","ContractKanBanFormPlugin_22",  "pmgt-pmct-formplugin") : ResManager.loadKDString("付款申请","ContractKanBanFormPlugin_23",  "pmgt-pmct-formplugin"), 6);
        model.setValue("amounttype", isInContract ? ResManager.loadKDString("收款登记","ContractKanBanFormPlugin_24",  "pmgt-pmct-formplugin") : ResManager.loadKDString("付款登记","ContractKanBanFormPlugin_25",  "pmgt-pmct-formplugin"), 7);
        model.setValue("amounttype", isInContract ? ResManager.loadKDString("销项发票","ContractKanBanFormPlugin_26",  "pmgt-pmct-formplugin") : ResManager.loadKDString("进项发票","ContractKanBanFormPlugin_27",  "pmgt-pmct-formplugin"), 8);
        model.setValue("amounttype", ResManager.loadKDString("合同决算","ContractKanBanFormPlugin_17",  "pmgt-pmct-formplugin"), 9);
        Map<String, Object> propMap = new HashMap(16);
        propMap.put("fc", "#5582f3");
        this.getView().updateControlMetadata("settleticon", propMap);
        this.getView().updateControlMetadata("settlelabel", propMap);
        this.getView().setVisible(Boolean.FALSE, new String[]{"inventryap", "receiveentryap", "revisionentryap", "claimentryap"});
    }

    /**
     * Renames the apply and register tab labels to match the contract direction, using the same
     * resource keys as the summary rows.
     */
    private void setLabelNameByPayDirection(boolean isInContract) {
        Label applyLabel = this.getControl("applylabel");
        applyLabel.setText(isInContract ? ResManager.loadKDString("请款", "ContractKanBanFormPlugin_22", "pmgt-pmct-formplugin") : ResManager.loadKDString("付款申请", "ContractKanBanFormPlugin_23", "pmgt-pmct-formplugin"));
        Label receiveLabel = this.getControl("receivelabel");
        receiveLabel.setText(isInContract ? ResManager.loadKDString("收款登记", "ContractKanBanFormPlugin_24", "pmgt-pmct-formplugin") : ResManager.loadKDString("付款登记", "ContractKanBanFormPlugin_25", "pmgt-pmct-formplugin"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid settleEntry = this.getControl("settleentry");
        // Hyperlinks on the seven detail grids all route to hyperLinkClick. The row-click
        // listeners on the two listing-model card entries route to entryRowClick, which builds the
        // listing trees.
        settleEntry.addHyperClickListener(this);
        EntryGrid invEntry = this.getControl("inventry");
        invEntry.addHyperClickListener(this);
        EntryGrid receiveEntry = this.getControl("receiveentry");
        receiveEntry.addHyperClickListener(this);
        EntryGrid applyEntry = this.getControl("applyentry");
        applyEntry.addHyperClickListener(this);
        EntryGrid revisionEntry = this.getControl("revisionentry");
        revisionEntry.addHyperClickListener(this);
        EntryGrid claimEntry = this.getControl("claimentry");
        claimEntry.addHyperClickListener(this);

        EntryGrid additionEntry = this.getControl("additionentry");
        additionEntry.addHyperClickListener(this);

        EntryGrid entryGrid = this.getView().getControl("listmodelentry");
        entryGrid.addRowClickListener((RowClickEventListener) this);
        EntryGrid entryGrid1 = this.getView().getControl("listmodelentry1");
        entryGrid1.addRowClickListener((RowClickEventListener) this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Every detail grid stores the source bill's pk as its row id, so the pk read here is the
        // bill to open. The field name picks the bill type, and the cached payDirection picks the
        // in or out variant.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        DynamicObject entryRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        Long pk = (Long) entryRow.getPkValue();
        // When no direction is cached, every branch falls through to its outgoing variant, because
        // the IN comparison fails.
        String payDirection = this.getPageCache().get("payDirection");
        switch (fieldName) {
            case "settlenum": //合同结算单
                if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                    openBill("pmct_incontract_settle", pk);
                } else {
                    openBill("pmct_outcontract_settle", pk);
                }
                break;
            case "invname": //进项发票or销项发票
                // For incoming contracts the grid holds output invoices, so the invoice form is
                // the opposite of the contract direction.
                if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                    openBill("pmct_outinvoice", pk);
                } else {
                    openBill("pmct_ininvoice", pk);
                }
                break;
            case "incomebillno": //收款登记or付款登记
                if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                    openBill("pmct_incomeregister", pk);
                } else {
                    openBill("pmct_paymentregister", pk);
                }
                break;
            case "applybillno": //付款申请or 请款
                if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                    openBill("pmct_incomeapply", pk);
                } else {
                    // Outgoing apply rows can come from pmct_paymentapply or pmct_applymentpay,
                    // since updateApply adds both. The pk is looked up in the first form and then
                    // the second. If the first lookup throws, only the second is tried. Nothing
                    // opens when neither lookup finds the bill.
                    try{
                        DynamicObject applyBill = BusinessDataServiceHelper.loadSingleFromCache(pk, "pmct_paymentapply");
                        if(applyBill!=null){
                            openBill("pmct_paymentapply", pk);
                        }else{
                            logger.info("applyBill=Null，id={}", pk);
                            applyBill = BusinessDataServiceHelper.loadSingleFromCache(pk, "pmct_applymentpay");
                            if(applyBill!=null){
                                openBill("pmct_applymentpay", pk);
                            }
                        }
                    }catch (Exception e) {
                        logger.info("applybillno error，id={}", pk);
                        DynamicObject applyBill = BusinessDataServiceHelper.loadSingleFromCache(pk, "pmct_applymentpay");
                        if(applyBill!=null){
                            openBill("pmct_applymentpay", pk);
                        }
                    }
                }
                break;
            case "revisionnum": //合同变更
                if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                    openBill("pmct_incontractrevision", pk);
                } else {
                    openBill("pmct_outcontractrevision", pk);
                }
                break;
            case "claimnum": // 合同索赔
                if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                    openBill("pmct_inclaimbill", pk);
                } else {
                    openBill("pmct_outclaimbill", pk);
                }
                break;
            case "additionnum": // 补充协议
                if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                    openBill("pmct_inaddagreement", pk);
                } else {
                    openBill("pmct_outaddagreement", pk);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("contract_f7".equals(key)) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (col == null || col.isEmpty()) {
                return;
            }
            Object contId = col.get(0).getPrimaryKeyValue();
            String contIdStr = contId.toString();
            this.getPageCache().put("contId", contIdStr);
            // initEntries runs before setData because setData writes into the ten rows it creates.
            // initPage also refreshes the cached payDirection that the tab operations read.
            initPage(contId);
            initEntries(contId);
            setData(contIdStr);
            setChartData();
            this.getView().invokeOperation("viewsettle");
        }
    }

    /**
     * 初始化页面头部信息
     *
     * @param obj
     */
    private void initPage(Object obj) {

        //选中合同，初始化分录
        String contractId = obj.toString();
        // Fills the header labels, caches the contract direction, and shows the contract total in
        // ten-thousands with the currency sign. It also switches the board from its empty state to
        // its data state.
        this.getView().setVisible(Boolean.FALSE, new String[]{"blankpanel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"datapanel"});


        DynamicObject contract = BusinessDataServiceHelper.loadSingle(Long.parseLong(contractId), "pmct_contracttpl",
                "billname,project.name,contracttype.name,totalamount,paydirection,totaloftaxamount,currency");
        // The direction decides the label texts here and, through the page cache, which form every
        // later tab query uses.
        String payDirection = contract.getString("paydirection");
        boolean isInContract = StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection);

        setLabelNameByPayDirection(isInContract);
        //合同名字
        Label contNameLabel = this.getControl("contnamelable");

        contNameLabel.setText(contract.getString("billname"));
        String contName = contract.getString("billname");
        //合同归属项目
        Label proNameLabel = this.getControl("pronamelabel");
        String proName = "";
        if (contract.getDynamicObject("project") != null) {
            proName = contract.getDynamicObject("project").getString("name");
        }

        proNameLabel.setText(proName);
        Label typeNameLabel = this.getControl("typenamelabel");
        // The contract type label is set to null when the contract has no type.
        typeNameLabel.setText(contract.getDynamicObject("contracttype") != null ? contract.getDynamicObject("contracttype").getString("name") : null);
        //合同收款方向
        Label payDirectionLabel = this.getControl("payDirectionlabel");
        if (payDirection != null) {
            // The enum is looked up only for a non-null direction. The cache is set to OUT for the
            // outgoing value and to IN for any other value.
            String payDirectionName = PayDirectionEnum.getEnumByValue(payDirection).getName();
            payDirectionName = String.format(ResManager.loadKDString("%s合同", "ContractKanBanFormPlugin_38", "pmgt-pmct-formplugin"),payDirectionName);
            payDirectionLabel.setText(payDirectionName);
            if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
				this.getPageCache().put("payDirection", PayDirectionEnum.OUT.getValue());
            } else {
				this.getPageCache().put("payDirection", PayDirectionEnum.IN.getValue());
            }
        }

        // When a name exists, labelap replaces the placeholder labelap1. Otherwise the placeholder
        // stays visible and the name field is cleared.
        if (contName != null) {
            this.getModel().setValue("contname", contName);
            this.getView().updateView("contname");
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelap1"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"labelap"});
        } else {
            this.getModel().setValue("contname", null);
        }

        DynamicObject currency = contract.getDynamicObject("currency");
        // The currency is reloaded from bd_currency so that its sign field is available for the
        // amount text.
        currency = BusinessDataServiceHelper.loadSingle(currency.getPkValue(), "bd_currency");
        BigDecimal totaloftaxamount;
        if (contract.getBigDecimal("totaloftaxamount") != null && contract.getBigDecimal("totaloftaxamount").compareTo(BigDecimal.ZERO) != 0) {
            totaloftaxamount = contract.getBigDecimal("totaloftaxamount");
            //前端显示的合同金额按万元显示
            totaloftaxamount = totaloftaxamount.divide(BigDecimal.valueOf(10000L), 2, 4);
            // The total is divided by 10000 at scale 2, rounded half-up, before the sign is
            // prefixed: 1,234,567.89 becomes 123.46. A null or zero total shows the sign followed
            // by 0.0.
            this.getModel().setValue("amtoftax", currency.getString("sign") + totaloftaxamount);
            this.getView().updateView("amtoftax");
        } else {
            this.getModel().setValue("amtoftax", currency.getString("sign") + 0.0D);
        }
    }


    /**
     * Opens the bill in view mode in a new main tab, but only when a bill with that pk loads from
     * the given form. A pk that does not load opens nothing.
     */
    private void openBill(String key, Long pk) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, EntityMetadataCache.getDataEntityType(key));
        if (obj != null) {
            Object id = obj.getPkValue();
            Map<String, Object> map = new HashMap(2);
            map.put("formId", key);
            map.put("pkId", id.toString());
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setStatus(OperationStatus.VIEW);
            // View status keeps the opened bill read-only, and the new tab leaves the board open
            // behind it.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the data-change check on close, so leaving the board does not prompt about the
        // many model values that code has written.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Routes each operation by its key. Each tab branch first restyles the tab strip through
        // setEntryStyle and then rebuilds that tab's grid for the cached contract and direction.
        // viewcontract opens the contract itself and prompts when no contract is cached.
        // switchcontract opens the contract picker.
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        String payDirection = this.getPageCache().get("payDirection");
        String contId = this.getPageCache().get("contId");
        switch (key) {
            case "refreshdata"://刷新页面
                this.getView().updateView();
                break;
            case "viewsettle": //更新合同结算单
                this.setEntryStyle("settleticon");
                updateSettle(contId, payDirection);
                break;
            case "viewinvoice": //更新合同发票
                this.setEntryStyle("invoiceicon");
                updateInvoice(contId, payDirection);
                break;
            case "viewreceive": //更新合同收款
                this.setEntryStyle("receiveicon");
                updateReceive(contId, payDirection);
                break;
            case "viewapply": //更新请款/付款申请 分录
                this.setEntryStyle("applyicon");
                updateApply(contId, payDirection);
                break;
            case "viewrevision": //更新合同变更 分录
                this.setEntryStyle("revisionicon");
                updateRevision(contId, payDirection);
                break;
            case "viewclaim": //更新合同索赔 分录
                this.setEntryStyle("claimicon");
                updateClaim(contId, payDirection);
                break;
            case "viewdynamiclisting": //更新动态清单 分录
                this.setEntryStyle("listingcon");
                updateDynamicListing(contId, payDirection);
                break;
            case "viewlistingsummary": //更新清单汇总 分录
                this.setEntryStyle("summarycon");
                updateListingSummary(contId, payDirection);
                break;
            case "viewcontract": //查看合同
                viewContract(contId, payDirection);
                break;
            case "viewaddition": //更新 补充协议 分录
                this.setEntryStyle("additionicon");
                updateAdditionEntry(contId, payDirection);
                break;
            case "switchcontract":
                // Opens the contract F7 list with multi-select off, showing used and approved
                // contracts with its filter panel. ContractHelper adds status conditions for the
                // kanban form, and a project-permission filter for the current org limits rows to
                // contracts the user may view. The chosen row returns through closedCallBack under
                // contract_f7.
                ListShowParameter showlistparam = (ListShowParameter) ShowFormHelper.createShowListForm("pmct_contractf7", false, 2);
                showlistparam.setShowUsed(true);
                showlistparam.setShowApproved(true);
                showlistparam.setShowFilter(true);
                showlistparam.setCloseCallBack(new CloseCallBack(this, "contract_f7"));
                ContractHelper.getContractByStatus("pmct_contractkanban", showlistparam, null);
                long orgId = RequestContext.get().getOrgId();

                List<Long> orgIds = new ArrayList();
                orgIds.add(orgId);
                QFilter permContractFilter = ProjectPermissionHelper.getPermContractFilter(orgIds, true, null, this.getView().getEntityId(), "view");
                showlistparam.getListFilterParameter().getQFilters().add(permContractFilter);

                this.getView().showForm(showlistparam);
                break;
        }

    }

    /**
     * Refills the apply grid with one row per matching entry of each audited apply bill, so a bill
     * with two entries for this contract gives two rows sharing the bill pk. Incoming contracts
     * read income applies. Outgoing contracts read payment applies and then also pmct_applymentpay
     * bills, whose amounts sit on the bill header.
     */
    private void updateApply(String contId, String payDirection) {
        boolean isInContract = PayDirectionEnum.IN.getValue().equals(payDirection);


        Map<String, Object> thisCycleMap = new HashMap(16);
        // The grid title follows the direction.
        thisCycleMap.put("text", new LocaleString(isInContract ? ResManager.loadKDString("请款明细", "ContractKanBanFormPlugin_28", "pmgt-pmct-formplugin") : ResManager.loadKDString("付款申请明细", "ContractKanBanFormPlugin_29", "pmgt-pmct-formplugin")));

        this.getView().updateControlMetadata("applyentry", thisCycleMap);

        this.getModel().deleteEntryData("applyentry");
        QFilter filter = new QFilter("entryentity.entrycontract.id", "=", Long.parseLong(contId));
        filter.and(new QFilter("billStatus", "=", 'C'));
        DynamicObject[] bills;
        DynamicObjectType billDT;
        // The two field names chosen below are the tax-inclusive and tax-exclusive entry amounts.
        // Tax is their difference, so 1130 and 1000 give 130.
        String thisPayAbleAmount, thisApplyAmount;
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            bills = BusinessDataServiceHelper.load("pmct_incomeapply", "id", new QFilter[]{filter});
            billDT = EntityMetadataCache.getDataEntityType("pmct_incomeapply");
            thisPayAbleAmount = "applyoftaxamount";
            thisApplyAmount = "applyamount";
        } else {
            bills = BusinessDataServiceHelper.load("pmct_paymentapply", "id", new QFilter[]{filter});
            billDT = EntityMetadataCache.getDataEntityType("pmct_paymentapply");
            thisPayAbleAmount = "thispayableamount";//表体金额
            thisApplyAmount = "thispayableexcltaxamount";
        }
        if (bills != null && bills.length != 0) {
            DynamicObjectCollection applyEntries = this.getModel().getEntryEntity("applyentry");
            // The ids from the id-only query are reloaded with the full type so that entry
            // collections and amount fields are available.
            Object[] billIds = Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
            bills = BusinessDataServiceHelper.load(billIds, billDT);
            for (DynamicObject billInfo : bills) {
                DynamicObjectCollection billEntries = billInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject billEntry : billEntries) {
                    if (billEntry.get("entrycontract.id") != null) {
                        if (contId.equals(billEntry.get("entrycontract.id").toString())) {
                            // Each new row is built from the grid's own entry type and keeps the
                            // bill pk as its id, which hyperLinkClick uses to open the bill.
                            DynamicObject entry = new DynamicObject(applyEntries.getDynamicObjectType());
                            entry.set("id", billInfo.getPkValue());
                            entry.set("applybillno", billInfo.get("billno"));
                            entry.set("applybillname", billInfo.get("billname"));

                            BigDecimal applyOfTaxAmount = billEntry.getBigDecimal(thisPayAbleAmount);
                            BigDecimal applyAmount = billEntry.getBigDecimal(thisApplyAmount);
                            BigDecimal applyTaxAmount = applyOfTaxAmount.subtract(applyAmount);
                            entry.set("applyoftaxamount", applyOfTaxAmount);
                            entry.set("applyamount", applyAmount);
                            entry.set("applytaxamount", applyTaxAmount);

                            entry.set("applybizdate", billInfo.get("bizdate"));
                            entry.set("applycreator", billInfo.get("creator"));
                            entry.set("applycreatedate", billInfo.get("createtime"));
                            entry.set("applydesc", billEntry.get("description"));
                            applyEntries.add(entry);
                        }
                    }
                }
            }
        }

        //获取付款申请一期的数据
        if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
            // pmct_applymentpay links to the contract on its header, so each audited bill becomes
            // exactly one row and no entry check is needed.
            QFilter contractFilter = new QFilter("contract", "=", Long.parseLong(contId));
            contractFilter.and(new QFilter("billStatus", "=", 'C'));
            DynamicObject[] applyBills = BusinessDataServiceHelper.load("pmct_applymentpay", "id", new QFilter[]{contractFilter});
            DynamicObjectCollection applyEntries = this.getModel().getEntryEntity("applyentry");
            billDT = EntityMetadataCache.getDataEntityType("pmct_applymentpay");
            if (applyBills.length > 0) {
                Object[] ids = Arrays.stream(applyBills).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
                applyBills = BusinessDataServiceHelper.load(ids, billDT);
                for (DynamicObject billInfo : applyBills) {
                    DynamicObject entry = new DynamicObject(applyEntries.getDynamicObjectType());
                    entry.set("id", billInfo.getPkValue());
                    entry.set("applybillno", billInfo.get("billno"));
                    entry.set("applybillname", billInfo.get("billname"));
                    // applypaytotal fills the tax-exclusive column and curpaytotal the
                    // tax-inclusive one, and tax is their difference.
                    BigDecimal applyAmount = billInfo.getBigDecimal("applypaytotal");
                    BigDecimal applyOfTaxAmount = billInfo.getBigDecimal("curpaytotal");
                    entry.set("applyamount", applyAmount);
                    entry.set("applytaxamount", applyOfTaxAmount.subtract(applyAmount));
                    entry.set("applyoftaxamount", applyOfTaxAmount);
                    entry.set("applybizdate", billInfo.get("bizdate"));
                    entry.set("applycreator", billInfo.get("creator"));
                    entry.set("applycreatedate", billInfo.get("createtime"));
                    applyEntries.add(entry);
                }
            }

        }

        this.getView().updateView("applyentry");
    }

    /**
     * Opens the incoming or outgoing contract form in view mode, chosen by the cached direction.
     * Any value other than IN opens the outgoing form.
     */
    private void viewContract(String contId, String payDirection) {
        if (contId == null) {
            this.getView().showMessage(ResManager.loadKDString("请选择合同。","ContractKanBanFormPlugin_39",  "pmgt-pmct-formplugin"));
            return;
        }
        Map<String, Object> map = new HashMap();
        String formId = "";
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            formId = "pmct_incontract";
        } else {
            formId = "pmct_outcontract";
        }
        map.put("formId", formId);
        map.put("pkId", contId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * Lists each audited settlement of the contract as one row, copying period number, amounts,
     * creator and creation time. The client view is refreshed only when at least one settlement is
     * found.
     */
    private void updateSettle(String contId, String payDirection) {
        this.getModel().deleteEntryData("settleEntry");
        String key;
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            key = "pmct_incontract_settle";
        } else {
            key = "pmct_outcontract_settle";
        }

        //查询分录 结算单是否为退回 只显示状态为 已审核是数据
        QFilter filter = new QFilter("contract", "=", Long.parseLong(contId));
        // The settle query filters on the contract header field, so each settlement appears once.
        filter.and(new QFilter("billstatus", "=", 'C'));
        DynamicObject[] bills = BusinessDataServiceHelper.load(key, "id", new QFilter[]{filter});
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(key);
        if (bills != null && bills.length != 0) {
            DynamicObjectCollection settleEntries = this.getModel().getEntryEntity("settleEntry");
            Object[] ids = Arrays.stream(bills).map(x -> x.getPkValue()).collect(Collectors.toList()).toArray();
            bills = BusinessDataServiceHelper.load(ids, dt);
            for (DynamicObject billInfo : bills) {
                DynamicObject entry = new DynamicObject(settleEntries.getDynamicObjectType());
                entry.set("id", billInfo.getPkValue());
                // The dotted key reads the number of the settlement's period from the loaded
                // object.
                entry.set("settleperiod", billInfo.get("period.number"));
                entry.set("settlenum", billInfo.get("billno"));
                entry.set("settlename", billInfo.get("billname"));
                entry.set("settleamount", billInfo.get("settleamount"));
                entry.set("settletax", billInfo.get("taxamount"));
                entry.set("oftaxsettleamount", billInfo.get("settleoftaxamount"));
                entry.set("settlecreator", billInfo.get("creator"));
                entry.set("settlecreatdate", billInfo.get("createtime"));
                settleEntries.add(entry);
            }
            this.getView().updateView("settleEntry");
        }

    }

    /**
     * Incoming contracts list output invoices and hide the three flag columns. Outgoing contracts
     * list input invoices, show the flags, and take the invoice type name from the invoicetypeid
     * base data in the current locale. Each row keeps the invoice pk for hyperLinkClick. Any other
     * direction value leaves the grid empty.
     */
    private void updateInvoice(String contId, String payDirection) {
        this.getModel().deleteEntryData("inventry");
        QFilter filter = new QFilter("contract", "=", Long.parseLong(contId));
        filter.and(new QFilter("billstatus", "=", 'C'));
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            //隐藏发票的标记字段
            this.getView().setVisible(Boolean.FALSE, new String[]{"isclaimed"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"isreceived"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"isdeducted"});
            //收入合同可以看到 销项发票
            DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_outinvoice", "id", new QFilter[]{filter});
            if (invoices != null && invoices.length != 0) {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_outinvoice");
                Object[] ids = Arrays.stream(invoices).map(x -> x.getPkValue()).collect(Collectors.toList()).toArray();
                invoices = BusinessDataServiceHelper.load(ids, dt);
                DynamicObjectCollection invoiceEntries = this.getModel().getEntryEntity("inventry");
                for (DynamicObject invoiceInfo : invoices) {
                    DynamicObject entry = new DynamicObject(invoiceEntries.getDynamicObjectType());
                    entry.set("id", invoiceInfo.getPkValue());
                    entry.set("invnumber", invoiceInfo.get("invoicecode"));
                    entry.set("invname", invoiceInfo.get("invoiceno"));
                    entry.set("invtotalamount", invoiceInfo.get("totalamount"));
                    entry.set("invtotaltax", invoiceInfo.get("totaltax"));
                    entry.set("invtotaloftaxamount", invoiceInfo.get("totaloftaxamount"));
                    entry.set("invbizdate", invoiceInfo.get("invoicedate"));
                    entry.set("invoicetype", invoiceInfo.get("invoicetype"));
                    entry.set("invoicestatus", invoiceInfo.get("invoicestatus"));
                    invoiceEntries.add(entry);
                }
            }

        } else if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"isclaimed"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"isreceived"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"isdeducted"});
            // 获取进项发票 数据
            DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice", "", new QFilter[]{filter});
            if (invoices != null && invoices.length != 0) {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_ininvoice");
                Object[] ids = Arrays.stream(invoices).map(x -> x.getPkValue()).collect(Collectors.toList()).toArray();
                invoices = BusinessDataServiceHelper.load(ids, dt);
                DynamicObjectCollection invoiceEntries = this.getModel().getEntryEntity("inventry");
                for (DynamicObject invoiceInfo : invoices) {
                    DynamicObject entry = new DynamicObject(invoiceEntries.getDynamicObjectType());
                    entry.set("id", invoiceInfo.getPkValue());
                    entry.set("invnumber", invoiceInfo.get("invoicecode"));
                    entry.set("invname", invoiceInfo.get("invoiceno"));
                    entry.set("invtotalamount", invoiceInfo.get("totalamount"));
                    entry.set("invtotaltax", invoiceInfo.get("totaltax"));
                    entry.set("invtotaloftaxamount", invoiceInfo.get("totaloftaxamount"));
                    entry.set("invbizdate", invoiceInfo.get("invoicedate"));
                    entry.set("isclaimed", invoiceInfo.get("isclaimed"));
                    entry.set("isreceived", invoiceInfo.get("isreceived"));
                    entry.set("isdeducted", invoiceInfo.get("isdeducted"));
                    DynamicObject invoiceType = invoiceInfo.getDynamicObject("invoicetypeid");
                    if (invoiceType != null) {
                        // The type column is set only when both the type and its name are present.
                        // Otherwise that cell stays empty.
                        ILocaleString invoiceTypeName = invoiceType.getLocaleString("name");
                        if (invoiceTypeName != null) {
                            entry.set("invoicetype", invoiceTypeName.getLocaleValue());
                        }
                    }
                    entry.set("invoicestatus", invoiceInfo.get("invoicestatus"));
                    invoiceEntries.add(entry);

                }
            }
        }
        this.getView().updateView("inventry");
    }

    /**
     * Mirrors the register sum in setData but lists each matching entry as its own row instead of
     * adding it up. The same per-entry contract check applies. Amounts come from the receipt
     * fields for incoming contracts and the this-payment fields for outgoing ones. The grid title
     * follows the direction.
     */
    private void updateReceive(String contId, String payDirection) {
        boolean isInContract = PayDirectionEnum.IN.getValue().equals(payDirection);
        String key = isInContract ? "pmct_incomeregister" : "pmct_paymentregister";

        Map<String, Object> thisCycleMap = new HashMap(16);
        thisCycleMap.put("text", new LocaleString(isInContract ? ResManager.loadKDString("收款登记明细", "ContractKanBanFormPlugin_30", "pmgt-pmct-formplugin") : ResManager.loadKDString("付款登记明细", "ContractKanBanFormPlugin_31", "pmgt-pmct-formplugin")));

        this.getView().updateControlMetadata("receiveentry", thisCycleMap);

        this.getModel().deleteEntryData("receiveentry");

        QFilter filter = new QFilter("entryentity.entrycontract.id", "=", Long.parseLong(contId));
        filter.and(new QFilter("billStatus", "=", 'C'));
        DynamicObject[] bills = BusinessDataServiceHelper.load(key, "id", new QFilter[]{filter});
        if (bills != null && bills.length != 0) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(key);
            Object[] ids = Arrays.stream(bills).map(x -> x.getPkValue()).collect(Collectors.toList()).toArray();
            bills = BusinessDataServiceHelper.load(ids, dt);
            DynamicObjectCollection registerEntries = this.getModel().getEntryEntity("receiveentry");
            for (DynamicObject billInfo : bills) {
                DynamicObjectCollection billEntries = billInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject billEntry : billEntries) {
                    if (billEntry.getDynamicObject("entrycontract") != null) {
                        if (contId.equals(billEntry.getDynamicObject("entrycontract").getPkValue().toString())) {//保证每条记录都是相同的合同
                            BigDecimal ofTaxAmount, amount, tax;
                            if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                                ofTaxAmount = billEntry.getBigDecimal("receiptoftaxamount");
                                amount = billEntry.getBigDecimal("receiptamount");
                                tax = billEntry.getBigDecimal("receipttaxamount");
                            } else {
                                ofTaxAmount = billEntry.getBigDecimal("thispaymentoftaxamount");
                                amount = billEntry.getBigDecimal("thispaymentamount");
                                tax = billEntry.getBigDecimal("thispaymenttaxamount");
                            }
                            DynamicObject entry = new DynamicObject(registerEntries.getDynamicObjectType());
                            entry.set("id", billInfo.getPkValue());
                            entry.set("incomebillno", billInfo.get("billno"));
                            entry.set("incomebillname", billInfo.get("billname"));
                            entry.set("incomeamount", amount);
                            entry.set("incometaxamount", tax);
                            entry.set("incomeoftaxamount", ofTaxAmount);
                            entry.set("incomebizdate", billInfo.get("bizdate"));
                            entry.set("incomecreator", billInfo.get("creator"));
                            entry.set("createdate", billInfo.get("createtime"));
                            entry.set("incomedesc", billEntry.get("description"));
                            registerEntries.add(entry);
                        }
                    }
                }
            }
            this.getView().updateView("receiveentry");
        }
    }

    /**
     * Lists one row per audited revision bill, filtered on contract.id, copying the period number,
     * change type, reason and the revision amounts.
     */
    private void updateRevision(String contId, String payDirection) {
        this.getModel().deleteEntryData("revisionentry");
        String key;
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            key = "pmct_incontractrevision";
        } else {
            key = "pmct_outcontractrevision";
        }

        QFilter filter = new QFilter("contract.id", "=", Long.parseLong(contId));
        filter.and(new QFilter("billstatus", "=", 'C'));
        DynamicObject[] bills = BusinessDataServiceHelper.load(key, "", new QFilter[]{filter});
        if (bills != null && bills.length != 0) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(key);
            Object[] ids = Arrays.stream(bills).map(x -> x.getPkValue()).collect(Collectors.toList()).toArray();
            bills = BusinessDataServiceHelper.load(ids, dt);
            DynamicObjectCollection revisionEntries = this.getModel().getEntryEntity("revisionentry");
            for (DynamicObject billInfo : bills) {
                DynamicObject entry = new DynamicObject(revisionEntries.getDynamicObjectType());
                entry.set("id", billInfo.getPkValue());
                entry.set("revisionperiodnum", billInfo.get("period.number"));
                entry.set("changetype", billInfo.get("changetype"));
                entry.set("revisionnum", billInfo.get("billno"));
                entry.set("revisionname", billInfo.get("billname"));
                entry.set("changeamount", billInfo.get("revisionamount"));
                entry.set("changetax", billInfo.get("taxamount"));
                entry.set("changeoftaxamount", billInfo.get("revisionoftaxamount"));
                entry.set("changecreator", billInfo.get("creator"));
                entry.set("changecreatedate", billInfo.get("createtime"));
                entry.set("changedesc", billInfo.get("changereason"));
                revisionEntries.add(entry);
            }
            this.getView().updateView("revisionentry");
        }
    }

    /**
     * Lists audited supplementary agreements of the contract with their amounts, creator and
     * description. The id query is sorted by createtime ascending.
     */
    private void updateAdditionEntry(String contId, String payDirection) {
        IDataModel model = this.getModel();
        model.deleteEntryData("additionentry");
        QFilter filter = new QFilter("contract", "=", Long.parseLong(contId));
        filter.and(new QFilter("billstatus", "=", 'C'));
        String key;
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            key = "pmct_inaddagreement";
        } else {
            key = "pmct_outaddagreement";
        }

        // The empty field list fetches the ids that the full by-id load below needs.
        DynamicObject[] bills = BusinessDataServiceHelper.load(key, "", new QFilter[]{filter}, "createtime asc");
        if (bills != null && bills.length != 0) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(key);
            Object[] ids = Arrays.stream(bills).map(x -> x.getPkValue()).collect(Collectors.toList()).toArray();
            bills = BusinessDataServiceHelper.load(ids, dt);
            DynamicObjectCollection additionEntries = this.getModel().getEntryEntity("additionentry");
            for (DynamicObject billInfo : bills) {
                DynamicObject entry = new DynamicObject(additionEntries.getDynamicObjectType());
                entry.set("id", billInfo.getPkValue());
                entry.set("additionnum", billInfo.get("billno"));
                entry.set("additionname", billInfo.get("billname"));
                entry.set("additionamount", billInfo.get("addamount"));
                entry.set("additiontax", billInfo.get("taxamount"));
                entry.set("addoftaxamount", billInfo.get("addamountoftax"));
                entry.set("additioncreator", billInfo.get("creator"));
                entry.set("additioncreatedate", billInfo.get("createtime"));
                entry.set("additiondesc", billInfo.get("description"));
                additionEntries.add(entry);
            }
            this.getView().updateView("additionentry");
        }
    }

    /**
     * Lists one row per audited claim bill of the contract, with period number, amounts and
     * description.
     */
    private void updateClaim(String contId, String payDirection) {
        this.getModel().deleteEntryData("claimentry");
        QFilter filter = new QFilter("contract.id", "=", Long.parseLong(contId));
        filter.and(new QFilter("billstatus", "=", 'C'));
        String key;
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            key = "pmct_inclaimbill";
        } else {
            key = "pmct_outclaimbill";
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(key, "", new QFilter[]{filter});
        if (bills != null && bills.length != 0) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(key);
            Object[] ids = Arrays.stream(bills).map(x -> x.getPkValue()).collect(Collectors.toList()).toArray();
            bills = BusinessDataServiceHelper.load(ids, dt);
            DynamicObjectCollection claimEntries = this.getModel().getEntryEntity("claimentry");
            for (DynamicObject billInfo : bills) {
                DynamicObject entry = new DynamicObject(claimEntries.getDynamicObjectType());
                entry.set("id", billInfo.getPkValue());
                entry.set("claimperiodnum", billInfo.get("period.number"));
                entry.set("claimnum", billInfo.get("billno"));
                entry.set("claimname", billInfo.get("billname"));
                entry.set("claimamount", billInfo.get("claimamount"));
                entry.set("claimtax", billInfo.get("taxamount"));
                entry.set("claimoftaxamount", billInfo.get("claimoftaxamount"));
                entry.set("claimcreator", billInfo.get("creator"));
                entry.set("claimcreatedate", billInfo.get("createtime"));
                entry.set("claimdesc", billInfo.get("description"));
                claimEntries.add(entry);
            }
            this.getView().updateView("claimentry");
        }
    }

    /**
     * Fills the listing-model cards for list-based contracts, each carrying totals of its leaf
     * listings from setModelAmountData. It then selects and clicks the first card so that the
     * row-click path in entryRowClick can build the treelistentry tree. Non-list contracts leave
     * both grids empty, and the card entry is hidden whenever it ends with no rows.
     */
    private void updateDynamicListing(String contId, String payDirection) {
        this.getModel().deleteEntryData("listmodelentry");
        this.getModel().deleteEntryData("treelistentry");

        String formId = null;
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            formId = "pmct_incontract";
        } else {
            formId = "pmct_outcontract";
        }
        // The contract is reloaded from the in or out form chosen by the cached direction.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contId, formId);
        boolean isOnList = contract.getBoolean("isonlist");
        if (isOnList) {
            contract.getDynamicObject("contracttype");

            DynamicObjectCollection cardEntry = contract.getDynamicObjectCollection("listmodelentry");
            // The contract pk and its listing-model rows are passed to
            // ContractEditHelper.setNewListModel before any row is copied.
            ContractEditHelper.setNewListModel(contract.getPkValue(), cardEntry);

            if (cardEntry != null && cardEntry.size() > 0) {
                DynamicObjectCollection entries = this.getModel().getEntryEntity("listmodelentry");
                DynamicObjectType dt = entries.getDynamicObjectType();

                for (DynamicObject entryEntity : cardEntry) {
                    DynamicObject dynamicObject = new DynamicObject(dt);
                    dynamicObject.set("modelname", entryEntity.get("modelname"));
                    dynamicObject.set("cmptype", entryEntity.get("cmptype"));
                    dynamicObject.set("rowtaxrate", entryEntity.get("rowtaxrate"));
                    dynamicObject.set("listmodelid", entryEntity.get("listmodelid"));

                    setModelAmountData(dynamicObject, contId, entryEntity.get("listmodelid"), true);
                    entries.add(dynamicObject);
                }
                // updateEntryCache syncs the rows added directly to the collection with the model
                // before the view is refreshed.
                this.getModel().updateEntryCache(entries);
                this.getView().updateView("listmodelentry");
                CardEntry cardEntryGrid = this.getControl("listmodelentry");
                // The first card is selected and its model-name cell clicked, so the tree shows
                // the first model without the user clicking.
                cardEntryGrid.selectRows(0, true);
                cardEntryGrid.clickCell("modelname", 0);

            }
        }

        int rowCount = this.getModel().getEntryRowCount("listmodelentry");
        if (rowCount <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listmodelentry"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"listmodelentry"});
        }
    }

    /**
     * Same as updateDynamicListing but for the summary cards, whose field keys end in 1. These
     * cards drive treelistentry1 and its settle columns. Here the card entry is only hidden when
     * it is empty.
     */
    private void updateListingSummary(String contId, String payDirection) {

        this.getModel().deleteEntryData("listmodelentry1");
        this.getModel().deleteEntryData("treelistentry1");

        String formId;
        if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            formId = "pmct_incontract";
        } else {
            formId = "pmct_outcontract";
        }
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contId, formId);
        boolean isOnList = contract.getBoolean("isonlist");
        if (isOnList) {
            contract.getDynamicObject("contracttype");
            DynamicObjectCollection cardEntry = contract.getDynamicObjectCollection("listmodelentry");
            ContractEditHelper.setNewListModel(contract.getPkValue(), cardEntry);
            if (cardEntry != null && cardEntry.size() > 0) {
                DynamicObjectCollection entries = this.getModel().getEntryEntity("listmodelentry1");
                DynamicObjectType dt = entries.getDynamicObjectType();
                for (DynamicObject entryEntity : cardEntry) {
                    DynamicObject dynamicObject = new DynamicObject(dt);
                    dynamicObject.set("modelname1", entryEntity.get("modelname"));
                    dynamicObject.set("cmptype1", entryEntity.get("cmptype"));
                    dynamicObject.set("rowtaxrate1", entryEntity.get("rowtaxrate"));
                    dynamicObject.set("listmodelid1", entryEntity.get("listmodelid"));

                    setModelAmountData(dynamicObject, contId, entryEntity.get("listmodelid"), false);
                    entries.add(dynamicObject);
                }
                this.getModel().updateEntryCache(entries);
                this.getView().updateView("listmodelentry1");
                CardEntry cardEntryGrid = this.getControl("listmodelentry1");
                cardEntryGrid.selectRows(0, true);
                cardEntryGrid.clickCell("modelname1", 0);
            }
        }
        int rowCount = this.getModel().getEntryRowCount("listmodelentry1");
        if (rowCount <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listmodelentry1"});
        }

    }

    /**
     * Sums the leaf listings of one model for this contract. Each listing's tax is its
     * tax-inclusive amount minus that amount divided by 1 + rate/100, rounded to the currency
     * precision. For example, 113 at 13% gives 100.000000 and tax 13.00. The tax-exclusive column
     * is the total minus the summed tax, so it absorbs rounding. The flag picks plain or
     * 1-suffixed column keys.
     */
    private void setModelAmountData(DynamicObject dynamicObject, String contId, Object modelId, boolean isDynamicListing) {

        // The contract id is compared as the cached string, and only leaf listings count, so
        // parent rows are not added twice.
        QFilter qFilter = new QFilter("contractid", "=", contId);
        qFilter.and(new QFilter("listingmodel", "=", modelId.toString()));
        qFilter.and(new QFilter("isleaf", "=", '1'));
        DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "lstoftaxamount,taxrate", new QFilter[]{qFilter});
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal ofTax = BigDecimal.ZERO;
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        // Precision defaults to 2 when the board has no currency set.
        int amtprecision = 2;
        if (currency != null) {
            amtprecision = currency.getInt("amtprecision");
        }
        for (DynamicObject listing : listings) {
            BigDecimal listingOfTax = listing.getBigDecimal("lstoftaxamount");
            // The rate becomes a fraction at 6 places, and the tax-exclusive amount is kept at 6
            // places, so that only the tax is rounded to currency precision.
            BigDecimal taxrate = listing.getBigDecimal("taxrate").divide(new BigDecimal(100), 6, RoundingMode.HALF_UP);
            BigDecimal listingAmount = listingOfTax.divide(BigDecimal.ONE.add(taxrate), 6, 4);
            BigDecimal listingTax = listingOfTax.subtract(listingAmount).setScale(amtprecision, RoundingMode.HALF_UP);
            tax = tax.add(listingTax);
            ofTax = ofTax.add(listingOfTax);
        }
        dynamicObject.set(isDynamicListing ? "rowamount" : "rowamount1", ofTax.subtract(tax));
        dynamicObject.set(isDynamicListing ? "rowtax" : "rowtax1", tax);
        dynamicObject.set(isDynamicListing ? "rowoftax" : "rowoftax1", ofTax);

    }

    /**
     * Highlights one tab. The icon matching key and its label get the blue font and its panel is
     * shown; every other icon and label is greyed and its panel hidden. navMap lists all nine tab
     * icons with their panels, and labelMap their labels.
     */
    private void setEntryStyle(String key) {
        Map<String, String> navMap = new HashMap(16);
        navMap.put("settleticon", "settleentryap");
        navMap.put("invoiceicon", "inventryap");
        navMap.put("applyicon", "applyentryap");
        navMap.put("receiveicon", "receiveentryap");
        navMap.put("revisionicon", "revisionentryap");
        navMap.put("claimicon", "claimentryap");
        navMap.put("listingcon", "dynamiclistingentryap");
        navMap.put("summarycon", "summaryentryap");
        navMap.put("additionicon", "additionentryap");

        Map<String, String> labelMap = new HashMap(16);
        labelMap.put("settleticon", "settlelabel");
        labelMap.put("invoiceicon", "invoicelabel");
        labelMap.put("receiveicon", "receivelabel");
        labelMap.put("revisionicon", "revisionlabel");
        labelMap.put("claimicon", "claimlabel");
        labelMap.put("listingcon", "listinglabel");
        labelMap.put("summarycon", "summarylabel");
        labelMap.put("additionicon", "additionlabel");

        Map<String, Object> propMap = new HashMap(16);
        propMap.put("fc", "#5582f3");
        Map<String, Object> propMap1 = new HashMap(16);
        propMap1.put("fc", "#999999");
        Set<Map.Entry<String, String>> entries = navMap.entrySet();
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            if (StringUtils.equals(key, entry.getKey())) {
                this.getView().updateControlMetadata(entry.getKey(), propMap);
                this.getView().setVisible(Boolean.TRUE, new String[]{entry.getValue()});
                this.getView().updateControlMetadata(labelMap.get(entry.getKey()), propMap);
            } else {
                this.getView().updateControlMetadata(entry.getKey(), propMap1);
                this.getView().setVisible(Boolean.FALSE, new String[]{entry.getValue()});
                this.getView().updateControlMetadata(labelMap.get(entry.getKey()), propMap1);
            }
        }
    }

    /**
     * A card click in either listing-model entry reloads the matching tree for that model and the
     * cached contract. The clicked card is read as the entry's current row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        Control source = (Control) evt.getSource();
        if (StringUtils.equals("listmodelentry", source.getKey())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
            String modelId = this.getModel().getEntryRowEntity("listmodelentry", rowIndex).getString("listmodelid");
            String contId = this.getPageCache().get("contId");
            List<QFilter> qFilters = new ArrayList();
            qFilters.add(new QFilter("listingmodel", "=", modelId));
            qFilters.add(new QFilter("contractid", "=", contId));
            initList(qFilters, "treelistentry");
        } else if (StringUtils.equals("listmodelentry1", source.getKey())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry1");
            String modelId = this.getModel().getEntryRowEntity("listmodelentry1", rowIndex).getString("listmodelid1");
            String contId = this.getPageCache().get("contId");
            List<QFilter> qFilters = new ArrayList();
            qFilters.add(new QFilter("listingmodel", "=", modelId));
            qFilters.add(new QFilter("contractid", "=", contId));
            initList(qFilters, "treelistentry1");
        }

    }

    /**
     * Loads the listings matching the filters in sequence,number order and flattens them into the
     * tree grid depth-first, each parent directly followed by its descendants. treelistentry rows
     * get coloured by flag, while treelistentry1 rows also get the period settle columns. With no
     * listings, only the emptied grid is refreshed.
     */
    private void initList(List<QFilter> qFilters, String entryId) {
        this.getModel().deleteEntryData(entryId);
        DynamicObject[] listing = null;
        String payDirection = this.getPageCache().get("payDirection");
        boolean isInListing = StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection);
        // Both trees share one field list. It includes parent, sequence, flags and amounts needed
        // by the two converters.
        listing = BusinessDataServiceHelper.load("pmct_contractlist", "modifier, createtime, modifytime, number, name, status, creator, enable, masterid, level, longnumber, fullname, isleaf, parent, sysnumber, measureunit, qty, taxprice, taxrate, rateobj, amount, price, tax, oftax, desc, lstsettleqty, lstsettleoftaxamount, changeqty, chgeffectqty, chgoftaxamount, totalqty, curtaxprice, lstoftaxamount, avgtaxprice, ischanged, isaddnew, material, sequence, entryid, currency, listparentid, listingmodel, contractid, paydirection,listingbudgetitem", qFilters.toArray(new QFilter[qFilters.size()]), "sequence,number");
        if (listing == null || listing.length == 0) {

            this.getView().updateView(entryId);
        } else {
            DynamicObjectCollection entries = this.getModel().getEntryEntity(entryId);
            DynamicObjectType dt = entries.getDynamicObjectType();
            ArrayList<DynamicObject> firstLevelList = new ArrayList();
            HashMap<Long, List<DynamicObject>> childMap = new HashMap();
            DynamicObject[] tmpList = listing;

            int i;
            // Two passes group the listings by parent id, first those with non-zero sequence and
            // then those with sequence 0. Sequence-0 listings therefore end up after their
            // siblings even though the query sorts them first: siblings with sequences 0, 1 and 2
            // appear as 1, 2, 0.
            for (i = 0; i < tmpList.length; ++i) {
                DynamicObject list1 = tmpList[i];
                if (list1.getInt("sequence") != 0) {
                    DynamicObject parent = list1.getDynamicObject("parent");
                    // A listing without a parent becomes a top-level row. A child is output only
                    // when its parent's id is reached by walking down from a top-level row.
                    if (parent != null) {
                        List<DynamicObject> childList = childMap.get(parent.getLong("id"));
                        if (childList == null) {
                            childList = new ArrayList();
                            childMap.put(parent.getLong("id"), childList);
                        }

                        ((List) childList).add(list1);
                    } else {
                        firstLevelList.add(list1);
                    }
                }
            }

            tmpList = listing;

            for (i = 0; i < tmpList.length; ++i) {
                DynamicObject list1 = tmpList[i];
                if (list1.getInt("sequence") == 0) {
                    DynamicObject parent = list1.getDynamicObject("parent");
                    if (parent != null) {
                        List<DynamicObject> childList = childMap.get(parent.getLong("id"));
                        if (childList == null) {
                            childList = new ArrayList();
                            childMap.put(parent.getLong("id"), childList);
                        }

                        ((List) childList).add(list1);
                    } else {
                        firstLevelList.add(list1);
                    }
                }
            }

            Iterator iterator = firstLevelList.iterator();
            while (iterator.hasNext()) {
                DynamicObject firstLevelListing = (DynamicObject) iterator.next();
                // The recursion writes a root and then each child subtree, so the order within a
                // parent follows the grouping lists built above.
                if (StringUtils.equals(entryId, "treelistentry")) {
                    addAllChildsToDynamicListingEntry(isInListing, entries, dt, childMap, firstLevelListing);
                } else {
                    // For the summary tree, settle columns are filled from getSettleListingMap
                    // after each top-level subtree is added. Rows that are already filled are
                    // simply set again.
                    addAllChildsToListingSummaryEntry(isInListing, entries, dt, childMap, firstLevelListing);
                    //填充上期、本期结算数量及金额
                    addSettleDataToEntry(entries);
                }
            }

            this.getModel().updateEntryCache(entries);
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(entryId);
            // The tree is shown expanded, so every level is visible after a reload.
            treeEntryGrid.setCollapse(false);
            int rowCount = this.getModel().getEntryRowCount(entryId);
            Object type;
            if (StringUtils.equals(entryId, "treelistentry")) {
                for (i = 0; i < rowCount; ++i) {
                    type = this.getModel().getValue("flag", i);
                    // Flag 01 marks changed listings in blue and 02 new listings in yellow. Rows
                    // with neither flag keep the default colour.
                    if (type != null && "01".equals(type.toString())) {
                        treeEntryGrid.setRowBackcolor("#6093e5", new int[]{i});
                    } else if (type != null && "02".equals(type.toString())) {
                        treeEntryGrid.setRowBackcolor("#ffff00", new int[]{i});
                    }
                }
            }

            this.getView().updateView(entryId);
        }

    }


    /**
     * Copies settle quantities and amounts onto each row whose id, the listing pk, appears in the
     * map. Rows without settle data, and every row when the map is null, are left untouched.
     */
    private void addSettleDataToEntry(DynamicObjectCollection entries) {
        Map<String, ListingSettleInfo> settleListingMap = getSettleListingMap();
        if (settleListingMap != null) {
            for (DynamicObject entry : entries) {
                String listingId = entry.get("id").toString();
                ListingSettleInfo info = settleListingMap.get(listingId);
                if (info != null) {
                    entry.set("preqty", info.getPreQty());
                    entry.set("preamount", info.getPreAmount());
                    entry.set("curqty", info.getThisQty());
                    entry.set("curamount", info.getThisAmount());
                    entry.set("lstqty", info.getLstQty());
                    entry.set("lstamount", info.getLstAmount());
                }
            }
        }
    }

    /**
     * Returns null, not an empty map, when there is no contract, no full period range, no selected
     * summary model row, or the range is reversed. Callers then clear or skip the settle columns.
     */
    private Map<String, ListingSettleInfo> getSettleListingMap() {

        String contractId = getPageCache().get("contId");
        // A contId that is null, empty or 0 means no contract is on the board.
        if (contractId == null || contractId.isEmpty() || "0".equals(contractId)) {
            return null;
        }

        DynamicObject beginPeriod = (DynamicObject) getModel().getValue("beginperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (beginPeriod == null || endPeriod == null) {
            return null;
        }
        Date beginDate = beginPeriod.getDate("beginDate");
        Date endDate = endPeriod.getDate("endDate");
        // When the end period's end date is before the begin period's begin date, a tip is shown
        // and no data is returned.
        if (endDate.compareTo(beginDate) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间不可晚于开始期间。", "ContractKanBanFormPlugin_21", "pmgt-pmct-formplugin"));
            return null;
        }

        Map<String, ListingSettleInfo> settleListingMap = new HashMap<>();
        // Settle data is per listing model and comes from the currently selected summary card.
        // With no current row, the method returns null.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry1");
        if (rowIndex < 0) {
            return null;
        }
        String modelId = this.getModel().getEntryRowEntity("listmodelentry1", rowIndex).getString("listmodelid1");

        // The range fills the this-period figures, and settlements ending before the range fill
        // the previous-period figures. Both go into one map keyed by the listing pk string.
        addCurrentPeriodSettleListingData(contractId, beginDate, endDate, settleListingMap, modelId);
        addPreviousPeriodSettleListingData(contractId, beginDate, settleListingMap, modelId);

        return settleListingMap;
    }

    /**
     * The incoming settle form is used whenever the cached direction is not OUT, including when no
     * direction is cached.
     */
    private String getSettleFormId() {
        return PayDirectionEnum.OUT.getValue().equals(this.getPageCache().get("payDirection"))
                ? "pmct_outcontract_settle" : "pmct_incontract_settle";
    }

    /**
     * Accumulates, per listing, the quantity and tax-inclusive amount of every audited settlement
     * of the contract that ends before beginDate, counting only listings under the given model.
     * For example, two earlier settlements with 5 and 3 units of one listing give a previous
     * quantity of 8.
     */
    private void addPreviousPeriodSettleListingData(String contractId, Date beginDate, Map<String, ListingSettleInfo> settleListingMap, String modelId) {
        QFilter[] currentFilters = new QFilter[]{
                new QFilter("contract", "=", Long.parseLong(contractId)),
                new QFilter("enddate", "<", beginDate),
                new QFilter("billstatus", "=", 'C')};
        DynamicObject[] currentContractSettles = BusinessDataServiceHelper.load(getSettleFormId(),
                "id,billno,billname",
                currentFilters,
                "begindate");
        // Settlements are first queried for ids, ordered by begin date, and then reloaded in full
        // so that their listing-model entries and sub-entries can be read.
        if (currentContractSettles.length > 0) {
            Object[] ids = Arrays.stream(currentContractSettles).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(getSettleFormId());
            currentContractSettles = BusinessDataServiceHelper.load(ids, dt);
            for (DynamicObject singleContractSettle : currentContractSettles) {
                DynamicObjectCollection settleListModels = singleContractSettle.getDynamicObjectCollection("listmodelentry");
                for (DynamicObject settleListModel : settleListModels) {
                    // A settlement can cover several listing models. Only the model of the
                    // selected card contributes.
                    if (settleListModel.getString("listmodelid").equals(modelId)) {
                        DynamicObjectCollection settleListings = settleListModel.getDynamicObjectCollection("listentry");
                        for (DynamicObject settleList : settleListings) {
                            // Several settlements can touch the same listing, so the map entry is
                            // created on first sight and reused after that.
                            Long listingPk = settleList.getDynamicObject("listing").getLong("id");
                            ListingSettleInfo info = settleListingMap.get(listingPk.toString());
                            if (info == null) {
                                info = new ListingSettleInfo();
                                info.setPkValue(listingPk);
                                settleListingMap.put(listingPk.toString(), info);
                            }
                            // Quantity adds thisqty and amount adds thisoftaxmount onto the values
                            // already held for the listing.
                            info.setPreQty(info.getPreQty().add(settleList.getBigDecimal("thisqty")));
                            info.setPreAmount(info.getPreAmount().add(settleList.getBigDecimal("thisoftaxmount")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same accumulation for settlements lying wholly inside the range, with begin date on or after
     * beginDate and end date on or before endDate. A settlement that overlaps an edge counts in
     * neither total unless it ends before beginDate.
     */
    private void addCurrentPeriodSettleListingData(String contractId, Date beginDate, Date endDate, Map<String, ListingSettleInfo> settleListingMap, String modelId) {
        QFilter[] currentFilters = new QFilter[]{
                new QFilter("contract", "=", Long.parseLong(contractId)),
                new QFilter("begindate", ">=", beginDate),
                new QFilter("enddate", "<=", endDate),
                new QFilter("billstatus", "=", 'C')};

        DynamicObject[] currentContractSettles = BusinessDataServiceHelper.load(getSettleFormId(),
                "id,billno,billname",
                currentFilters,
                "begindate");
        if (currentContractSettles.length > 0) {
            Object[] ids = Arrays.stream(currentContractSettles).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(getSettleFormId());
            currentContractSettles = BusinessDataServiceHelper.load(ids, dt);
            for (DynamicObject singleContractSettle : currentContractSettles) {
                DynamicObjectCollection settleListModels = singleContractSettle.getDynamicObjectCollection("listmodelentry");
                for (DynamicObject settleListModel : settleListModels) {
                    if (settleListModel.getString("listmodelid").equals(modelId)) {
                        DynamicObjectCollection settleListings = settleListModel.getDynamicObjectCollection("listentry");
                        for (DynamicObject settleList : settleListings) {
                            Long listingPk = settleList.getDynamicObject("listing").getLong("id");
                            ListingSettleInfo info = settleListingMap.get(listingPk.toString());
                            if (info == null) {
                                info = new ListingSettleInfo();
                                info.setPkValue(listingPk);
                                settleListingMap.put(listingPk.toString(), info);
                            }
                            // Adds into the this-period fields, so a listing can carry both
                            // previous and current figures in the same map entry.
                            info.setThisQty(info.getThisQty().add(settleList.getBigDecimal("thisqty")));
                            info.setThisAmount(info.getThisAmount().add(settleList.getBigDecimal("thisoftaxmount")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the listing and then recurses into its children from childMap, producing rows in
     * pre-order. A listing with no childMap entry ends its branch.
     */
    private void addAllChildsToListingSummaryEntry(boolean isInListing, DynamicObjectCollection entries, DynamicObjectType dt, HashMap<Long, List<DynamicObject>> childMap, DynamicObject listing) {
        entries.add(convertToListingSummaryEntryEntity(dt, listing, isInListing));
        List<DynamicObject> childList = childMap.get(listing.getLong("id"));
        if (childList != null) {
            Iterator iterator = childList.iterator();

            while (iterator.hasNext()) {
                DynamicObject child = (DynamicObject) iterator.next();
                addAllChildsToListingSummaryEntry(isInListing, entries, dt, childMap, child);
            }
        }

    }

    /**
     * Same pre-order walk for the dynamic listing tree, using the other converter.
     */
    private void addAllChildsToDynamicListingEntry(boolean isInListing, DynamicObjectCollection entries, DynamicObjectType dt, HashMap<Long, List<DynamicObject>> childMap, DynamicObject listing) {
        entries.add(convertToDynamicListingEntryEntity(dt, listing, isInListing));
        List<DynamicObject> childList = childMap.get(listing.getLong("id"));
        if (childList != null) {
            Iterator iterator = childList.iterator();

            while (iterator.hasNext()) {
                DynamicObject child = (DynamicObject) iterator.next();
                addAllChildsToDynamicListingEntry(isInListing, entries, dt, childMap, child);
            }
        }

    }

    /**
     * Maps one listing to a tree row whose id is the listing pk and whose pid is the parent id,
     * which the tree grid uses for nesting. Change and price fields are copied only for leaves.
     * Quantity, tax price, tax-inclusive amount and description are copied at every level.
     */
    private DynamicObject convertToDynamicListingEntryEntity(DynamicObjectType dt, DynamicObject list, boolean isInListing) {
        DynamicObject newItem = new DynamicObject(dt);
        newItem.set("id", list.getPkValue());
        newItem.set("treelistnumber", list.get("number"));
        newItem.set("pid", list.getLong("parent_id"));
        newItem.set("treelistname", list.getLocaleString("name").getLocaleValue());
        newItem.set("treeisleaf", list.get("isleaf"));

        boolean isLeaf;
        if (list.getDynamicObject("currency") != null) {
            newItem.set("treecurrency", list.getDynamicObject("currency"));
        }

        if (list.get("material") != null) {
            newItem.set("treematerial", list.getDynamicObject("material"));
        }

        if (list.get("measureunit") != null) {
            newItem.set("treemeasureunit", list.getDynamicObject("measureunit"));
        }

        isLeaf = list.getBoolean("isleaf");
        if (isLeaf) {
            newItem.set("changeqty", list.get("changeqty"));
            newItem.set("chgeffectqty", list.get("chgeffectqty"));
            newItem.set("chgoftaxamount", list.get("chgoftaxamount"));
            newItem.set("totalqty", list.get("totalqty"));
            newItem.set("curtaxprice", list.get("curtaxprice"));
            newItem.set("avgtaxprice", list.get("avgtaxprice"));
            newItem.set("treerate", list.get("taxrate"));
        }

        newItem.set("treeqty", list.get("qty"));
        newItem.set("treetaxprice", list.get("taxprice"));
        newItem.set("treeoftax", list.get("oftax"));
        newItem.set("treedesc", list.get("desc"));
        newItem.set("lstoftaxamount", list.get("lstoftaxamount"));
        // ischanged sets flag 01 and, for leaves, the changed tax price. isaddnew then overwrites
        // the flag with 02, so a listing that is both shows as new.
        if (list.getBoolean("ischanged")) {
            if (isLeaf) {
                newItem.set("oftaxchangeprice", list.get("curtaxprice"));
            }

            newItem.set("flag", "01");
        }

        if (list.getBoolean("isaddnew")) {
            newItem.set("flag", "02");
        }

        return newItem;
    }

    /**
     * Summary-tree counterpart of the dynamic-listing converter, with keys ending in 1. Leaves get
     * total quantity and average tax price, with null replaced by zero, plus the tax rate. The
     * settle columns are filled later by addSettleDataToEntry.
     */
    private DynamicObject convertToListingSummaryEntryEntity(DynamicObjectType dt, DynamicObject list, boolean isInListing) {
        DynamicObject newItem = new DynamicObject(dt);
        newItem.set("id", list.getPkValue());
        newItem.set("treelistnumber1", list.get("number"));
        newItem.set("pid", list.getLong("parent_id"));
        newItem.set("treelistname1", list.getLocaleString("name").getLocaleValue());
        newItem.set("treeisleaf1", list.get("isleaf"));
        boolean isLeaf;
        if (list.getDynamicObject("currency") != null) {
            newItem.set("treecurrency1", list.getDynamicObject("currency"));
        }

        if (list.get("material") != null) {
            newItem.set("treematerial1", list.getDynamicObject("material"));
        }

        if (list.get("measureunit") != null) {
            newItem.set("treemeasureunit1", list.getDynamicObject("measureunit"));
        }

        isLeaf = list.getBoolean("isleaf");
        if (isLeaf) {
            newItem.set("treetotalqty", list.get("totalqty") == null ? BigDecimal.ZERO : list.get("totalqty"));
            newItem.set("treeavgtaxprice", list.get("avgtaxprice") == null ? BigDecimal.ZERO : list.get("avgtaxprice"));
            newItem.set("treerate1", list.get("taxrate"));
        }

        return newItem;
    }
}
