/*
 * Manages the listing rows of a contract addition agreement form. A row either picks an existing
 * contract listing through listid or links to a higher listing through a popup list, and the
 * plugin then fills the row, builds its system code and keeps parent totals and edit locks in
 * step. propertyChanged sends each edited field to its own handler. The superlistingname button
 * opens a listing list, and its close callback "listingcallback" writes the chosen parent and a
 * generated code into the current row. genSysNum builds child codes as the parent code plus a
 * three-digit counter; genSysNumber builds codes for rows with no parent. Before deleteentry,
 * parent rows that still have children block the delete and parent totals are recomputed; after
 * it, the subaddtype locks are refreshed.
 */
package kd.pmgt.pmct.formplugin.addition;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractListHelper;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ContAddAgreeListingPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    // Entity key of contract listings. It is used for existence checks, the popup list, the
    // metadata of the unsaved listings passed to it, and the callback lookup.
    private static String LISTINGFORMID = "pmct_contractlist";
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
    // Page-cache key whose value must be an integer cardentry row index before listname or
    // superlistingname change; otherwise Integer.parseInt in their handlers throws.
    private static final String CUR_MODEL_ROW = "curModelRow";
    // subaddtype codes. "2" marks an added row hung under a parent listing, and "3" a non-detail
    // row that other rows can choose as parent. Rows with "0" or "1" pick an existing listing
    // through listid instead.
    private static final String CHANGETYPE_DETAILLISTING = "2";
    private static final String CHANGETYPE_NOTDETAILLISTING = "3";

    @Override
    public void registerListener(EventObject e) {
        // The superlistingname control is a text field whose button is handled in click, not an
        // F7.
        super.registerListener(e);
        TextEdit superListingEdit = this.getView().getControl("superlistingname");
        superListingEdit.addButtonClickListener(this);
        BasedataEdit listing = this.getControl("listid");
        listing.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased before comparison, so a control key in any case still matches
        // "superlistingname".
        String key = c.getKey().toLowerCase();
        if(key.equals("superlistingname")){
            showListingList();
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name){
        case "listname":
            listNameChanged(newValue, rowIndex);
            break;
        case "superlistingname":
            superListingNameChanged(newValue, rowIndex);
            break;
        case "parentlisting":
            // parentlisting and listid are base-data fields, so their new value is cast to
            // DynamicObject.
            parentChanged((DynamicObject) e.getChangeSet()[0].getNewValue(), rowIndex);
            break;
        case "listid":
            listidChanged((DynamicObject) e.getChangeSet()[0].getNewValue(), oldValue, rowIndex);
            break;
        default:
            break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("listingcallback".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                // The entryentity row that opened the popup is taken to be the grid's current row.
                int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                Object pkValue = returnData.get(0).getPrimaryKeyValue();
                this.getModel().setValue("superlistingid", pkValue, rowIndex);
                boolean isExist = QueryServiceHelper.exists(LISTINGFORMID, pkValue);
                String sysNum = null;
                if(isExist){
                    sysNum = genSysNum(pkValue, isExist);
                    this.getModel().setValue("sysnum", sysNum, rowIndex);
                    // For a saved parent, the base-data field parentlisting points to it directly.
                    this.getModel().setValue("parentlisting", pkValue, rowIndex);
                }else{
                    // A parent that exists only on this form cannot be held in parentlisting. The
                    // link is kept only in superlistingid, and the displayed name is copied from
                    // the row whose newlistingid matches.
                    this.getModel().setValue("parentlisting", null, rowIndex);
                    this.getModel().setValue("superlistingid", pkValue, rowIndex);
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    for(DynamicObject entry : entryEntity){
                        long listingId = entry.getLong("newlistingid");
                        // The returned key is parsed from its string form so it can be compared
                        // with the long newlistingid.
                        if(listingId == Long.parseLong(pkValue.toString())){
                            this.getModel().setValue("superlistingname", entry.getString("listname"), rowIndex);
                        }

                    }
                    sysNum = genSysNum(pkValue, isExist);
                    this.getModel().setValue("sysnum", sysNum, rowIndex);
                }
                // This row may now be a child of a local "3" row, so the lock on that row's change
                // type is recomputed.
                setSubChangeTypeEnable();
            }
        }
    }


    // Returns the next free child code under pkValue. For a saved parent, taken codes are the
    // sysnum of every "2"/"3" row on the form plus the sysnumber of saved listings with that
    // parent in the same list model and contract. For a parent added on this form, the parent code
    // is read from its row, and taken codes are those of rows whose superlistingid equals pkValue.
    // Returns null if no form row has that newlistingid.
    public String genSysNum(Object pkValue, boolean isExist){
        // The counter starts at 0 and is pre-incremented, so the first candidate ends in ".001".
        int count = 0;
        String sysNum = null;
        String subChangeType;
        String entrySysNum;
        if(isExist){
            // 上级清单已保存时，根据其系统码生成
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("entryentity");
            List<String> excludeSysNum = new ArrayList<>();
            // 收集本单附加、非明细清单已占用的系统码
            for(DynamicObject listEntryObj : subEntryEntity){
                subChangeType = listEntryObj.getString("subaddtype");
                if(!StringUtils.equals(subChangeType, CHANGETYPE_DETAILLISTING)
                    && !StringUtils.equals(subChangeType, CHANGETYPE_NOTDETAILLISTING)){
                    // 过滤掉附加情况之外的，不影响这次生成的标识
                    continue;
                }
                entrySysNum = listEntryObj.getString("sysnum");
                excludeSysNum.add(entrySysNum);
            }
            // 查询上级清单已有的子清单
            List<QFilter> qFilters = new ArrayList<QFilter>();
            // The query is limited to the list model of the cardentry row currently in focus.
            int parentRowIndex = getModel().getEntryCurrentRowIndex("cardentry");
            Object listModelId = getModel().getValue("listmodelid", parentRowIndex);
            QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
            qFilters.add(listModelFilter);
            DynamicObject contract = (DynamicObject)getModel().getValue("contract");
            if(contract != null){
                QFilter contractIdFilter = new QFilter("contractid", "=", contract.getString("id"));
                qFilters.add(contractIdFilter);
            }
            QFilter parentFilter = new QFilter("parent", "=", pkValue);
            qFilters.add(parentFilter);
            // Only sysnumber is loaded, because only the codes of existing children are compared.
            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber",
                qFilters.toArray(new QFilter[qFilters.size()]));
            // 取父清单系统码，用于生成子清单系统码
            DynamicObject parentListing =
                BusinessDataServiceHelper.loadSingle(pkValue, "pmct_contractlist");
            String parentSysNum = parentListing.getString("sysnumber");
            // 生成系统码
            sysNum = String.format("%s.%03d", parentSysNum, ++count);
            if (listings.length > 0) {
                for (DynamicObject listing : listings) {
                    String curSysNum = listing.getString("sysnumber");
                    // Each saved child's number is added to the taken numbers, so the candidate
                    // skips all of them whatever the load order. Numbers stay in the form
                    // parent code, dot, three-digit sequence. For example, parent "01" gives
                    // "01.001", then "01.002"; counts over 999 print four digits.
                    excludeSysNum.add(curSysNum);
                }
            }
            // Linear probe: each taken candidate moves to the next counter value. For example,
            // with parent "01" and "01.001" and "01.002" taken, the result is "01.003".
            while(excludeSysNum.contains(sysNum)){
                sysNum = String.format("%s.%03d", parentSysNum, ++count);
            }
        }else{
            // 上级清单为本单新增的清单时，根据分录中的系统码生成
            List<String> excludeSysNum = new ArrayList<>();
            String parentSysNum = null;
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for(DynamicObject entry : entryEntity){
                long listingId = entry.getLong("newlistingid");
                if(listingId == Long.parseLong(pkValue.toString())){
                    parentSysNum = entry.getString("sysnum");
                    // The parent code comes from the unsaved parent row itself. If no row matches,
                    // sysNum stays null and the probe below is skipped.
                    sysNum = String.format("%s.%03d", parentSysNum, ++count);
                }
                // Rows already linked to this parent hold the codes to skip, and the current row
                // may be among them.
                long superListingId = entry.getLong("superlistingid");
                if(superListingId == Long.parseLong(pkValue.toString())){
                    entrySysNum = entry.getString("sysnum");
                    excludeSysNum.add(entrySysNum);
                }
            }
            // With no parent row found, the null check stops the loop, so null is returned and
            // written to sysnum.
            while(sysNum != null && excludeSysNum.contains(sysNum)){
                sysNum = String.format("%s.%03d", parentSysNum, ++count);
            }
        }
        return sysNum;
    }

    // Builds a code for a row that has no parent. Only types "2" and "3" get a code; any other
    // type returns null, which clears sysnum. Saved top-level listings of the same list model and
    // contract, plus the codes already used by this form's "2"/"3" rows, go to
    // ContractListHelper.genSysNumberRule, which picks the code.
    private String genSysNumber(String type) {
        String sysNum = null;
        String subChangeType;
        String entrySysNum;
        if(StringUtils.equals(type, CHANGETYPE_DETAILLISTING)
            || StringUtils.equals(type, CHANGETYPE_NOTDETAILLISTING)){
            // 附加、非明细清单按顶级清单生成系统码
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("entryentity");
            List<String> excludeSysNum = new ArrayList<>();
            // 收集本单附加、非明细清单已占用的系统码
            for(DynamicObject listEntryObj : subEntryEntity){
                subChangeType = listEntryObj.getString("subaddtype");
                if(!StringUtils.equals(subChangeType, CHANGETYPE_DETAILLISTING)
                    && !StringUtils.equals(subChangeType, CHANGETYPE_NOTDETAILLISTING)){
                    // 过滤掉附加情况之外的，不影响这次生成的标识
                    continue;
                }
                entrySysNum = listEntryObj.getString("sysnum");
                excludeSysNum.add(entrySysNum);
            }
            // 查询已有的顶级清单
            List<QFilter> qFilters = new ArrayList<QFilter>();
            int parentRowIndex = getModel().getEntryCurrentRowIndex("cardentry");
            Object listModelId = getModel().getValue("listmodelid", parentRowIndex);
            QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
            qFilters.add(listModelFilter);
            DynamicObject contract = (DynamicObject)getModel().getValue("contract");
            if(contract != null){
                QFilter contractIdFilter = new QFilter("contractid", "=", contract.getString("id"));
                qFilters.add(contractIdFilter);
            }
            // A parent of 0 selects top-level listings only.
            QFilter parentFilter = new QFilter("parent", "=", 0);
            qFilters.add(parentFilter);
            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber",
                qFilters.toArray(new QFilter[qFilters.size()]));
            // 生成系统码
            sysNum = ContractListHelper.genSysNumberRule(listings, excludeSysNum);
        }
        return sysNum;
    }

    // Only the listid F7 gets extra filters; other base-data fields open unchanged.
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if(name.equals("listid")){
            beforeListingSelect(event);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 删除分录前校验：存在下级明细分录的非明细清单不允许删除
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        if(StringUtils.equals("deleteentry", key)){
            // 获取选中行，校验提示
            EntryGrid grid = this.getControl("entryentity");
            int [] selectRows = grid.getSelectRows();
            for(int rowIndex:selectRows){
                String changeType = (String) getModel().getValue("subaddtype",rowIndex);
                if(CHANGETYPE_NOTDETAILLISTING.equals(changeType)){
                    Long listingId = (Long)getModel().getValue("newlistingid",rowIndex);
                    boolean exist = isExistSubEntry(listingId);
                    if(exist){
                        args.setCancel(true);
                        this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("第%s行非明细清单存在下级明细分录数据，不允许删除。", "ContAddAgreeListingPlugin_0", "pmgt-pmct-formplugin", new Object[0]), (rowIndex + 1)));
                        return;
                    }
                }

            }
            // Runs while the selected rows still exist, so they can be left out of the new sums by
            // their indexes.
            updateSuperAmount(selectRows);
        }
     }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(operateKey.equals("deleteentry")){
            setSubChangeTypeEnable();
        }
    }

    // When a "3" row is renamed, the new name is copied into superlistingname of every row in the
    // same card entry whose superlistingid equals that row's newlistingid. The three-argument
    // getValue/setValue address the nested entry under cardentry row parentModelRow.
    private void listNameChanged(Object newValue, int rowIndex) {
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        // 相当于在卡片分录中，且名称列有值修改。
        String subChangeType = (String) getModel().getValue("subaddtype", rowIndex, parentModelRow);
        if(StringUtils.equals(CHANGETYPE_NOTDETAILLISTING, subChangeType)){
            Long listingId = (Long)getModel().getValue("newlistingid", rowIndex, parentModelRow);
            DynamicObject cardEntry = getModel().getEntryRowEntity("cardentry", parentModelRow);
            DynamicObjectCollection subEntrys = (DynamicObjectCollection)cardEntry.get("entryentity");
            int rowCount = subEntrys.getRowCount();
            for(int i=0; i<rowCount; i++){
                // Walks the nested rows by index, using the row count of the card row's own entry
                // collection.
                long superListingId = (long)getModel().getValue("superlistingid", i, parentModelRow);
                if(superListingId == listingId){
                    getModel().setValue("superlistingname", newValue, i, parentModelRow);
                }
            }
        }
    }

    // Handles edits of the linked-listing name. Clearing it unlinks the row and gives it a
    // top-level code. A non-empty value is not kept as free text: it is reset to the parent
    // listing's name, or to the name of the local row whose newlistingid matches superlistingid,
    // or cleared when the row has no link.
    private void superListingNameChanged(Object newValue, int rowIndex) {
        IDataModel model = getModel();
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        // 相当于在卡片分录中，且关联清单名称列有值修改。
        DynamicObject row =
            ((DynamicObject)model.getEntryEntity("cardentry").get(parentModelRow)).getDynamicObjectCollection("entryentity")
                .get(rowIndex);
        if (newValue == null || newValue.toString().isEmpty()) {
            // 关联清单名称置空时，关联清单id置0，父级清单置空，并重新生成系统码
            model.setValue("superlistingid", 0, rowIndex, parentModelRow);
            model.setValue("parentlisting", null, rowIndex, parentModelRow);
            String subChangeType = row.getString("subaddtype");
            // With the link removed, the row no longer has a parent, so the code comes from
            // genSysNumber rather than genSysNum.
            String sysNum = genSysNumber(subChangeType);
            model.setValue("sysnum", sysNum, rowIndex, parentModelRow);
        } else {
            // 关联清单名称不为空，判断父级清单和名称是否相同
            DynamicObject parentListing =
                (DynamicObject)model.getValue("parentlisting", rowIndex, parentModelRow);
            Long superListingId =
                Long.valueOf(model.getValue("superlistingid", rowIndex, parentModelRow).toString());
            if (parentListing != null) {
                String parentListingName =
                    parentListing.getLocaleString("name").getLocaleValue();
                // The name is only written when it differs, which also ends the cycle if the write
                // raises this handler again.
                if (!StringUtils.equals(newValue.toString(), parentListingName)) {
                    model.setValue("superlistingname", parentListingName, rowIndex, parentModelRow);
                }
            } else {
                if (superListingId != null && superListingId != 0) {
                    DynamicObject cardEntry =
                        model.getEntryRowEntity("cardentry", parentModelRow);
                    DynamicObjectCollection entryEntity =
                        (DynamicObjectCollection)cardEntry.get("entryentity");
                    for (DynamicObject entry : entryEntity) {
                        long listingId = entry.getLong("newlistingid");
                        if (superListingId.longValue() == listingId) {
                            // 有值判断是否相等
                            if (!StringUtils.equals(newValue.toString(),
                                entry.getString("listname"))) {
                                model.setValue("superlistingname", entry.getString("listname"),
                                    rowIndex, parentModelRow);
                                // Stops at the first corrected match.
                                break;
                            }
                        }
                    }
                } else {
                    // 没有关联清单时清空名称
                    model.setValue("superlistingname", null, rowIndex, parentModelRow);
                }
            }
        }
    }

    // Keeps superlistingname and superlistingid in step with parentlisting. Clearing the parent
    // gives an empty name and id 0, the same "no link" state used in superListingNameChanged.
    private void parentChanged(DynamicObject parentListing, int rowIndex) {
        if (parentListing != null) {
            this.getModel().setValue("superlistingname",
                parentListing.getLocaleString("name").getLocaleValue(), rowIndex);
            this.getModel().setValue("superlistingid", parentListing.getLong("id"), rowIndex);
        } else {
            this.getModel().setValue("superlistingname", "", rowIndex);
            this.getModel().setValue("superlistingid", 0, rowIndex);
        }
    }

    // Fills a row from the chosen listing. A listing referenced by an unchecked settlement is
    // rejected: the old listing is restored and used instead, or the row is cleared. The listing
    // is then loaded in full, its quantities and amounts are copied, and the untaxed price and
    // amount are derived from the taxed ones.
    private void listidChanged(DynamicObject conlist,Object oldValue,int rowIndex) {
        IDataModel model = getModel();
        // subaddtype is read from the grid's current row before any field is written, so it can be
        // written back once the listing changes.
        int currentIndex =  model.getEntryCurrentRowIndex("entryentity");
        // 记下当前行的变更类型
        String subChangeType = (String) model.getValue("subaddtype", currentIndex);
        if (conlist != null) { //把清单内容更新到分录中
            // 正在结算中的清单不允许变更
            boolean result = validatorListing(conlist.getPkValue().toString());
            if (result){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s，该清单正在结算中，无法进行变更。", "ContAddAgreeListingPlugin_3", "pmgt-pmct-formplugin", new Object[0]),conlist.get("name")));
                if(oldValue != null){
                    // The old listing is put back and the method goes on to fill the row from it,
                    // keeping the row consistent with what listid now shows.
                    model.setValue("listid",((DynamicObject)oldValue).getPkValue(),currentIndex);
                    conlist = (DynamicObject) oldValue;
                }else{
                    model.setValue("listid",null,currentIndex);
                    return;
                }
            }
            // Loaded by primary key so that all the listing fields read below are available.
            conlist = BusinessDataServiceHelper.loadSingle(conlist.getPkValue(), "pmct_contractlist");
            // 币别精度用于计算单价和金额，没有币别时精度取10
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            // 重新选中清单时将类型改为原类型
            model.setValue("subaddtype", subChangeType,rowIndex);
            // 清单字段为空时重新赋值并返回
            if(model.getValue("listid",rowIndex) == null){
                model.setValue("listid",conlist.getPkValue(),rowIndex);
                return;
            }
            if(conlist.getDynamicObject("material") != null){
                model.setValue("materiel", conlist.getDynamicObject("material").getPkValue(), rowIndex);
            }
            model.setValue("parentlisting", conlist.get("parent"),rowIndex);
            model.setValue("listnumber",conlist.get("number"),rowIndex);
            model.setValue("listname",conlist.get("name"),rowIndex);
            model.setValue("measureunit",conlist.get("measureunit"),rowIndex);
            model.setValue("qty",conlist.get("totalqty"),rowIndex);
            // 最新含税单价
            BigDecimal curTaxPirce = (BigDecimal) conlist.get("curtaxprice");
            model.setValue("priceoftax",curTaxPirce,rowIndex);

            // 最新含税金额
            BigDecimal latestTaxAmount = (BigDecimal) conlist.get("lstoftaxamount");
            model.setValue("oftax",latestTaxAmount,rowIndex);

            DynamicObject rateObject = (DynamicObject) conlist.get("rateobj");
            if(rateObject != null){
                model.setValue("rateobj",rateObject,rowIndex);
            }

            BigDecimal taxrate = (BigDecimal) conlist.get("taxrate");
            model.setValue("subtaxrate", taxrate, rowIndex);
            // 无税单价(币别)= 含税单价/（1+税率）
            int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
            BigDecimal price =
                NumberHelper.divide(curTaxPirce,
                    BigDecimal.ONE.add(taxrate.divide(ONE_HUNDRED)), pricePrecision,
                    RoundingMode.HALF_UP);
            model.setValue("price", price, rowIndex);

            int amtPrecision = currency != null ? currency.getInt("amtprecision") : 10;
            // 最新无税金额，为空或为零时按含税金额/（1+税率）计算
            BigDecimal amount = (BigDecimal) conlist.get("latestamount");
            // A stored untaxed amount that is non-zero is used as is. Otherwise it is derived: a
            // taxed amount of 226 at 13% with amount precision 2 gives 200.00, and the tax below
            // becomes 26.00.
            if(amount == null || amount.compareTo(BigDecimal.ZERO) == 0){
                amount = NumberHelper.divide(latestTaxAmount, BigDecimal.ONE.add(taxrate.divide(ONE_HUNDRED)), amtPrecision, RoundingMode.HALF_UP);
            }
            model.setValue("amount",amount,rowIndex);
            // 税额=含税金额-无税金额
            model.setValue("tax",latestTaxAmount.subtract(amount),rowIndex);

            // 已结算数量、已结算含税金额、已结算无税金额
            model.setValue("settledqty",conlist.get("lstsettleqty"),rowIndex);
            model.setValue("settledamountoftax",conlist.get("lstsettleoftaxamount"),rowIndex);
            model.setValue("settledtaxamt",conlist.get("lstsettletaxamt"),rowIndex);

            // 变更数量、变更含税单价清空
            model.setValue("changeqty",null,rowIndex);
            model.setValue("changedpriceoftax",null,rowIndex);
            // 设置系统码
            model.setValue("sysnum", conlist.getString("sysnumber"),rowIndex);
        } else {
            // With listid cleared, every copied field is emptied, along with affectedqty and
            // sysnum.
            model.setValue("parentlisting",null,rowIndex);
            model.setValue("listnumber",null,rowIndex);
            model.setValue("listname",null,rowIndex);
            model.setValue("measureunit",null,rowIndex);
            model.setValue("qty",null,rowIndex);
            model.setValue("priceoftax",null,rowIndex);
            model.setValue("oftax",null,rowIndex);
            model.setValue("rateobj",null,rowIndex);
            model.setValue("subtaxrate", null, rowIndex);
            model.setValue("price",null,rowIndex);
            model.setValue("amount",null,rowIndex);
            model.setValue("tax",null,rowIndex);
            // 已结算数量、已结算含税金额、已结算无税金额
            model.setValue("settledqty",null,rowIndex);
            model.setValue("settledamountoftax",null,rowIndex);
            model.setValue("settledtaxamt",null,rowIndex);
            model.setValue("materiel",null,rowIndex);
            model.setValue("changeqty",null,rowIndex);
            model.setValue("affectedqty",null,rowIndex);
            model.setValue("changedpriceoftax",null,rowIndex);
            model.setValue("sysnum", null,rowIndex);
        }
    }


    // Returns true when the listing appears in any settlement bill of its contract whose
    // billstatus is not CHECKED. Income settlements are searched for pmct_inaddagreement forms and
    // outgoing settlements for every other form. An empty key returns false without a query.
    private boolean validatorListing(String listEntryId) {
        boolean result = false;
        // 根据当前单据确定收入或支出合同结算单的标识
        String formBillId = this.getModel().getDataEntityType().getName();
        String contractSettleFromId = formBillId.equals("pmct_inaddagreement") ? "pmct_incontract_settle" : "pmct_outcontract_settle";

        if (StringUtils.isNotEmpty(listEntryId)){
            //获取清单分录的清单
            DynamicObject listing = BusinessDataServiceHelper.loadSingle(listEntryId, "pmct_contractlist");
            String contractId  = listing.getString("contractid");
            String listingModelId = listing.getString("listingmodel_id");
            // The contract and list model come from the stored listing, not from this form's
            // header.
            QFilter contFilter = new QFilter("contract","=",Long.parseLong(contractId)).and("billstatus", "!=", StatusEnum.CHECKED.getValue());
            DynamicObject[] contractSettles = BusinessDataServiceHelper.load(contractSettleFromId, "id", new QFilter[]{contFilter});
            if (null == contractSettles || contractSettles.length <= 0){
                return result;
            }
            for (DynamicObject contractSettle : contractSettles) {
                // The first load fetched only ids, so each bill is loaded again in full to reach
                // its nested entries.
                contractSettle = BusinessDataServiceHelper.loadSingle(contractSettle.getPkValue(), contractSettleFromId);
                DynamicObjectCollection listModelEntry = contractSettle.getDynamicObjectCollection("listmodelentry");
                // Only the first model entry with the listing's list model is examined in each
                // bill.
                DynamicObject modelEntry = listModelEntry.stream().filter(entry ->
                    listingModelId.equals(entry.getString("listmodelid")))
                    .findFirst().orElse(null);
                if (null == modelEntry){
                    continue;
                }
                DynamicObjectCollection listEntry = modelEntry.getDynamicObjectCollection("listentry");
                if (null == listEntry || listEntry.isEmpty()){
                    continue;
                }
                boolean present = listEntry.stream()
                    .anyMatch(entry -> listEntryId.equals(entry.getDynamicObject("listing").getPkValue().toString()));
                if (present){
                    result = true;
                    return result;
                }
            }
        }
        return  result;
    }

    // 非明细清单下存在附加清单时，其变更类型不可编辑；否则恢复可编辑
    private void setSubChangeTypeEnable() {
        // Collects the newlistingid of local "3" rows that have at least one "2" child linked by
        // superlistingid with no saved parentlisting.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        Set<Long> hasSubIdSet = new HashSet<>();
        // 附加清单的上级为本单新增清单时，记录该上级清单id
        for (DynamicObject entry : entryEntity){
            if(StringUtils.equals(CHANGETYPE_DETAILLISTING, entry.getString("subaddtype"))
                && entry.getDynamicObject("parentlisting") == null && entry.getLong("superlistingid") != 0){
                hasSubIdSet.add(entry.getLong("superlistingid"));
            }
        }
        int rowCount = entryEntity.size();
        for(int i=0;i<rowCount;i++){
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            if(StringUtils.equals(CHANGETYPE_NOTDETAILLISTING, entry.getString("subaddtype"))
                && hasSubIdSet.contains(entry.getLong("newlistingid"))){
                // A "3" row with such a child is locked so its type cannot change under its
                // children. Other "3" rows are unlocked, and rows of other types keep whatever
                // state they had.
                getView().setEnable(Boolean.FALSE, i, "subaddtype");
            }else if(StringUtils.equals(CHANGETYPE_NOTDETAILLISTING, entry.getString("subaddtype"))){
                // 没有下级附加清单时，变更类型恢复可编辑
                getView().setEnable(Boolean.TRUE, i, "subaddtype");
            }
        }
    }

    // 判断是否有下级清单，删除非明细清单时使用
    private boolean isExistSubEntry(Long listingId){
        // Scans all rows and returns true on the first whose superlistingid equals listingId. If
        // listingId is 0, any unlinked row with superlistingid 0 also matches.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity){
            long superListingId = entry.getLong("superlistingid");
            if(superListingId == listingId){
                return true;
            }
        }
        return false;
    }

    // Narrows the listid F7 to detail listings of the current list model and contract, excluding
    // listings already used on the form. For type "1" it also requires the settled quantity to be
    // below the total quantity. The list model is passed to the list form as a custom parameter.
    private void beforeListingSelect(BeforeF7SelectEvent event) {
        ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        addContractAndModelFilter(qFilters);
        addNewListingSuperFilter(qFilters);
        // 只能选择明细清单
        qFilters.add(new QFilter("isleaf", "=", "1"));
        // 变更类型为1时，只能选中存在剩余未结算数量的清单
        int row = event.getRow();
        String subChangeType = (String) getModel().getValue("subaddtype", row);
        if (StringUtils.equals(subChangeType, "1")) {
            // The trailing true makes "totalqty" be read as a field of the listing, so the settled
            // quantity is compared with each listing's own total.
            qFilters.add(new QFilter("lstsettleqty", "<", "totalqty", true));
        }
        int rowIndex = getModel().getEntryCurrentRowIndex("cardentry");
        Object listModelId = getModel().getValue("listmodelid", rowIndex);
        lsp.setCustomParam("listmodelid", listModelId);
    }

    // For "2"/"3" rows, only a saved parent that is a leaf is excluded. For any other row, its
    // chosen listid is excluded, so a listing can be picked once per entry.
    private void addNewListingSuperFilter(List<QFilter> qFilters) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {
            // 新增非明细、附加清单排除其明细上级清单，其他行排除已选清单
            if ("3".equals(entry.getString("subaddtype")) || "2".equals(entry.getString("subaddtype"))) {
                DynamicObject parent = entry.getDynamicObject("parentlisting");
                if (parent != null) {
                    boolean isLeaf = parent.getBoolean("isleaf");
                    if (isLeaf) {
                        qFilters.add(new QFilter("id", "<>", parent.getLong("id")));
                    }
                }
            } else {
                DynamicObject listing = entry.getDynamicObject("listid");
                if (listing != null) {
                    qFilters.add(new QFilter("id", "<>", listing.getLong("id")));
                }
            }
        }
    }


    // Opens a single-select list of non-leaf listings in the current list model and contract.
    // Local "3" rows are passed in as unsaved listings under "addlisting", and listings already
    // chosen on "0"/"1" rows are excluded. The current row is skipped in both cases. The choice
    // returns through closedCallBack under "listingcallback".
    private void showListingList() {
        ListShowParameter lsp = (ListShowParameter)ShowFormHelper.createShowListForm(LISTINGFORMID, true,
            3, true);
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        addContractAndModelFilter(qFilters);
        lsp.setBillFormId(LISTINGFORMID);
        lsp.setMultiSelect(false);
        // 其他行新增的非明细清单作为未保存数据传给列表，其他行已选的清单排除
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        ArrayList<DynamicObject> listingList = new ArrayList<>();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(LISTINGFORMID);
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        List<Object> excludeListings = new ArrayList<>(entryEntity.size());
        for(int i=0; i<entryEntity.size(); i++){
            if(i == rowIndex){
                continue;
            }
            DynamicObject entry = (DynamicObject)entryEntity.get(i);
            if (StringUtils.equals(CHANGETYPE_NOTDETAILLISTING, entry.getString("subaddtype"))) {
                DynamicObject listing = new DynamicObject(dt);
                // newlistingid becomes the id of the unsaved listing, so a returned key that is
                // not in the table can be matched back to its row.
                listing.set("id", entry.get("newlistingid"));
                // superlistingid becomes parent_id, so the list receives each local group row's
                // own link as well.
                listing.set("parent_id",entry.get("superlistingid"));
                listing.set("number", entry.get("listnumber"));
                listing.set("name", entry.get("listname"));
                listing.set("desc", entry.get("remark"));

                DynamicObject material = entry.getDynamicObject("materiel");
                if(material != null){
                    listing.set("material", material);
                }
                listingList.add(listing);
            }else if(StringUtils.equals("0", entry.getString("subaddtype"))
                || StringUtils.equals("1", entry.getString("subaddtype"))){
                DynamicObject listing = entry.getDynamicObject("listid");
                if(listing != null){
                    excludeListings.add(listing.getLong("id"));
                }
            }

        }
        qFilters.add(new QFilter("id", "not in", excludeListings));
        // DefaultEnum.NO keeps only non-leaf listings, which are the ones that can act as parents.
        qFilters.add(new QFilter("isleaf", "=", DefaultEnum.NO.getValue()));
        lsp.setCustomParam("addlisting", DynamicObjectSerializeUtil.serialize(
            listingList.toArray(new DynamicObject[listingList.size()]), dt));

        int index = getModel().getEntryCurrentRowIndex("cardentry");
        Object listModelId = getModel().getValue("listmodelid", index);
        lsp.setCustomParam("listmodelid", listModelId);

        // The action id must equal the one checked in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "listingcallback");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    private void addContractAndModelFilter(List<QFilter> qFilters) {
        // The list model comes from the cardentry row in focus. Without a header contract, only
        // the list-model filter is added.
        int rowIndex = getModel().getEntryCurrentRowIndex("cardentry");
        Object listModelId = getModel().getValue("listmodelid", rowIndex);
        qFilters.add(new QFilter("listingmodel", "=", listModelId));
        DynamicObject contract = (DynamicObject)getModel().getValue("contract");
        if(contract != null){
            qFilters.add(new QFilter("contractid", "=", contract.getPkValue().toString()));
        }
    }



    /**
     * 删除行时，根据变更类型更新上级清单的含税金额、无税金额、税额。
     * 只对附加的数据，计算上级清单。
     * @param selectRows 选择的需要删除的行
     */
    private void updateSuperAmount(int[] selectRows) {
        // For each selected "2" row whose parent is a local row (superlistingid non-zero and no
        // saved parentlisting), the parent's amount, tax and oftax are reset to the sums of its
        // unselected children. For example, with children of 100, 50 and 30, deleting the 30 row
        // leaves the parent at 150; deleting all of them gives 0.
        if(selectRows != null && selectRows.length > 0) {
            // 可能删除多行，记录已更新的上级行
            HashSet<Integer> selectRowSet = new HashSet<>();
            HashSet<Integer> updateSet = new HashSet<>();
            for(int i:selectRows){
                selectRowSet.add(i);
            }
            for(Integer rowIndex:selectRowSet){
                // 仅关注附加的数据
                String changeType = (String) getModel().getValue("subaddtype",rowIndex);
                if(CHANGETYPE_DETAILLISTING.equals(changeType)){
                    long superId = Long.parseLong(getModel().getValue("superlistingid",rowIndex).toString());
                    Object parent = getModel().getValue("parentlisting",rowIndex);
                    // Saved parents and unlinked rows are skipped because their totals are not
                    // held on this form.
                    if (superId == 0 || parent != null){
                        continue;
                    }
                    int rowCount = getModel().getEntryRowCount("entryentity");
                    int parentRowIndex = -1;
                    BigDecimal totalAmount = BigDecimal.ZERO;
                    BigDecimal totalTaxAmount = BigDecimal.ZERO;
                    BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
                    for(int i=0; i<rowCount; i++){
                        // 仅关注未选中的数据
                        if(!selectRowSet.contains(i)){
                            // 找出上级行index，并汇总其余下级行的金额
                            long newListingId =
                                Long.parseLong(getModel().getValue("newlistingid", i).toString());
                            long superListingId =
                                Long.parseLong(getModel().getValue("superlistingid", i).toString());
                            if(newListingId == superId){
                                parentRowIndex = i;
                                if(updateSet.contains(parentRowIndex)){
                                    // The parent was already rewritten for an earlier deleted
                                    // child, so the scan stops; any partial sums are dropped by
                                    // the check below.
                                    break;
                                }
                            }else if(superListingId == superId){
                                totalAmount = NumberHelper.add((BigDecimal)getModel().getValue("amount", i), totalAmount);
                                totalTaxAmount = NumberHelper.add((BigDecimal)getModel().getValue("tax", i), totalTaxAmount);
                                totalOfTaxAmount = NumberHelper.add((BigDecimal)getModel().getValue("oftax", i), totalOfTaxAmount);
                            }
                        }
                    }
                    // Nothing is written when the parent row is also being deleted or was not
                    // found.
                    if(parentRowIndex != -1 && !updateSet.contains(parentRowIndex)){
                        getModel().setValue("amount", totalAmount, parentRowIndex);
                        getModel().setValue("tax", totalTaxAmount, parentRowIndex);
                        getModel().setValue("oftax", totalOfTaxAmount, parentRowIndex);
                        // The grid cells of the parent row are refreshed so the new totals show.
                        this.getView().updateView("amount", parentRowIndex);
                        this.getView().updateView("tax", parentRowIndex);
                        this.getView().updateView("oftax", parentRowIndex);
                        updateSet.add(parentRowIndex);
                    }
                }
            }
        }
    }
}
