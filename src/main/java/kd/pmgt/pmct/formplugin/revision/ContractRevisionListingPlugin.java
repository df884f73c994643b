/*
 * Drives the listing entry (entryentity, nested under the card entry kapianentry) of a contract
 * revision bill. It fills a row from a chosen stored listing, keeps each row's parent name, parent
 * id and system code in step, and filters what the pickers offer. The parent picker opens from the
 * superlistingname button. Its result comes back through closedCallBack under "listingcallback",
 * which sets the parent and derives sysnum with genSysNum or genSysNumber. propertyChanged sends
 * each edited field to its handler; listNameChanged and superListingNameChanged need the
 * page-cache key curModelRow to hold the card row index. For deleteentry, beforeDoOperation checks
 * and re-totals parent rows before rows go, and afterDoOperation then refreshes which change types
 * can be edited.
 */
package kd.pmgt.pmct.formplugin.revision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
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
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.pmct.ChangeTypeEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractListHelper;

/*
 * 合同变更单清单主要变更插件
 */
public class ContractRevisionListingPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Form id of the stored listing entity. The parent picker, the existence check in
     * closedCallBack and the picker's metadata lookup all use it.
     */
    private static String LISTINGFORMID = "pmct_contractlist";
    /**
     * Divisor that turns a percentage tax rate into a fraction, e.g. 13 becomes 0.13 before it is
     * added to one.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
    /**
     * Page-cache key whose value is parsed with Integer.parseInt as the current kapianentry row
     * index. If the key is absent or not a number, the name-change handlers throw.
     */
    private static final String CUR_MODEL_ROW = "curModelRow";

    /**
     * Both listeners must be registered here for click and beforeF7Select below to be called: a
     * button listener on the superlistingname text field and a before-F7 listener on the listid
     * basedata field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit superListingName = this.getView().getControl("superlistingname");
        superListingName.addButtonClickListener(this);
        BasedataEdit listing = this.getControl("listid");
        listing.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased so the comparison with "superlistingname" does not depend on how
        // the control key is cased.
        String key = c.getKey().toLowerCase();
        if (key.equals("superlistingname")) {
            showListingList();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 变化的字段标识
        String name = e.getProperty().getName();
        // 获取变化的值
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Only the first change-set entry is read, so with several changed rows only the first
        // row's values and index reach the handlers.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // 行索引
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Field names not listed in the switch pass through with only the base handling.
        switch (name) {
            case "listname": // 名称修改
                listNameChanged(newValue, rowIndex);
                break;
            case "superlistingname":// 父清单修改
                superListingNameChanged(newValue, rowIndex);
                break;
            case "parentlisting":// 父清单修改
                // Both this case and listid cast the raw new value to DynamicObject, so these
                // fields must hold basedata objects or null.
                parentChanged((DynamicObject) e.getChangeSet()[0].getNewValue(), rowIndex);
                break;
            case "listid":// 清单修改
                listidChanged((DynamicObject) e.getChangeSet()[0].getNewValue(), oldValue, rowIndex);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 设置新增清单的父清单回调
        if ("listingcallback".equals(actionId)) {
            // Return data of the single-select parent picker opened by showListingList. A null or
            // empty result, as when the picker is closed without a choice, leaves the row
            // untouched.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                // 设置当前父清单id
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // Only the first selected row is used, which matches the picker being opened with
                // multi-select off.
                Object pkValue = returnData.get(0).getPrimaryKeyValue();
                this.getModel().setValue("superlistingid", pkValue, rowIndex);
                // A key that is not stored is treated as the newlistingid of a row of this bill,
                // since showListingList offers such rows to the picker next to stored listings.
                boolean isExist = QueryServiceHelper.exists(LISTINGFORMID, pkValue);
                String sysNum = null;
                if (isExist) {
                    // 修改上级清单对应的系统编码
                    sysNum = genSysNum(pkValue, isExist);
                    this.getModel().setValue("sysnum", sysNum, rowIndex);
                    // For a stored parent, setting parentlisting re-enters propertyChanged, and
                    // parentChanged then mirrors the parent's name and id into the row.
                    this.getModel().setValue("parentlisting", pkValue, rowIndex);

                } else {
                    // For a parent that is a row of this bill, the name is copied from the row
                    // whose newlistingid equals the key. If several rows match, the last one wins.
                    this.getModel().setValue("parentlisting", null, rowIndex);
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    for (DynamicObject entry : entryEntity) {
                        long listingId = entry.getLong("newlistingid");
                        if (listingId == Long.parseLong(pkValue.toString())) {
                            this.getModel().setValue("superlistingname", entry.getString("listname"), rowIndex);
                        }
                    }
                    // 生成系统编码
                    sysNum = genSysNum(pkValue, isExist);
                    this.getModel().setValue("sysnum", sysNum, rowIndex);
                }
                // Parent links have just changed, so the lock on subchangetype is recomputed for
                // every row.
                setSubChangeTypeEnable();
            }
        }
    }

    /**
     * 生成系统编码
     */
    public String genSysNum(Object pkValue, boolean isExist) {
        // Builds a child code as parent code + "." + a three-digit zero-padded suffix. The suffix
        // starts at 001 and rises until the code is free. With a stored parent, the taken codes
        // are the sysnum of every bill row typed DETAILLISTING or NOTDETAILLISTING, plus the
        // stored children of pkValue under the same model and contract. With a row parent, the
        // parent code is that row's sysnum and the taken codes are the sysnum of rows whose
        // superlistingid is pkValue. Example: parent 01 with 01.001 and 01.002 taken gives 01.003.
        int count = 0; // 系统编码·自增后缀
        String sysNum = null;
        if (isExist) {
            // 获取单据下的明细
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("entryentity");
            // 获取分录中已排除的系统编码
            List<String> excludeSysNum = new ArrayList<>();
            // Codes are collected from every listing-type row of the bill, not only siblings. A
            // row code that starts with this parent's prefix is therefore never reused.
            for (DynamicObject listEntryObj : subEntryEntity) {
                String subChangeType = listEntryObj.getString("subchangetype");
                if (StringUtils.equals(subChangeType, ChangeTypeEnum.DETAILLISTING.getValue())
                        || StringUtils.equals(subChangeType, ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
                    String entrySysNum = listEntryObj.getString("sysnum");
                    excludeSysNum.add(entrySysNum);
                }
            }
            // 查找数据库中同级的系统编码
            List<QFilter> qFilters = new ArrayList<>();
            // 清单模板
            int parentRowIndex = this.getModel().getEntryCurrentRowIndex("kapianentry");
            // The listing model comes from the current card row, so the same template scopes both
            // this query and the picker filters.
            Object listModelId = this.getModel().getValue("listmodelid", parentRowIndex);
            QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
            qFilters.add(listModelFilter);
            // 合同id
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            // Without a header contract no contract filter is added, and children of pkValue from
            // any contract under the model count as taken.
            if (contract != null) {
                QFilter contractIdFilter = new QFilter("contractid", "=", contract.getString("id"));
                qFilters.add(contractIdFilter);
            }
            // 上级清单
            QFilter parentFilter = new QFilter("parent", "=", pkValue);
            qFilters.add(parentFilter);
            // 查询清单数据
            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber",
                    qFilters.toArray(new QFilter[qFilters.size()]));
            // 查找父对象的系统编码
            DynamicObject parentListing = BusinessDataServiceHelper.loadSingle(pkValue, "pmct_contractlist");
            // The caller passes isExist true only after QueryServiceHelper.exists found pkValue,
            // so loadSingle has a record to read the parent code from.
            String parentSysNum = parentListing.getString("sysnumber");
            // The counter is pre-incremented, so the first candidate is suffix 001. %03d pads to
            // three digits and widens past 999, e.g. 1000.
            sysNum = String.format("%s.%03d", parentSysNum, ++count);
            if (listings.length > 0) {
                for (DynamicObject listing : listings) {
                    String curSysNum = listing.getString("sysnumber");
                    // Stored children's codes join the excluded codes, so the loop below skips
                    // them whatever order they were returned in.
                    excludeSysNum.add(curSysNum);
                }
            }
            // Codes held by stored children or by listing rows of this bill are skipped together,
            // so a code can be taken neither in storage nor on the form.
            while (excludeSysNum.contains(sysNum)) {
                sysNum = String.format("%s.%03d", parentSysNum, ++count);
            }
        } else {
            // 父清单增加了新的子清单，系统编码同步
            List<String> excludeSysNum = new ArrayList<>();
            String parentSysNum = null;
            // If no row's newlistingid equals pkValue, sysNum stays null. The while loop below is
            // then skipped and null is returned.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Each row is checked for both roles: as the parent it supplies the parent code and
            // first candidate, and as a sibling it adds its sysnum to the taken codes.
            for (DynamicObject entry : entryEntity) {
                long listingId = entry.getLong("newlistingid");
                if (listingId == Long.parseLong(pkValue.toString())) {
                    parentSysNum = entry.getString("sysnum");
                    sysNum = String.format("%s.%03d", parentSysNum, ++count);
                }
                long superListingId = entry.getLong("superlistingid");
                if (superListingId == Long.parseLong(pkValue.toString())) {
                    String entrySysNum = entry.getString("sysnum");
                    excludeSysNum.add(entrySysNum);
                }
            }
            // 跳过同级已占用的编码
            while (sysNum != null && excludeSysNum.contains(sysNum)) {
                sysNum = String.format("%s.%03d", parentSysNum, ++count);
            }
        }
        return sysNum;
    }

    /**
     * 生成系统编码
     */
    private String genSysNumber(String type) {
        // Top-level code: only types DETAILLISTING and NOTDETAILLISTING get one, and any other
        // type returns null. The taken codes come from the bill's listing-type rows. Stored
        // listings with parent 0 under the current model and contract, together with those taken
        // codes, are passed to ContractListHelper.genSysNumberRule, which returns the new code.
        String sysNum = null;
        if (StringUtils.equals(type, ChangeTypeEnum.DETAILLISTING.getValue())
                || StringUtils.equals(type, ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
            // 获取单据下的明细
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("entryentity");
            // 获取分录中已排除的系统编码
            List<String> excludeSysNum = new ArrayList<>();
            for (DynamicObject listEntryObj : subEntryEntity) {
                String subChangeType = listEntryObj.getString("subchangetype");
                if (StringUtils.equals(subChangeType, ChangeTypeEnum.DETAILLISTING.getValue())
                        || StringUtils.equals(subChangeType, ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
                    String entrySysNum = listEntryObj.getString("sysnum");
                    excludeSysNum.add(entrySysNum);
                }
            }
            // 查找数据库中同级的系统编码
            List<QFilter> qFilters = new ArrayList<>();
            // 清单模板
            int parentRowIndex = this.getModel().getEntryCurrentRowIndex("kapianentry");
            Object listModelId = this.getModel().getValue("listmodelid", parentRowIndex);
            QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
            qFilters.add(listModelFilter);

            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            if (contract != null) {
                QFilter contractIdFilter = new QFilter("contractid", "=", contract.getString("id"));
                qFilters.add(contractIdFilter);
            }
            // 仅查找顶级清单
            QFilter parentFilter = new QFilter("parent", "=", 0);
            // parent = 0 limits the query to stored listings that have no parent.
            qFilters.add(parentFilter);

            // 查询数据
            DynamicObject[] listings = BusinessDataServiceHelper.load("pmct_contractlist", "sysnumber",
                    qFilters.toArray(new QFilter[qFilters.size()]));
            sysNum = ContractListHelper.genSysNumberRule(listings, excludeSysNum);
        }
        return sysNum;
    }


    /**
     * Only listid gets filters here. Other F7 fields on this form open without filters from this
     * plugin.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforef7selectevent) {
        String name = beforef7selectevent.getProperty().getName();
        if (name.equals("listid")) {
            beforeListingSelect(beforef7selectevent);
        }
    }

    /**
     * For deleteentry, each selected row typed "3" is checked for rows whose superlistingid is its
     * newlistingid. One such row cancels the whole deletion and leaves totals unchanged. Otherwise
     * parent totals are recomputed while the rows still exist, and the selected rows are left out
     * of the sums.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if (StringUtils.equals("deleteentry", key)) {
            EntryGrid grid = this.getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            for (int rowIndex : selectRows) {
                String changeType = (String) this.getModel().getValue("subchangetype", rowIndex);
                if ("3".equals(changeType)) {
                    Long listingId = (Long) this.getModel().getValue("newlistingid", rowIndex);
                    boolean exist = isExistSubEntry(listingId);
                    if (exist) {
                        args.setCancel(true);
                        // rowIndex is zero-based, so rowIndex + 1 shows the row number the user
                        // sees, e.g. index 2 shows as row 3.
                        this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("第%s行存在下级明细分录数据，无法删除。",
                                "ContractRevisionListingPlugin_3", "pmgt-pmct-formplugin"),
                            rowIndex + 1));
                        return;
                    }
                }
            }
            //更新父清单的金额等信息
            updateSuperAmount(selectRows);
        }
    }

    /**
     * After rows are removed the parent links have changed, so the edit lock on subchangetype is
     * recomputed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterdooperationeventargs) {
        super.afterDoOperation(afterdooperationeventargs);
        String operateKey = afterdooperationeventargs.getOperateKey();
        if (operateKey.equals("deleteentry")) {
            setSubChangeTypeEnable();
        }
    }

    /**
     * When a row typed "3" is renamed, the new name is pushed into superlistingname of every row
     * in the same card row whose superlistingid equals its newlistingid. The row is reached
     * through the card row from the page cache because entryentity is nested in kapianentry.
     */
    private void listNameChanged(Object newValue, int rowIndex) {
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        int parentModelRow = Integer.parseInt(curModelRow);
        DynamicObject row = ((DynamicObject) this.getModel().getEntryEntity("kapianentry").get(parentModelRow))
                .getDynamicObjectCollection("entryentity").get(rowIndex);
        String subChangeType = row.getString("subchangetype");
        if (StringUtils.equals("3", subChangeType)) {
            long listingId = row.getLong("newlistingid");
            DynamicObject cardEntry = this.getModel().getEntryRowEntity("kapianentry", parentModelRow);
            DynamicObjectCollection subEntries = cardEntry.getDynamicObjectCollection("entryentity");
            // 获取行数
            int rowCount = subEntries.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                DynamicObject rowEntry = subEntries.get(i);
                long superListingId = rowEntry.getLong("superlistingid");
                // 覆盖第二级
                if (superListingId == listingId) {
                    // The two-index setValue addresses child row i inside card row parentModelRow.
                    // It also fires superListingNameChanged for that row, which accepts the name
                    // because it now matches.
                    this.getModel().setValue("superlistingname", newValue, i, parentModelRow);
                }
            }
        }
    }

    /**
     * 校验清单是否已在结算单中
     */
    private boolean validatorListing(String listEntryId) {
        // Returns true when the listing appears in a settlement bill of the same contract whose
        // billstatus is not StatusEnum.CHECKED. Revision form pmct_incontractrevision checks
        // pmct_incontract_settle; any other form checks pmct_outcontract_settle. An empty id
        // returns false without a query.
        boolean result = false;
        String formBillId = this.getModel().getDataEntityType().getName();
        String contractSettleFromId = formBillId.equals("pmct_incontractrevision") ? "pmct_incontract_settle" : "pmct_outcontract_settle";
        if (StringUtils.isNotEmpty(listEntryId)) {
            DynamicObject listing = BusinessDataServiceHelper.loadSingle(listEntryId, "pmct_contractlist");
            String contractId = listing.getString("contractid");
            String listingModelId = listing.getString("listingmodel_id");
            // contractid is read as a string and parsed as a long, so a non-numeric stored value
            // throws here.
            QFilter contFilter = new QFilter("contract", "=", Long.parseLong(contractId))
                    .and("billstatus", "!=", StatusEnum.CHECKED.getValue());
            // The first load fetches only ids. Each settlement is then loaded in full to reach its
            // nested entries, which costs one query per matching settlement.
            DynamicObject[] contractSettles = BusinessDataServiceHelper.load(contractSettleFromId,
                    "id", new QFilter[]{contFilter});
            if (null != contractSettles && contractSettles.length > 0) {
                for (DynamicObject contractSettle : contractSettles) {
                    contractSettle = BusinessDataServiceHelper.loadSingle(contractSettle.getPkValue(), contractSettleFromId);
                    DynamicObjectCollection listModelEntry = contractSettle.getDynamicObjectCollection("listmodelentry");
                    // Only the first model entry whose listmodelid equals the listing's model is
                    // searched. The scan stops at the first settlement that holds the listing.
                    DynamicObject modelEntry = listModelEntry.stream()
                            .filter(entry -> (listingModelId.equals(entry.getString("listmodelid"))))
                            .findFirst().orElse(null);
                    if (null != modelEntry) {
                        DynamicObjectCollection listEntry = modelEntry.getDynamicObjectCollection("listentry");
                        if (null != listEntry && !listEntry.isEmpty()) {
                            boolean present = listEntry
                                    .stream()
                                    .anyMatch(entry -> listEntryId.equals(entry.getDynamicObject("listing").getPkValue().toString()));
                            if (present) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 父清单名称变化
     */
    private void superListingNameChanged(Object newValue, int rowIndex) {
        // Keeps the typed parent name tied to a real parent. Clearing it resets superlistingid to
        // 0, clears parentlisting and gives the row a top-level code from genSysNumber. Typed text
        // is forced back to the stored parent's name, or to the listname of the row named by
        // superlistingid. With neither, the text is cleared.
        IDataModel model = this.getModel();

        // 因为该分录是二级分录，所以要获取上级卡片分录，后面也进行了处理。
        String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
        // Integer.parseInt requires the page cache to already hold the current card row index, or
        // this handler throws.
        int parentModelRow = Integer.parseInt(curModelRow);
        DynamicObject row = ((DynamicObject) model.getEntryEntity("kapianentry").get(parentModelRow))
                .getDynamicObjectCollection("entryentity").get(rowIndex);

        if (newValue == null || newValue.toString().isEmpty()) {

            model.setValue("superlistingid", 0, rowIndex, parentModelRow);
            model.setValue("parentlisting", null, rowIndex, parentModelRow);

            // 重新编号，上级清单清空后，系统编码修改
            String subChangeType = row.getString("subchangetype");
            // genSysNumber returns null for types other than the two listing types, so such rows
            // lose their code here.
            String sysNum = genSysNumber(subChangeType);
            model.setValue("sysnum", sysNum, rowIndex, parentModelRow);
        } else {
            DynamicObject parent = row.getDynamicObject("parentlisting");
            Long superListingId = row.getLong("superlistingid");
            // 合同本身结构的父子关系是不能变更的
            if (parent != null) {
                String parentListingName = parent.getLocaleString("name").getLocaleValue();
                if (!StringUtils.equals(newValue.toString(), parentListingName)) {
                    // Writing the stored name re-enters this handler. The names now match, so the
                    // second pass makes no change and the recursion stops.
                    model.setValue("superlistingname", parentListingName, rowIndex, parentModelRow);
                }
            }
            // 上级为新增清单时，名称与该清单保持一致
            else if (superListingId != null && superListingId != 0) {
                // The parent here is a row of this bill, found by newlistingid. The loop stops at
                // the first matching row whose name differs.
                DynamicObject cardEntry = model.getEntryRowEntity("kapianentry", parentModelRow);
                DynamicObjectCollection entryEntity = cardEntry.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry: entryEntity) {
                    long listingId = entry.getLong("newlistingid");
                    if (superListingId == listingId && !StringUtils.equals(newValue.toString(), entry.getString("listname"))) {
                        model.setValue("superlistingname", entry.getString("listname"), rowIndex, parentModelRow);
                        break;
                    }
                }
            }
            else {
                // Setting null re-enters this handler through the empty branch, which resets the
                // ids and regenerates the top-level code.
                model.setValue("superlistingname", null, rowIndex, parentModelRow);
            }
        }
    }

    /**
     * 父清单变化
     */
    private void parentChanged(DynamicObject parentListing, int rowIndex) {
        // Mirrors parentlisting into the row: the locale name goes to superlistingname and the id
        // to superlistingid. A null parent gives an empty name and id 0.
        if (parentListing != null) {
            this.getModel().setValue("superlistingname", parentListing.getLocaleString("name").getLocaleValue(),
                    rowIndex);
            this.getModel().setValue("superlistingid", parentListing.getLong("id"), rowIndex);
        } else {
            this.getModel().setValue("superlistingname", "", rowIndex);
            this.getModel().setValue("superlistingid", 0, rowIndex);
        }
    }

    /**
     * 清单变化
     */
    private void listidChanged(DynamicObject conlist, Object oldValue, int rowIndex) {
        // Fills the row from the chosen stored listing, or clears its fields when listid is
        // emptied. A listing that validatorListing finds in a settlement is refused with a tip.
        // The previous listing is then restored, or the field cleared when there was none.
        IDataModel model = this.getModel();
        int currentIndex = model.getEntryCurrentRowIndex("entryentity");
        // subchangetype is read from the current entry row before any set below. It is written to
        // rowIndex later, so the changed row keeps the current row's change type.
        String subChangeType = (String) model.getValue("subchangetype", currentIndex);
        if (conlist != null) {
            boolean result = validatorListing(conlist.getPkValue().toString());
            if (result) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s：该清单正在结算中，无法进行变更。",
                                "ContractRevisionListingPlugin_2", "pmgt-pmct-formplugin"),
                        conlist.get("name")));
                // With no previous value the field is cleared and the method returns. That set
                // re-enters this handler, whose else branch blanks the row.
                if (oldValue == null) {
                    model.setValue("listid", null, rowIndex);
                    return;
                }
                // Restoring the old listing re-enters this handler with the old value. This pass
                // then goes on with the old listing as well.
                model.setValue("listid", ((DynamicObject) oldValue).getPkValue(), rowIndex);
                conlist = (DynamicObject) oldValue;
            }
            // The listing is reloaded by id so that every field copied below comes from the full
            // stored record.
            conlist = BusinessDataServiceHelper.loadSingle(
                    Long.parseLong(conlist.get("id").toString()), "pmct_contractlist");

            // 币别
            DynamicObject currency = (DynamicObject) model.getValue("currency");

            model.setValue("subchangetype", subChangeType, rowIndex);
            // If listid reads empty, only the id is set and the method returns. The set re-enters
            // this handler, which then fills the fields.
            if (model.getValue("listid", rowIndex) == null) {
                model.setValue("listid", conlist.getPkValue(), rowIndex);
                return;
            }
            if (conlist.getDynamicObject("material") != null) {
                model.setValue("materiel", conlist.getDynamicObject("material").getPkValue(), rowIndex);
            }
            model.setValue("parentlisting", conlist.get("parent"), rowIndex);
            model.setValue("listnumber", conlist.get("number"), rowIndex);
            model.setValue("listname", conlist.get("name"), rowIndex);
            model.setValue("measureunit", conlist.get("measureunit"), rowIndex);
            model.setValue("qty", conlist.get("totalqty"), rowIndex);

            BigDecimal curTaxPirce = (BigDecimal) conlist.get("curtaxprice");
            model.setValue("hanshuidanj", curTaxPirce, rowIndex);

            BigDecimal latestTaxAmount = (BigDecimal) conlist.get("lstoftaxamount");
            model.setValue("oftax", latestTaxAmount, rowIndex);

            // 增加税率，用于后续计算
            DynamicObject rateObject = (DynamicObject) conlist.get("rateobj");
            model.setValue("rateobj", rateObject, rowIndex);
            BigDecimal taxrate = (BigDecimal) conlist.get("taxrate");
            model.setValue("taxrate1", taxrate, rowIndex);

            // 调整税率时两个得一致标识
            boolean taxRateChange = (Boolean) this.getModel().getValue("taxratechange");
            // taxratechange is a header flag and is unboxed here, so it must not be null. When
            // set, the changed tax rate fields start equal to the current ones.
            if (taxRateChange) {
                model.setValue("changedrateobj", rateObject, rowIndex);
                model.setValue("changedtaxrate1", taxrate, rowIndex);
            }

            // Price and amount use the currency's precisions and fall back to 10 decimals when no
            // currency is set.
            int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
            // Net price = curtaxprice / (1 + taxrate / 100), e.g. 113 at 13 gives 113 / 1.13 =
            // 100.00 at price precision.
            BigDecimal price = NumberHelper.divide(curTaxPirce, BigDecimal.ONE.add(taxrate.divide(ONE_HUNDRED)),
                    pricePrecision, RoundingMode.HALF_UP);
            model.setValue("price", price, rowIndex);

            int amtPrecision = currency != null ? currency.getInt("amtprecision") : 10;
            // 改为取不含税金额（裸价金额）
            BigDecimal amount = (BigDecimal) conlist.get("latestamount");
            // A missing or zero latestamount is derived from the tax-inclusive amount the same
            // way, e.g. 1130 at 13 gives 1000.00.
            if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                // 为空时，取含税 再计算
                amount = NumberHelper.divide(latestTaxAmount, BigDecimal.ONE.add(taxrate.divide(ONE_HUNDRED)),
                        amtPrecision, RoundingMode.HALF_UP);
            }
            model.setValue("amount", amount, rowIndex);

            // Tax is the tax-inclusive amount minus the net amount, e.g. 1130 - 1000 = 130.
            model.setValue("tax", latestTaxAmount.subtract(amount), rowIndex);
            model.setValue("yijiesuansl", conlist.get("lstsettleqty"), rowIndex);
            model.setValue("yijiesuanhsje", conlist.get("lstsettleoftaxamount"), rowIndex);
            model.setValue("settledtaxamt", conlist.get("lstsettletaxamt"), rowIndex);

            if (conlist.getDynamicObject("listingbudgetitem") != null) {
                model.setValue("listingbudgetitem", conlist.getDynamicObject("listingbudgetitem").getPkValue(), rowIndex);
            } else {
                model.setValue("listingbudgetitem", null, rowIndex);
            }
            // The changed quantity is always cleared. The changed price is preset to the current
            // tax-inclusive price only when the tax rate is being changed, and cleared otherwise.
            model.setValue("biangengsl", null, rowIndex);
            if (taxRateChange) {
                this.getModel().setValue("biangenghouhsdj", curTaxPirce, rowIndex);
            } else {
                model.setValue("biangenghouhsdj", null, rowIndex);
            }
            // The row takes the stored listing's own system code rather than a generated one.
            model.setValue("sysnum", conlist.getString("sysnumber"), rowIndex);
        } else {
            // Clearing listid blanks every copied field, including the changed quantity and
            // changed price, so no values from the old listing remain.
            model.setValue("parentlisting", null, rowIndex);
            model.setValue("listnumber", null, rowIndex);
            model.setValue("listname", null, rowIndex);
            model.setValue("measureunit", null, rowIndex);
            model.setValue("qty", null, rowIndex);
            model.setValue("hanshuidanj", null, rowIndex);
            model.setValue("oftax", null, rowIndex);
            model.setValue("rateobj", null, rowIndex);
            model.setValue("taxrate1", null, rowIndex);
            model.setValue("price", null, rowIndex);
            model.setValue("amount", null, rowIndex);
            model.setValue("tax", null, rowIndex);
            model.setValue("yijiesuansl", null, rowIndex);
            model.setValue("yijiesuanhsje", null, rowIndex);
            model.setValue("settledtaxamt", null, rowIndex);
            model.setValue("materiel", null, rowIndex);

            // listingbudgetitem is cleared only on bills whose paydirection is
            // PayDirectionEnum.OUT.
            if (isOutContract()) {
                model.setValue("listingbudgetitem", null, rowIndex);
            }

            model.setValue("biangengsl", null, rowIndex);
            model.setValue("shouyingxsl", null, rowIndex);
            model.setValue("biangenghouhsdj", null, rowIndex);
            model.setValue("sysnum", null, rowIndex);
        }
    }

    // 包含子明细的行变更类型禁止修改
    private void setSubChangeTypeEnable() {
        // The first pass collects superlistingid of rows typed "2" that have no stored
        // parentlisting and a nonzero parent id. The second pass locks subchangetype on each row
        // typed "3" whose newlistingid is in that set and unlocks the other rows typed "3". Rows
        // of other types are left as they are.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<Long> hasSubIdSet = new HashSet<>();
        for (DynamicObject entry : entryEntity) {
            // 上级为新增清单的行，记录其上级清单id
            if (StringUtils.equals("2", entry.getString("subchangetype"))
                    && entry.getDynamicObject("parentlisting") == null) {
                long superListingId = entry.getLong("superlistingid");
                if (superListingId != 0L) {
                    hasSubIdSet.add(superListingId);
                }
            }
        }
        // Row indexes of the model collection are used as view row indexes for setEnable.
        int rowCount = entryEntity.size();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entry = entryEntity.get(i);
            if (StringUtils.equals("3", entry.getString("subchangetype"))) {
                if (hasSubIdSet.contains(entry.getLong("newlistingid"))) {
                    this.getView().setEnable(Boolean.FALSE, i, "subchangetype");
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, "subchangetype");
                }
            }
        }
    }

    /**
     * True when any row's superlistingid equals listingId. listingId is unboxed for the
     * comparison, so it must not be null.
     */
    private boolean isExistSubEntry(Long listingId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {
            long superListingId = entry.getLong("superlistingid");
            if (superListingId == listingId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Narrows the listid picker to the current model and contract and to leaf listings. Listings
     * already taken by other rows are excluded through addNewListingSuperFilter. The model id is
     * also passed as a custom parameter for the list form's own filtering.
     */
    private void beforeListingSelect(BeforeF7SelectEvent beforef7selectevent) {
        ListShowParameter lsp = (ListShowParameter) beforef7selectevent.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        // 合同和清单模板的过滤
        addContractAndModelFilter(qFilters);
        // 新增清单的父子关系限定
        addNewListingSuperFilter(qFilters);

        // isleaf = "1" limits the picker to leaf listings, the opposite of the parent picker,
        // which asks for non-leaf ones.
        qFilters.add(new QFilter("isleaf", "=", "1"));

        int row = beforef7selectevent.getRow();
        String subChangeType = (String) this.getModel().getValue("subchangetype", row);
        // The type is read from the row the F7 was opened on, not the current row.
        if (StringUtils.equals(subChangeType, "1")) {
            // For rows typed "1", only listings whose settled quantity lstsettleqty is below
            // totalqty are offered.
            qFilters.add(new QFilter("lstsettleqty", "<", "totalqty", true));
        }
        // 传参到清单用于自定义过滤
        int rowIndex = this.getModel().getEntryCurrentRowIndex("kapianentry");
        Object listModelId = this.getModel().getValue("listmodelid", rowIndex);
        lsp.setCustomParam("listmodelid", listModelId);
    }

    /**
     * Rows of any type other than "2" and "3" exclude their chosen listid, so a stored listing
     * cannot be picked twice, including the current row's own value. Rows typed "2" or "3" instead
     * exclude their stored parent when it is a leaf.
     */
    private void addNewListingSuperFilter(List<QFilter> qFilters) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {

            if (!"3".equals(entry.getString("subchangetype")) && !"2".equals(entry.getString("subchangetype"))) {
                DynamicObject listing = entry.getDynamicObject("listid");
                if (listing != null) {
                    qFilters.add(new QFilter("id", "<>", listing.getLong("id")));
                }
            }
            // 新增清单的父清单为叶子节点时不可再选
            else {
                DynamicObject parent = entry.getDynamicObject("parentlisting");
                if (parent != null) {
                    boolean isLeaf = parent.getBoolean("isleaf");
                    if (isLeaf) {
                        qFilters.add(new QFilter("id", "<>", parent.getLong("id")));
                    }
                }
            }
        }
    }

    /**
     * Opens the stored listing list as a single-select parent picker. The filters are the model
     * and contract, non-leaf listings only, and no listid already used by other rows typed "0" or
     * "1". Other rows typed "3" are passed as serialized listings under addlisting, with
     * newlistingid as id and superlistingid as parent_id, so they can be offered too. The choice
     * returns through listingcallback.
     */
    private void showListingList() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(LISTINGFORMID, true, 3,
                true);
        // 获取过滤参数
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        // 合同和清单模板的过滤
        addContractAndModelFilter(qFilters);

        lsp.setBillFormId(LISTINGFORMID);
        lsp.setMultiSelect(false);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        ArrayList<DynamicObject> listingList = new ArrayList<>();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(LISTINGFORMID);

        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        List<Object> excludeListings = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            // The current row is skipped so it is neither offered as its own parent nor excluded
            // by its own listid.
            if (i != rowIndex) {
                DynamicObject entry = entryEntity.get(i);
                // These in-memory objects are built on the stored entity's metadata so they
                // serialize with the same fields the list form reads.
                if (StringUtils.equals("3", entry.getString("subchangetype"))) {
                    DynamicObject listing = new DynamicObject(dt);
                    listing.set("id", entry.get("newlistingid"));
                    listing.set("parent_id", entry.get("superlistingid"));
                    listing.set("number", entry.get("listnumber"));
                    listing.set("name", entry.get("listname"));
                    listing.set("desc", entry.get("remark"));
                    DynamicObject material = entry.getDynamicObject("materiel");
                    if (material != null) {
                        listing.set("material", material);
                    }
                    listingList.add(listing);
                }
                // 已选择的清单从可选范围剔除
                else if (StringUtils.equals("0", entry.getString("subchangetype")) || StringUtils.equals("1", entry.getString("subchangetype"))) {
                    DynamicObject listing = entry.getDynamicObject("listid");
                    if (listing != null) {
                        excludeListings.add(listing.getLong("id"));
                    }
                }
            }
        }
        // 过滤掉已有的清单
        qFilters.add(new QFilter("id", "not in", excludeListings));
        // Only non-leaf listings can be chosen as a parent.
        qFilters.add(new QFilter("isleaf", "=", DefaultEnum.NO.getValue()));

        // The rows typed "3" are serialized with the stored entity's type so the list form can
        // deserialize them as listings.
        lsp.setCustomParam("addlisting", DynamicObjectSerializeUtil.serialize(
                listingList.toArray(new DynamicObject[listingList.size()]), dt));

        // 传参到清单用于自定义过滤
        int index = this.getModel().getEntryCurrentRowIndex("kapianentry");
        Object listModelId = this.getModel().getValue("listmodelid", index);
        lsp.setCustomParam("listmodelid", listModelId);

        CloseCallBack closeCallBack = new CloseCallBack(this, "listingcallback");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * 清单模板和合同的过滤
     */
    private void addContractAndModelFilter(List<QFilter> qFilters) {
        // 过滤清单
        int rowIndex = this.getModel().getEntryCurrentRowIndex("kapianentry");
        // The current card row's listmodelid limits both pickers to one listing template. A header
        // contract, when set, adds a filter on its primary key as a string.
        Object listModelId = this.getModel().getValue("listmodelid", rowIndex);
        qFilters.add(new QFilter("listingmodel", "=", listModelId));
        // 过滤合同
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (contract != null) {
            qFilters.add(new QFilter("contractid", "=", contract.getPkValue().toString()));
        }
    }


    /**
     * 更新上级清单的金额
     */
    private void updateSuperAmount(int[] selectRows) {

        // For each distinct selected row typed "2" whose parent is a row of this bill, the parent
        // row's amount, tax and oftax become the sums over the unselected rows with the same
        // superlistingid. Example: children 100, 200 and 300 with 300's row deleted give the
        // parent 300. updateSet makes sure each parent is written once.
        if (selectRows != null && selectRows.length > 0) {
            HashSet<Integer> selectRowSet = new HashSet<>();
            HashSet<Integer> updateSet = new HashSet<>();
            for (int row : selectRows) {
                selectRowSet.add(row);
            }
            // Selected indexes go through a set so a row listed twice is handled once.
            for (Integer rowIndex : selectRowSet) {
                String changeType = (String) this.getModel().getValue("subchangetype", rowIndex);
                if ("2".equals(changeType)) {
                    long superId = Long.parseLong(this.getModel().getValue("superlistingid", rowIndex).toString());
                    Object parent = this.getModel().getValue("parentlisting", rowIndex);
                    // 仅处理上级为新增清单的行
                    if (superId != 0 && parent == null) {
                        int rowCount = this.getModel().getEntryRowCount("entryentity");
                        int parentRowIndex = -1;
                        BigDecimal totalAmount = BigDecimal.ZERO;
                        BigDecimal totalTaxAmount = BigDecimal.ZERO;
                        BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
                        for (int i = 0; i < rowCount; i++) {
                            // Selected rows are about to be deleted, so they are left out of both
                            // the parent search and the sums.
                            if (selectRowSet.contains(i)) {
                                continue;
                            }
                            long newListingId = Long.parseLong(this.getModel().getValue("newlistingid", i).toString());
                            long superListingId = Long.parseLong(this.getModel().getValue("superlistingid", i).toString());
                            // The parent is the unselected row whose newlistingid equals superId.
                            // If it was already updated, the scan stops and the write below is
                            // skipped.
                            if (newListingId == superId) {
                                parentRowIndex = i;
                                if (updateSet.contains(parentRowIndex)) {
                                    break;
                                }
                            } else if (superListingId == superId) {
                                totalAmount = NumberHelper.add((BigDecimal) this.getModel().getValue("amount", i), totalAmount);
                                totalTaxAmount = NumberHelper.add((BigDecimal) this.getModel().getValue("tax", i), totalTaxAmount);
                                totalOfTaxAmount = NumberHelper.add((BigDecimal) this.getModel().getValue("oftax", i), totalOfTaxAmount);
                            }
                        }
                        // parentRowIndex stays -1 when the parent row is itself selected or
                        // absent, and then nothing is written.
                        if (parentRowIndex != -1 && !updateSet.contains(parentRowIndex)) {
                            this.getModel().setValue("amount", totalAmount, parentRowIndex);
                            this.getModel().setValue("tax", totalTaxAmount, parentRowIndex);
                            this.getModel().setValue("oftax", totalOfTaxAmount, parentRowIndex);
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

    /**
     * True only when the header's paydirection equals PayDirectionEnum.OUT. listidChanged uses it
     * to decide whether clearing a row also clears listingbudgetitem.
     */
    private boolean isOutContract() {
        String payDirection = this.getModel().getDataEntity().getString("paydirection");
        return StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue());
    }
}
