/*
 * Handles the income register list, where submit, unsubmit, audit and unaudit on selected rows
 * first refresh each register's contract amounts. For each distinct selected register it reloads
 * the bill and stops the operation if the bill was pushed from a payment request. It then compares
 * every contract detail row with the latest contract data and the cumulative settled, received and
 * applied amounts up to the bill's period. Registers with changed amounts are saved, and a string
 * of bill numbers and contract names is cached. After a successful submit or audit,
 * afterDoOperation reads that string back and shows one notice per register.
 */
package kd.pmgt.pmct.formplugin.register;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.common.utils.InComeUtils;

public class IncomeRegisterListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // The refresh applies only to these four operations and only when at least one row is
        // selected; any other operation passes through unchanged.
        if (("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey)) && listSelectedData.size() > 0) {
            // 获取选中的收款登记单主键
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            // 主键去重
            Set<Object> keySet = new HashSet<>(16);
            // The set removes primary keys that appear more than once, so each register is loaded
            // and saved only once; the processing order then follows the set, not the selection.
            keySet.addAll(Arrays.asList(primaryKeyValues));
            List<DynamicObject> inComeRegisterList = new ArrayList<>(10);
            String names = "";
            for (Object primaryKeyValue : keySet) {
                // 查询收款登记单对象
                DynamicObject inComeRegister = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmct_incomeregister");
                // One pushed register blocks the entire batch: the operation is cancelled, and
                // registers already refreshed in memory are not saved, because the save happens
                // only after the loop.
                if (inComeRegister.getBoolean("pushed")) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s：由请款单下推的收款登记单，不能进行该操作。", "IncomeRegisterListPlugin_3",
                                    "pmgt-pmct-formplugin", new Object[0]), inComeRegister.getString("billno")));
                    args.setCancel(true);
                    return;
                }
                // 收款明细
                DynamicObjectCollection contractInComeCollection =
                        inComeRegister.getDynamicObjectCollection("entryentity");
                // 组织
                DynamicObject org = inComeRegister.getDynamicObject("org");
                // 会计期间，后边需要根据会计期间取计算截至当期收款金额
                DynamicObject period = inComeRegister.getDynamicObject("period");
                // contractName collects the bill names of this register's changed contracts,
                // separated by commas, and starts empty for each register.
                String contractName = "";
                if (contractInComeCollection.size() > 0) {
                    for (DynamicObject contractPay : contractInComeCollection) {
                        // 当前明细行的合同金额是否有变动
                        boolean flag = false;
                        DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                        DynamicObject entryContPro = contractPay.getDynamicObject("contpro");
                        if (contract != null) {
                            // 查询最新的合同
                            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                    EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                            // 合同变更含税总金额
                            if (contractPay.getBigDecimal("totaloftaxamount")
                                    .compareTo(contract.getBigDecimal("totaloftaxamount")) != 0) {
                                flag = true;
                                contractPay.set("totaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
                            }
                            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                            String multiPayType = contract.getString("multipaytype");
                            BigDecimal totalSettleOfTaxAmount , totalRealOfTaxAmount , totalApplyOfTaxAmount;
                            // The multi-stage service is used only when multi-part settlement is
                            // on and the pay type is separatepay; any other contract uses
                            // InComeUtils.
                            if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                                // 启用多次分阶段结算
                                MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                                // 查询截至当期多次分阶段合同结算金额
                                totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryContPro, contract, period, null);
                                // 查询截至当期多次分阶段合同实收金额
                                totalRealOfTaxAmount = multiSettleAmtService.getMultiIncomeAmount(org, entryContPro, contract, period);
                                // 查询截至当期收款登记单申请中的含税金额合计
                                totalApplyOfTaxAmount = multiSettleAmtService.getMultiIncomeApplyAmount(org, entryContPro, contract, period);
                            } else {
                                InComeUtils inComeUtils = new InComeUtils();
                                // 查询截至当期合同结算金额
                                totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, null);
                                // 查询截至当期收款金额实收金额
                                totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, null);
                                // 收款登记单申请中的含税金额合计
                                totalApplyOfTaxAmount = inComeUtils.totalApplyOfTaxAmount(contract, period, null);
                            }
                            // 合同累计结算金额（含税）
                            if (contractPay.getBigDecimal("totalsettleoftaxamount").compareTo(totalSettleOfTaxAmount) != 0) {
                                flag = true;
                                contractPay.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                            }
                            // 合同实收累计金额（含税）
                            if (contractPay.getBigDecimal("totalrealoftaxamount").compareTo(totalRealOfTaxAmount) != 0) {
                                flag = true;
                                contractPay.set("totalrealoftaxamount", totalRealOfTaxAmount);
                            }
                            // 预申请累计金额（含税）
                            if (contractPay.getBigDecimal("preapplyoftaxamtsum").compareTo(totalApplyOfTaxAmount) != 0) {
                                flag = true;
                                contractPay.set("preapplyoftaxamtsum", totalApplyOfTaxAmount);
                            }
                            // 收款主信息明细累计未收金额（含税）
                            contractPay.set("totalunreceiptamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
                        }
                        // Only contracts with a changed amount are named in the notice.
                        if (flag) {
                            if (StringUtils.isNotEmpty(contractName)) {
                                contractName = contractName + "," + contract.getString("billname");
                            } else {
                                contractName = contractName + contract.getString("billname");
                            }
                        }
                    }
                    // 后边弹框用
                    getView().getPageCache().put("contractName", contractName);
                }
                if (StringUtils.isNotEmpty(contractName)) {
                    inComeRegisterList.add(inComeRegister);
                    // 处理后边弹框名单
                    if (names.isEmpty()) {
                        // This builds the cached string that afterDoOperation parses, for example
                        // R1:C1,C2;R2:C3, with registers separated by semicolons and a colon
                        // before each contract list.
                        names = inComeRegister.getString("billno") + ":" + contractName;
                    } else {
                        names = names + ";" + inComeRegister.getString("billno") + ":" + contractName;
                    }
                }
            }
            // 保存收款登记单
            if (inComeRegisterList.size() > 0) {
                // All changed registers are written in one update before the operation itself
                // runs, and names is cached only when something was saved.
                SaveServiceHelper.update(inComeRegisterList.toArray(new DynamicObject[0]));
                // 处理后边弹框名单
                getView().getPageCache().put("names", names);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The notice appears only after submit or audit; unsubmit and unaudit still refresh and
        // save amounts but show nothing.
        if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            String flagNames = getView().getPageCache().get("names");
            // The entry is removed right away, even when the operation failed, so a later
            // operation cannot show an old notice.
            getView().getPageCache().remove("names");
            if (afterDoOperationEventArgs.getOperationResult().isSuccess() && StringUtils.isNotEmpty(flagNames)) {
                String[] billNames = flagNames.split(";");
                if (billNames.length > 0) {
                    for (String contractName : billNames) {
                        // Splitting on the colon gives the register's bill number first and its
                        // comma-separated contract names second, which fill the two placeholders
                        // of the message.
                        String[] names = contractName.split(":");
                        if (names.length > 0) {
                            getView().showTipNotification(String.format(
                                    ResManager.loadKDString("%1$s：“收款信息”中合同“%2$s”的累计金额有变动，请注意调整“本次实收含税总金额”。",
                                            "IncomeRegisterListPlugin_2", "pmgt-pmct-formplugin", new Object[0]), names[0], names[1]));
                        }
                    }
                }
            }
        }
    }
}
