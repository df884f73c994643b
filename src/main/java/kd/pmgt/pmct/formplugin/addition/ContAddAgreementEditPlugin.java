/*
 * Drives the edit form of a contract supplementary agreement, for both payment and collection
 * contracts. Choosing a contract resets the header amounts and refuses contracts that have
 * unchecked related bills. It then builds one card row per list template of the contract type and
 * copies the contract's plan items. Edits to quantity, price, rate or amount on a listing row are
 * recomputed, rolled up into a parent listing row, then into the card row totals, and finally into
 * the header increase and latest totals. The selected card row index is kept in the page cache
 * under CUR_MODEL_ROW, which most recalculations parse, so a template row must be cached first. A
 * second cache flag, JUMP_PROPERTY_CHANGE_EVENT, lets one handler write a field without that
 * field's own handler reacting.
 */
package kd.pmgt.pmct.formplugin.addition;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.enums.pmct.ChangeTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.helper.ContractListHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * description: 补充协议单编辑插件
 */
public class ContAddAgreementEditPlugin extends AbstractPmctBillPlugin implements RowClickEventListener, BeforeF7SelectListener
{
    /**
     * Inclusive bounds used by checkIsOutOfRand. Any computed amount above the maximum or below
     * the minimum makes the calling handler discard the edit, usually by writing zero back into
     * the field that was just edited.
     */
    public static final BigDecimal MAX_CONTROL_DECIMAL = new BigDecimal("9999999999999.999");
    public static final BigDecimal MIN_CONTROL_DECIMAL = new BigDecimal("-9999999999999.999");

    /**
     * Key of the pay plan panel. loadPlanEntry shows it for payment contracts, and contractChanged
     * hides it when the contract is cleared; INCOMEPLAN_PANEL plays the same role for collection
     * contracts.
     */
    public static final String ADDITIONPAYPLAN="additionpayplan";
    public static final String INCOMEPLAN_PANEL = "incomeplanpanel";
    /**
     * Page cache flag set to "true" just before a handler writes a field whose own handler must
     * not react. The receiving handler (addamount, addamountoftax or sysnum) removes the flag and
     * returns early, which stops the two increase-amount handlers from recomputing each other in a
     * loop.
     */
    public static final String JUMP_PROPERTY_CHANGE_EVENT="jumpPropertyChangeEvent";
    //当前选中的清单模板行号的缓存键
    public static final String CUR_MODEL_ROW="curModelRow";

    /**
     * Callback id of the confirm box raised by checkContractMutex, followed by the cache key under
     * which that method stores the pending agreement's id; confirmCallBack reads both to open that
     * agreement.
     */
    private static final String JUMPTOUNAUDITADDITION_CALLBACKID = "jumpToUnAuditAdditionId";
    private static final String ADDITIONID = "additionId";

    /**
     * Values of subaddtype on listing rows. Rows of type 2 or 3 get a new listing id and a system
     * code, and only type 2 rows are recalculated from quantity, price and rate. The handlers also
     * compare against the literals "0" (changeqty path) and "1" (affectedqty path).
     */
    private static final String CHANGETYPE_DETAILLISTING = "2";//内容为清单为明细清单，即可编辑
    private static final String CHANGETYPE_NOTDETAILLISTING = "3";//内容为清单为非明细清单，即不可编辑

    /**
     * 界面加载时动作
     * @param e - 事件对象
     */
    @Override
    public void afterBindData(EventObject e)
    {
        if(getView().getParentView() != null)
        {
            String parentId = getView().getParentView().getEntityId();
            if(StringUtils.equals(parentId, "pmct_dynamiccontract"))
            {
                getView().setVisible(false,"bar_modify");//隐藏修改按钮
            }
        }
        // With a single list template, the card strip is hidden and row 0 is cached as the current
        // template, because no row click will ever set CUR_MODEL_ROW. The row-based recalculations
        // parse that value and fail without it.
        int rowCount = this.getModel().getEntryRowCount("cardentry");
        if (rowCount == 1)
        {
            // 设置默认参数
            this.getPageCache().put("curModelRow", "0");
            this.getView().setVisible(false, "cardentry");// 隐藏分录集合
        }
        if (rowCount > 0)
        {
            // Selecting and clicking the first card row goes through entryRowClick, which caches
            // the row index and sets which subaddtype cells stay editable.
            CardEntry cardEntry = (CardEntry)this.getControl("cardentry");
            cardEntry.selectRows(0);
            cardEntry.entryRowClick(0);
        }
        // Fills display names into the pay plan rows for payment contracts, and otherwise into the
        // collection plan rows; isOutContract decides from the paydirection field.
        if(isOutContract()){
            ContractPayItemHelper.setBillNameInPayPlanEntry(this.getModel());
        }else{
            ContractCollectItemHelper.setBillNameInContractCollectEntry(this.getModel());
        }

    }

    /**
     * 注册事件
     * @param e - 事件对象
     */
    @Override
    public void registerListener(EventObject e)
    {
        // Clicks on the card strip go to entryRowClick, and the contract field gets this plugin as
        // its F7 list filter through beforeF7Select.
        super.registerListener(e);
        CardEntry cardEntry = (CardEntry)this.getView().getControl("cardentry");
        cardEntry.addRowClickListener(this);

        String formId = this.getFormId();
        BasedataEdit contract = (BasedataEdit)this.getView().getControl("contract");
        if(contract != null)
        {
            contract.addBeforeF7SelectListener(this);
            // The default detail view of the contract field is cancelled and replaced with the
            // outgoing or incoming contract bill, chosen by this form's id.
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                if("pmct_outaddagreement".equals(formId)){
                    this.getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract",beforeF7ViewDetailEvent.getPkId()));
                }else{
                    this.getView().showForm(DetailBillUtils.viewDetail("pmct_incontract",beforeF7ViewDetailEvent.getPkId()));
                }
            });
        }
        
        BasedataEdit project = (BasedataEdit)this.getView().getControl("project");
        // The project field's detail view is cancelled the same way and replaced by the project
        // detail form from ProjectHelper.
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
    }

    /**
     * 行单击事件
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt)
    {
        RowClickEventListener.super.entryRowClick(evt);
        Control control = (Control)evt.getSource();
        // Only clicks on the card strip change the current template. Every later amount
        // recalculation reads the cached index to address entryentity rows under that template.
        if (StringUtils.equals("cardentry", control.getKey()))
        {
            int curRowIndex = evt.getRow();
            this.getPageCache().put("curModelRow", String.valueOf(curRowIndex));
            int size = this.getModel().getEntryRowCount("entryentity");
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                // Re-applies the subaddtype lock on type 3 rows that already have child rows in
                // the newly selected template.
                setSubChangeTypeEnable();
            }
        }
    }

    /**
     * beforeDoOperation：动作执行之前，动作执行之前触发。
     * @param args - 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A new listing row is created under the selected card row. With no card row selected, a
        // message is shown and the operation is cancelled.
        if (StringUtils.equals("newentry", key)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("cardentry");
            if (rowIndex < 0) {
                this.getView().showMessage(ResManager.loadKDStringExt("请选择清单模板。", "ContAddAgreementEditPlugin_0", "pmgt-pmct-formplugin", new Object[0]));//请选择清单模板。
                args.setCancel(true);
            }
        } else if (StringUtils.equals("unaudit", key)) {
            //反审核时，判断该单对应的合同是否已经为关闭状态
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(dataEntity.getDynamicObject("contract").getPkValue(), "pmct_contracttpl");
            // The contract is reloaded as pmct_contracttpl to read its current status. Unaudit is
            // cancelled, with a tip naming the status, when the status number equals the closed
            // value, which is the only value in the list.
            DynamicObject contStatus = contract.getDynamicObject("contractstatus");
            //如果合同为关闭状态，不允许反审核
            List<String> statusNums = Stream.of(ContractStatusEnum.CLOSED.getValue()).collect(Collectors.toList());
            if(statusNums.contains(contStatus.getString("number"))){
                String tip = String.format(ResManager.loadKDString("合同状态为%s，无法反审核。", "ContAddAgreementEditPlugin_14", "pmgt-pmct-formplugin", new Object[0]), contStatus.getString("name"));
                this.getView().showTipNotification(tip);
                args.setCancel(true);
            }
        }
    }

    /**
     * 动作执行后的插件事件。
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
    {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        String key = formOperate.getOperateKey();
        // 分录执行删除操作后触发，触发重新计算清单明细金额，汇总到各清单的合计金额中
        if (StringUtils.equals(key, "deleteentry"))
        {
            // Deleting a listing row changes the sums, so the current template is re-summed first
            // and the header afterwards; the header recomputes from the rows of all templates.
            this.summaryAmountToCardEntry();
            this.summaryAmountToHeadInfo();
        } else if (StringUtils.equals(key, "newentry")) {
            // A newly added row gets the header tax rate as its default when the agreement is
            // single-rate; see initEntryTaxRate.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.initEntryTaxRate(rowIndex);//默认费率
        }
    }

    /**
     * 消息窗回调
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callId = e.getCallBackId();
        // Only a Yes on the pending-agreement prompt does anything. The id saved by
        // checkContractMutex is then opened in edit mode in a new main tab, using this form's id
        // so the form of the same direction opens.
        if (JUMPTOUNAUDITADDITION_CALLBACKID.equals(callId) && MessageBoxResult.Yes == e.getResult()) {
            String changeId = this.getPageCache().get(ADDITIONID);
            Map<String, Object> map = new HashMap<>();
            map.put("pkId", changeId);
            map.put("formId", this.getFormId());
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(map);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 返回前拦截字段值
     * @param e
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String property = e.getKey();
        int rowIndex = e.getRowIndex();
        int parentRowIndex = e.getParentRowIndex();
        Object newValue = e.getValue();
        switch (property){
            // For oftax or amount edits while isadjustamount is on, the row's previous value is
            // rebuilt from unit price × quantity; for example, qty 10 and price 11.3 give 113 for
            // amount. ContractEditHelper.amountRollback decides whether the new value stands. On
            // rollback, the entry cache is refreshed and the post-back is cancelled, so the typed
            // value is not applied.
            case "oftax":
            case "amount":
                boolean isAdjustAmount = (Boolean)this.getModel().getValue("isadjustamount");
                if (isAdjustAmount) {
                    DynamicObjectCollection subEntries = this.getModel().getEntryEntity("entryentity");
                    DynamicObject subEntry = subEntries.get(rowIndex);
                    BigDecimal qty = subEntry.getBigDecimal("qty");
                    BigDecimal priceOfTax = subEntry.getBigDecimal("priceoftax");
                    BigDecimal price = subEntry.getBigDecimal("price");
                    //旧的金额
                    BigDecimal oldAmount = property.equalsIgnoreCase("amount")?price.multiply(qty):priceOfTax.multiply(qty);
                    boolean isRollBack = ContractEditHelper.amountRollback(this.getView(), subEntry, newValue, oldAmount, property, rowIndex);
                    if (isRollBack){
                        this.getModel().updateEntryCache(subEntries);
                        e.setCancel(true);
                    }
                }
                break;
        }
    }

    /**
     * 数据变更等事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the change set is handled. For listing fields, index is that
        // change's row within the current template's rows.
        Object propValue = e.getChangeSet()[0].getNewValue();
        int index = e.getChangeSet()[0].getRowIndex();
        switch (propName)
        {
            // A project that differs from the chosen contract's project clears the contract field,
            // which runs contractChanged with null and resets the agreement.
            case "project":
                DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
                if(contract != null && propValue != null && !propValue.equals(contract.getDynamicObject("project")))
                {
                    this.getModel().setValue("contract", null);
                }
                break;
            case "contract":
                this.contractChanged(e);
                break;
            case "addamountoftax": // 增加含税金额字段变化时，触发计算并赋值给增加不含税金额
                this.addAmountOfTaxChanged();
                break;
            case "addamount": // 增加不含税金额字段变化时，触发计算并赋值给增加含税金额
                this.additionAmountChanged();
                break;
            case "taxrate": // 费率字段变化时，重新计算增加不含税金额、税额
                this.taxRateChanged();
                break;
            case "materiel":
                this.materialChanged(e, index);
                break;
            // The quantity check runs first. If it writes the old value back, that write raises
            // its own affectedqty event before the recomputation below continues with the reverted
            // value.
            case "affectedqty": // 合同内清单的受影响数量，任意变化时，触发计算总变更含税金额、合计变更含税金额；
                this.effectedQtyChanged(e);
                this.effQtyOrChangedOfTaxPriceChanged(index);
                break;
            case "subaddtype":
                this.subChangedTypeChanged(e, propValue);
                break;
            case "changeqty":
                this.changedQtyChanged(e);
                break;
            case "changedpriceoftax": // 合同内清单的变后含税单价，任意变化时，触发计算总变更含税金额、合计变更含税金额
                this.effQtyOrChangedOfTaxPriceChanged(index);
                break;
            case "qty": // 数量、单价或税率，任意变化时，触发计算当前行的不含税金额、含税单价、含税金额、税额
            case "price":
            case "subtaxrate":
                this.qtyOrPriceOrTaxrateChanged(index);
                break;
            case "priceoftax": // 明细清单的含税单价，变化时，触发计算当前行的不含税单价、不含税金额、含税金额、税额
                this.ofTaxPriceChanged(index);
                break;
            case "oftax": // 明细清单的含税金额，变化时，触发计算税额、不含税单价、不含税金额。
                this.ofTaxChanged(index);
                break;
            case "amount": // 明细清单的不含税金额变化时，重新计算总金额，然后汇总到清单的合计金额、合同的合计金额。
                this.amountChanged(propValue, index);
                break;
            case "superlistingid":// 合同外清单的上级清单发生变更时，原汇总值中剥离该子清单的值，新上级清单汇总值中加上该子清单的值。
                this.superListingIdChanged(index,e.getChangeSet()[0]);
                break;
            case "sysnum":// 系统编码的变更
                this.validateSysNum(e);
                break;
            // Either latest total changing recomputes avgtaxrate, which is only done for
            // multi-rate agreements.
            case "latesttaxamount":
            case "latestamount":
                this.calculationAvgTaxRate();
                break;
            case "isadjustamount"://调整金额
                boolean isAdjustAmount = (Boolean)propValue;
                DynamicObjectCollection entityEntry = this.getModel().getDataEntity().getDynamicObjectCollection("cardentry");
                // Turning isadjustamount off rebuilds each template's rows from their prices, then
                // re-sums the parent rows and the totals. The template index the user had selected
                // is saved here and put back afterwards, or the key is removed when none was
                // cached.
                if(!isAdjustAmount){
                    String savedModelRow = this.getPageCache().get(CUR_MODEL_ROW);
                    int modelRow = 0;
                    for (DynamicObject entity : entityEntry) {
                        this.getPageCache().put(CUR_MODEL_ROW, String.valueOf(modelRow++));
                        DynamicObjectCollection subEntries = entity.getDynamicObjectCollection("entryentity");
                        boolean isEnterAmount = (Boolean)this.getModel().getValue("isenteramount");
                        boolean isOfTaxContract = (Boolean)this.getModel().getValue("isoftaxcontract");
                        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                        // Recomputes quantity, amount, rate, price and tax fields of this
                        // template's rows from the entry-amount and tax-inclusive flags and the
                        // currency, then pushes them to the cache and the grid.
                        ContractEditHelper.resetEntryAmountField(subEntries, isEnterAmount, isOfTaxContract, currency,
				                        "qty", "oftax", "amount", "subtaxrate", "priceoftax", "price", "tax");
                        this.getModel().updateEntryCache(subEntries);
                        this.getView().updateView("entryentity");
                        //取消调整金额后，将明细清单的金额重新汇总到上级清单中
                        int rowIndex = 0;
                        // Each type 2 row pushes its amounts into its parent row again;
                        // parentIndex -1 makes summaryAmountToSuperListing use the row's own
                        // superlistingid.
                        for (DynamicObject subEntry:subEntries) {
                            String subChangeType = subEntry.getString("subaddtype");
                            if(StringUtils.equals(subChangeType, ChangeTypeEnum.DETAILLISTING.getValue())){
                                summaryAmountToSuperListing(rowIndex,-1);
                            }
                            rowIndex++;
                        }
                        // These two calls sit inside the loop over templates; CUR_MODEL_ROW is
                        // set to each template in turn, so every template's totals are recomputed.
                        this.summaryAmountToCardEntry();
                        this.summaryAmountToHeadInfo();
                    }
                    if (savedModelRow != null) {
                        this.getPageCache().put(CUR_MODEL_ROW, savedModelRow);
                    } else {
                        this.getPageCache().remove(CUR_MODEL_ROW);
                    }
                }
                break;
        }
    }

    /**
     * 多费率时，根据最新税额合计与最新金额合计计算平均费率
     */

    private void calculationAvgTaxRate() {
        // The average rate is kept only for multi-rate agreements: latesttaxamount × 100 /
        // latestamount at 100 decimal places, rounded half up; for example, 130 and 1000 give 13.
        // A zero or empty latestamount leaves avgtaxrate unchanged.
        Boolean isMultiRate = (Boolean)this.getModel().getValue("ismultirate");
        if(isMultiRate){
            //平均费率 = 最新税额合计 * 100 / 最新金额合计;
            BigDecimal latestTaxAmount = (BigDecimal)this.getModel().getValue("latesttaxamount");
            BigDecimal latestAmount = (BigDecimal)this.getModel().getValue("latestamount");
            //避免除数为0的情况。
            if(latestAmount != null && latestAmount.compareTo(BigDecimal.ZERO) != 0){
                this.getModel().setValue("avgtaxrate", latestTaxAmount.multiply(new BigDecimal("100")).divide(latestAmount, 100, RoundingMode.HALF_UP));
            }

        }
    }

    /**
     * 系统编码的唯一性校验
     * @param e
     */
    private void validateSysNum(PropertyChangedArgs e) {
        // A set flag means this event comes from the revert below, so the flag is consumed and
        // nothing is checked.
        String jumpPropertyChangeEvent = this.getView().getPageCache().get(JUMP_PROPERTY_CHANGE_EVENT);
        if(StringUtils.equals(jumpPropertyChangeEvent, "true")){
            this.getView().getPageCache().remove(JUMP_PROPERTY_CHANGE_EVENT);
            return;
        }
        Object propValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Needs CUR_MODEL_ROW to hold a card row index; Integer.parseInt fails if nothing was
        // cached.
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        Set<String> sysNumSet = new HashSet<>();
        DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("cardentry");
        DynamicObject currentListModel = listModelEntry.get(parentModelRow);
        DynamicObjectCollection entryEntity =  currentListModel.getDynamicObjectCollection("entryentity");
        String changeType = (String) this.getModel().getValue("subaddtype", rowIndex, parentModelRow);
        // Only type 2 and type 3 rows carry a system code to check. The first pass collects the
        // codes of the template's other rows, skipping blanks and the edited row, so a row never
        // collides with its own code.
        if(StringUtils.equals(changeType, CHANGETYPE_DETAILLISTING) || StringUtils.equals(changeType, CHANGETYPE_NOTDETAILLISTING)) {
            for (int i = 0; i < entryEntity.size(); i ++) {
                if(i != rowIndex){
                    DynamicObject entryEntityObj = entryEntity.get(i);
                    String sysNumber = entryEntityObj.getString("sysnum");
                    if(StringUtils.isNotEmpty(sysNumber)){
                        sysNumSet.add(sysNumber);
                    }
                }
            }
            //系统编码：同一清单模板下，不能与其他分录的系统编码重复
            if(propValue != null && sysNumSet.contains(propValue.toString())){
                // A duplicate is reverted to the old code with the flag set, so the revert's own
                // sysnum event is skipped rather than checked again.
                this.getView().getPageCache().put(JUMP_PROPERTY_CHANGE_EVENT, "true");
                this.getModel().setValue("sysnum",oldValue, rowIndex, parentModelRow);
                //系统编码“{0}”已存在，自动改回原编码“{1}”。
                this.getView().showTipNotification(String.format(ResManager.loadKDString("系统编码“%1$s”已存在，自动改回原编码“%2$s”。", "ContAddAgreementEditPlugin_12", "pmgt-pmct-formplugin", new Object[0]), propValue, oldValue));
                return;
            }

            // Second pass: codes already stored in pmct_contractlist for this template's list
            // model are added, narrowed to this contract when one is chosen. A match is reverted
            // in the same way as above.
            List<QFilter> qFilters = new ArrayList<>();
            Object listModelId = this.getModel().getValue("listmodelid",parentModelRow);
            QFilter listModelFilter = new QFilter("listingmodel", "=",listModelId);
            qFilters.add(listModelFilter);
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            if (contract != null){
                QFilter contractIdFilter = new QFilter("contractid", "=", contract.getString("id"));
                qFilters.add(contractIdFilter);
            }

            //清单表中清单模板传参，校验该模板下的各行系统编码唯一性；
            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber", qFilters.toArray(new QFilter[qFilters.size()]));
            for (DynamicObject listing : listings) {
                String listSysNum = listing.getString("sysnumber");
                if(StringUtils.isNotEmpty(listSysNum)){
                    sysNumSet.add(listSysNum);
                }
            }
            if(propValue != null && sysNumSet.contains(propValue.toString())){
                this.getView().getPageCache().put(JUMP_PROPERTY_CHANGE_EVENT, "true");
                this.getModel().setValue("sysnum",oldValue, rowIndex, parentModelRow);
                //系统编码“{0}”已存在，自动改回原编码“{1}”。
                this.getView().showTipNotification(String.format(ResManager.loadKDString("系统编码“%1$s”已存在，自动改回原编码“%2$s”。", "ContAddAgreementEditPlugin_12", "pmgt-pmct-formplugin", new Object[0]), propValue, oldValue));
            }
        }
    }

    /**
     * 变更类型增加时，需要赋默认费率
     * @param rowIndex
     */
    private void initEntryTaxRate(int rowIndex) {
        // The default rate applies only to single-rate agreements that have a header tax rate, and
        // only to rows not of type 3, so rows with an empty type also get it. The rate record is
        // reloaded from bd_taxrate to read its percentage, and writing subtaxrate raises
        // qtyOrPriceOrTaxrateChanged for the row.
        boolean isMultiRate = (Boolean)this.getModel().getValue("ismultirate");
        DynamicObject taxRateObj = (DynamicObject)this.getModel().getValue("taxrate");
        String changeType = (String) this.getModel().getValue("subaddtype",rowIndex);
        if (!isMultiRate && taxRateObj != null && !StringUtils.equals(changeType, CHANGETYPE_NOTDETAILLISTING)) {
            //设置默认的费率
            taxRateObj = BusinessDataServiceHelper.loadSingle(taxRateObj.getPkValue(),"bd_taxrate");
            BigDecimal rate = taxRateObj.getBigDecimal("taxrate");
            this.getModel().setValue("rateobj", taxRateObj.getPkValue(), rowIndex);
            this.getModel().setValue("subtaxrate", rate, rowIndex);
        }
    }

    /**
     * 合同外清单的上级清单变更时，该子清单原上级清单的汇总值中，剥离该子清单的值，赋值到新的上级清单中；
     * @param index
     * @param changeData
     */
    private void superListingIdChanged(int index, ChangeData changeData) {
        // Finds the old and the new parent rows by matching each row's newlistingid against the
        // old and the new superlistingid; zero ids never match. Both parents are then re-summed
        // from their current children, so the new parent now includes this row and the old one no
        // longer does.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int parentRowIndex = -1;
        int oldParentRowIndex = -1;
        for (int i = 0;i < rowCount; i ++) {
            long newListingId = (long)this.getModel().getValue("newlistingid", i);
            // When an old value exists, a row matching the old id is taken as the old parent, and
            // only the other rows are tested against the new id.
            if(oldValue != null)
            {
                long oldLong = Long.parseLong(oldValue.toString());
                if(oldLong != 0 && newListingId == oldLong)
                {
                    oldParentRowIndex = i;
                }else if(newValue != null)
                {
                    long newLong = Long.parseLong(newValue.toString());
                    if (newLong != 0 && newListingId == newLong) { // 表示最新值不为0，且两者相等，表示找到了新建的所对应的父行
                        parentRowIndex = i;
                    }
                }
            }else if(newValue != null)
            {
                long newLong = Long.parseLong(newValue.toString());
                if (newLong != 0 && newListingId == newLong) { // 表示最新值不为0，且两者相等，表示找到了新建的所对应的父行
                    parentRowIndex = i;
                }
            }
        }
        if (parentRowIndex != -1) {//当最新值有效时
            summaryAmountToSuperListing(index, parentRowIndex);
        }
        if (oldParentRowIndex != -1 ) {//当旧值有效时
            summaryAmountToSuperListing(index, oldParentRowIndex);
        }
    }

    /**
     * 物料字段变化时，重新设置清单名称、清单编码、计量单位。
     * @param e
     * @param index
     */
    private void materialChanged(PropertyChangedArgs e, int index) {
        DynamicObject material = (DynamicObject) e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IDataModel model = this.getModel();
        // The type of the entry's current row is read here and copied onto the changed row before
        // anything else.
        int currentIndex = model.getEntryCurrentRowIndex("entryentity");
        String subChangeType = (String)model.getValue("subaddtype", currentIndex);
        if (material != null) { // 选中物料时
            model.setValue("subaddtype", subChangeType, index);//设置变更类型为当前行的变更类型
            // When the changed row reads no materiel, the material's primary key is written into
            // it. Otherwise the listing name, number and base unit are copied from the material;
            // quantity, prices, tax-inclusive amount and remark are cleared; and the parent
            // listing link is cleared too when the row already had a material.
            if (model.getValue("materiel", index) == null) { // 物料从无到有
                model.setValue("materiel", material.getPkValue(), index);
            } else { // 物料变化（物料从A，直接修改为B）
                String name = material.getLocaleString("name").getLocaleValue();
                String number = material.getString("number");
                model.setValue("listname", name, index);
                model.setValue("listnumber", number, index);
                DynamicObject measureunit = material.getDynamicObject("baseunit");
                if (measureunit != null) {
                    model.setValue("measureunit", measureunit.getPkValue(), index);
                }
                model.setValue("qty", null, index);//清空数量
                model.setValue("price", null, index);//清空不含税单价
                model.setValue("priceoftax", null, index);//清空含税单价
                model.setValue("oftax", null, index);//清空含税金额
                if (oldValue != null) { // 物料从有到有的变化的场景
                    model.setValue("superlistingname", null, index); // 清空上级清单
                    model.setValue("superlistingid", null, index);
                }
                model.setValue("remark", null, index);
            }
        } else { // 物料修改为传入的null值时，清空清单名称、编码、计量单位
            // Clearing the material clears the copied fields and the amounts but keeps the parent
            // listing link.
            model.setValue("listname", null, index);
            model.setValue("listnumber", null, index);
            model.setValue("measureunit", null, index);
            model.setValue("qty", null, index);//物料修改为传入的null值时，清空数量
            model.setValue("price", null, index);//物料修改为传入的null值时，清空不含税单价
            model.setValue("priceoftax", null, index);//物料修改为传入的null值时，清空含税单价
            model.setValue("oftax", null, index);//物料修改为传入的null值时，清空含税金额
            model.setValue("remark", null, index);
        }
    }

    /**
     * contract字段变化时，页面要重新设置其他相关联的字段：
     * 就是设置默认值，然后拉取合同的付款/收款计划，创建对应的计划分录。
     * @param e
     */
    private void contractChanged(PropertyChangedArgs e)
    {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject newContract = (DynamicObject)e.getChangeSet()[0]
                .getNewValue();
        // All header amounts are zeroed first, so nothing from a previous contract survives. Each
        // write raises its own handler, and the source and latest totals are written again once
        // the new contract is known.
        model.setValue("addamountoftax", 0);//增加含税金额
        model.setValue("addamount", 0);//增加金额
        model.setValue("taxamount", 0);//税额
        model.setValue("srcamountoftax", 0);//原含税金额
        model.setValue("srctaxamount", 0);//原税额
        model.setValue("srcamount", 0);//原金额
        model.setValue("latestamountoftax",0);//最新含税金额合计
        model.setValue("latesttaxamount",0);//最新税额合计
        model.setValue("latestamount",0);//最新金额合计
        if (newContract == null)
        {
            // No contract: the tax rate, average rate, list flag, card rows and the plan rows of
            // this direction are cleared, and the plan panel is hidden.
            model.setValue("taxrate", null);
            model.setValue("avgtaxrate", 0);
            model.setValue("isbasedonlist", false);
            model.deleteEntryData("cardentry");
            if (StringUtils.equals("pmct_outaddagreement", getFormId())) {
                model.deleteEntryData("payplanentry");
                this.getView().setVisible(false, new String[] { ADDITIONPAYPLAN });
            } else {
                model.deleteEntryData("incomeplanentry");
                this.getView().setVisible(false, new String[] { INCOMEPLAN_PANEL });
            }
            model.setValue("contattr", null);
            return;
        }
        // The contract is reloaded in full before the pending-bill check. When checkContractMutex
        // blocks, it clears the contract field itself, which re-enters this method with null and
        // resets the form.
        newContract = BusinessDataServiceHelper.loadSingle(newContract.getPkValue(), "pmct_outcontract");
        if(!checkContractMutex(model,dataEntity,newContract)){
            //设置多币别UI空间布局
            setCurrencyFlexSpace(newContract);
            DynamicObject project = newContract.getDynamicObject("project");//合同所属项目
            if (project != null){
                model.setValue("project", project.getPkValue(), 0);
            }else{
                model.setValue("project", null);
            }
            boolean isMultiRate = newContract.getBoolean("ismultirate");//是否为多费率合同
            model.setValue("ismultirate", isMultiRate);
            // The contract's latest rate wins over its original rate. With neither, the taxrate
            // field keeps its current value.
            DynamicObject taxRate = newContract.getDynamicObject("lsttaxrate");//合同最新费率
            if (taxRate != null) {
                model.setValue("taxrate", taxRate.getPkValue());
            } else {
                taxRate = newContract.getDynamicObject("taxrate");//合同费率
                if (taxRate != null) {
                    model.setValue("taxrate", taxRate.getPkValue());
                }
            }
            BigDecimal totalOfTaxAmount = newContract.getBigDecimal("totaloftaxamount");//总含税金额
            BigDecimal totalAmount = newContract.getBigDecimal("totalamount");//总金额
            // Source tax = total tax-inclusive amount − total amount; for example, 1130 − 1000 =
            // 130. The latest totals start equal to the source totals because nothing has been
            // added yet.
            BigDecimal srcTaxAmout = NumberHelper.subtract(totalOfTaxAmount, totalAmount);//原税额
            model.setValue("srcamountoftax", totalOfTaxAmount);//原含税金额
            model.setValue("srctaxamount", srcTaxAmout);//原税额
            model.setValue("srcamount", totalAmount);//原金额
            model.setValue("latestamountoftax", totalOfTaxAmount);//最新含税金额合计
            model.setValue("latestamount", totalAmount);//最新金额合计
            model.setValue("latesttaxamount", srcTaxAmout);//最新税额合计
            // Multi-rate contracts have no single rate, so taxrate is cleared and avgtaxrate is
            // derived instead; for example, tax 130 on amount 1000 gives 13.
            if(isMultiRate){
                model.setValue("taxrate", null);//多费率时清空费率
                model.setValue("avgtaxrate", getTaxRateByAmount(totalAmount,srcTaxAmout));//平均费率
            }
            // Card rows are built from the contract type's list configuration only for list
            // contracts, and loadPlanEntry then copies the contract's plan items.
            DynamicObject contractType = newContract.getDynamicObject("contracttype");//合同类别
            boolean isonlist = newContract.getBoolean("isonlist");//是否清单合同
            model.setValue("isbasedonlist", isonlist);
            isBaseList(model, contractType, isonlist);
            this.loadPlanEntry(model, newContract);
        } else {
            // When blocked, the pay plan rows of a payment agreement are dropped, and the currency
            // layout is still set from the contract.
            if (StringUtils.equals("pmct_outaddagreement", getFormId())) {
                model.deleteEntryData("payplanentry");
            }
            setCurrencyFlexSpace(newContract);
        }
    }
    
    /**
     * 根据多币别设置多币别UI空间预留
     */
    private void setCurrencyFlexSpace(DynamicObject newContract){
        // The contract's ismulticurrency flag wins over the bill's own flag. For multi-currency,
        // amountinfo and stdcurrencyinfo each receive a 5px value in their control style metadata;
        // otherwise only amountinfo is reset to 0px.
        boolean isMultiCurrency = this.getModel().getDataEntity().getBoolean("ismulticurrency");
        if(newContract != null){
            isMultiCurrency = newContract.getBoolean("ismulticurrency");
        }
        if(isMultiCurrency){
            Map<String, Object> ctrl = new HashMap<>();
            Map<String, Object> marginMap = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            marginMap.put("r", "5px");
            styleMap.put("m", marginMap);
            ctrl.put("s", styleMap);
            this.getView().updateControlMetadata("amountinfo", ctrl);

            ctrl = new HashMap<>();
            marginMap = new HashMap<>();
            styleMap = new HashMap<>();
            marginMap.put("l", "5px");
            styleMap.put("m", marginMap);
            ctrl.put("s", styleMap);
            this.getView().updateControlMetadata("stdcurrencyinfo", ctrl);
        }else{
            Map<String, Object> ctrl = new HashMap<>();
            Map<String, Object> marginMap = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            marginMap.put("r", "0px");
            styleMap.put("m", marginMap);
            ctrl.put("s", styleMap);
            this.getView().updateControlMetadata("amountinfo", ctrl);
        }
    }
    
    /**
     * 加载付款/收款计划项
     */
    private void loadPlanEntry(IDataModel model, DynamicObject newContract){
        if (isOutContract()) {
            QFilter contractFilter = new QFilter("contract", "=", newContract.getPkValue());
            QFilter autogenFilter = new QFilter("autogenerated", "=", Boolean.FALSE);
            QFilter sourceFilter = new QFilter("source", "=", ContractPayItemSourceEnum.PAYPLAN.getValue());
            String selectProperties = String.join(",", new String[] { "supplier", "paytype", "payfeq", "payway",
                            "paypercent", "payamount", "planpaytime", "remarks", "payplanentryid", "nodesetting", "ctrlstrategy",
                            "nodesettingsource", "name" });
            DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem", selectProperties,
                    new QFilter[] { contractFilter, autogenFilter, sourceFilter }, "createtime");
            this.getView().setVisible(Boolean.TRUE, new String[] { ADDITIONPAYPLAN });
            this.getPageCache().put("visible", String.valueOf(true));
            DynamicObjectCollection payPlanEntryEntity = model.getEntryEntity("payplanentry");
            payPlanEntryEntity.clear();
            DynamicObjectType entryDt = payPlanEntryEntity.getDynamicObjectType();
            for (DynamicObject payItem:payItems) {
                DynamicObject payPlanObj = new DynamicObject(entryDt);
                payPlanObj.set("supplier", payItem.get("supplier"));
                payPlanObj.set("paytype", payItem.getString("paytype"));
                payPlanObj.set("payfeq", payItem.getString("payfeq"));
                payPlanObj.set("payway", payItem.getDynamicObject("payway"));
                payPlanObj.set("paypercent", payItem.getBigDecimal("paypercent"));
                payPlanObj.set("payamountoftax", payItem.getBigDecimal("payamount"));
                payPlanObj.set("planpaytime", payItem.getDate("planpaytime"));
                payPlanObj.set("remarks", payItem.getString("remarks"));
                payPlanObj.set("payplansourceid", payItem.getString("payplanentryid"));
                payPlanObj.set("conplanitemid", payItem.getString("id"));
                DynamicObject nodeSetting = payItem.getDynamicObject("nodesetting");
                payPlanObj.set("nodesetting", nodeSetting);
                // Task completion is set only when the node setting exists as a pmbs task. On-time
                // or overdue completion maps to COMPLETE, and anything else, empty included, maps
                // to INCOMPLETE.
                if (null != nodeSetting && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
                    nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                    String completionStatus = nodeSetting.getString("completionstatus");
                    String status;
                    if (!CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus) && !CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus))
                    {
                        status = TaskCompleteStateEnum.INCOMPLETE.getValue();
                    } else
                    {
                        status = TaskCompleteStateEnum.COMPLETE.getValue();
                    }
                    payPlanObj.set("taskcompletestate", status);
                }
                payPlanObj.set("nodesettingsource", payItem.getString("nodesettingsource"));
                payPlanObj.set("ctrlstrategy", payItem.getString("ctrlstrategy"));
                // conplanitemid ends up as the item's primary key in text form, overwriting the id
                // string written above.
                payPlanObj.set("conplanitemid", payItem.getPkValue().toString());
                // The localized name is preferred; a blank one falls back to the plain name value.
                String payItemName = payItem.getLocaleString("name").getLocaleValue();
                if (StringUtils.isBlank(payItemName)) {
                    payItemName = payItem.getString("name");
                }
                payPlanObj.set("payitemname", payItemName);
                payPlanEntryEntity.add(payPlanObj);
            }
            this.getView().updateView("payplanentry");
            DynamicObjectCollection payPlanEntry = this.getModel().getEntryEntity("payplanentry");
            boolean isMultiContract = newContract.getBoolean("ismulticontract");
            // Rows without a node setting have their control strategy locked. The supplier column
            // is locked unless the contract's ismulticontract flag is set.
            for (int i = 0; i < payPlanEntry.size(); i++) {
                DynamicObject entryEntity = (DynamicObject)payPlanEntry.get(i);
                if (null == entryEntity.get("nodesetting")) {
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "ctrlstrategy" });
                }
            }
            if (!isMultiContract)
            {
                this.getView().setEnable(Boolean.valueOf(false), new String[] { "supplier" });
            }
        } else {
            // Collection direction mirrors the payment branch with pmbs_contractcollectitem,
            // excluding items whose sourcebilltype is the perform value, and maps each collect
            // field onto the matching income field of incomeplanentry.
            QFilter contractFilter = new QFilter("contract", "=", newContract.getPkValue());
            QFilter autogenFilter = new QFilter("autogenerated", "=", Boolean.FALSE);
            QFilter sourceFilter = new QFilter("sourcebilltype", "<>", PayPlanSourceEnum.PERFORM.getValue());
            String selectProperties = String.join(",", new String[] { "customer", "collecttype", "collectfeq", "collectway",
                "collectpercent", "collectamount", "plancollecttime", "remarks", "sourcebill", "nodesetting", "ctrlstrategy",
                "nodesettingsource", "name" });
            DynamicObject[] incomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", selectProperties,
                new QFilter[] { contractFilter, autogenFilter, sourceFilter }, "createtime");
            this.getView().setVisible(Boolean.valueOf(true), new String[] { INCOMEPLAN_PANEL });
            this.getPageCache().put("visible", String.valueOf(true));
            DynamicObjectCollection incomePlanEntryEntity = model.getEntryEntity("incomeplanentry");
            incomePlanEntryEntity.clear();
            DynamicObjectType entryDt = incomePlanEntryEntity.getDynamicObjectType();
            for (DynamicObject incomeItem:incomeItems) {
                DynamicObject incomePlanObj = new DynamicObject(entryDt);
                incomePlanObj.set("customer", incomeItem.get("customer"));
                incomePlanObj.set("incometype", incomeItem.getString("collecttype"));
                incomePlanObj.set("incomefeq", incomeItem.getString("collectfeq"));
                incomePlanObj.set("incomeway", incomeItem.getDynamicObject("collectway"));
                incomePlanObj.set("incomepercent", incomeItem.getBigDecimal("collectpercent"));
                incomePlanObj.set("incomeamountoftax", incomeItem.getBigDecimal("collectamount"));
                incomePlanObj.set("planincometime", incomeItem.getDate("plancollecttime"));
                incomePlanObj.set("remarks", incomeItem.getString("remarks"));
                incomePlanObj.set("conplanitemid", incomeItem.getString("id"));
                // The source bill id is stored as the text of its long value.
                incomePlanObj.set("incomeplansourceid", String.valueOf(incomeItem.getLong("sourcebill")));
                DynamicObject nodeSetting = incomeItem.getDynamicObject("nodesetting");
                incomePlanObj.set("nodesetting", nodeSetting);
                if (null != nodeSetting && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
                    nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                    String completionStatus = nodeSetting.getString("completionstatus");
                    String status;
                    if (!CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)
                        && !CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)) {
                        status = TaskCompleteStateEnum.INCOMPLETE.getValue();
                    } else {
                        status = TaskCompleteStateEnum.COMPLETE.getValue();
                    }
                    incomePlanObj.set("taskcompletestate", status);
                }
                incomePlanObj.set("nodesettingsource", incomeItem.getString("nodesettingsource"));
                incomePlanObj.set("ctrlstrategy", incomeItem.getString("ctrlstrategy"));
                incomePlanObj.set("incomeitemname", incomeItem.getString("name"));
                incomePlanEntryEntity.add(incomePlanObj);
            }
            this.getView().updateView("incomeplanentry");
            DynamicObjectCollection payPlanEntry = this.getModel().getEntryEntity("incomeplanentry");
            for (int i = 0; i < payPlanEntry.size(); i++) {
                DynamicObject entryEntity = (DynamicObject)payPlanEntry.get(i);
                if (null == entryEntity.get("nodesetting")) {
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "ctrlstrategy" });
                }
            }
        }
    }

    /**
     * 合同为清单合同时，按合同类别的清单配置初始化清单模板分录
     * @param model
     * @param contractType
     * @param isonlist
     */
    private void isBaseList(IDataModel model, DynamicObject contractType, boolean isonlist) {
        // Non-list contracts get no card rows. For list contracts with a non-empty configuration,
        // existing card rows are replaced by one per configuration row, carrying its tab name,
        // config id and a sign: rule 00 gives (+), 01 gives (-) and 02 gives (0). An empty
        // configuration leaves the current card rows untouched.
        if (isonlist) {
            if(contractType != null){
                DynamicObjectCollection listConfigs = ContractTypeUtils.getListConfigs(contractType);
                if(listConfigs == null || listConfigs.size() <= 0){
                    return;
                }
                model.deleteEntryData("cardentry");
                //初始化页面并赋值
                for(DynamicObject listConfig:listConfigs){
                    String tabname = listConfig.getString("tabname");//清单模板名称
                    String cmpRule = listConfig.getString("computerule");//计算规则
                    //变更单中的各种计算内容全部取清单配置对应的计算内容
                    final int rowIndex = model.createNewEntryRow("cardentry");//每个清单配置新增一行卡片
                    model.setValue("modelname", tabname, rowIndex);
                    model.setValue("listmodelid", listConfig.getPkValue(), rowIndex);

                    if(StringUtils.equals("00", cmpRule)){
                        model.setValue("cmptype", "(+)", rowIndex);
                    }else if(StringUtils.equals("01", cmpRule)){
                        model.setValue("cmptype", "(-)", rowIndex);
                    }else if (StringUtils.equals("02", cmpRule)) {
                        model.setValue("cmptype", "(0)", rowIndex);
                    }
                }
                // The first card row is selected. With exactly one template the strip is hidden
                // and row 0 cached, as in afterBindData; otherwise the strip is shown.
                CardEntry cardEntry = (CardEntry)this.getControl("cardentry");
                cardEntry.selectRows(0);
                if (listConfigs.size() == 1) {
                    this.getPageCache().put(CUR_MODEL_ROW, "0");
                    this.getView().setVisible(Boolean.FALSE, new String[]{"cardentry"});
                }else
                {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"cardentry"});
                }
            }
        } else {
            model.deleteEntryData("cardentry");
        }
    }

    /**
     * 校验合同是否存在未审核的单据，存在时不能新建补充协议单：
     * 若该合同关联的索赔单未审核，暂不能新建这个单据；
     * 若该合同关联的修订单未审核，暂不能新建这个单据；
     * 若该合同关联的变更单未审核，暂不能新建这个单据；
     * 若该合同关联的补充协议单未审核，暂不能新建这个单据；
     * @param model
     * @param dataEntity
     * @param newContract
     * @return 存在互斥单据时返回true
     */
    private boolean checkContractMutex(IDataModel model, DynamicObject dataEntity, DynamicObject newContract) {
	    // Each query looks for bills of this contract that are not in the checked status,
	    // excluding this bill's own id so an agreement already saved does not block itself. Claim
	    // bills must also have isneedsettle set.
	    QFilter contractFilter = new QFilter("contract", "=", newContract.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", "not in", StatusEnum.CHECKED.getValue());
        QFilter isNeedSettleFilter = new QFilter("isneedsettle", "=", true);
        QFilter unContainFilter = new QFilter("id", "!=" , Long.parseLong(dataEntity.getPkValue().toString()));
        String claimFormBillId = null;
        String contractRevisionFormId = null;
        // The claim and revision form ids follow this form's direction; any other form id leaves
        // them null.
        String formId = this.getView().getFormShowParameter().getFormId();
        if(StringUtils.equals(formId, "pmct_inaddagreement")){
            claimFormBillId = "pmct_inclaimbill";
            contractRevisionFormId = "pmct_incontractrevision";
        }else if(StringUtils.equals(formId, "pmct_outaddagreement")){
            claimFormBillId = "pmct_outclaimbill";
            contractRevisionFormId = "pmct_outcontractrevision";
        }
        //去除本身id，为修改保存留条件。
        DynamicObject[] inContractRevisions = BusinessDataServiceHelper.load(contractRevisionFormId, "id", new QFilter[]{billStatusFilter, contractFilter, unContainFilter});
        DynamicObject[] inClaims = BusinessDataServiceHelper.load(claimFormBillId, "id", new QFilter[]{billStatusFilter, isNeedSettleFilter, contractFilter , unContainFilter});
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", "id", new QFilter[]{billStatusFilter, contractFilter, unContainFilter});
        DynamicObject[] contAddAgreements = BusinessDataServiceHelper.load(formId, "id", new QFilter[]{billStatusFilter, contractFilter, unContainFilter});

        //若该合同关联的索赔单未审核，暂不能新建这个单据；
        if(inClaims.length > 0){
            // Checks run in a fixed order: claim, pmct_contractrevision, direction revision, then
            // agreement. The first hit clears the contract and returns true. Only the agreement
            // case offers to open the pending bill, storing the first match's id for
            // confirmCallBack.
            this.getView().showTipNotification(ResManager.loadKDString("该合同无法新增补充协议单，因为该合同存在未审核的索赔单，请待索赔完成之后再进行处理。",
                "ContAddAgreementEditPlugin_7", "pmgt-pmct-formplugin", new Object[0]));
            this.getModel().setValue("contract", null);
            return true;
        }
        //若该合同关联的修订单未审核，暂不能新建这个单据；
        if(contractRevisions.length > 0){
            this.getView().showTipNotification(ResManager.loadKDString("该合同无法新增补充协议单，因为该合同存在未审核的修订单，请待修订完成之后再进行处理。",
                "ContAddAgreementEditPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
            this.getModel().setValue("contract", null);
            return true;
        }
        //若该合同关联的变更单未审核，暂不能新建这个单据；
        if(inContractRevisions.length > 0){
            this.getView().showTipNotification(ResManager.loadKDString("该合同无法新增补充协议单，因为该合同存在未审核的变更单，请待变更完成之后再进行处理。",
                "ContAddAgreementEditPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
            this.getModel().setValue("contract", null);
            return true;
        }
        //若该合同关联的补充协议单未审核，暂不能新建这个单据；
        if(contAddAgreements.length > 0)
        {
            model.setValue("contract", null);
            DynamicObject contAddAgreement = contAddAgreements[0];
            this.getPageCache().put(ADDITIONID, contAddAgreement.getPkValue().toString());
            this.getView().showConfirm(ResManager.loadKDString("该合同存在未审核的补充协议单，无法新增补充协议单。是否跳转到未审核的补充协议单进行处理？", "ContAddAgreementEditPlugin_15", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(JUMPTOUNAUDITADDITION_CALLBACKID, this));
            return true;
        }
        return false;
    }

    /**
     * 增加含税金额字段变化时，触发计算：
     * 增加不含税金额=增加含税金额/（1+费率）；
     * 税额=增加含税金额-增加不含税金额；
     * 最新合计=原合计+增加值；
     */
    private void addAmountOfTaxChanged()
    {
        // Single-rate path: addamount = addamountoftax / (1 + rate/100), and taxamount is the
        // difference; for example, 113 at rate 13 gives 100 and 13. Latest totals are the source
        // totals plus these increases. With a single rate but no rate selected, nothing is
        // recomputed.
        IDataModel model = this.getModel();
        BigDecimal addAmountOfTax = (BigDecimal)model.getValue("addamountoftax");
        boolean isMultiRate = (Boolean)model.getValue("ismultirate");
        DynamicObject taxRateObject = (DynamicObject)model.getValue("taxrate");
        if (!isMultiRate && taxRateObject != null) {
            // Returns here when additionAmountChanged set the flag while writing addamountoftax,
            // which breaks the mutual recalculation.
            String jumpPropertyChangeEvent = this.getPageCache().get(JUMP_PROPERTY_CHANGE_EVENT);
            if(StringUtils.equals(jumpPropertyChangeEvent, "true")){
                this.getPageCache().remove(JUMP_PROPERTY_CHANGE_EVENT);
                return;
            }
            BigDecimal taxRate = taxRateObject.getBigDecimal("taxrate");
            BigDecimal addAmount = getWithoutTaxValue(taxRate, addAmountOfTax);
            BigDecimal taxAmount = (addAmountOfTax.subtract(addAmount));
            // 由addamountoftax的更新添加触发的addamount和taxamount的更新不需要再重新触发addamountoftax字段的更新
            this.getPageCache().put(JUMP_PROPERTY_CHANGE_EVENT, "true");
            // The flag makes the addamount event return at once; it is removed again afterwards so
            // the next user edit is handled.
            model.setValue("addamount", addAmount);
            this.getPageCache().remove(JUMP_PROPERTY_CHANGE_EVENT);
            model.setValue("taxamount", taxAmount);
            BigDecimal srcAmountoftax = (BigDecimal)this.getModel().getValue("srcamountoftax");//原含税金额
            BigDecimal srcTaxAmount = (BigDecimal)this.getModel().getValue("srctaxamount");//原税额
            BigDecimal srcAmount = (BigDecimal)this.getModel().getValue("srcamount");//原金额
            this.getModel().setValue("latestamountoftax", NumberHelper.add(srcAmountoftax, addAmountOfTax));//最新含税金额合计
            this.getModel().setValue("latesttaxamount", NumberHelper.add(srcTaxAmount,taxAmount));//最新税额合计
            this.getModel().setValue("latestamount", NumberHelper.add(srcAmount, addAmount));//最新金额合计
        } else if(isMultiRate){
            //不需要计算增加不含税金额
            BigDecimal addAmount = (BigDecimal)model.getValue("addamount");
            // Multi-rate path keeps the entered addamount and derives taxamount as the difference.
            // avgtaxrate is recomputed from the new latest totals, or set to 0 when addamount is
            // zero; for example, source 1000/130 plus 100/13 gives 143 / 1100 × 100 = 13.
            BigDecimal taxAmount = (addAmountOfTax.subtract(addAmount));
            this.getModel().setValue("taxamount", taxAmount);
            BigDecimal srcAmountoftax = (BigDecimal)this.getModel().getValue("srcamountoftax");//原含税金额
            BigDecimal srcTaxAmount = (BigDecimal)this.getModel().getValue("srctaxamount");//原税额
            BigDecimal srcAmount = (BigDecimal)this.getModel().getValue("srcamount");//原金额
            this.getModel().setValue("latestamountoftax", NumberHelper.add(srcAmountoftax, addAmountOfTax));//最新含税金额合计
            this.getModel().setValue("latesttaxamount", NumberHelper.add(srcTaxAmount,taxAmount));//最新税额合计
            this.getModel().setValue("latestamount", NumberHelper.add(srcAmount, addAmount));//最新金额合计
            if(taxAmount != null && addAmount.compareTo(BigDecimal.ZERO) != 0){
                this.getModel().setValue("avgtaxrate", getTaxRateByAmount(NumberHelper.add(srcAmount, addAmount), NumberHelper.add(srcTaxAmount,taxAmount)));
            }else{
                this.getModel().setValue("avgtaxrate", 0);
            }
        }
    }
    /**
     * 增加不含税金额字段变化时，触发计算：
     * 增加含税金额=增加不含税金额 * （1+费率）；
     * 税额=增加含税金额-增加不含税金额；
     * 最新合计=原合计+增加值；
     */
    private void additionAmountChanged() {
        IDataModel model = this.getModel();
        boolean isMultiRate = (Boolean)this.getModel().getValue("ismultirate");
        DynamicObject taxRateObject = (DynamicObject)model.getValue("taxrate");
        BigDecimal additionAmount = (BigDecimal)model.getValue("addamount");
        // Single-rate path: addamountoftax = addamount × (1 + rate/100); for example, 100 at 13
        // gives 113 and tax 13. The flag stops addAmountOfTaxChanged from recomputing addamount
        // from the value just written.
        if (!isMultiRate && taxRateObject != null) {
            String jumpPropertyChangeEvent = this.getPageCache().get(JUMP_PROPERTY_CHANGE_EVENT);
            if(StringUtils.equals(jumpPropertyChangeEvent, "true")){
                this.getPageCache().remove(JUMP_PROPERTY_CHANGE_EVENT);
                return;
            }
            BigDecimal taxRate = taxRateObject.getBigDecimal("taxrate");
            BigDecimal rate = taxRate.divide(BigDecimal.valueOf(100L));
            BigDecimal addAmountOfTax = additionAmount.multiply(BigDecimal.ONE.add(rate));
            BigDecimal taxAmount = (addAmountOfTax.subtract(additionAmount));
            // 由addamount的更新触发的addamountoftax和taxamount的更新不需要再重新触发addamount字段的更新
            this.getPageCache().put(JUMP_PROPERTY_CHANGE_EVENT, "true");
            model.setValue("addamountoftax", addAmountOfTax);
            this.getPageCache().remove(JUMP_PROPERTY_CHANGE_EVENT);
            model.setValue("taxamount", taxAmount);
            BigDecimal srcAmountoftax = (BigDecimal)this.getModel().getValue("srcamountoftax");//原含税金额
            BigDecimal srcTaxAmount = (BigDecimal)this.getModel().getValue("srctaxamount");//原税额
            BigDecimal srcAmount = (BigDecimal)this.getModel().getValue("srcamount");//原金额
            this.getModel().setValue("latestamountoftax", NumberHelper.add(srcAmountoftax, addAmountOfTax));//最新含税金额合计
            this.getModel().setValue("latesttaxamount", NumberHelper.add(srcTaxAmount,taxAmount));//最新税额合计
            this.getModel().setValue("latestamount", NumberHelper.add(srcAmount, additionAmount));//最新金额合计
        }
        // Multi-rate path takes both entered amounts as given; tax, latest totals and avgtaxrate
        // follow as in addAmountOfTaxChanged.
        if(isMultiRate) {
            //不需要计算增加含税金额
            BigDecimal additionOfTaxAmount =(BigDecimal)model.getValue("addamountoftax");
            BigDecimal taxAmount = (additionOfTaxAmount.subtract(additionAmount));
            this.getModel().setValue("taxamount", taxAmount);
            BigDecimal srcAmountoftax = (BigDecimal)this.getModel().getValue("srcamountoftax");//原含税金额
            BigDecimal srcTaxAmount = (BigDecimal)this.getModel().getValue("srctaxamount");//原税额
            BigDecimal srcAmount = (BigDecimal)this.getModel().getValue("srcamount");//原金额
            this.getModel().setValue("latestamountoftax", NumberHelper.add(srcAmountoftax, additionOfTaxAmount));//最新含税金额合计
            this.getModel().setValue("latesttaxamount", NumberHelper.add(srcTaxAmount,taxAmount));//最新税额合计
            this.getModel().setValue("latestamount", NumberHelper.add(srcAmount, additionAmount));//最新金额合计
            if(taxAmount != null && additionAmount.compareTo(BigDecimal.ZERO) != 0){
                this.getModel().setValue("avgtaxrate", getTaxRateByAmount(NumberHelper.add(srcAmount, additionAmount), NumberHelper.add(srcTaxAmount,taxAmount)));
            }else{
                this.getModel().setValue("avgtaxrate", 0);
            }

        }
    }

    /**
     * 费率变化时，触发计算：
     * 增加不含税金额=增加含税金额/（1+费率）
     * 税额=增加含税金额-增加不含税金额
     */
    private void taxRateChanged() {
        // A new header rate re-derives the untaxed increase from the tax-inclusive one; for
        // example, 113 at 13 gives addamount 100 and tax 13. With no rate, nothing changes.
        // Writing addamount runs additionAmountChanged, which updates the latest totals.
        DynamicObject taxRateObject = (DynamicObject)this.getModel().getValue("taxrate");
        if (taxRateObject != null) {
            //增加不含税金额=增加含税金额/（1+费率）
            BigDecimal revisionOfTaxAmount = (BigDecimal) this.getModel().getValue("addamountoftax");
            BigDecimal revisionAmount = getWithoutTaxValue(taxRateObject.getBigDecimal("taxrate"), revisionOfTaxAmount);
            BigDecimal taxAmount = revisionOfTaxAmount.subtract(revisionAmount);
            this.getModel().setValue("addamount", revisionAmount);
            this.getModel().setValue("taxamount", taxAmount);
        }
    }

    /**
     * 受影响数量变化时，校验其不能大于原数量
     * @param e
     */
    private void effectedQtyChanged(PropertyChangedArgs e) {
        //做受影响数量的检测，不可能大于原清单的数量
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Only type 1 rows are checked. An affectedqty above the row's qty, for example 12 against
        // 10, shows a message and restores the previous value.
        String subChangeType = (String) this.getModel().getValue("subaddtype", rowIndex);
        if (StringUtils.equals("1", subChangeType)) {
            BigDecimal affectedQty = (BigDecimal) this.getModel().getValue("affectedqty", rowIndex);
            BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
            if (NumberHelper.compareValue(affectedQty,qty) > 0) {
                this.getView().showMessage(String.format(ResManager.loadKDString("受影响数量不能大于原数量“%s”。", "ContAddAgreementEditPlugin_16", "pmgt-pmct-formplugin", new Object[0]), qty.toString()));
                this.getModel().setValue("affectedqty", e.getChangeSet()[0].getOldValue(), rowIndex);
            }
        }

    }

    /**
     * 合同内清单中，受影响数量、变后含税单价发生变化，会影响计算总变更含税金额、合计变更含税金额。
     * @param rowIndex
     */
    private void effQtyOrChangedOfTaxPriceChanged(int rowIndex)
    {
        // For type 1 rows, change = (changedpriceoftax − priceoftax) × affectedqty, and the new
        // total = oftax + change; for example, (12 − 10) × 5 = 10 and 100 + 10 = 110. Either value
        // out of range resets affectedqty to zero, which re-enters this method through its own
        // change event.
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        String subChangeType = (String) this.getModel().getValue("subaddtype", rowIndex, parentModelRow);
        if(StringUtils.equals("1", subChangeType))
        {
            BigDecimal curChangePrice = (BigDecimal) this.getModel().getValue("changedpriceoftax", rowIndex, parentModelRow);
            BigDecimal curChangeQty = (BigDecimal) this.getModel().getValue("affectedqty", rowIndex, parentModelRow);
            BigDecimal curTaxPrice = (BigDecimal)this.getModel().getValue("priceoftax", rowIndex, parentModelRow);
            BigDecimal changedTaxPrice = NumberHelper.multiply(curChangePrice.subtract(curTaxPrice), curChangeQty);
            if (checkIsOutOfRand(changedTaxPrice)) {
                this.getView().showTipNotification(ResManager.loadKDString("输入数值过大，请重新输入。", "ContAddAgreementEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().setValue("affectedqty", BigDecimal.ZERO, rowIndex, parentModelRow);
                return;
            }
            this.getModel().setValue("changeamountoftax", changedTaxPrice, rowIndex, parentModelRow);
            BigDecimal lastTotalTaxAmount = (BigDecimal) this.getModel().getValue("oftax", rowIndex, parentModelRow);
            BigDecimal afterChangedTotalAmount = NumberHelper.add(lastTotalTaxAmount, changedTaxPrice);
            if (checkIsOutOfRand(afterChangedTotalAmount)) {
                this.getView().showTipNotification(ResManager.loadKDString("输入数值过大，请重新输入。", "ContAddAgreementEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().setValue("affectedqty", BigDecimal.ZERO, rowIndex, parentModelRow);
                return;
            }
            this.getModel().setValue("totalchangedamtoftax", afterChangedTotalAmount, rowIndex, parentModelRow);
        }
        // Rows of every type still re-sum the template and the header; a total out of range resets
        // affectedqty to zero.
        if (!this.summaryAmountToCardEntry()) {
            this.getModel().setValue("affectedqty", BigDecimal.ZERO, rowIndex, parentModelRow);
            return;
        }
        if (!this.summaryAmountToHeadInfo()) {
            this.getModel().setValue("affectedqty", BigDecimal.ZERO, rowIndex, parentModelRow);
        }
    }

    /**
     * 变更类型变换时清空原来清单的内容
     * @param e 属性改变事件参数
     * @param propValue 变化的属性值
     */
    private void subChangedTypeChanged(PropertyChangedArgs e, Object propValue) {
        IDataModel model = this.getModel();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Switching type discards everything entered for the row, including material, parent link
        // and quantities. Settled and change quantities are set to 0 rather than null.
        model.setValue("listid", null, rowIndex);  // 清空清单ID
        model.setValue("parentlisting", null, rowIndex);  // 清空父级清单
        model.setValue("listnumber", "", rowIndex);  // 清空清单编号
        model.setValue("listname", "", rowIndex);  // 清空清单名称
        model.setValue("measureunit", null, rowIndex);  // 清空计量单位
        model.setValue("qty", null, rowIndex);  // 清空数量
        model.setValue("price", null, rowIndex);  // 清空单价
        model.setValue("amount", null, rowIndex);  // 清空不含税金额
        model.setValue("rateobj", null, rowIndex);  // 清空费率
        model.setValue("tax", null, rowIndex);  // 清空税额
        model.setValue("priceoftax", null, rowIndex);  // 清空含税单价
        model.setValue("oftax", null, rowIndex);  // 清空含税金额
        model.setValue("settledqty", 0, rowIndex);  // 清空已结算数量
        model.setValue("settledamountoftax", 0, rowIndex);  // 清空结算含税金额分录字段
        model.setValue("changeqty", 0, rowIndex);  // 清空变更数量
        model.setValue("affectedqty", null, rowIndex);  // 清空受影响数量
        model.setValue("changedpriceoftax", null, rowIndex);  // 清空变后含税单价
        model.setValue("changeamountoftax", null, rowIndex);  // 清空变更含税金额
        model.setValue("totalchangedamtoftax", null, rowIndex);  // 清空合计变更含税金额
        model.setValue("remark", "", rowIndex);  // 清空备注
        model.setValue("materiel", null, rowIndex);  // 清空物料
        model.setValue("subtaxrate", 0, rowIndex);  // 清空税率
        model.setValue("superlistingid", null, rowIndex);
        model.setValue("superlistingname", null, rowIndex);
        // Types other than 2 and 3 own no listing, so their new listing id is 0 and their code is
        // empty. Types 2 and 3 get a fresh id from the pmct_contractlist id generator and a
        // generated code. sysnum is cleared first so the row's old code is not in genSysNumber's
        // exclusion list.
        if (!StringUtils.equals(propValue.toString(), CHANGETYPE_DETAILLISTING) && !StringUtils.equals(propValue.toString(), CHANGETYPE_NOTDETAILLISTING)) {
            model.setValue("newlistingid", 0, rowIndex);
            model.setValue("sysnum", null, rowIndex);
        } else {
            ORM orm = ORM.create();
            MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_contractlist");
            long genLongId = orm.genLongId(dt);
            model.setValue("newlistingid", genLongId, rowIndex);
            model.setValue("sysnum", null, rowIndex);
            String sysNum = genSysNumber(propValue.toString());
            model.setValue("sysnum", sysNum, rowIndex);
        }
        // Applies the default rate, then calls the subclass budget hook for type 2 or 3 rows of
        // payment agreements.
        this.initEntryTaxRate(rowIndex);
        //付款合同设置默认预算
        if (StringUtils.equals(propValue.toString(), CHANGETYPE_DETAILLISTING) 
        || StringUtils.equals(propValue.toString(), CHANGETYPE_NOTDETAILLISTING)) {
			if(isOutContract()) {
				setDefaultBudget(rowIndex);
			}
        }

    }

    /**
     * 生成系统编码
     * @param type
     * @return
     */
    private String genSysNumber(String type) {
        // Collects the codes used by type 2 and 3 rows of the current template as exclusions, and
        // passes them with the top-level (parent 0) stored listings of this template and contract
        // to ContractListHelper.genSysNumberRule. Any other type yields null.
        String sysNum = null;
        if (StringUtils.equals(type, CHANGETYPE_DETAILLISTING) || StringUtils.equals(type, CHANGETYPE_NOTDETAILLISTING)) {
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("entryentity");
            List<String> excludeSysNum = new ArrayList<>();//不能使用的集合
            for(DynamicObject listEntryObj : subEntryEntity) {
                String subChangeType = listEntryObj.getString("subaddtype") ;
                if (StringUtils.equals(subChangeType, CHANGETYPE_DETAILLISTING) || StringUtils.equals(subChangeType, CHANGETYPE_NOTDETAILLISTING)) {
                    String entrySysNum = listEntryObj.getString("sysnum");
                    excludeSysNum.add(entrySysNum);
                }
            }
            List<QFilter> qFilters = new ArrayList<>();
            // The template row here comes from the card strip's current row, not from
            // CUR_MODEL_ROW.
            int parentRowIndex = this.getModel().getEntryCurrentRowIndex("cardentry");//物料分录所在行
            Object listModelId = this.getModel().getValue("listmodelid", parentRowIndex);
            QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
            qFilters.add(listModelFilter);

            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            if (contract != null){
                QFilter contractIdFilter = new QFilter("contractid", "=", contract.getString("id"));
                qFilters.add(contractIdFilter);
            }

            QFilter parentFilter = new QFilter("parent", "=", 0);
            qFilters.add(parentFilter);

            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber", qFilters.toArray(new QFilter[qFilters.size()]));
            sysNum = ContractListHelper.genSysNumberRule(listings, excludeSysNum);
        }
        return sysNum;
    }

    //供子类设置默认预算
	protected void setDefaultBudget(int rowIndex) {	}

    /**
     * 合计变更含税金额逻辑：累计已经变更了的含税金额，再加上本次新增的含税金额
     * 变更含税金额=变更数量 * 含税单价；
     * @param e 属性改变事件参数
     */
    private void changedQtyChanged(PropertyChangedArgs e) {
        // 拿到变化的行数
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Type 0 rows: changeqty + qty may not go below zero; for example, qty 10 accepts −10 but
        // rejects −12 with a message and restores the old value. The change amount is priceoftax ×
        // changeqty and the new total is oftax + change; for example, 11.3 × 5 = 56.5 and 113 +
        // 56.5 = 169.5.
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        String subChangeType = (String) this.getModel().getValue("subaddtype", rowIndex, parentModelRow);
        if(StringUtils.equals(subChangeType, "0"))
        {
            BigDecimal curChangeQty = (BigDecimal) this.getModel().getValue("changeqty", rowIndex, parentModelRow);
            BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex, parentModelRow);

            // 如果减少的数量大于原数量（负值），则需要更改数量输入,变更数量不能小于原数量的负值
            if (NumberHelper.compareValue(curChangeQty.add(qty), BigDecimal.ZERO) < 0) {
                this.getView().showMessage(String.format(ResManager.loadKDString("变更数量不能小于原数量的负值（-%s）。", "ContAddAgreementEditPlugin_6", "pmgt-pmct-formplugin", new Object[0]), qty.toString()));
                this.getModel().setValue("changeqty", e.getChangeSet()[0].getOldValue(), rowIndex, parentModelRow);
                return;
            }

            // 变更含税金额=变更数量 * 含税单价；
            BigDecimal curTaxPrice = (BigDecimal)this.getModel().getValue("priceoftax", rowIndex, parentModelRow);
            BigDecimal changedTaxPrice = NumberHelper.multiply(curTaxPrice, curChangeQty);
            // An out-of-range change amount resets changeqty to zero without a message; the total
            // check below does show one.
            if (checkIsOutOfRand(changedTaxPrice)) {
                this.getModel().setValue("changeqty", BigDecimal.ZERO, rowIndex, parentModelRow);
                return;
            }
            this.getModel().setValue("changeamountoftax", changedTaxPrice, rowIndex, parentModelRow);
            BigDecimal lastTotalTaxAmount = (BigDecimal)this.getModel().getValue("oftax", rowIndex, parentModelRow);
            BigDecimal afterChangedTotalAmount = lastTotalTaxAmount.add(changedTaxPrice);
            if (checkIsOutOfRand(afterChangedTotalAmount)) {
                this.getView().showTipNotification(ResManager.loadKDString("输入数值过大，请重新输入。", "ContAddAgreementEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().setValue("changeqty", BigDecimal.ZERO, rowIndex, parentModelRow);
                return;
            }
            this.getModel().setValue("totalchangedamtoftax", afterChangedTotalAmount, rowIndex, parentModelRow);
        }
        // 将明细金额汇总到清单模板行的合计金额上
        if (!this.summaryAmountToCardEntry()) {
            // A failed template sum resets changeqty, but the header sum below still runs.
            this.getModel().setValue("changeqty", BigDecimal.ZERO, rowIndex, parentModelRow);
        }
        // 将合同中的各清单模板合计金额、税额、不含税金额汇总到合同抬头上，修改抬头上的值后，会触发各自的联动反映。
        if (!this.summaryAmountToHeadInfo()) {
            this.getModel().setValue("changeqty", BigDecimal.ZERO, rowIndex, parentModelRow);
        }
    }
    /**
     * 明细清单时，数量、单价、费率变动时，不含税、含税金额、税额需要重新计算并赋值；
     * @param rowIndex - 当前行号
     */
    private void qtyOrPriceOrTaxrateChanged(int rowIndex)
    {
        IDataModel model = this.getModel();
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        String subChangeType = (String)this.getModel().getValue("subaddtype", rowIndex, parentModelRow);
        // Type 2 rows: amount = qty × price, priceoftax = price × (1 + rate/100), oftax =
        // priceoftax × qty, tax = oftax − amount. For example, qty 10, price 100 and rate 13 give
        // 1000, 113, 1130 and 130. Any result out of range shows a tip and resets qty to zero.
        if (StringUtils.equals(subChangeType, CHANGETYPE_DETAILLISTING)) {
            BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", rowIndex, parentModelRow);//数量
            BigDecimal price = (BigDecimal)this.getModel().getValue("price", rowIndex, parentModelRow);//不含税单价
            BigDecimal subTaxRate = (BigDecimal)this.getModel().getValue("subtaxrate", rowIndex, parentModelRow);//税率
            BigDecimal amount = NumberHelper.multiply(qty,price);
            BigDecimal priceOfTax = getOfTaxValue(subTaxRate,price);
            BigDecimal oftax = NumberHelper.multiply(priceOfTax,qty);
            if (checkIsOutOfRand(amount, priceOfTax, oftax, NumberHelper.subtract(oftax, amount))) {
                this.getView().showTipNotification(ResManager.loadKDString("输入数值过大，请重新输入。", "ContAddAgreementEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().setValue("qty", BigDecimal.ZERO, rowIndex, parentModelRow);
                return;
            }                    
            // The four results are written in init mode so the amount, priceoftax and oftax
            // handlers do not recompute the row again; the grid is then refreshed explicitly.
            model.beginInit();
            model.setValue("amount", amount, rowIndex, parentModelRow);
            model.setValue("priceoftax", priceOfTax, rowIndex, parentModelRow);
            model.setValue("oftax", oftax, rowIndex, parentModelRow);
            model.setValue("tax", NumberHelper.subtract(oftax,amount), rowIndex, parentModelRow);
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // 将明细金额汇总到清单模板行的合计金额上
        if (!this.summaryAmountToCardEntry()) {
            model.setValue("qty", BigDecimal.ZERO, rowIndex, parentModelRow);
            return;
        }
        // 将合同中的各清单模板合计金额、税额、不含税金额汇总到合同抬头上，修改抬头上的值后，会触发各自的联动反映。
        if (!this.summaryAmountToHeadInfo()) {
            model.setValue("qty", BigDecimal.ZERO, rowIndex, parentModelRow);
        }

    }
    /**
     * 明细清单时，含税金额变动时，需要重新计算其他相关联的字段。
     * 含税单价 = 含税金额 / 数量；
     * 不含税单价 = 含税单价 /（1 + 费率）；
     * 不含税金额 = 数量 * 不含税单价；
     * 税额 = 含税金额 - 不含税金额。
     * @param rowIndex 行号
     */
    private void ofTaxChanged(int rowIndex)
    {
        IDataModel model = this.getModel();
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        String subChangeType = (String)this.getModel().getValue("subaddtype", rowIndex, parentModelRow);
        // Only type 2 rows are recomputed, but the template and header sums below run for every
        // type.
        if (StringUtils.equals(subChangeType, CHANGETYPE_DETAILLISTING)) {//内容为清单为明细清单，即可编辑
            BigDecimal oftax = (BigDecimal) this.getModel().getValue("oftax",rowIndex, parentModelRow);//含税金额
            boolean isAdjustAmount = (Boolean)this.getModel().getValue("isadjustamount");
            // With isadjustamount on, only tax is derived again, from the new oftax and the amount
            // field; prices stay as entered.
            if (isAdjustAmount) {
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
                this.getModel().setValue("tax",oftax.subtract(amount), rowIndex, parentModelRow);
            }else{
                BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", rowIndex, parentModelRow);//数量
                BigDecimal subTaxRate = (BigDecimal)this.getModel().getValue("subtaxrate", rowIndex, parentModelRow);//税率
                BigDecimal priceOfTax = (BigDecimal)this.getModel().getValue("priceoftax", rowIndex, parentModelRow);//含税单价
                BigDecimal price = (BigDecimal)this.getModel().getValue("price", rowIndex, parentModelRow);//不含税单价
                // 数量不为0时，才重新计算含税单价和不含税单价
                if(qty.compareTo(BigDecimal.ZERO) != 0)
                {
                    // With a non-zero qty, priceoftax = oftax / qty at 10 places and price =
                    // priceoftax / (1 + rate/100); for example, 1130, qty 10 and rate 13 give 113
                    // and 100. With qty 0, the stored prices are kept.
                    priceOfTax = NumberHelper.divide(oftax,qty, 10, RoundingMode.HALF_UP);//含税单价 = 含税金额 / 数量
                    price = getWithoutTaxValue(subTaxRate, priceOfTax);//不含税单价
                }
                BigDecimal amount = NumberHelper.multiply(qty,price);
                if (checkIsOutOfRand(amount, price, priceOfTax, NumberHelper.subtract(oftax, amount))) {
                    this.getView().showTipNotification(ResManager.loadKDString("输入数值过大，请重新输入。", "ContAddAgreementEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                    this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex, parentModelRow);
                    return;
                }                
                model.beginInit();
                model.setValue("amount", amount, rowIndex, parentModelRow);
                model.setValue("priceoftax", priceOfTax, rowIndex, parentModelRow);
                model.setValue("price", price, rowIndex, parentModelRow);
                model.setValue("tax",NumberHelper.subtract(oftax,amount), rowIndex, parentModelRow);
                model.endInit();
                this.getView().updateView("entryentity");
            }
            // Once the row is settled, its parent listing row is re-summed, and the writes to that
            // parent raise its own amount events in turn.
            summaryAmountToSuperListing(rowIndex,-1);
        }
        // 将明细金额汇总到清单模板行的合计金额上
        if (!this.summaryAmountToCardEntry()) {
            // On a failed sum, oftax is zeroed by row index alone, without the template index.
            this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex);
            return;
        }
        // 将合同中的各清单模板合计金额、税额、不含税金额汇总到合同抬头上，修改抬头上的值后，会触发各自的联动反映。
        if (!this.summaryAmountToHeadInfo()) {
            this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * 明细清单时，不含税金额变动的逻辑,根据不含税金额去更新合同列表中的不含税金额合计
     * @param propNewValue 新的不含税金额
     * @param rowIndex
     */
    protected void amountChanged(Object propNewValue, int rowIndex)
    {
        // Overridable. Type 2 rows derive from the new untaxed amount: oftax = amount × (1 +
        // rate/100), tax = oftax − amount, and for a non-zero qty, price = amount / qty at the
        // currency's price precision and priceoftax = price × (1 + rate). For example, 1000 at
        // rate 13 with qty 10 and precision 2 gives oftax 1130, tax 130, price 100.00 and
        // priceoftax 113.
        int parentModelRow = Integer.parseInt(this.getPageCache().get(CUR_MODEL_ROW));
        String subChangeType = (String)this.getModel().getValue("subaddtype", rowIndex, parentModelRow);
        if (StringUtils.equals(subChangeType,  ChangeTypeEnum.DETAILLISTING.getValue())) {
            BigDecimal amount = (BigDecimal)propNewValue;
            boolean isAdjustAmount = (Boolean)this.getModel().getValue("isadjustamount");
            if (isAdjustAmount) {
                // With isadjustamount on, only tax is derived again, from the oftax field and the
                // new amount.
                BigDecimal ofTax = (BigDecimal)this.getModel().getValue("oftax");
                this.getModel().setValue("tax",ofTax.subtract(amount), rowIndex, parentModelRow);
            }else{
                this.getModel().beginInit();
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                int pricePrecision = CurrencyHelper.getPriceAccuracy(currency);//取币别的精度
                BigDecimal subTaxRate = ((BigDecimal)this.getModel().getValue("subtaxrate", rowIndex, parentModelRow)).divide(BigDecimal.valueOf(100L), 10, 4);
                //含税金额=不含税金额 * (1+ 费率)
                BigDecimal ofTax = amount.multiply( BigDecimal.ONE.add(subTaxRate));
                this.getModel().setValue("oftax", ofTax, rowIndex, parentModelRow);
                this.getModel().setValue("tax",ofTax.subtract(amount), rowIndex, parentModelRow);
                BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", rowIndex, parentModelRow);
                if(qty != null && qty.compareTo(BigDecimal.ZERO) != 0){
                    //不含税单价=不含税金额/数量
                    BigDecimal price = amount.divide(qty, pricePrecision, 4);
                    this.getModel().setValue("price", price, rowIndex, parentModelRow);
                    this.getModel().setValue("priceoftax", price.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, parentModelRow);
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");
            }
            summaryAmountToSuperListing(rowIndex,-1);
        }
        // 将明细金额汇总到清单模板行的合计金额上
        if (!this.summaryAmountToCardEntry()) {
            this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex);
            return;
        }
        // 将合同中的各清单模板合计金额、税额、不含税金额汇总到合同抬头上，修改抬头上的值后，会触发各自的联动反映。
        if (!this.summaryAmountToHeadInfo()) {
            this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * 明细清单时，含税单价变动时，需要重新计算其他相关联的字段。数量不变
     * 不含税单价＝含税单价/（1+费率）；注意：结果按币别的单价精度四舍五入。
     * 不含税金额 = 不含税单价 * 数量；
     * 含税金额 = 含税单价 * 数量；
     * @param rowIndex - 当前行号
     */
    private void ofTaxPriceChanged(int rowIndex)
    {
        // Type 2 rows: price = priceoftax / (1 + rate/100), rounded half up to the currency's
        // price precision; oftax = priceoftax × qty and amount = qty × price, so tax absorbs the
        // rounding. For example, 113 at rate 13 with qty 10 and precision 2 gives price 100.00,
        // oftax 1130, amount 1000.00 and tax 130.
        IDataModel model = this.getModel();
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        String subChangeType = (String)this.getModel().getValue("subaddtype", rowIndex, parentModelRow);
        if (StringUtils.equals(subChangeType, CHANGETYPE_DETAILLISTING)) {
            BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", rowIndex, parentModelRow);//数量
            BigDecimal subTaxRate = (BigDecimal)this.getModel().getValue("subtaxrate", rowIndex, parentModelRow);//税率
            BigDecimal priceOfTax = (BigDecimal)this.getModel().getValue("priceoftax", rowIndex, parentModelRow);//含税单价
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            int pricePrecision = CurrencyHelper.getPriceAccuracy(currency);//取币别的精度
            BigDecimal oftax = NumberHelper.multiply(priceOfTax,qty);
            BigDecimal price = priceOfTax.divide(BigDecimal.ONE.add(subTaxRate.divide(new BigDecimal(100))), pricePrecision, 4);//不含税单价=含税单价/(1+税率)
            BigDecimal amount = NumberHelper.multiply(qty,price);
            if (checkIsOutOfRand(amount, price, oftax, NumberHelper.subtract(oftax, amount))) {
                this.getView().showTipNotification(ResManager.loadKDString("输入数值过大，请重新输入。", "ContAddAgreementEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().setValue("priceoftax", BigDecimal.ZERO, rowIndex, parentModelRow);
                return;
            }           
            model.beginInit();
            model.setValue("amount", amount, rowIndex, parentModelRow);
            model.setValue("price", price, rowIndex, parentModelRow);
            model.setValue("oftax", oftax, rowIndex, parentModelRow);
            model.setValue("tax",NumberHelper.subtract(oftax,amount), rowIndex, parentModelRow);
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // 将明细金额汇总到清单模板行的合计金额上
        if (!this.summaryAmountToCardEntry()) {
            this.getModel().setValue("priceoftax", BigDecimal.ZERO, rowIndex, parentModelRow);
            return;
        }
        // 将合同中的各清单模板合计金额、税额、不含税金额汇总到合同抬头上，修改抬头上的值后，会触发各自的联动反映。
        if (!this.summaryAmountToHeadInfo()) {
            this.getModel().setValue("priceoftax", BigDecimal.ZERO, rowIndex, parentModelRow);
        }
    }

    // 获取当前表单标识
    private String getFormId() {
        // Reads the form id from the show parameter; beforeF7Select compares the view's entity id
        // instead.
        return getView().getFormShowParameter().getFormId();
    }

    // 含有子清单的非明细清单，不允许修改变更类型
    private void setSubChangeTypeEnable() {
        // A type 3 row is locked when a type 2 row without an existing parent listing names that
        // row's newlistingid as its superlistingid; for example, a type 2 row with superlistingid
        // 501 locks the type 3 row whose newlistingid is 501. Other type 3 rows are unlocked, and
        // rows of other types are left as they are.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<Long> hasSubIdSet = new HashSet<>();
        for (DynamicObject entry : entryEntity) {
            if (StringUtils.equals(CHANGETYPE_DETAILLISTING, entry.getString("subaddtype"))) {
                if (entry.getDynamicObject("parentlisting") == null
                        && entry.getLong("superlistingid") != 0) {
                    hasSubIdSet.add(entry.getLong("superlistingid"));
                }
            }
        }
        int rowCount = entryEntity.size();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entry = entryEntity.get(i);
            if (StringUtils.equals(CHANGETYPE_NOTDETAILLISTING, entry.getString("subaddtype"))) {
                if(hasSubIdSet.contains(entry.getLong("newlistingid"))) {
                    // 变更类型为非明细清单且包含子清单
                    this.getView().setEnable(false, i, new String[] {"subaddtype"});
                } else if (StringUtils.equals(CHANGETYPE_NOTDETAILLISTING, entry.getString("subaddtype"))) {
                    this.getView().setEnable(true, i, new String[] {"subaddtype"});
                }
            }
        }
    }

    /**
     * 将子级的值汇总到父级上
     * @param rowIndex
     * @param parentIndex
     */
    private void summaryAmountToSuperListing(int rowIndex, int parentIndex)
    {
        // Recomputes one parent listing row from its direct children in the current template. With
        // parentIndex -1, the parent id is the row's superlistingid, returning when that is null;
        // otherwise it is the newlistingid of row parentIndex. A zero id does nothing.
        IDataModel model = this.getModel();
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        long superId = 0;
        if(parentIndex != -1 )
        {
            superId = Long.parseLong(model.getValue("newlistingid", parentIndex).toString());
        }else{
            if(model.getValue("superlistingid", rowIndex, parentModelRow) == null)
            {
                return;
            }
            superId = Long.parseLong(model.getValue("superlistingid", rowIndex, parentModelRow).toString());
        }

        if (superId != 0) {
            DynamicObject cardEntry = model.getEntryRowEntity("cardentry", parentModelRow);
            DynamicObjectCollection subEntrys = (DynamicObjectCollection)cardEntry.get("entryentity");
            int rowCount = subEntrys.getRowCount();
            int parentRowIndex = -1;
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
            // Every row whose superlistingid equals the id adds its amount, tax and oftax, and the
            // row whose newlistingid equals it receives the sums; for example, children with oftax
            // 40 and 73 under parent 501 give that parent 113. Without a matching parent row,
            // nothing is written.
            for (int i = 0;i < rowCount; i ++)
            {
                long newListingId = Long.parseLong(model.getValue("newlistingid", i, parentModelRow).toString());
                long superListingId = Long.parseLong(model.getValue("superlistingid",i, parentModelRow).toString());
                if(newListingId == superId)
                {
                    parentRowIndex = i;
                }else if((superListingId == superId))
                {
                    totalAmount = NumberHelper.add(model.getValue("amount", i, parentModelRow), totalAmount);
                    totalTaxAmount = NumberHelper.add(model.getValue("tax", i, parentModelRow), totalTaxAmount);
                    totalOfTaxAmount = NumberHelper.add(model.getValue("oftax", i, parentModelRow), totalOfTaxAmount);
                }
            }
            if(parentRowIndex != -1)
            {
                model.setValue("amount", totalAmount, parentRowIndex, parentModelRow);
                model.setValue("tax", totalTaxAmount, parentRowIndex, parentModelRow);
                model.setValue("oftax", totalOfTaxAmount, parentRowIndex, parentModelRow);
            }
        }
    }

    /**
     * 将合同子分录中的汇总到合同分录中，最后更新整个清单分录的值
     */
    private boolean summaryAmountToCardEntry()
    {
        // Sums the current template's rows into its card row. Type 0 and 1 rows add
        // changeamountoftax and the tax inside it at the row's rate; type 2 rows add their oftax
        // and tax; type 3 rows add nothing. Returns false without writing when any total is out of
        // range.
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int cardRowIndex = Integer.parseInt(curModelRow);//取到当前清单模板的行号，将其汇总到对应该模板内的所有清单项中；
        DynamicObject cardEntry = this.getModel().getEntryRowEntity("cardentry", cardRowIndex);
        DynamicObjectCollection subEntrys = (DynamicObjectCollection)cardEntry.get("entryentity");
        BigDecimal additionAmountOfTax = BigDecimal.ZERO;//增加含税金额
        BigDecimal taxAmount = BigDecimal.ZERO;//增加税额
        //先剔除父级清单：汇总时，增加含税金额、税额需要减去父级清单 + 子清单；
        // 获取到变更单上的子清单对应的父清单；
        HashMap<Object,  DynamicObject> parentMap = new HashMap<>();

        for (int j = 0; j < subEntrys.size(); j++) {
            DynamicObject additionEntry = subEntrys.get(j);
            String subchangetype = additionEntry.getString("subaddtype");
            if(StringUtils.equals("0", subchangetype) || StringUtils.equals("1", subchangetype)){
                BigDecimal ofTaxAmount = (BigDecimal)additionEntry.get("changeamountoftax");
                BigDecimal amount = getWithoutTaxValue(additionEntry.getBigDecimal("subtaxrate"), ofTaxAmount);
                BigDecimal tax = NumberHelper.subtract(ofTaxAmount, amount);
                taxAmount = NumberHelper.add(taxAmount, tax);
                additionAmountOfTax = NumberHelper.add(additionAmountOfTax, ofTaxAmount);
            }else if(StringUtils.equals(CHANGETYPE_DETAILLISTING, subchangetype)){
                BigDecimal oftax = (BigDecimal)additionEntry.get("oftax");
                BigDecimal tax = (BigDecimal)additionEntry.get("tax");
                additionAmountOfTax = NumberHelper.add(additionAmountOfTax, oftax);
                taxAmount = NumberHelper.add(taxAmount, tax);
                // For each type 2 row, the top-most existing listing above it is found; when that
                // listing's isleaf flag is set, it is reloaded and kept once per primary key.
                DynamicObject parent = getOriginalParent(additionEntry,  subEntrys);
                if(parent != null && parent.getBoolean("isleaf"))//末级清单才能有子级清单，才能有父级清单
                {
                    parentMap.put(parent.getPkValue(),
                            BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
                                    "pmct_contractlist"));//记录该单据中的父级清单
                }
            }
        }

        Set<Map.Entry<Object, DynamicObject>> entries = parentMap.entrySet();
        // Each recorded existing listing's current total, with its tax at its own rate, is taken
        // out once because its new children replace it; for example, children worth 113 replacing
        // a listing worth 100 add a net 13.
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            DynamicObject parent = entry.getValue();
            BigDecimal lastOfTaxAmount = parent.getBigDecimal("lstoftaxamount");
            
            BigDecimal taxrate = parent.getBigDecimal("taxrate");
            BigDecimal amount = getWithoutTaxValue(taxrate, lastOfTaxAmount);
            BigDecimal tax = NumberHelper.subtract(lastOfTaxAmount, amount);
            additionAmountOfTax = NumberHelper.subtract(additionAmountOfTax, lastOfTaxAmount);
            taxAmount = NumberHelper.subtract(taxAmount, tax);

        }
        // totalamount is derived as total minus tax rather than summed from the rows.
        boolean isOutOfRand = checkIsOutOfRand(additionAmountOfTax, taxAmount, NumberHelper.subtract(additionAmountOfTax, taxAmount));
        if (isOutOfRand) {
            return false;
        }
        this.getModel().setValue("totaloftaxamount", additionAmountOfTax, cardRowIndex);//更新清单分录
        this.getModel().setValue("totaltax", taxAmount, cardRowIndex);
        this.getModel().setValue("totalamount", NumberHelper.subtract(additionAmountOfTax, taxAmount), cardRowIndex);
        return true;
    }

    /**
     * 将合同中的各清单模板合计金额、税额、不含税金额汇总到合同抬头上，修改抬头上的值后，会触发各自的联动反映。
     */
    private boolean summaryAmountToHeadInfo()
    {
        // Header totals are rebuilt from the rows of every card row, not from the card totals,
        // signed by cmptype: (+) adds, (-) subtracts, and anything else is skipped. Each row
        // follows the same rules as summaryAmountToCardEntry, and replaced existing listings are
        // taken back with the opposite sign; for example, a (-) template replacing a 100 listing
        // with children worth 113 lowers the increase by 13.
        IDataModel model = this.getModel();
        DynamicObjectCollection cardEntrys = model.getEntryEntity("cardentry");
        BigDecimal additionAmountOfTax = BigDecimal.ZERO;//增加含税金额
        BigDecimal taxAmount = BigDecimal.ZERO;//增加税额
        //先剔除父级清单：汇总时，增加含税金额、税额需要减去父级清单 + 子清单；
        // 获取到变更单上的子清单对应的父清单；
        HashMap<Object,  DynamicObject> addParentMap = new HashMap<>();
        HashMap<Object,  DynamicObject> subtractParentMap = new HashMap<>();
        for (int i = 0; i < cardEntrys.size(); i++) {
            DynamicObject cardEntry = cardEntrys.get(i);
            String cmpType =cardEntry.getString("cmptype");
            int flag = 0;//不会参与汇总值的计算；
            if (StringUtils.equals(cmpType, "(+)")) {
                flag = 1;
            }else if(StringUtils.equals(cmpType, "(-)")){
                flag = -1;
            }
            if(flag != 0){
                DynamicObjectCollection subEntrys = (DynamicObjectCollection) cardEntry.get("entryentity");
                for (int j = 0; j < subEntrys.size(); j++) {
                    DynamicObject additionEntry = subEntrys.get(j);
                    String subChangeType = additionEntry.getString("subaddtype");
                    if (StringUtils.equals("0", subChangeType) || StringUtils.equals("1", subChangeType)) {
                        BigDecimal ofTaxAmount = (BigDecimal)additionEntry.get("changeamountoftax");
                        BigDecimal amount = getWithoutTaxValue(additionEntry.getBigDecimal("subtaxrate"), ofTaxAmount);
                        BigDecimal tax = NumberHelper.subtract(ofTaxAmount, amount);
                        if(flag == 1){
                            additionAmountOfTax = NumberHelper.add(additionAmountOfTax, ofTaxAmount);
                            taxAmount = NumberHelper.add(taxAmount, tax);
                        }else if(flag == -1){
                            additionAmountOfTax = NumberHelper.subtract(additionAmountOfTax, ofTaxAmount);
                            taxAmount = NumberHelper.subtract(taxAmount, tax);
                        }
                    }else if(StringUtils.equals(CHANGETYPE_DETAILLISTING, subChangeType)){
                        BigDecimal oftax = (BigDecimal)additionEntry.get("oftax");//含税金额
                        BigDecimal tax = (BigDecimal)additionEntry.get("tax");//税额
                        if(flag == 1)
                        {
                            additionAmountOfTax = NumberHelper.add(additionAmountOfTax, oftax);
                            taxAmount = NumberHelper.add(taxAmount, tax);
                        }else if(flag == -1)
                        {
                            additionAmountOfTax = NumberHelper.subtract(additionAmountOfTax, oftax);
                            taxAmount = NumberHelper.subtract(taxAmount, tax);
                        }
                        DynamicObject parent = getOriginalParent(additionEntry,  subEntrys);
                        if(parent != null && parent.getBoolean("isleaf"))//末级清单才能有子级清单，才能有父级清单
                        {
                            if(flag == 1)
                            {
                                addParentMap.put(parent.getPkValue(), BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "pmct_contractlist"));//记录该单据中的父级清单
                            }else if(flag == -1)
                            {
                                subtractParentMap.put(parent.getPkValue(), BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "pmct_contractlist"));//记录该单据中的父级清单
                            }
                        }
                    }
                }
            }
        }
        Set<Map.Entry<Object, DynamicObject>> entries = addParentMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            DynamicObject parent = entry.getValue();
            BigDecimal lastOfTaxAmount = parent.getBigDecimal("lstoftaxamount");
            
            BigDecimal taxrate = parent.getBigDecimal("taxrate");
            BigDecimal amount = getWithoutTaxValue(taxrate, lastOfTaxAmount);
            BigDecimal tax = NumberHelper.subtract(lastOfTaxAmount, amount);
            additionAmountOfTax = NumberHelper.subtract(additionAmountOfTax, lastOfTaxAmount);
            taxAmount = NumberHelper.subtract(taxAmount, tax);
        }
        entries = subtractParentMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            DynamicObject parent = entry.getValue();
            BigDecimal lastOfTaxAmount = parent.getBigDecimal("lstoftaxamount");
            BigDecimal taxrate = parent.getBigDecimal("taxrate");
            BigDecimal amount = getWithoutTaxValue(taxrate, lastOfTaxAmount);
            BigDecimal tax = NumberHelper.subtract(lastOfTaxAmount, amount);
            additionAmountOfTax = NumberHelper.add(additionAmountOfTax, lastOfTaxAmount);
            taxAmount = NumberHelper.add(taxAmount, tax);

        }
        // addamount = increase − tax. Returns false without touching the header when any of the
        // three values is out of range.
        BigDecimal additionAmount = NumberHelper.subtract(additionAmountOfTax, taxAmount);
        boolean isOutOfRand = checkIsOutOfRand(additionAmountOfTax, taxAmount, additionAmount);
        if (isOutOfRand) {
            return false;
        }
        // Written in init mode so the addamountoftax and addamount handlers do not recompute these
        // values from each other. The latest totals are then source plus increase, and the three
        // controls are refreshed by hand.
        model.beginInit();
        model.setValue("addamountoftax", additionAmountOfTax);//含税金额
        model.setValue("taxamount", taxAmount);//税额
        model.setValue("addamount",  additionAmount);
        model.endInit();
        BigDecimal srcAmountoftax = (BigDecimal)this.getModel().getValue("srcamountoftax");//原含税金额
        BigDecimal srcTaxAmount = (BigDecimal)this.getModel().getValue("srctaxamount");//原税额
        BigDecimal srcAmount = (BigDecimal)this.getModel().getValue("srcamount");//原金额
        this.getModel().setValue("latestamountoftax", NumberHelper.add(srcAmountoftax, additionAmountOfTax));//最新含税金额合计
        this.getModel().setValue("latesttaxamount", NumberHelper.add(srcTaxAmount,taxAmount));//最新税额合计
        this.getModel().setValue("latestamount", NumberHelper.add(srcAmount, additionAmount));//最新金额合计
        this.getView().updateView("addamountoftax");
        this.getView().updateView("taxamount");
        this.getView().updateView("addamount");
        return true;
    }

    /**
     * 获取清单分录最上层的原始父级清单
     * @param changeEntry
     */
    private DynamicObject getOriginalParent(DynamicObject changeEntry, DynamicObjectCollection subEntrys)
    {
        // Walks up through new listing rows. A row with a parentlisting returns it; a row with
        // only a superlistingid continues with the row whose newlistingid matches; otherwise, or
        // when no row matches, the result is null.
        if(changeEntry != null)
        {
            DynamicObject parentListing = changeEntry.getDynamicObject("parentlisting");
            long superListingId = changeEntry.getLong("superlistingid");
            if (parentListing != null)
            {
                return parentListing;
            } else if (parentListing == null && superListingId != 0) {
                return getOriginalParent(findParentIndex(superListingId, subEntrys),subEntrys);
            }
        }
        return null;
    }

    /**
     * 根据新清单id找到对应的分录
     * @param superListingId
     * @return
     */
    private DynamicObject findParentIndex(long superListingId, DynamicObjectCollection subEntrys)
    {
        // Returns the first row whose newlistingid equals the id, or null.
        for (DynamicObject entry : subEntrys) {
            if (entry.getLong("newlistingid") == superListingId)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * 根据费率与含税金额计算不含税金额
     * @param taxRate - 费率
     * @param value - 含税金额
     * @return 不含税金额
     */
    private BigDecimal getWithoutTaxValue(BigDecimal taxRate, BigDecimal value)
    {
        // value / (1 + rate/100) at 10 places, rounded half up; for example, 113 at rate 13 gives
        // 100.0000000000. Dividing the rate by 100 is always exact.
        BigDecimal rate = taxRate.divide(BigDecimal.valueOf(100L));
        return value.divide(BigDecimal.ONE.add(rate), 10, 4);
    }

    /**
     * 由税额 / 金额 * 100 计算费率
     * @param amount
     * @param taxAmount
     * @return
     */
    private BigDecimal getTaxRateByAmount(BigDecimal amount, BigDecimal taxAmount)
    {
	// Returns zero for a zero amount; otherwise taxAmount / amount at 10 places, rounded half up,
	// times 100; for example, 130 on 1000 gives 13.0000000000.
	if(amount.compareTo(BigDecimal.ZERO) == 0){
	    return BigDecimal.ZERO;
	}
        BigDecimal taxRate= taxAmount.divide(amount, 10, 4);//保留10位小数，第11位四舍五入
        return taxRate.multiply(BigDecimal.valueOf(100L));
    }
    

    /**
     * 根据费率与不含税金额计算含税金额
     * @param rate - 费率
     * @param value - 不含税金额
     * @return 含税金额
     */
    private BigDecimal getOfTaxValue(BigDecimal rate, BigDecimal value)
    {
        // value × (1 + rate/100), with the rate divided at 10 places rounded half up; for example,
        // 100 at rate 13 gives 113.
        BigDecimal taxrate = rate.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
        return value.multiply(taxrate.add(BigDecimal.ONE));
    }

    /**
     * 校验传递的bigDecimal值是否在正常的范围内
     * @param bigDecimals
     * @return
     */
    private boolean checkIsOutOfRand(BigDecimal ...bigDecimals) {
        // True when any value lies outside the MIN/MAX bounds. A null stops the scan, so values
        // after it are not checked.
        for (BigDecimal bigDecimal : bigDecimals) {
            if (bigDecimal == null) {
                break;
            }
            if (bigDecimal.compareTo(MAX_CONTROL_DECIMAL) > 0 || bigDecimal.compareTo(MIN_CONTROL_DECIMAL) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 点击基础资料选择按钮时触发
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the contract picker is filtered. ContractHelper.getContractByStatus narrows the
        // list by this form and the payment direction: out for pmct_outaddagreement, in otherwise.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if(propertyName.equals("contract")) {
            String formId = this.getView().getEntityId();
            if(StringUtils.equals(formId, "pmct_outaddagreement")){
                ContractHelper.getContractByStatus(formId, parameter, PayDirectionEnum.OUT.getValue());
            }else{
                ContractHelper.getContractByStatus(formId, parameter, PayDirectionEnum.IN.getValue());
            }
        }
    }

    /**
     * 是否支出合同
     * @return
     */
    private boolean isOutContract(){
        // True only when the bill's paydirection equals the out value; any other or empty value
        // counts as collection.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String payDirection = dataEntity.getString("paydirection");
        return StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue());
    }

}
