/*
 * Drives the edit form of a contract settlement bill, keeping its price-detail grid
 * (payitemdetailentry) and payment-item grid (itementry) in step with the chosen contract,
 * measurement period and date range. Detail rows come from audited claim bills, from
 * performance-record entry rows, or from rows picked in a modal selector. Each new detail goes
 * through checkAndGeneratePayItem, which adds its amounts into a matching payment item or appends
 * a new one and links the two through the detail's itemid. Removing details runs the other way
 * through updateItemEntry, which subtracts amounts or drops payment items. After such changes
 * SettleUpdateAmtUtils recomputes the header totals, and changeShowAndHide switches which total
 * fields are visible for single- or multi-contract mode.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.helper.ContractSettleHelper;
import kd.pmgt.pmct.common.enums.ReferBillTypeEnum;
import kd.pmgt.pmct.common.utils.SettleUpdateAmtUtils;

/**
 * Also listens for hyperlink clicks, registered on the detail grid in registerListener, so that
 * reference bill numbers open their source bills.
 */
public class ContractSettleDetailEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(ContractSettleDetailEditPlugin.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field name. The contract is read before branching, so in the
        // project branch it is the contract still on the bill, and in the contract branch it is
        // the newly set value (null when cleared).
        String name = e.getProperty().getName();
        DynamicObject contract = this.getModel().getDataEntity().getDynamicObject("contract");

        if ("contract".equals(name) || "period".equals(name)){
            //选择合同或者计量期间后，根据合同、单据状态已审核、计量期间、收/付款方向等条件查询认领单/履约记录，重新生成“价款明细”
            DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
            // Only a period change first reverses every current detail row out of the payment
            // items, passing all indexes 0..rowCount-1 to updateItemEntry; with 3 rows the array
            // is {0,1,2}. This has to run before the detail grid is deleted further down, because
            // updateItemEntry reads the detail rows at those indexes.
            if (StringUtils.equals("period",name)){
                int rowCount = this.getModel().getEntryRowCount("payitemdetailentry");
                int[] indexs = new int[rowCount];
                for (int i = 0; i < rowCount; i++) {
                    indexs[i] = i;
                }
                this.updateItemEntry(indexs);
            }
            if (StringUtils.equals("contract",name)){
                // A contract change resets showcurrency to "A" before the null check, so this also
                // happens when the contract is cleared.
                this.getModel().setValue("showcurrency","A");
            }
            // With either field missing no source bills can be queried, so the details are emptied
            // and the method returns before any totals are recomputed or visibility is changed.
            if (contract == null || period == null){
                //合同或计量期间为空时清空“价款明细”
                this.getModel().deleteEntryData("payitemdetailentry");
                // Clearing the contract also zeroes every header amount, resets isonlist and hides
                // the listing panel; clearing only the period leaves the amounts as they were.
                if (contract == null){
                    this.clearAllAmtWhenDelContract();
                    this.getModel().setValue("isonlist",false);
                    this.getView().setVisible(false, new String[] {"listingpanelap"});
                    this.getView().updateView("listingpanelap");
                    return;
                }

                return;
            }else{
                // Both are set here, which updateItemDetailEntry relies on, since it puts their
                // keys straight into its query filters.
                this.updateItemDetailEntry();
            }
            //重新计算所有金额
            SettleUpdateAmtUtils.calAllTypeAmount(this.getModel());
            // Visibility depends on the contract and the multi-contract flag, so it is refreshed
            // after each rebuild.
            changeShowAndHide(contract);
            // 修改我方、第三方的付款信息的可编辑性
            ContractSettleHelper.setEnableItementry(getView());
        }else if ("contpartb".equals(name)){
            //重新计算我方和第三方的付款金额
            DynamicObject contpartb = this.getModel().getDataEntity().getDynamicObject("contpartb");
            // Clearing the party zeroes all amounts but leaves both grids as they are; choosing
            // one recomputes the amounts from the current rows.
            if (contpartb == null){
                this.clearAllAmtWhenDelContract();
                return;
            }else{
                SettleUpdateAmtUtils.calAllTypeAmount(this.getModel());
            }
        }else if ("ismulticontract".equals(name)){
            //当存在合同的时候
            if (contract != null){
                // With a contract already chosen the mode switch is only confirmed through a
                // dialog answered in confirmCallBack under callback id "ismulticontract". The flag
                // itself has already changed at this point and is flipped back there if the user
                // does not answer Yes.
                this.getView().showConfirm(ResManager.loadKDString("本次操作将会清空已选择的合同和录入的结算数据，是否继续？","ContractSettleDetailEditPlugin_7",
                        "pmgt-pmct-formplugin",new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ismulticontract"));
            }else{
                // Without a contract there is no data to lose, so the null-contract visibility for
                // the new mode is applied at once.
                this.changeShowAndHide(null);
            }
        }else if("project".equals(name)){
            //项目变化时清空合同
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(contract != null){
                // The contract is cleared when the new project is empty or differs from the
                // contract's project (compared by id). Clearing it sets off the contract branch above.
                DynamicObject contractProject = contract.getDynamicObject("project");
                // Example: contract project id 100 and new project id 200 differ, so the contract
                // is cleared; the same id 100 keeps it. A contract with no project is cleared
                // whenever a project is chosen.
                if(newValue!=null && (contractProject == null
                        || !((DynamicObject) newValue).getPkValue().equals(contractProject.getPkValue()))){
                    this.getModel().setValue("contract",null);
                }else if(newValue==null){
                    this.getModel().setValue("contract",null);
                }
            }
        }
    }


	/**
	 * 根据合同是否存在来设置字段等的是否隐藏
	 */
	private void changeShowAndHide(DynamicObject contract) {
		// The flag is unboxed in the branches below, so ismulticontract must hold a value whenever
		// this runs, including from afterBindData.
		Boolean isMultiContract = (Boolean) this.getModel().getValue("ismulticontract");
		//根据合同对象的存在来给界面上的字段隐藏和显示
		if(null==contract){
			if(!isMultiContract) {
			this.getView().setVisible(false, new String[] {"sumamountfield_org_pro"});
			this.getView().setVisible(false, new String[] {"sumnotcaloftaxamt_org_pro"});
			this.getView().setVisible(false, new String[] {"sumsettleoftaxamt_org_pro"});
            this.getView().setVisible(false, new String[] {"sumcalofamt"});
        	this.getView().setVisible(false, new String[] {"sumnotcalofamt"});
			this.getView().setVisible(false, new String[] {"sumsettleofamt"});
			this.getView().setVisible(false, new String[] {"sumcaltaxamt"});
            this.getView().setVisible(false, new String[] {"sumnotcaltaxamt"});
			this.getView().setVisible(false, new String[] {"sumsettletaxamt"});
			}else {
			this.getView().setVisible(true, new String[] {"sumamountfield_org_pro"});
			this.getView().setVisible(true, new String[] {"sumnotcaloftaxamt_org_pro"});
			this.getView().setVisible(true, new String[] {"sumsettleoftaxamt_org_pro"});
			this.getView().setVisible(true, new String[] {"sumcalofamt"});
			this.getView().setVisible(true, new String[] {"sumnotcalofamt"});
			this.getView().setVisible(true, new String[] {"sumsettleofamt"});
			this.getView().setVisible(true, new String[] {"sumcaltaxamt"});
			this.getView().setVisible(true, new String[] {"sumnotcaltaxamt"});
			this.getView().setVisible(true, new String[] {"sumsettletaxamt"});
			}
			this.getView().setVisible(true, new String[] {"totalplanpayoftaxamt"});
			this.getView().setVisible(true, new String[] {"totalrealpayoftaxamt"});
			this.getView().setVisible(true, new String[] {"totalplanpayofamt"});
			this.getView().setVisible(true, new String[] {"totalrealpayofamt"});
			this.getView().setVisible(true, new String[] {"totalplanpaytaxamt"});
            this.getView().setVisible(true, new String[] {"totalrealpaytaxamt"});
		}else {
			// Contract set in single mode: the nine total* calculated, uncalculated and settlement
			// fields and the six plan and real pay totals are shown; nothing is hidden in this
			// branch.
			if(!isMultiContract) {
				this.getView().setVisible(true, new String[] {"totalcaloftaxamt"});
	            this.getView().setVisible(true, new String[] {"totalnotcaloftaxamt"});
	            this.getView().setVisible(true, new String[] {"totalsettleoftaxamount"});
	            this.getView().setVisible(true, new String[] {"totalcalofamt"});
	        	this.getView().setVisible(true, new String[] {"totalnotcalofamt"});
				this.getView().setVisible(true, new String[] {"totalsettleofamount"});
				this.getView().setVisible(true, new String[] {"totalcaltaxamt"});
	            this.getView().setVisible(true, new String[] {"totalnotcaltaxamt"});
				this.getView().setVisible(true, new String[] {"totalsettletaxamount"});
				this.getView().setVisible(true, new String[] {"totalplanpayoftaxamt"});
				this.getView().setVisible(true, new String[] {"totalrealpayoftaxamt"});
				this.getView().setVisible(true, new String[] {"totalplanpayofamt"});
				this.getView().setVisible(true, new String[] {"totalrealpayofamt"});
				this.getView().setVisible(true, new String[] {"totalplanpaytaxamt"});
				this.getView().setVisible(true, new String[] {"totalrealpaytaxamt"});
			}else {
				// Multi mode reloads the contract record from pmct_outcontract by its key to read
				// multipartsettlement and multipaytype; this entity is used whatever the bill's
				// pay direction is.
				contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
				boolean multiPartSettlement =contract.getBoolean("multipartsettlement");
				// When multipartsettlement is false, or multipaytype is neither "unifiedpay" nor
				// "separatepay", no field visibility changes and only the panel refresh at the end
				// runs.
				if (multiPartSettlement) {
					String multiPayType = contract.getString("multipaytype");
					// unifiedpay shows the sum and stdsum groups and hides the plan and real pay
					// totals, both the plain and the std-prefixed ones.
					if (StringUtils.equals("unifiedpay", multiPayType)) {
						this.getView().setVisible(true, new String[] {"sumamountfield_org_pro"});
						this.getView().setVisible(true, new String[] {"sumnotcaloftaxamt_org_pro"});
						this.getView().setVisible(true, new String[] {"sumsettleoftaxamt_org_pro"});
						this.getView().setVisible(true, new String[] {"sumcalofamt"});
						this.getView().setVisible(true, new String[] {"sumnotcalofamt"});
						this.getView().setVisible(true, new String[] {"sumsettleofamt"});
						this.getView().setVisible(true, new String[] {"sumcaltaxamt"});
						this.getView().setVisible(true, new String[] {"sumnotcaltaxamt"});
						this.getView().setVisible(true, new String[] {"sumsettletaxamt"});
						
						this.getView().setVisible(true, new String[] {"stdsumamtfield_org_pro"});
						this.getView().setVisible(true, new String[] {"stdsumnotcalamt_org_pro"});
						this.getView().setVisible(true, new String[] {"stdsumsettleamt_org_pro"});
						this.getView().setVisible(true, new String[] {"stdsumcalofamt"});
						this.getView().setVisible(true, new String[] {"stdsumnotcalofamt"});
						this.getView().setVisible(true, new String[] {"stdsumsettleofamt"});
						this.getView().setVisible(true, new String[] {"stdsumcaltaxamt"});
						this.getView().setVisible(true, new String[] {"stdsumnotcaltaxamt"});
						this.getView().setVisible(true, new String[] {"stdsumsettletaxamt"});
						
						this.getView().setVisible(false, new String[] {"totalplanpayoftaxamt"});
						this.getView().setVisible(false, new String[] {"totalrealpayoftaxamt"});
						this.getView().setVisible(false, new String[] {"totalplanpayofamt"});
						this.getView().setVisible(false, new String[] {"totalrealpayofamt"});
						this.getView().setVisible(false, new String[] {"totalplanpaytaxamt"});
						this.getView().setVisible(false, new String[] {"totalrealpaytaxamt"});
						
						this.getView().setVisible(false, new String[] {"stdtotalplanpayoftaxamt"});
						this.getView().setVisible(false, new String[] {"stdtotalrealpayoftaxamt"});
						this.getView().setVisible(false, new String[] {"stdtotalplanpayofamt"});
						this.getView().setVisible(false, new String[] {"stdtotalrealpayofamt"});
						this.getView().setVisible(false, new String[] {"stdtotalplanpaytaxamt"});
						this.getView().setVisible(false, new String[] {"stdtotalrealpaytaxamt"});
					}
					// separatepay shows all four groups: sum, stdsum, the total plan and real pay
					// fields and their std-prefixed counterparts.
					if (StringUtils.equals("separatepay", multiPayType)) {
						this.getView().setVisible(true, new String[] {"sumamountfield_org_pro"});
						this.getView().setVisible(true, new String[] {"sumnotcaloftaxamt_org_pro"});
						this.getView().setVisible(true, new String[] {"sumsettleoftaxamt_org_pro"});
						this.getView().setVisible(true, new String[] {"sumcalofamt"});
						this.getView().setVisible(true, new String[] {"sumnotcalofamt"});
						this.getView().setVisible(true, new String[] {"sumsettleofamt"});
						this.getView().setVisible(true, new String[] {"sumcaltaxamt"});
						this.getView().setVisible(true, new String[] {"sumnotcaltaxamt"});
						this.getView().setVisible(true, new String[] {"sumsettletaxamt"});
						
						this.getView().setVisible(true, new String[] {"stdsumamtfield_org_pro"});
						this.getView().setVisible(true, new String[] {"stdsumnotcalamt_org_pro"});
						this.getView().setVisible(true, new String[] {"stdsumsettleamt_org_pro"});
						this.getView().setVisible(true, new String[] {"stdsumcalofamt"});
						this.getView().setVisible(true, new String[] {"stdsumnotcalofamt"});
						this.getView().setVisible(true, new String[] {"stdsumsettleofamt"});
						this.getView().setVisible(true, new String[] {"stdsumcaltaxamt"});
						this.getView().setVisible(true, new String[] {"stdsumnotcaltaxamt"});
						this.getView().setVisible(true, new String[] {"stdsumsettletaxamt"});
						
						this.getView().setVisible(true, new String[] {"totalplanpayoftaxamt"});
						this.getView().setVisible(true, new String[] {"totalrealpayoftaxamt"});
						this.getView().setVisible(true, new String[] {"totalplanpayofamt"});
						this.getView().setVisible(true, new String[] {"totalrealpayofamt"});
						this.getView().setVisible(true, new String[] {"totalplanpaytaxamt"});
						this.getView().setVisible(true, new String[] {"totalrealpaytaxamt"});
						
						this.getView().setVisible(true, new String[] {"stdtotalplanpayoftaxamt"});
						this.getView().setVisible(true, new String[] {"stdtotalrealpayoftaxamt"});
						this.getView().setVisible(true, new String[] {"stdtotalplanpayofamt"});
						this.getView().setVisible(true, new String[] {"stdtotalrealpayofamt"});
						this.getView().setVisible(true, new String[] {"stdtotalplanpaytaxamt"});
						this.getView().setVisible(true, new String[] {"stdtotalrealpaytaxamt"});
					}
				}
			}
		}
		
		// The three flex panels holding these fields are refreshed so the visibility changes above
		// reach the client.
		getView().updateView("flexpanelap2");
		getView().updateView("flexpanelap21");
		getView().updateView("flexpanelap22");
	}


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
            String key = messageBoxClosedEvent.getCallBackId();
            if (StringUtils.equals("ismulticontract",key)){
                // Setting the contract to null re-enters propertyChanged through its contract
                // branch, which empties the details and zeroes all amounts; the field visibility
                // is then set here from the flag, which already holds the new mode.
                this.getModel().setValue("contract",null);
                Boolean isMultiContract = (Boolean) this.getModel().getValue("ismulticontract");
                // Multi mode hides the nine single-contract total* fields and shows the nine sum*
                // fields; single mode does the opposite. The plan and real pay totals below are
                // shown either way.
                if (isMultiContract){
                    this.getView().setVisible(false, new String[] {"totalcaloftaxamt"});
                    this.getView().setVisible(false, new String[] {"totalnotcaloftaxamt"});
                    this.getView().setVisible(false, new String[] {"totalsettleoftaxamount"});
                    this.getView().setVisible(false, new String[] {"totalcalofamt"});
                    this.getView().setVisible(false, new String[] {"totalnotcalofamt"});
                    this.getView().setVisible(false, new String[] {"totalsettleofamount"});
                    this.getView().setVisible(false, new String[] {"totalcaltaxamt"});
                    this.getView().setVisible(false, new String[] {"totalnotcaltaxamt"});
                    this.getView().setVisible(false, new String[] {"totalsettletaxamount"});
                    this.getView().setVisible(true, new String[] {"sumamountfield_org_pro"});
                    this.getView().setVisible(true, new String[] {"sumnotcaloftaxamt_org_pro"});
                    this.getView().setVisible(true, new String[] {"sumsettleoftaxamt_org_pro"});
                    this.getView().setVisible(true, new String[] {"sumcalofamt"});
                    this.getView().setVisible(true, new String[] {"sumnotcalofamt"});
                    this.getView().setVisible(true, new String[] {"sumsettleofamt"});
                    this.getView().setVisible(true, new String[] {"sumcaltaxamt"});
                    this.getView().setVisible(true, new String[] {"sumnotcaltaxamt"});
                    this.getView().setVisible(true, new String[] {"sumsettletaxamt"});
                }else {
                    this.getView().setVisible(true, new String[] {"totalcaloftaxamt"});
                    this.getView().setVisible(true, new String[] {"totalnotcaloftaxamt"});
                    this.getView().setVisible(true, new String[] {"totalsettleoftaxamount"});
                    this.getView().setVisible(true, new String[] {"totalcalofamt"});
                    this.getView().setVisible(true, new String[] {"totalnotcalofamt"});
                    this.getView().setVisible(true, new String[] {"totalsettleofamount"});
                    this.getView().setVisible(true, new String[] {"totalcaltaxamt"});
                    this.getView().setVisible(true, new String[] {"totalnotcaltaxamt"});
                    this.getView().setVisible(true, new String[] {"totalsettletaxamount"});
                    this.getView().setVisible(false, new String[] {"sumamountfield_org_pro"});
                    this.getView().setVisible(false, new String[] {"sumnotcaloftaxamt_org_pro"});
                    this.getView().setVisible(false, new String[] {"sumsettleoftaxamt_org_pro"});
                    this.getView().setVisible(false, new String[] {"sumcalofamt"});
                    this.getView().setVisible(false, new String[] {"sumnotcalofamt"});
                    this.getView().setVisible(false, new String[] {"sumsettleofamt"});
                    this.getView().setVisible(false, new String[] {"sumcaltaxamt"});
                    this.getView().setVisible(false, new String[] {"sumnotcaltaxamt"});
                    this.getView().setVisible(false, new String[] {"sumsettletaxamt"});
                }
                this.getView().setVisible(true, new String[] {"totalplanpayoftaxamt"});
                this.getView().setVisible(true, new String[] {"totalrealpayoftaxamt"});
                this.getView().setVisible(true, new String[] {"totalplanpayofamt"});
                this.getView().setVisible(true, new String[] {"totalrealpayofamt"});
                this.getView().setVisible(true, new String[] {"totalplanpaytaxamt"});
                this.getView().setVisible(true, new String[] {"totalrealpaytaxamt"});
                this.getView().updateView("flexpanelap2");
                this.getView().updateView("flexpanelap21");
                this.getView().updateView("flexpanelap22");
            }
        }else{
            // The flag is flipped back between beginInit and endInit, so the revert is not handled
            // as a fresh user edit that would ask for confirmation again; updateView then pushes
            // the restored value to the checkbox.
            this.getModel().beginInit();
            Boolean ismulticontract = (Boolean) this.getModel().getValue("ismulticontract");
            if (ismulticontract){
                this.getModel().setValue("ismulticontract",false);
            }else{
                this.getModel().setValue("ismulticontract",true);
            }
            this.getModel().endInit();
            this.getView().updateView("ismulticontract");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Once data is bound, for example when a saved bill is opened, the field visibility is set
        // from the loaded contract and mode.
        super.afterBindData(e);
        DynamicObject contract = this.getModel().getDataEntity().getDynamicObject("contract");
        changeShowAndHide(contract);
    }

    /**
     * 更新“价款明细”的行
     */
    private void updateItemDetailEntry(){

        // Each rebuild starts from an empty detail grid. The payment items the old details fed are
        // not touched here; for a period change the caller reversed them beforehand.
        this.getModel().deleteEntryData("payitemdetailentry");

        IDataModel model = this.getModel();
        DynamicObject parentObject = model.getDataEntity();
        // Contract and period must be non-null; their primary keys go straight into the filters
        // below, and begindate and enddate bound the performance-record query.
        String payDirection = parentObject.getString("paydirection");
        DynamicObject period = parentObject.getDynamicObject("period");
        Date beginDate = parentObject.getDate("begindate");
        Date endDate = parentObject.getDate("enddate");

        DynamicObject contract = parentObject.getDynamicObject("contract");
        // Every filter in one array must hold. Claims are matched by period; performance records
        // are matched by bizdate between begindate and enddate, both bounds inclusive.
        QFilter  contractFilter= new QFilter("contract", "=", contract.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter periodFilter = new QFilter("period", "=", period.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", payDirection);
        QFilter isNeedSettleFilter = new QFilter("isneedsettle", "=", "1");
        QFilter isNotSettleFilter = new QFilter("issettle", "=", "0");
        QFilter largeEqBeginDateFilter = new QFilter("bizdate", ">=", beginDate);
        QFilter lessEqEndDateFilter = new QFilter("bizdate", "<=", endDate);

        // The claim filter also requires the claim to need settling and not yet be settled. The performance filter
        // leaves these flags out, because they live on the entry rows.
        QFilter[] claimQfilters = {contractFilter, billStatusFilter, periodFilter, payDirectionFilter, isNeedSettleFilter, isNotSettleFilter};
        // Performance records use the business-date range in place of the period.
        QFilter[] performRecordQfilters = {contractFilter, billStatusFilter, largeEqBeginDateFilter, lessEqEndDateFilter, payDirectionFilter};

        //认领单
        DynamicObject[] claimArr = this.getClaimArr(payDirection, claimQfilters);
        //履约记录
        DynamicObject[] performRecordArr = this.getPerformRecordArr(payDirection, performRecordQfilters);
        // 关联明细付款项目序号集合
        List<Integer> relateDetailPayItemsSeq = new ArrayList<>(10);

        // getDataEntity(true) gives the entity together with its entry rows, so the collections
        // below are the rows the grids show, and adding to them changes the model directly.
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCollection = data.getDynamicObjectCollection("payitemdetailentry");
        DynamicObjectCollection itemEntry = data.getDynamicObjectCollection("itementry");
        // Claims are added before performance records, and both share relateDetailPayItemsSeq,
        // which starts empty here. The first detail for a given pay item and budget item therefore
        // appends a new payment item, and later ones with the same pair add into it. Example: two
        // claims for pay item P with no budget item, 100 and 50, give one new payment item of 150.
        entryCollection = this.setClaimArrDataToEntry(itemEntry, entryCollection, claimArr, relateDetailPayItemsSeq);
        entryCollection = this.setPerformRecordArrToEntry(itemEntry, entryCollection, performRecordArr, relateDetailPayItemsSeq);

        /*对表格进行重新排序，首先按照付款项目排序，然后是单据类型，
          最后是审核日期排序*/
        entryCollection.sort((o1,o2)->{
            DynamicObject detailPayItem1 = o1.getDynamicObject("detailpayitem");
            DynamicObject detailPayItem2 = o2.getDynamicObject("detailpayitem");

            String referBillType1 = o1.getString("referbilltype");
            String referBillType2 = o2.getString("referbilltype");

            Date detailAuditDate1 = o1.getDate("detailauditdate");
            Date detailAuditDate2 = o2.getDate("detailauditdate");

            // If either row has no pay item, the pair counts as equal.
            if (detailPayItem1 == null || detailPayItem2 == null) {
                return 0;
            }

            // Same pay item: rows of the same reference type are ordered by audit date ascending,
            // otherwise by reference type string ascending.
            if (detailPayItem1.getPkValue().equals(detailPayItem2.getPkValue())) {
                if (StringUtils.equals(referBillType1,referBillType2)){
                    return detailAuditDate1.compareTo(detailAuditDate2);
                }
                return  referBillType1.compareTo(referBillType2);
            } else {
                // Different pay items: the negated comparison orders them by pay item number
                // descending, so number 002 sorts before 001.
                return -detailPayItem1.getString("number").compareTo(detailPayItem2.getString("number"));
            }
        });

        // Both grids are refreshed, since payment items may have gained rows or amounts while the
        // details were rebuilt.
        this.getView().updateView("itementry");
        this.getView().updateView("payitemdetailentry");
    }

    /**
     * 给价款详情设置履约记录数据
     * @param itemEntry 终止结算单付款项目exdo集合
     * @param entryCollection 价款明细Exdo集合
     * @param performRecordArr 履约记录Exdo数组
     * @param relateDetailPayItemsSeq 关联明细付款项目序号集合
     * @return 价款明细Exdo集合
     */
    private DynamicObjectCollection setPerformRecordArrToEntry(
            DynamicObjectCollection itemEntry, DynamicObjectCollection entryCollection,
            DynamicObject[] performRecordArr, List<Integer> relateDetailPayItemsSeq) {
        // With no records the collection is returned unchanged.
        if (performRecordArr == null || performRecordArr.length == 0){
            return entryCollection;
        }
        DynamicObjectType entryType = entryCollection.getDynamicObjectType();
        for (DynamicObject performRecord : performRecordArr) {
            DynamicObjectCollection performRecordEntryCol = performRecord.getDynamicObjectCollection("entryentity");
            // One performance record can yield several details, one per entry row. A row is kept
            // only if it needs settling and is not yet settled; these flags sit on the entry rows,
            // so they are checked here rather than in the query.
            for (DynamicObject performRecordEntry : performRecordEntryCol){
                boolean isSettle = performRecordEntry.getBoolean("issettle");
                boolean isNeedSettle = performRecordEntry.getBoolean("isneedsettle");
                if (isNeedSettle && !isSettle){
                    // The row is added to the grid before checkAndGeneratePayItem, which then
                    // writes its itemid.
                    DynamicObject entryObj = this.newEntry(performRecord, performRecordEntry, entryType);
                    entryCollection.add(entryObj);
                    this.checkAndGeneratePayItem(entryObj, relateDetailPayItemsSeq, itemEntry);
                }
            }
        }
        return entryCollection;
    }

    /**
     * 根据履约记录分录创建价款明细行
     */
    private DynamicObject newEntry(DynamicObject performRecord, DynamicObject performRecordEntry,
            DynamicObjectType entryType) {
        // Maps a performance entry to a detail row: record becomes the item text, and amount, tax
        // and notaxamount fill the taxed, tax and untaxed amounts. The header supplies bill
        // number, audit date and id, and referentryid keeps the entry key so the exact line can be
        // traced. The row is not added to any collection here.
        Boolean isMultiContract = (Boolean) this.getModel().getValue("ismulticontract");
    	DynamicObject entryObj = new DynamicObject(entryType);
        entryObj.set("detailitem", performRecordEntry.getString("record"));
        entryObj.set("detailpayitem",
                performRecordEntry.getDynamicObject("contpayitem"));
        entryObj.set("detailoftaxamt",
                performRecordEntry.getBigDecimal("amount"));
        entryObj.set("detailtaxamt",
                performRecordEntry.getBigDecimal("tax"));
        entryObj.set("detailamt",
                performRecordEntry.getBigDecimal("notaxamount"));
        entryObj.set("referbillnumber", performRecord.getString("billno"));
        entryObj.set("referbilltype", ReferBillTypeEnum.PERFORM.getValue());
        entryObj.set("detailauditdate", performRecord.getDate("auditdate"));
        entryObj.set("referbillid", performRecord.getPkValue());
        entryObj.set("referentryid", performRecordEntry.getPkValue());
    	//非多合同才会赋预算项目
    	if (!isMultiContract) {
    		entryObj.set("detailbudgetitem",
                    performRecordEntry.getDynamicObject("budgetitem"));
		}
    	return entryObj;
    }

    /**
     * 给“价款明细”表格赋上认领单数据
     * @param entryCollection 价款明细Exdo集合
     * @param claimArr 认领单Exdo数组
     * @param relateDetailPayItemsSeq 关联明细付款项目序号集合
     * @return 价款明细Exdo集合
     */
    private DynamicObjectCollection setClaimArrDataToEntry(DynamicObjectCollection itemEntry, DynamicObjectCollection entryCollection,
                                                           DynamicObject[] claimArr, List<Integer> relateDetailPayItemsSeq) {
        // Each claim yields exactly one detail row. Claims fill no referentryid, only the bill id.
        if (claimArr == null || claimArr.length == 0) {
            return entryCollection;
        }
        Boolean isMultiContract = (Boolean) this.getModel().getValue("ismulticontract");
        DynamicObjectType entryType = entryCollection.getDynamicObjectType();
        for (DynamicObject claim : claimArr) {
            DynamicObject entryObj = new DynamicObject(entryType);
            // The claim's billname becomes the item text, and claimoftaxamount, taxamount and
            // claimamount fill the taxed, tax and untaxed amounts.
            entryObj.set("detailitem", claim.getString("billname"));
            entryObj.set("detailpayitem",
                    claim.getDynamicObject("contpayitem"));
            entryObj.set("detailoftaxamt",
                    claim.getBigDecimal("claimoftaxamount"));
            entryObj.set("detailtaxamt",
                    claim.getBigDecimal("taxamount"));
            entryObj.set("detailamt",
                    claim.getBigDecimal("claimamount"));
            entryObj.set("detailauditdate", claim.getDate("auditdate"));
            entryObj.set("referbillnumber", claim.getString("billno"));
            entryObj.set("referbilltype", ReferBillTypeEnum.CLAIM.getValue());
            entryObj.set("referbillid", claim.getPkValue());
            //非多合同才会赋预算项目
        	if (!isMultiContract) {
        		entryObj.set("detailbudgetitem",
                        claim.getDynamicObject("budgetitem"));
    		}
            entryCollection.add(entryObj);
            this.checkAndGeneratePayItem(entryObj, relateDetailPayItemsSeq, itemEntry);
        }
        return entryCollection;
    }

    /**
     * 查询认领单
     * @param payDirection 收/付款方向
     * @param qFilters 查询过滤器数组
     * @return Exdo数组
     */
    private DynamicObject[] getClaimArr(String payDirection, QFilter[] qFilters){
        // Pay direction IN loads incoming claim bills; any other value, including null, loads
        // outgoing ones. The same filter array is applied in both cases.
        if (StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection)){
            return BusinessDataServiceHelper.load(
                    //entityNumber
                    "pmct_inclaimbill",
                    //property
                    "billno,billname,contract,period,contpayitem,claimoftaxamount,taxamount,taxrate,claimamount," +
                    "creator,createtime,auditor,auditdate,isneedsettle,issettle,budgetitem",
                    //qFilter
                    qFilters);
        }else{
            return BusinessDataServiceHelper.load("pmct_outclaimbill",
                    "billno,billname,contract,period,contpayitem,claimoftaxamount,taxamount,taxrate,claimamount," +
                    "creator,createtime,auditor,auditdate,budgetitem",qFilters);
        }

    }

    /**
     * 获取履约记录
     * @param payDirection 收/付款方向
     * @param qFilters 查询过滤器数组
     * @return Exdo数组
     */
    private DynamicObject[] getPerformRecordArr(String payDirection, QFilter[] qFilters){
        // Same direction split as getClaimArr. The entryentity fields are listed so each record
        // comes back with the entry rows and settle flags that setPerformRecordArrToEntry reads.
        if (StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection)){
            DynamicObject[] inPerformRecordArr = BusinessDataServiceHelper.load(
                    //entityNumber
                    "pmct_inperformrecords",
                    //property
                    "billno,name,contract,entryentity,entryentity.record,entryentity.tax," +
                    "entryentity.amount,entryentity.notaxamount,entryentity.contpayitem," +
                    "creator,createtime,auditor,auditdate,entryentity.isneedsettle,entryentity.issettle,entryentity.budgetitem",
                    //qFilters
                    qFilters);
            return inPerformRecordArr;
        }else{
            DynamicObject[] outPerformRecordArr = BusinessDataServiceHelper.load("pmct_outperformrecords",
                    "billno,name,contract,entryentity,entryentity.record,entryentity.tax,"
                    + "entryentity.amount,entryentity.notaxamount,entryentity.contpayitem,"
                    + "creator,createtime,auditor,auditdate,entryentity.isneedsettle,entryentity.issettle,entryentity.budgetitem", qFilters);
            return outPerformRecordArr;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate to read its key.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("adddetailentry",operateKey)){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject contract = dataEntity.getDynamicObject("contract");
            DynamicObject period = dataEntity.getDynamicObject("period");
            Date beginDate = dataEntity.getDate("begindate");
            Date endDate = dataEntity.getDate("enddate");

            // Checks run in the order contract, period, begin date, end date. The first missing
            // value shows a tip and cancels the operation, so the selector opens only when all
            // four are set.
            if (contract == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择合同。","ContractSettleDetailEditPlugin_4",
                        "pmgt-pmct-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            if (period == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择计量期间。","ContractSettleDetailEditPlugin_5",
                        "pmgt-pmct-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }

            if(beginDate==null){
                this.getView().showTipNotification(ResManager.loadKDString("请输入开始日期。","ContractSettleDetailEditPlugin_6",
                        "pmgt-pmct-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }

            if(endDate==null){
                this.getView().showTipNotification(ResManager.loadKDString("请输入结束日期。","ContractSettleDetailEditPlugin_3",
                        "pmgt-pmct-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }

            /* 所有条件满足才能打开明细选择对话框 */
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmct_itemdetail_f7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            // The selector's close is routed to closedCallBack under action id "adddetail", where
            // the chosen rows arrive as return data.
            showParameter.setCloseCallBack(new CloseCallBack(this, "adddetail"));
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            // The bill's currency key is passed to the selector only when a currency is set.
            if(currency!=null) {
            	showParameter.setCustomParam("currency", currency.getPkValue());
            }
            this.getView().showForm(showParameter);

        }else if (StringUtils.equals("deleteitemdetail", operateKey)) {
            // 删除“价款明细”中的项可能会导致“价款详情”中对应的付款项目进行扣减。此处要更新UI上的值
            EntryGrid payItemDetailEntryGrid = this.getControl("payitemdetailentry");
            // This runs before the operation deletes the selected rows, so the indexes still point
            // at the rows being removed and their amounts can be taken out of the payment items.
            int[] selectRows = payItemDetailEntryGrid.getSelectRows();
            this.updateItemEntry(selectRows);

            // 重新计算“是否需重算”
            DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
            // Every payment row is checked, since any of them may have lost amounts or neighbours.
            for (int index = 0; index < itemEntry.size(); index++) {
                // 检查并修改重算颜色
                ContractSettleHelper.checkNeedReComputeItem(index, this.getView());
            }
            //重新计算所有金额
            SettleUpdateAmtUtils.calAllTypeAmount(this.getModel());
        }
    }

    /**
     * 根据所选明细删除相应的付款信息
     * @param selectRows 所选明细行号
     */
    private void updateItemEntry(int[] selectRows) {
        // 删除“价款明细”中的项可能会导致“价款详情”中对应的付款项目进行扣减。此处要更新UI上的值
        DynamicObject data = this.getModel().getDataEntity(true);
        // Works on the live collections. Payment rows are removed through the iterator, so the
        // walk over itemEntry keeps going after a removal.
        DynamicObjectCollection itemEntry = data.getDynamicObjectCollection("itementry");
        DynamicObjectCollection detailEntry = data.getDynamicObjectCollection("payitemdetailentry");

        // Holds indexes of selected rows already handled in this call, so they no longer count as
        // links. Example: rows 0 and 1 both point at payment item X and nothing else does; row 0
        // sees 2 links and subtracts its amounts, then row 1 sees 1 link and removes X.
        List<Integer> alreadyDeleteDetailIndexList = new ArrayList<>(10);
        for (int rowIndex : selectRows) {
            DynamicObject payItemDetailEntryObj = this.getModel().getEntryRowEntity("payitemdetailentry", rowIndex);
            // “价款详情”关联id
            Long itemId = payItemDetailEntryObj.getLong("itemid");
            if (itemId == null) {
                continue;
            }
            // UI上当前记录中对应的付款项目
            Iterator<DynamicObject> it = itemEntry.iterator();
            while (it.hasNext()){
                DynamicObject payItem = it.next();
                if (payItem.getPkValue().equals(itemId)) {
                    // 需要判断相同的付款项目关联的价款详情是否有多条
                    // 检测是否需要删除，发现当前行关联的付款项目只有1条，直接删除当前记录
                    int relateCount = 0;
                    for (int detailIndex = 0; detailIndex < detailEntry.size(); detailIndex++) {
                        if (alreadyDeleteDetailIndexList.contains(detailIndex)) {
                            continue;
                        }
                        if (payItem.getPkValue().equals(detailEntry.get(detailIndex).getLong("itemid"))) {
                            relateCount++;
                        }
                    }
                    // A payment item whose only remaining link is this row is removed outright
                    // rather than reduced.
                    if (relateCount <= 1) {
                        it.remove();
                        continue;
                    }

                    BigDecimal ofTaxAmount = payItem.getBigDecimal("oftaxamount");
                    BigDecimal amount = payItem.getBigDecimal("amount");
                    BigDecimal taxAmt = payItem.getBigDecimal("taxamt");

                    BigDecimal detailOfTaxAmount = payItemDetailEntryObj.getBigDecimal("detailoftaxamt");
                    BigDecimal detailAmt = payItemDetailEntryObj.getBigDecimal("detailamt");
                    BigDecimal detailTaxAmt = payItemDetailEntryObj.getBigDecimal("detailtaxamt");

                    // Otherwise the row's amounts are subtracted and the rate recomputed as tax ×
                    // 100 / untaxed amount, to 2 decimals half-up, or 0 when the untaxed amount is
                    // 0. Example: 1000 and 130 minus a 400/52 row leave 600 and 78, rate 13.00.
                    amount = amount.subtract(detailAmt);
                    taxAmt = taxAmt.subtract(detailTaxAmt);

                    payItem.set("oftaxamount", ofTaxAmount.subtract(detailOfTaxAmount));
                    payItem.set("amount", amount);
                    payItem.set("taxamt", taxAmt);
                    BigDecimal rate = amount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                            taxAmt.multiply(new BigDecimal(100)).divide(amount, 2, BigDecimal.ROUND_HALF_UP);
                    payItem.set("rate", rate);
                }
            }
            // The index is recorded even when no payment item matched it.
            alreadyDeleteDetailIndexList.add(rowIndex);
        }
        this.getView().updateView("itementry");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After deleteitemdetail finishes, the rows are gone, so the editability of the party
        // columns is set from the final state; other operations pass through unchanged.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey =afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("deleteitemdetail", operateKey)) {
            // 修改“我方”、“第三方”列的可编辑性
            ContractSettleHelper.setEnableItementry(this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("adddetail",actionId)){
            Object returnData = closedCallBackEvent.getReturnData();

            if (returnData !=null){
                DynamicObjectCollection selectRows = (DynamicObjectCollection) returnData;
                // A null or empty selection leaves the bill untouched.
                if (selectRows.size()>0){
                    // 关联明细付款项目序号集合
                    List<Integer> relateDetailPayItemsSeq = new ArrayList<>(10);

                    DynamicObject data = this.getModel().getDataEntity(true);
                    DynamicObjectCollection itemEntry = data.getDynamicObjectCollection("itementry");
                    DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("payitemdetailentry");
                    // Seeds the index list with every payment row already referenced by a current
                    // detail, so picked details with the same pay item and budget item add into
                    // those rows instead of appending new ones. An index is added once per linking
                    // detail, so it can appear more than once; checkAndGeneratePayItem stops at
                    // the first match.
                    for (DynamicObject detail : detailEntry) {
                        Long itemId = detail.getLong("itemid");
                        for (int index = 0; index < itemEntry.size(); index++) {
                            if (itemEntry.get(index).getPkValue().equals(itemId)) {
                                relateDetailPayItemsSeq.add(index);
                            }
                        }
                    }

                    // payItemDetailCol is the same detail grid as detailEntry above; picked rows
                    // are appended after the existing ones.
                    DynamicObjectCollection payItemDetailCol = this.getModel().getEntryEntity("payitemdetailentry");
                    DynamicObjectType payItemDetailType = payItemDetailCol.getDynamicObjectType();
                    Boolean isMultiContract = (Boolean) this.getModel().getValue("ismulticontract");
                    for (DynamicObject dynamicObject : selectRows) {
                        DynamicObject payItemDetail = new DynamicObject(payItemDetailType);
                        payItemDetail.set("detailitem",
                                dynamicObject.getString("detailitem"));
                        payItemDetail.set("detailpayitem",
                                dynamicObject.getDynamicObject("detailpayitem"));
                        payItemDetail.set("detailoftaxamt",
                                dynamicObject.getBigDecimal("detailoftaxamt"));
                        payItemDetail.set("detailtaxamt",
                                dynamicObject.getBigDecimal("detailtaxamt"));
                        payItemDetail.set("detailamt",
                                dynamicObject.getBigDecimal("detailamt"));
                        // The selector returns the bill number under billnumber; it is stored here
                        // as referbillnumber, which hyperLinkClick uses.
                        payItemDetail.set("referbillnumber",
                                dynamicObject.getString("billnumber"));
                        payItemDetail.set("referbillid",
                                dynamicObject.get("referbillid"));
                        payItemDetail.set("referbilltype",
                                dynamicObject.get("referbilltype"));
                        payItemDetail.set("referentryid",
                                dynamicObject.get("referentryid"));
                        //多合同 预算项目为空
                        if(!isMultiContract) {
                        	payItemDetail.set("detailbudgetitem",
                        			dynamicObject.get("detailbudgetitem"));
                        }
                        payItemDetailCol.add(payItemDetail);
                        // Each row is linked right after it is added, so a later row in the same
                        // selection can merge into a payment item created for an earlier one.
                        this.checkAndGeneratePayItem(payItemDetail, relateDetailPayItemsSeq, itemEntry);
                    }
                    //更新页面金额
                    SettleUpdateAmtUtils.calAllTypeAmount(this.getModel());
                    // 修改我方、第三方的付款信息的可编辑性
                    ContractSettleHelper.setEnableItementry(this.getView());
                    this.getView().updateView("itementry");
                    this.getView().updateView("payitemdetailentry");
                }
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the detail grid is wired, so hyperLinkClick fires just for its cells.
        EntryGrid payItemDetailEntry = this.getControl("payitemdetailentry");
        payItemDetailEntry.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
        String fieldName = paramHyperLinkClickEvent.getFieldName();
        int rowIndex = paramHyperLinkClickEvent.getRowIndex();
        //收/付款方向
        String paydirection = this.getModel().getDataEntity().getString("paydirection");
        // Only the reference number column opens anything. The form is chosen by the row's
        // reference type (claim or performance) and the bill's pay direction, IN choosing the
        // incoming form; other reference types do nothing.
        if (StringUtils.equals(fieldName, "referbillnumber")) {
            DynamicObject detailEntry = this.getModel().getEntryRowEntity("payitemdetailentry", rowIndex);
            String referBillType = detailEntry.getString("referbilltype");
            Long referBillId = detailEntry.getLong("referbillid");

            if (StringUtils.equals(referBillType, ReferBillTypeEnum.CLAIM.getValue())) {
                if (StringUtils.equals(PayDirectionEnum.IN.getValue(), paydirection)) {
                    this.showBillDetailForm(referBillId, "pmct_inclaimbill");
                } else {
                    this.showBillDetailForm(referBillId, "pmct_outclaimbill");
                }

            } else if (StringUtils.equals(referBillType, ReferBillTypeEnum.PERFORM.getValue())) {
                if (StringUtils.equals(PayDirectionEnum.IN.getValue(), paydirection)) {
                    this.showBillDetailForm(referBillId, "pmct_inperformrecords");
                } else {
                    this.showBillDetailForm(referBillId, "pmct_outperformrecords");
                }
            }
        }
    }


    /**
     * 选择合同为空时候清空所有金额
     */
    private void clearAllAmtWhenDelContract(){
        // Sets header amounts to zero through the model, in six groups: taxed, untaxed and tax
        // amounts, each in plain and std-prefixed fields.
        IDataModel model = this.getModel();
        model.setValue("caloftaxamt", BigDecimal.ZERO);
        model.setValue("notcaloftaxamt", BigDecimal.ZERO);
        model.setValue("settleoftaxamount", BigDecimal.ZERO);
        model.setValue("totalcaloftaxamt", BigDecimal.ZERO);
        model.setValue("totalnotcaloftaxamt", BigDecimal.ZERO);
        model.setValue("totalsettleoftaxamount", BigDecimal.ZERO);
        model.setValue("totalplanpayoftaxamt", BigDecimal.ZERO);
        model.setValue("totalrealpayoftaxamt", BigDecimal.ZERO);
        model.setValue("sumamountfield_org_pro", BigDecimal.ZERO);
        model.setValue("sumnotcaloftaxamt_org_pro", BigDecimal.ZERO);
        model.setValue("sumsettleoftaxamt_org_pro", BigDecimal.ZERO);
        
        model.setValue("stdcaloftaxamt", BigDecimal.ZERO);
        model.setValue("stdnotcaloftaxamt", BigDecimal.ZERO);
        model.setValue("stdsettleoftaxamount", BigDecimal.ZERO);
        model.setValue("stdtotalcaloftaxamt", BigDecimal.ZERO);
        model.setValue("stdtotalnotcaloftaxamt", BigDecimal.ZERO);
        model.setValue("stdtotalsettleoftaxamount", BigDecimal.ZERO);
        model.setValue("stdtotalplanpayoftaxamt", BigDecimal.ZERO);
        model.setValue("stdtotalrealpayoftaxamt", BigDecimal.ZERO);
        model.setValue("stdsumamtfield_org_pro", BigDecimal.ZERO);
        model.setValue("stdsumnotcalamt_org_pro", BigDecimal.ZERO);
        model.setValue("stdsumsettleamt_org_pro", BigDecimal.ZERO);
        
        model.setValue("calofamt", BigDecimal.ZERO);
        model.setValue("notcalofamt", BigDecimal.ZERO);
        model.setValue("settleamount", BigDecimal.ZERO);
        model.setValue("totalcalofamt", BigDecimal.ZERO);
        model.setValue("totalnotcalofamt", BigDecimal.ZERO);
        model.setValue("totalsettleofamount", BigDecimal.ZERO);
        model.setValue("totalplanpayofamt", BigDecimal.ZERO);
        model.setValue("totalrealpayofamt", BigDecimal.ZERO);
        model.setValue("sumcalofamt", BigDecimal.ZERO);
        model.setValue("sumnotcalofamt", BigDecimal.ZERO);
        model.setValue("sumsettleofamt", BigDecimal.ZERO);
        
        model.setValue("stdcalofamt", BigDecimal.ZERO);
        model.setValue("stdnotcalofamt", BigDecimal.ZERO);
        model.setValue("stdsettleamount", BigDecimal.ZERO);
        model.setValue("stdtotalcalofamt", BigDecimal.ZERO);
        model.setValue("stdtotalnotcalofamt", BigDecimal.ZERO);
        model.setValue("stdtotalsettleofamount", BigDecimal.ZERO);
        model.setValue("stdtotalplanpayofamt", BigDecimal.ZERO);
        model.setValue("stdtotalrealpayofamt", BigDecimal.ZERO);
        model.setValue("stdsumcalofamt", BigDecimal.ZERO);
        model.setValue("stdsumnotcalofamt", BigDecimal.ZERO);
        model.setValue("stdsumsettleofamt", BigDecimal.ZERO);
        
        model.setValue("caltaxamt", BigDecimal.ZERO);
        model.setValue("notcaltaxamt", BigDecimal.ZERO);
        model.setValue("taxamount", BigDecimal.ZERO);
        model.setValue("totalcaltaxamt", BigDecimal.ZERO);
        model.setValue("totalnotcaltaxamt", BigDecimal.ZERO);
        model.setValue("totalsettletaxamount", BigDecimal.ZERO);
        model.setValue("totalplanpaytaxamt", BigDecimal.ZERO);
        model.setValue("totalrealpaytaxamt", BigDecimal.ZERO);
        model.setValue("sumcaltaxamt", BigDecimal.ZERO);
        model.setValue("sumnotcaltaxamt", BigDecimal.ZERO);
        model.setValue("sumsettletaxamt", BigDecimal.ZERO);
        
        model.setValue("stdcaltaxamt", BigDecimal.ZERO);
        model.setValue("stdnotcaltaxamt", BigDecimal.ZERO);
        model.setValue("stdtaxamount", BigDecimal.ZERO);
        model.setValue("stdtotalcaltaxamt", BigDecimal.ZERO);
        model.setValue("stdtotalnotcaltaxamt", BigDecimal.ZERO);
        model.setValue("stdtotalsettletaxamount", BigDecimal.ZERO);
        model.setValue("stdtotalplanpaytaxamt", BigDecimal.ZERO);
        model.setValue("stdtotalrealpaytaxamt", BigDecimal.ZERO);
        model.setValue("stdsumcaltaxamt", BigDecimal.ZERO);
        model.setValue("stdsumnotcaltaxamt", BigDecimal.ZERO);
        model.setValue("stdsumsettletaxamt", BigDecimal.ZERO);
        // Fields prefixed sup are zeroed only when the pay direction is "out".
        if ("out".equals(model.getValue("paydirection"))){
            model.setValue("suptotalcaloftaxamt", BigDecimal.ZERO);
            model.setValue("suptotalnotcaloftaxamt", BigDecimal.ZERO);
            model.setValue("suptotalsettleoftaxamt", BigDecimal.ZERO);
            model.setValue("suptotalplanpayoftaxamt", BigDecimal.ZERO);
            model.setValue("suptotalrealpayoftaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalcaloftaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalnotcaloftaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalsettleoftaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptplanpayoftaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptrealpayoftaxamt", BigDecimal.ZERO);
            
            model.setValue("suptotalcalofamt", BigDecimal.ZERO);
            model.setValue("suptotalnotcalofamt", BigDecimal.ZERO);
            model.setValue("suptotalsettleofamt", BigDecimal.ZERO);
            model.setValue("suptotalplanpayofamt", BigDecimal.ZERO);
            model.setValue("suptotalrealpayofamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalcalofamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalnotcalofamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalsettleofamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalplanpayofamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalrealpayofamt", BigDecimal.ZERO);
            
            model.setValue("suptotalcaltaxamt", BigDecimal.ZERO);
            model.setValue("suptotalnotcaltaxamt", BigDecimal.ZERO);
            model.setValue("suptotalsettletaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptplanpaytaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptrealpaytaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalcaltaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalnotcaltaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptotalsettletaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptplanpaytaxamt", BigDecimal.ZERO);
            model.setValue("stdsuptrealpaytaxamt", BigDecimal.ZERO);
        }
        // conttotaloftaxamount is zeroed in every case.
        model.setValue("conttotaloftaxamount",BigDecimal.ZERO);
    }

    /**
     * 跳转到详情页面
     * @param pkId 单据id
     * @param billFormId 单据表单标识
     */
    private void showBillDetailForm(Long pkId, String billFormId){
        // The show parameter is built from a map holding formId and the key as a string; the bill
        // opens in a new main tab, not as a modal.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", billFormId);
        paramMap.put("pkId", String.valueOf(pkId));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }


    /**
     * 检查付款信息是否需要针对明细项更新数据
     * @param payItemDetail 终止结算单价款详情关联信息
     * @param relateDetailPayItemsSeq 关联明细付款项目序号集合
     * @param itemEntry 付款信息集合
     */
    private void checkAndGeneratePayItem(DynamicObject payItemDetail, List<Integer> relateDetailPayItemsSeq, DynamicObjectCollection itemEntry) {
        // The ORM instance is used only to generate an id when a new payment row is needed.
        ORM orm = ORM.create();
        // The detail must have a pay item; its key is compared with each candidate's payitem.
        Object detailPayItemId = payItemDetail.getDynamicObject("detailpayitem").getPkValue();
        DynamicObject detailBudget = payItemDetail.getDynamicObject("detailbudgetitem");
        //标记是否找到对应的付款信息，如果找到就更改已经存在的付款信息，如果找不到就新增付款信息
        boolean findPayItem = false;
        // Only payment rows whose indexes are in relateDetailPayItemsSeq are candidates; a row not
        // listed is never matched, even with the same pay item.
        for (Integer seq : relateDetailPayItemsSeq) {
            DynamicObject payItem = itemEntry.get(seq);
            BigDecimal ofTaxAmount = payItem.getBigDecimal("oftaxamount");
            BigDecimal amount = payItem.getBigDecimal("amount");
            BigDecimal taxAmt = payItem.getBigDecimal("taxamt");

            BigDecimal detailOfTaxAmt = payItemDetail.getBigDecimal("detailoftaxamt");
            BigDecimal detailAmt = payItemDetail.getBigDecimal("detailamt");
            BigDecimal detailTaxAmt = payItemDetail.getBigDecimal("detailtaxamt");

            DynamicObject payItemBudget = payItem.getDynamicObject("paybudgetitem");

            // A candidate matches when its pay item equals the detail's and the budget items are
            // equal by key or both empty; one set and one empty does not match. On a match the
            // detail's three amounts are added, the rate recomputed and the loop stops.
            if (payItem.getDynamicObject("payitem").getPkValue().equals(detailPayItemId)) {
                if (detailBudget!=null && payItemBudget!=null && detailBudget.getPkValue().equals(payItemBudget.getPkValue())) {
                    payItemDetail.set("itemid",payItem.getPkValue());
                    
                    ofTaxAmount = ofTaxAmount.add(detailOfTaxAmt);
                    amount = amount.add(detailAmt);
                    taxAmt = taxAmt.add(detailTaxAmt);

                    payItem.set("oftaxamount", ofTaxAmount);
                    payItem.set("amount", amount);
                    payItem.set("taxamt", taxAmt);
                    // Example: untaxed 1000 and tax 130 give 130 × 100 / 1000 = 13.00; untaxed 0
                    // gives 0, which keeps the division from running on zero.
                    BigDecimal rate = amount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                            taxAmt.multiply(new BigDecimal(100)).divide(amount, 2, BigDecimal.ROUND_HALF_UP);
                    payItem.set("rate", rate);
                    findPayItem = true;
                    break;
                }else if(detailBudget==null && payItemBudget==null){
                	payItemDetail.set("itemid",payItem.getPkValue());
                    
                    ofTaxAmount = ofTaxAmount.add(detailOfTaxAmt);
                    amount = amount.add(detailAmt);
                    taxAmt = taxAmt.add(detailTaxAmt);

                    payItem.set("oftaxamount", ofTaxAmount);
                    payItem.set("amount", amount);
                    payItem.set("taxamt", taxAmt);
                    BigDecimal rate = amount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                            taxAmt.multiply(new BigDecimal(100)).divide(amount, 2, BigDecimal.ROUND_HALF_UP);
                    payItem.set("rate", rate);
                	findPayItem = true;
                	break;
				}
            }
        }
        // No match: a new payment row gets a fresh id from ORM and copies the detail's budget item
        // and amounts, with the rate computed the same way.
        if (!findPayItem) {
            // 付款信息项目没有相应的明细项目，需要新增付款信息项
            long newPayItemId = orm.genLongId(itemEntry.getDynamicObjectType());
            DynamicObject newPayItem = new DynamicObject(itemEntry.getDynamicObjectType());
            newPayItem.set("id", newPayItemId);
            newPayItem.set("paybudgetitem", payItemDetail.getDynamicObject("detailbudgetitem"));
            //新增付款信息含税金额
            newPayItem.set("oftaxamount", payItemDetail.getBigDecimal("detailoftaxamt"));
            //新增付款信息不含税金额
            BigDecimal amount = payItemDetail.getBigDecimal("detailamt");
            newPayItem.set("amount", amount);
            //新增付款信息税额
            BigDecimal taxAmt = payItemDetail.getBigDecimal("detailtaxamt");
            newPayItem.set("taxamt", taxAmt);
            // 计算新增付款项目的税率
            BigDecimal rate = amount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                    taxAmt.multiply(new BigDecimal(100)).divide(amount, 2, BigDecimal.ROUND_HALF_UP);
            newPayItem.set("rate", rate);
            // The row is appended at the end, so its index is itemEntry.size() - 1, which is used
            // both for setting payitem and for the cached index.
            itemEntry.add(newPayItem);
            // 付款项目通过模型的setValue方法赋值
            this.getModel().setValue("payitem", payItemDetail.getDynamicObject("detailpayitem"), itemEntry.size() - 1);
            // 后续会更新 “价款详情”列表的显示。更新之前，更新item_id，方便找到对应的付款项目序号
            payItemDetail.set("itemid", newPayItemId);
            // 将新增的付款项目序号缓存
            relateDetailPayItemsSeq.add(itemEntry.size() - 1);
        }

    }
}
