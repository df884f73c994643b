/*
 * Fills each entry of income register bills made by a conversion with cumulative amounts and a
 * receipt rate taken from the linked contract. For every target bill it reads the header
 * organization and period, then per entry gets the totals from MultiSettleAmtService for
 * multi-part, separate-pay contracts and from InComeUtils otherwise. The three totals are written
 * back, and two more fields are derived from them and from amounts already on the entry.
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

public class IncomeApplyToIncomeRegisterConvertPlugin extends AbstractPmctConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();

        // 目标单定义（收款登记单）
        String tgtTypeName = this.getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = extendedDataEntitySet.FindByEntityKey(tgtTypeName);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");   //组织
            DynamicObject period = dataEntity.getDynamicObject("period");  //会计期间

            DynamicObjectCollection contractEntries = dataEntity.getDynamicObjectCollection("entryentity"); //单据分录

            for (DynamicObject entry : contractEntries) {
               DynamicObject contract = entry.getDynamicObject("entrycontract");  //合同
                DynamicObject entryContPro = entry.getDynamicObject("contpro"); //合同项目
                BigDecimal thisPaymentOfTaxAmount = entry.getBigDecimal("receiptoftaxamount");
                // A fresh service is built for every entry, though only the separate-pay branch
                // uses it.
                MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                String multiPayType = contract.getString("multipaytype");
                BigDecimal totalSettleOfTaxAmount;
                BigDecimal totalRealOfTaxAmount;
                BigDecimal totalApplyOfTaxAmount;

                //判断合同是否为分单收款
                if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                    // Taken only when the contract is flagged multi-part and its multipaytype is
                    // exactly separatepay; the final null argument differs from the payment
                    // conversion, which passes the entry's contpartb.
                    totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryContPro, contract,
                            period, null);
                    totalRealOfTaxAmount = multiSettleAmtService.getMultiIncomeAmount(org, entryContPro, contract,
                            period);
                    totalApplyOfTaxAmount = multiSettleAmtService.getMultiIncomeApplyAmount(org,entryContPro, contract,
                            period);

                } else {
                //合同为非分单收款
                    InComeUtils inComeUtils = new InComeUtils();
                    totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, null);
                    totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, null);
                    totalApplyOfTaxAmount = inComeUtils.totalApplyOfTaxAmount(contract, period, null);
                }
                entry.set("totalsettleoftaxamount",  totalSettleOfTaxAmount);  //累计结算含税金额
                entry.set("totalrealoftaxamount",  totalRealOfTaxAmount); //累计实收含税金额
                entry.set("preapplyoftaxamtsum",totalApplyOfTaxAmount); //累计申请含税金额
                // Unreceived amount is settled minus received, e.g. 1000 settled and 250 received
                // leaves 750; nothing clamps it, so it goes negative if receipts exceed the
                // settled total.
                entry.set("totalunreceiptamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount)); //累计未收含税金额

                // Guards the division: with a zero settled total the start rate is not set and
                // keeps whatever value the conversion gave it.
                if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // The ratio is kept to 6 decimals with half-down rounding, then scaled to a
                    // percentage: 250 / 1000 = 0.250000, times 100 gives 25.000000.
                    entry.set("startreceiptrate", totalRealOfTaxAmount.divide(totalSettleOfTaxAmount, 6,
                            BigDecimal.ROUND_HALF_DOWN).multiply(BigDecimal.valueOf(100)));
                }

                // The tax part of this receipt is the tax-inclusive receiptoftaxamount minus the
                // receiptamount already on the same entry.
                entry.set("receipttaxamount", thisPaymentOfTaxAmount.subtract(entry.getBigDecimal("receiptamount")));

            }
        }

    }
}
