/*
 * Fills each entry of payment register bills made by a conversion with the cumulative applied
 * amount and start and end payment rates measured against the contract's settled total. Totals
 * come from MultiSettleAmtService when the contract is multi-part with separate pay and from
 * InComeUtils otherwise, each given the entry's contpartb as well. Only the applied total is
 * stored; the settled and paid totals serve just to compute the rates and the entry's net payment.
 */
package kd.pmgt.pmct.formplugin.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.common.utils.InComeUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctConvertPlugin;

public class PaymentApplyToPaymentRegisterConvertPlugin extends AbstractPmctConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();

        // 目标单定义(付款登记单)
        String tgtTypeName = this.getTgtMainType().getName();
        //返回目标单的所有数据包
        ExtendedDataEntity[] extendedDataEntities = extendedDataEntitySet.FindByEntityKey(tgtTypeName);

        //遍历付款登记单的数据包
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");  //组织
            DynamicObject period = dataEntity.getDynamicObject("period");
            DynamicObjectCollection contractEntries = dataEntity.getDynamicObjectCollection("entryentity"); //单据分录
            for (DynamicObject entry : contractEntries) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");  //合同
                DynamicObject entryContPro = entry.getDynamicObject("contpro"); //合同项目
                // Handed to every total lookup below, where the income conversion passes null
                // instead.
                DynamicObject supplier = entry.getDynamicObject("contpartb"); //供应商
                //本次付款含税金额
                BigDecimal thisPaymentOfTaxAmount = entry.getBigDecimal("thispaymentoftaxamount");
                MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                String multiPayType = contract.getString("multipaytype");
                BigDecimal totalSettleOfTaxAmount;
                BigDecimal totalRealOfTaxAmount;
                BigDecimal totalPayApplyOfTaxAmount;

                //判断合同是否为分单付款
                if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                    // Both the multi-part flag and the exact separatepay type must hold; any other
                    // contract uses InComeUtils.
                    totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryContPro, contract,
                            period, supplier);
                    totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryContPro, contract,
                            period,supplier);
                    totalPayApplyOfTaxAmount = multiSettleAmtService.getMultiPayApplyAmount(org, entryContPro, contract, period, supplier);

                } else {
                    //合同为非分单付款
                    InComeUtils inComeUtils = new InComeUtils();
                    totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, supplier);
                    totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, supplier);
                    totalPayApplyOfTaxAmount = inComeUtils.totalApplyOfTaxAmount(contract, period, supplier);

                }
                // Unlike the income conversion, settled and paid totals are not stored; near the
                // end thispaymentamount becomes thispaymentoftaxamount minus thispaymenttaxamount,
                // e.g. 1130 with 130 tax gives 1000.
                entry.set("preapplyoftaxamtsum", totalPayApplyOfTaxAmount);
                // 起始付款比例与截止付款比例
                if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Both rates are skipped when the settled total is zero, which avoids dividing
                    // by zero. The start rate is the share paid before this bill: 300 paid of 1000
                    // settled gives 0.3000000000 × 100 = 30, kept to 10 decimals with half-down
                    // rounding.
                    BigDecimal startPaymentRate = totalRealOfTaxAmount.divide(totalSettleOfTaxAmount, 10,
                            BigDecimal.ROUND_HALF_DOWN).multiply(BigDecimal.valueOf(100));
                    // The end rate adds this payment first: (200 + 300) / 1000 × 100 = 50, so the
                    // gap between the two rates is this bill's share of the settled total.
                    BigDecimal endPaymentRate = thisPaymentOfTaxAmount.add(totalRealOfTaxAmount).divide(totalSettleOfTaxAmount,
                            10, BigDecimal.ROUND_HALF_DOWN).multiply(BigDecimal.valueOf(100));
                    entry.set("startpaymentrate", startPaymentRate);
                    entry.set("endpaymentrate", endPaymentRate);

                }

                // 本次付款金额
                entry.set("thispaymentamount", entry.getBigDecimal("thispaymentoftaxamount").subtract(entry.getBigDecimal("thispaymenttaxamount")));

            }

        }
    }

}
