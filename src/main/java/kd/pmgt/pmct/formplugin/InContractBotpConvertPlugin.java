/*
 * After a push conversion, gives each target bill a number, then sends all of them to the "imc"
 * "sim" service OBBotpConvertServiceImpl and copies the buyer, seller, drawer and related fields
 * from its answer back onto each bill. The service returns a map keyed by bill number, so
 * numbering must come first and must give each bill in the batch a distinct key. When the bill's
 * org has a sim_original_bill code rule, no number is generated here; otherwise a running count is
 * appended to a prefix. The per-org counter in batchCounts lives as long as the plugin instance,
 * so bills numbered earlier in the same conversion are counted.
 */
package kd.pmgt.pmct.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * @Description 合同下推
 */
public class InContractBotpConvertPlugin extends AbstractConvertPlugIn {
    // Bills numbered in this conversion per org: they are not saved yet, so the count query misses them.
    private final Map<Object, Integer> batchCounts = new HashMap<>();

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only the data entities of the target main type are numbered and sent to the service.
        ExtendedDataEntity[] billList = targetExtDataEntitySet.FindByEntityKey(this.getTgtMainType().toString());
        List<DynamicObject> dataEntities = Lists.newArrayList();
        for (ExtendedDataEntity entity : billList) {
            DynamicObject bill = entity.getDataEntity();
            bill.set("billno", generateBillNo(bill));
            dataEntities.add(bill);
        }
        Map<Object, DynamicObject> map = (Map)DispatchServiceHelper.invokeBizService("imc", "sim",
                "OBBotpConvertServiceImpl", "originalBillsBotpConvert", new Object[] { dataEntities });
        for (DynamicObject bill : dataEntities) {
            String billNo = bill.getString("billno");
            // Each bill finds its service result through its own bill number.
            DynamicObject dataEntityNew = map.get(billNo);
            bill.set("buyername", dataEntityNew.get("buyername"));
            bill.set("buyertaxno", dataEntityNew.get("buyertaxno"));
            bill.set("buyerbank", dataEntityNew.get("buyerbank"));
            bill.set("buyeraddr", dataEntityNew.get("buyeraddr"));
            bill.set("buyerphone", dataEntityNew.get("buyerphone"));
            bill.set("buyeremail", dataEntityNew.get("buyeremail"));
            bill.set("salername", dataEntityNew.get("salername"));
            bill.set("salertaxno", dataEntityNew.get("salertaxno"));
            bill.set("salerbank", dataEntityNew.get("salerbank"));
            bill.set("saleraddr", dataEntityNew.get("saleraddr"));
            bill.set("drawer", dataEntityNew.get("drawer"));
            bill.set("payee", dataEntityNew.get("payee"));
            bill.set("reviewer", dataEntityNew.get("reviewer"));
            bill.set("specialtype", dataEntityNew.get("specialtype"));
            bill.set("jqbh", dataEntityNew.get("jqbh"));
            Date billDate = dataEntityNew.getDate("billdate");
            if (billDate == null){
                billDate = new Date();
            }
            bill.set("billdate", billDate);
        }
    }

    /**
     * With an org that has a code rule, the number becomes an empty string and nothing more is
     * done here. With an org but no rule, the prefix is also emptied, so the fallback uses "INV".
     * Without an org, the bill's current number serves as the prefix.
     */
    public String generateBillNo(DynamicObject dataEntity) {
        String billNo = dataEntity.getString("billno");
        boolean isExistCodeRule = false;
        DynamicObject org = dataEntity.getDynamicObject("orgid");
        if (org != null) {
            isExistCodeRule = CodeRuleServiceHelper.isExist("sim_original_bill", dataEntity, org.getPkValue().toString());
            billNo = "";
        }
        if (!isExistCodeRule) {
            billNo = getBillNextNo(dataEntity, billNo);
        }
        return billNo;
    }

    public String getBillNextNo(DynamicObject dataEntity, String billNo) {
        if (StringUtils.isBlank(billNo)) {
            billNo = "INV";
        }
        // 按同组织下已有同前缀单据的数量生成下一个编号
        QFilter billNoFilter = new QFilter("billno", "like", billNo + "%");
        // Counts within the bill's org; a bill with no org is counted against all orgs.
        DynamicObject org = dataEntity.getDynamicObject("orgid");
        Object orgPk = org == null ? null : org.getPkValue();
        QFilter[] filters = org == null ? new QFilter[] { billNoFilter }
                : new QFilter[] { billNoFilter, new QFilter("orgid", "=", orgPk) };
        // No fields are selected, since only the count of matching bills is used.
        DynamicObject[] billNoArr = BusinessDataServiceHelper.load("sim_original_bill", "", filters);
        // Next number is prefix plus count of matches plus one, e.g. 3 bills like "INV%" in the
        // org give "INV_4"; bills numbered earlier in this batch count too, so each gets its own number.
        int batchCount = batchCounts.merge(orgPk, 1, Integer::sum);
        String nextBillNo = String.format("%s_%s", new Object[] { billNo, Integer.valueOf(billNoArr.length + batchCount) });
        return nextBillNo;
    }
}
