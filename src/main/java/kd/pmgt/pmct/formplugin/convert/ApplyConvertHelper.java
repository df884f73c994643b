/*
 * Static checks used when pushing a payment application to the bank change bill (pmct_bankchange),
 * each returning true when the push or listing should be refused. Grounds for refusal are a null
 * key, an unaudited application, or, for a push, one that is already paid off or still has an
 * unaudited change bill.
 */
package kd.pmgt.pmct.formplugin.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ApplyConvertHelper {

    /**
     * 验证该单据是否有未审核的下游单据－－BOTP需要
     * @param pkValue
     * @return 有未审核的下游单据返回TRUE，否则返回FALSE
     */
    public static boolean validateIsBankBOTP(Object pkValue){
        // Matches change bills that link to this key through their paymentapply field; only the id
        // column is loaded, since just the count matters.
        QFilter contractFilter = new QFilter("paymentapply", "=", pkValue);
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
        // 查询出未审核的下游单据
        DynamicObject[] staChanges =  BusinessDataServiceHelper.load("pmct_bankchange",
                "id",
                new QFilter[] { contractFilter, statusFilter });
        // 如果存在下游单据的数量大于0，则返回的真，否则返回假
        return staChanges.length > 0;
    }

    /**
     * 用于判断是否可以生成下方单据－－银企互联状态变更单需要
     * @param paymentApplyPk
     * @return 不可下推时返回TRUE，否则返回FALSE
     */
    public static boolean validateCanNotBankChangePush(Object paymentApplyPk){
        // A null key leaves nothing to push from, so the push is refused without loading anything.
        if(paymentApplyPk == null){
            return true;
        }
        // 加载付款申请对象
        DynamicObject paymentApply =  BusinessDataServiceHelper.loadSingle(paymentApplyPk, "pmct_paymentapply");
        String status = paymentApply.getString("billstatus");
        // A paid-off application falls through to the final return and is refused even when
        // audited.
        boolean isBillPayOff = paymentApply.getBoolean("billpayoff");
        // 校验此付款申请是否已审核且未付清
        if(StatusEnum.CHECKED.getValue().equals(status) && !isBillPayOff){
            // 查询未审核的银企互联状态变更单
            QFilter paymentApplyFilter = new QFilter("paymentapply", "=", paymentApply.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
            // 查询出下游单据是否存在
            DynamicObject[] staChanges =  BusinessDataServiceHelper.load("pmct_bankchange",
                    "id",
                    new QFilter[] { paymentApplyFilter, statusFilter });
            // 如果存在下游单据的数量大于0，则返回的真，否则返回假
            return staChanges.length > 0;
        }
        // Reached when the application is unaudited or already paid off; both refuse the push
        // without querying change bills.
        return true;
    }

    /**
     * 用于判断是否可以生成下方单据－－银企互联状态变更单需要
     * @param paymentApplyPk
     * @return 付款申请为空或未审核返回TRUE，否则返回FALSE
     */
    public static boolean validateCanNotBankChangeList(Object paymentApplyPk){
        if(paymentApplyPk == null){
            return true;
        }
        // 加载付款申请对象
        DynamicObject paymentApply =  BusinessDataServiceHelper.loadSingle(paymentApplyPk, "pmct_paymentapply");
        // Unlike the push check, payment state and pending change bills are ignored here; only the
        // audit status decides.
        String status = paymentApply.getString("billstatus");
        // 校验此付款申请是否已审核
        return !StatusEnum.CHECKED.getValue().equals(status);
    }

}
