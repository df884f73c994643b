/*
 * Shows contract listing records as a fully expanded tree in a tree entry grid, controls which
 * rows may be selected, and returns the chosen rows to the parent form. Each time the list filter
 * is set, setFilter keeps the first filter set in the page cache and passes the merged filters to
 * initList. initList queries and loads matching listings and merges in extra listings passed
 * through the "addlisting" custom parameter. It then fills in missing ancestors through
 * completeTree and writes the rows depth first. cellClick trims the selection to permitted rows,
 * checking each against unaudited bills that conflict. afterDoOperation returns the primary keys
 * of the selected rows and closes the form.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.EcConstant;
import kd.pmgt.pmbs.common.utils.NumberHelper;

/**
 * Acts as both the list plugin and the grid's cell click listener; registerListener wires it to
 * the tree entry grid, so cellClick runs on every cell click.
 */
public class ContractListingListPlugin extends AbstractListPlugin implements CellClickListener {

    private static final String KEY_TREEENTRYENTITY = "treeentryentity";
    /**
     * Operation key that afterDoOperation reacts to by returning the selection; any other
     * operation key is ignored there.
     */
    private static final String RETURN_DATA = "doreturndata";
    /**
     * Operation invoked on the view after the selection has been handed back to the parent form.
     */
    private static final String OPERATE_CLOSE = "close";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        super.setFilter(setfilterevent);
        List<QFilter> qFilters = setfilterevent.getQFilters();
        // The first call stores the incoming filters under "initfilter" and uses them unchanged.
        // Later calls append that stored initial set to the current filters, so the opening
        // conditions still apply while search filters change.
        if (this.getPageCache().get("initfilter") == null) {
            this.getPageCache().put("initfilter",
                SerializationUtils.toJsonString(qFilters));
        } else {
            qFilters.addAll(SerializationUtils.fromJsonStringToList(this.getPageCache().get("initfilter"), QFilter.class));
        }
        // The tree is rebuilt from scratch every time filters are set.
        this.initList(qFilters);
    }

    @Override
    public void registerListener(EventObject eventobject) {
        super.registerListener(eventobject);
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        grid.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent cellclickevent) {

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isMultiSelect = listShowParameter.isMultiSelect();
        TreeEntryGrid grid = (TreeEntryGrid) cellclickevent.getSource();
        int row = cellclickevent.getRow();
        int[] selectRows = grid.getSelectRows();
        // In single-select mode, an existing selection is replaced by the clicked row alone. When
        // nothing is selected yet, the grid is left as it is.
        if (!isMultiSelect) {
            if (selectRows != null && selectRows.length > 0) { //单选
                //只能选择一条。
                grid.selectRows(new int[]{row}, row);
            }
        }
        // In multi-select mode, every currently selected row is checked again on each click, so a
        // row that is no longer permitted drops out of the selection.
        if (isMultiSelect) {
            Set<Integer> selectRowSet = new HashSet<>();
            if (selectRows != null && selectRows.length > 0) {
                for (int index : selectRows) {
                    boolean isLeaf = (boolean) this.getModel().getValue("isleaf", index);
                    String listEntryId = this.getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, index).getPkValue().toString();
                    // Loads the listing and possibly several bills from the database for each
                    // selected row, so the cost grows with the selection size.
                    boolean result = validatorListing(listEntryId, listShowParameter.getParentFormId());
                    if(result) {
                        Object name = this.getModel().getValue("name", index);
                        String tip;
                        // The notice depends on the parent form. From a settlement form it says
                        // the listing is being changed and cannot be settled; from any other form
                        // it says the listing is being settled and cannot be changed.
                        if(listShowParameter.getParentFormId().equals("pmct_outcontract_settle")
                                || listShowParameter.getParentFormId().equals("pmct_incontract_settle")) {
                            tip = String.format(ResManager.loadKDString("%s：该清单正在变更中，无法进行结算。",
                                            "ContractListingListPlugin_3", "pmgt-pmct-formplugin"), name);
                        } else {
                            tip = String.format(ResManager.loadKDString("%s：该清单正在结算中，无法进行变更。",
                                    "ContractListingListPlugin_4", "pmgt-pmct-formplugin"), name);
                        }
                        this.getView().showTipNotification(tip);
                    }
                    // Only leaf rows without a conflicting unaudited bill are kept. Parent rows
                    // and blocked rows are deselected, and blocked rows also trigger the notice
                    // above.
                    if (isLeaf && !result) {
                        selectRowSet.add(index);
                    }
                }
            }
            int[] finalSelectRows = selectRowSet.stream().mapToInt(Number::intValue).toArray();
            // Replaces the grid selection with the filtered row indexes; the HashSet gives no
            // particular order.
            grid.selectRows(finalSelectRows, row);
        }
    }

    /**
     * Returns true when the listing appears in an unaudited bill of the conflicting kind, and
     * false for an empty id. For the out and in settlement parent forms it checks revisions, then
     * supplementary agreements, then claim bills, stopping at the first hit. For any other parent
     * form it checks only settlements.
     */
    private static boolean validatorListing(String listEntryId, String parentFormId) {
        if(StringUtils.isNotEmpty(listEntryId)) {
            // Reads the contract id and listing model id from the pmct_contractlist record. Both
            // are used as lookup keys in the bill checks, and the contract id must parse as a
            // long.
            DynamicObject listing = BusinessDataServiceHelper.loadSingle(listEntryId, "pmct_contractlist");
            String contractId = listing.getString("contractid");
            String listingModelId = listing.getString("listingmodel_id");
            if(parentFormId.equals("pmct_outcontract_settle")
                    || parentFormId.equals("pmct_incontract_settle")) {
                boolean result = validatorUnAuditRevision(contractId, listingModelId, listEntryId, parentFormId);
                if(result) {
                    return true;
                }
                result = validatorUnAuditAddAgreement(contractId, listingModelId, listEntryId, parentFormId);
                if(result) {
                    return true;
                }
                // 认领单
                result = validatorUnAuditOutClaimBill(contractId, listingModelId, listEntryId, parentFormId);
                return result;
            } else {
                boolean result = validatorUnAuditSettle(contractId, listingModelId, listEntryId, parentFormId);
                return result;
            }
        }
        return false;
    }

    /**
     * Picks the out revision bill only for the out settlement form; any other parent form uses the
     * in revision bill.
     */
    private static boolean validatorUnAuditRevision(String contractId, String listingModelId, String listEntryId, String parentFormId) {
        boolean result = false;
        String formBillId = parentFormId.equals("pmct_outcontract_settle") ?
                "pmct_outcontractrevision" : "pmct_incontractrevision";
        // Both branches of each of these four choices yield the same key, so the field names are
        // identical for out and in bills.
        String listModel = parentFormId.equals("pmct_outcontract_settle") ? "kapianentry": "kapianentry";
        String listModelId = parentFormId.equals("pmct_outcontract_settle") ? "listmodelid" : "listmodelid";
        String entryEntity = parentFormId.equals("pmct_outcontract_settle") ? "entryentity" : "entryentity";
        String listId = parentFormId.equals("pmct_outcontract_settle") ? "listid" : "listid";
        // Matches bills of the same contract whose status is anything other than CHECKED, meaning
        // bills still pending audit.
        QFilter contFilter = new QFilter("contract", "=", Long.parseLong(contractId))
                .and("billstatus", "!=", StatusEnum.CHECKED.getValue());
        // Only ids come back from this query, so each bill is reloaded in full below to reach its
        // nested entries.
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load(formBillId, "id",
                new QFilter[] {contFilter});
        if(null != contractRevisions && contractRevisions.length > 0) {
            for (DynamicObject contractRevision: contractRevisions) {
                contractRevision = BusinessDataServiceHelper.loadSingle(contractRevision.getPkValue().toString(), formBillId);
                DynamicObjectCollection listModelEntry = contractRevision.getDynamicObjectCollection(listModel);
                // Only the first card entry whose listmodelid equals the listing's model id is
                // examined; later matching entries are not searched.
                DynamicObject modelEntry = listModelEntry.stream().filter(entry -> listingModelId.equals(entry.getString(listModelId))).findFirst().orElse(null);
                if(null != modelEntry) {
                    DynamicObjectCollection listEntry = modelEntry.getDynamicObjectCollection(entryEntity);
                    if(null != listEntry && !listEntry.isEmpty()) {
                        // A match needs a non-null listid reference whose primary key, as a
                        // string, equals the listing entry id.
                        boolean present = listEntry.stream().anyMatch(entry -> entry.getDynamicObject(listId) != null && listEntryId.equals(entry.getDynamicObject(listId).getPkValue().toString()));
                        if(present) {
                            result = true;
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same search as the revision check, but over supplementary agreements, whose model entries
     * sit under "cardentry".
     */
    private static boolean validatorUnAuditAddAgreement(String contractId, String listingModelId, String listEntryId, String parentFormId) {
        boolean result = false;
        String formBillId = parentFormId.equals("pmct_outcontract_settle") ?
                "pmct_outaddagreement" : "pmct_inaddagreement";
        QFilter contFilter = new QFilter("contract", "=", Long.parseLong(contractId))
                .and("billstatus", "!=", StatusEnum.CHECKED.getValue());
        DynamicObject[] addAgreements = BusinessDataServiceHelper.load(formBillId, "id",
                new QFilter[] {contFilter});
        if(null != addAgreements && addAgreements.length > 0) {
            for (DynamicObject addAgreement: addAgreements) {
                addAgreement = BusinessDataServiceHelper.loadSingle(addAgreement.getPkValue().toString(), formBillId);
                DynamicObjectCollection listModelEntry = addAgreement.getDynamicObjectCollection("cardentry");
                DynamicObject modelEntry = listModelEntry.stream().filter(entry -> listingModelId.equals(entry.getString("listmodelid"))).findFirst().orElse(null);
                if(null != modelEntry) {
                    DynamicObjectCollection listEntry = modelEntry.getDynamicObjectCollection("entryentity");
                    if(null != listEntry && !listEntry.isEmpty()) {
                        boolean present = listEntry.stream().anyMatch(entry -> entry.getDynamicObject("listid") != null && listEntryId.equals(entry.getDynamicObject("listid").getPkValue().toString()));
                        if(present) {
                            result = true;
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same search over claim bills, choosing the out claim bill only for the out settlement form
     * and the in claim bill otherwise.
     */
    private static boolean validatorUnAuditOutClaimBill(String contractId, String listingModelId, String listEntryId, String parentFormId) {
        boolean result = false;
        String contract = parentFormId.equals("pmct_outcontract_settle") ? "contract" : "contract";
        String formBillId = parentFormId.equals("pmct_outcontract_settle") ? "pmct_outclaimbill" : "pmct_inclaimbill";
        QFilter contFilter = new QFilter(contract, "=", Long.parseLong(contractId))
                .and("billstatus", "!=", StatusEnum.CHECKED.getValue());
        DynamicObject[] claims = BusinessDataServiceHelper.load(formBillId, "id",
                new QFilter[] {contFilter});
        if(null != claims && claims.length > 0) {
            for (DynamicObject claim: claims) {
                claim = BusinessDataServiceHelper.loadSingle(claim.getPkValue(), formBillId);
                DynamicObjectCollection listModelEntry = claim.getDynamicObjectCollection("kapianentry");
                DynamicObject modelEntry = listModelEntry.stream().filter(entry -> listingModelId.equals(entry.getString("listmodelid"))).findFirst().orElse(null);
                if(null != modelEntry) {
                    DynamicObjectCollection listEntry = modelEntry.getDynamicObjectCollection("entryentity");
                    if(null != listEntry && !listEntry.isEmpty()) {
                        boolean present = listEntry.stream().anyMatch(entry -> entry.getDynamicObject("listid") != null && listEntryId.equals(entry.getDynamicObject("listid").getPkValue().toString()));
                        if(present) {
                            result = true;
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    private static boolean validatorUnAuditSettle(String contractId, String listingModelId, String listEntryId, String parentFormId) {
        boolean result = false;
        String contract = parentFormId.equals("pmct_outcontract_settle") ? "contract" : "contract";
        // Chooses the in settlement bill when the parent form is the in claim bill, in
        // supplementary agreement or in revision, and the out settlement bill otherwise. For
        // example, "pmct_outcontractrevision" leads to "pmct_outcontract_settle".
        String formBillId = "pmct_inclaimbill".equals(parentFormId) || "pmct_inaddagreement".equals(parentFormId)
                || "pmct_incontractrevision".equals(parentFormId) ? "pmct_incontract_settle" : "pmct_outcontract_settle";
        QFilter contFilter = new QFilter(contract, "=", Long.parseLong(contractId))
                .and("billstatus", "!=", StatusEnum.CHECKED.getValue());
        DynamicObject[] contractSettles = BusinessDataServiceHelper.load(formBillId, "id",
                new QFilter[] {contFilter});
        if(null != contractSettles && contractSettles.length > 0) {
            for (DynamicObject contractSettle: contractSettles) {
                contractSettle = BusinessDataServiceHelper.loadSingle(contractSettle.getPkValue(), formBillId);
                // Settlement bills keep model entries under "listmodelentry", listing rows under
                // "listentry", and the listing reference in "listing".
                DynamicObjectCollection listModelEntry = contractSettle.getDynamicObjectCollection("listmodelentry");
                DynamicObject modelEntry = listModelEntry.stream().filter(entry -> listingModelId.equals(entry.getString("listmodelid"))).findFirst().orElse(null);
                if(null != modelEntry) {
                    DynamicObjectCollection listEntry = modelEntry.getDynamicObjectCollection("listentry");
                    if(null != listEntry && !listEntry.isEmpty()) {
                        boolean present = listEntry.stream().anyMatch(entry -> entry.getDynamicObject("listing") != null && listEntryId.equals(entry.getDynamicObject("listing").getPkValue().toString()));
                        if(present) {
                            result = true;
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey(); // 操作标识
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl(KEY_TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        // With nothing selected, a message is shown and the form stays open; nothing is returned.
        if (operateKey.equals(RETURN_DATA)) {
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showMessage(ResManager.loadKDStringExt("没有选中行。", "ContractListingListPlugin_0", "pmgt-pmct-formplugin"));
                return;
            }
            //返回选中行。

            ListSelectedRowCollection returnData = new ListSelectedRowCollection();
            for (int index : selectRows) {
                // Each grid row's primary key was set to the listing's primary key in
                // convertToTreeEntryEntity, so the parent form receives listing ids.
                ListSelectedRow returnListing = new ListSelectedRow(this.getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, index).getPkValue(), Boolean.TRUE);
                returnData.add(returnListing);
            }
            this.getView().returnDataToParent(returnData);
            // Closes the form only after the data has been handed to the parent.
            this.getView().invokeOperation(OPERATE_CLOSE);

        }
    }

    /**
     * Required by CellClickListener; double clicks have no effect here.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellclickevent) {

    }

    protected void initList(List<QFilter> qFilters) {
        // Clears existing rows first, so rebuilding on each filter change does not duplicate the
        // tree.
        this.getModel().deleteEntryData(KEY_TREEENTRYENTITY);
        IListView view = (IListView) this.getView();
        String formId = view.getBillFormId();

        // Queries only ids for the bill form of this list, sorted by sequence then number, and
        // loads the full records next. The order rows appear in comes from the comparator-ordered
        // sets built below.
        DynamicObjectCollection idList = QueryServiceHelper.query(formId, "id", qFilters.toArray(new QFilter[0]), "sequence,number asc");
        Object[] pkArray = idList.stream().map(dyn -> dyn.get("id")).toArray();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        DynamicObject[] listings = BusinessDataServiceHelper.load(pkArray, entityType);
        DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        DynamicObjectType dt = entries.getDynamicObjectType();
        //parentId, child list
        HashMap<Long, TreeSet<DynamicObject>> childMap = new HashMap<>();
        TreeSet<DynamicObject> firstLevelList = new TreeSet<>(new TreeListingComparator());

        //已加入的pk id
        Set<Long> hasAddIds = new HashSet<>();
        //父子关系全部清单 保持在内存
        HashMap<Long, DynamicObject> allListingMap = new HashMap<>();

        // Database listings go in first, so listings passed through the custom parameter only add
        // nodes that are not already present.
        addFromDbListing(formId, listings, childMap, firstLevelList, hasAddIds, allListingMap);
        addFromReverseListing(formId, childMap, firstLevelList, qFilters, hasAddIds, allListingMap);

        // Each root is written with its whole subtree beneath it, so the grid shows parents
        // directly above their children.
        if (!firstLevelList.isEmpty()) {  //默认全展开
            for (DynamicObject firstLevelListing : firstLevelList) {
                addAllChilds(entries, dt, childMap, firstLevelListing);
            }
        }

        this.getModel().updateEntryCache(entries);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(KEY_TREEENTRYENTITY);
        // Expands every node after the rows are in the entry cache, then refreshes the grid
        // control.
        treeEntryGrid.setCollapse(false);
        this.getView().updateView(KEY_TREEENTRYENTITY);
    }

    /**
     * The first pass places every loaded listing under its parent or among the roots and records
     * it in allListingMap. The second pass then adds missing ancestors. Both passes are needed so
     * completeTree finds every loaded listing already placed and does not add or reload it.
     */
    protected void addFromDbListing(String formId, DynamicObject[] listings, HashMap<Long, TreeSet<DynamicObject>> childMap, TreeSet<DynamicObject> firstLevelList, Set<Long> hasAddIds, HashMap<Long, DynamicObject> allListingMap) {
        if (listings != null && listings.length > 0) {
            for (DynamicObject list : listings) {
                DynamicObject parent = list.getDynamicObject("parent");
                if (parent != null) {
                    TreeSet<DynamicObject> childList = childMap.get(parent.getLong("id"));
                    if (childList == null) {
                        childList = new TreeSet<>(new TreeListingComparator());
                        childMap.put(parent.getLong("id"), childList);
                    }
                    childList.add(list);
                } else {
                    firstLevelList.add(list);
                }
                allListingMap.put(list.getLong("id"), list);
            }
            for (DynamicObject list : listings) {
                //补齐所有上级节点 不存在于原清单，仅用于补齐上下级关系
                completeTree(list, hasAddIds, childMap, firstLevelList, allListingMap, formId, null);
            }
        }
    }

    /**
     * Reads extra listings serialized into the "addlisting" custom parameter and deserializes them
     * against this form's entity type. Only those passing the name or number search are shown, but
     * all of them are kept in reverseListingsMap, so ancestors among them resolve without a
     * database load.
     */
    protected void addFromReverseListing(String formId, HashMap<Long, TreeSet<DynamicObject>> childMap, TreeSet<DynamicObject> firstLevelList, List<QFilter> qFilters, Set<Long> hasAddIds,
        HashMap<Long, DynamicObject> allListingMap) {
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("addlisting");
        if (null != customParam) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            Object[] listings = DynamicObjectSerializeUtil.deserialize(customParam, entityType);
            Map<Long, DynamicObject> reverseListingsMap = new HashMap<>(listings.length);
            List<DynamicObject> allListings = new ArrayList<>(listings.length);//全部清单 包含非顶级 当前待展示
            for (Object list : listings) {
                DynamicObject listObject = (DynamicObject) list;
                allListings.add(listObject);
                reverseListingsMap.put(listObject.getLong("id"), listObject);
            }
            List<DynamicObject> afterFilterListings = filterListing(allListings, qFilters);
            for (DynamicObject listObject : afterFilterListings) {
                // A parent_id of 0 marks a root listing.
                long parentId = listObject.getLong("parent_id");
                if (parentId != 0) {
                    TreeSet<DynamicObject> childList = childMap.get(parentId);
                    if (childList == null) {
                        childList = new TreeSet<>(new TreeListingComparator());
                        childMap.put(parentId, childList);
                    }
                    childList.add(listObject);
                } else {
                    firstLevelList.add(listObject);
                }
                allListingMap.put(listObject.getLong("id"), listObject);
            }
            for (DynamicObject list : afterFilterListings) {
                //补齐所有上级节点 不存在于原清单，仅用于补齐上下级关系
                completeTree(list, hasAddIds, childMap, firstLevelList, allListingMap, formId, reverseListingsMap);
            }
        }
    }

    /**
     * 支持使用编码 / 名称 两个搜索条件搜索，其它不支持
     * @param allListings
     * @param qFilters
     * @return
     */
    protected List<DynamicObject> filterListing(List<DynamicObject> allListings, List<QFilter> qFilters) {

        boolean filter = false;
        String name = null;
        String number = null;
        // Only the first filter with the "ftlike" compare type is used; all other filters are
        // ignored here. Its value must contain "#", separating the property names before it from
        // the search text after it.
        for (QFilter qFilter : qFilters) {
            if (!("ftlike".equals(qFilter.getCP()))) {
                continue;
            }
            filter = true;
            String filterString = qFilter.getValue().toString();
            String[] proAndValue = filterString.split("#");
            // For a value such as "number,name#abc", both name and number become "abc", and a
            // listing is kept when either its name or its number contains "abc".
            if (proAndValue[0].contains("name")) {
                name = proAndValue[1];
            }
            if (proAndValue[0].contains("number")) {
                number = proAndValue[1];
            }
            break;
        }
        if (filter) {
            List<DynamicObject> afterFilterListings = new ArrayList<>();
            for (DynamicObject listing : allListings) {
                // Name is tried first and number second, so a listing matching both is added once.
                if (null != name && listing.getString("name").contains(name)) {
                    //如果搜索文本包含名称
                    afterFilterListings.add(listing);
                } else if ( null != number && listing.getString("number").contains(number) ) {
                    //如果搜索文本包含编码
                    afterFilterListings.add(listing);
                }
            }
            return afterFilterListings;
        }
        // Without an ftlike filter, every passed listing is shown unchanged.
        return allListings;
    }

    /**
     * 清单根据传入值补齐上下关系
     * @param list
     * @param hasAddIds
     * @param childMap
     * @param firstLevelList
     * @param formId
     * @param reverseListingsMap
     */
    protected void completeTree(DynamicObject list, Set<Long> hasAddIds, HashMap<Long, TreeSet<DynamicObject>> childMap, TreeSet<DynamicObject> firstLevelList,
        HashMap<Long, DynamicObject> allListingMap, String formId, Map<Long, DynamicObject> reverseListingsMap) {
        // Walks up the parent chain from the given listing, inserting each missing ancestor under
        // its own parent, until it reaches a root or a node already processed. For example, if
        // only C is loaded, with parent B and grandparent A as root, B and A are found or loaded,
        // B is placed under A, and A is placed among the roots.
        boolean isAdded = hasAddIds.contains(list.getLong("id"));
        if (!isAdded) {
            long parentId = list.getLong("parent_id");
            DynamicObject listing = allListingMap.get(list.getLong("id"));
            if (parentId != 0) {
                // A node already in allListingMap was placed earlier, so it is only used as a
                // starting point for finding its parent.
                if (listing == null) {  // 全部清单无节点，才将当前节点放入
                    TreeSet<DynamicObject> childList = childMap.get(parentId);
                    if (childList == null) {
                        childList = new TreeSet<>(new TreeListingComparator());
                        childMap.put(parentId, childList);
                    }
                    childList.add(list);
                    allListingMap.put(list.getLong("id"), list);
                }
                // Looks for the parent first among placed nodes, then among the passed listings,
                // and only then in the database.
                DynamicObject parentObject = allListingMap.get(parentId);
                if (parentObject == null && reverseListingsMap != null) {
                    parentObject = reverseListingsMap.get(parentId);
                }
                if (parentObject == null) {
                    parentObject = BusinessDataServiceHelper.loadSingle(parentId, formId);
                }
                // Recursing before marking this node means the ancestors are placed before this id
                // counts as done.
                completeTree(parentObject, hasAddIds, childMap, firstLevelList, allListingMap, formId, reverseListingsMap);
            } else {
                if (listing == null) {
                    firstLevelList.add(list);
                    allListingMap.put(list.getLong("id"), list);
                }
            }
            // Marking the id stops later walks from siblings that share this ancestry.
            hasAddIds.add(list.getLong("id"));
        }
    }

    /**
     * Writes the listing as a row and then its children in comparator order, recursively, giving a
     * pre-order layout. The recursion depth equals the tree depth.
     */
    protected void addAllChilds(DynamicObjectCollection entries, DynamicObjectType dt, HashMap<Long, TreeSet<DynamicObject>> childMap, DynamicObject listing) {
        entries.add(this.convertToTreeEntryEntity(dt, listing));
        TreeSet<DynamicObject> childList = childMap.get(listing.getLong("id"));
        if (childList != null) {
            for (DynamicObject child : childList) {
                addAllChilds(entries, dt, childMap, child);
            }
        }
    }

    /**
     * Builds one grid row from a listing. Listed fields get explicit values or calculations, and
     * every other grid property is copied from a same-named listing property when one exists.
     */
    protected DynamicObject convertToTreeEntryEntity(DynamicObjectType dt, DynamicObject list) {
        DynamicObject newItem = new DynamicObject(dt);
        DataEntityPropertyCollection properties = dt.getProperties();

        DataEntityPropertyCollection listProperties = list.getDynamicObjectType().getProperties();
        // If two properties share a name, the later one wins.
        Map<String, IDataEntityProperty> listMap = listProperties.stream().collect(Collectors.toMap(IDataEntityProperty::getName, Function.identity(), (key1, key2) -> key2));
        // Names filled explicitly below; the generic copy loop at the end skips them so it does
        // not overwrite the calculated values.
        List<String> excludeProperties = new ArrayList<>(16);
        excludeProperties.add("id");
        excludeProperties.add("number");
        excludeProperties.add("pid");
        excludeProperties.add("name");
        excludeProperties.add("currency");
        excludeProperties.add("material");
        excludeProperties.add("materialname");
        excludeProperties.add("materialmodelnum");
        excludeProperties.add("isleaf");
        excludeProperties.add("measureunit");
        excludeProperties.add("qty");
        excludeProperties.add("oftaxprice");
        excludeProperties.add("taxrate");
        excludeProperties.add("price");
        excludeProperties.add("oftaxamt");
        excludeProperties.add("amt");
        excludeProperties.add("taxamt");
        excludeProperties.add("desc");

        newItem.set("id", list.getPkValue());
        newItem.set("number", list.get("number"));
        // Stores the listing's parent id as the row's pid, which is 0 for roots.
        newItem.set("pid", list.getLong("parent_id"));
        newItem.set("name", list.getLocaleString("name").getLocaleValue());
        newItem.set("isleaf", list.get("isleaf"));

        DynamicObject currency = list.getDynamicObject("currency");
        if(list.get("currency")!=null){
            newItem.set("currency", currency);
        }
        // The material name and model number are taken from the material's localized fields only
        // when a material is set.
        if(list.get("material") != null){
        	newItem.set("material", list.getDynamicObject("material"));
            newItem.set("materialname", list.getDynamicObject("material").getLocaleString("name").getLocaleValue());
            newItem.set("materialmodelnum", list.getDynamicObject("material").getLocaleString("modelnum").getLocaleValue());
        }
        boolean isLeaf = list.getBoolean("isleaf");
        BigDecimal taxRate = (BigDecimal) list.get("taxrate");
        // Quantity, unit, tax-inclusive price, tax rate and net price are filled only for leaf
        // listings; parent rows leave them unset.
        if (isLeaf) {
        	if(list.get("measureunit") != null ){
        		newItem.set("measureunit", list.getDynamicObject("measureunit"));
        	}
            newItem.set("qty", list.get("totalqty"));

            BigDecimal curTaxPrice =  (BigDecimal) list.get("curtaxprice");
            newItem.set("oftaxprice", curTaxPrice);
            newItem.set("taxrate", taxRate);
            // Falls back to 10 decimal places when the listing has no currency.
            int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
            BigDecimal price = curTaxPrice;
            // Net price is the tax-inclusive price divided by 1 + rate/100, rounded half-up to the
            // price precision; for example 113 at rate 13 gives 113 / 1.13 = 100. Dividing by one
            // hundred always gives an exact BigDecimal result, so no scale is needed there.
            price = NumberHelper.divide(price, BigDecimal.ONE.add(taxRate.divide(EcConstant.ONE_HUNDRED)), pricePrecision, RoundingMode.HALF_UP);
            newItem.set("price", price);
        }

        BigDecimal lstOfTaxAmount = list.getBigDecimal("lstoftaxamount");
        newItem.set("oftaxamt", lstOfTaxAmount);
        int amtPrecision = currency != null ? currency.getInt("amtprecision") : 10;
        BigDecimal amount = list.getBigDecimal("latestamount");
        newItem.set("amt", amount);
        // Tax amount is the tax-inclusive amount minus the net amount, rounded half-up to the
        // currency amount precision (10 without a currency); for example 1130 - 1000 gives 130.
        newItem.set("taxamt", lstOfTaxAmount.subtract(amount).setScale(amtPrecision,RoundingMode.HALF_UP));
        newItem.set("desc", list.get("desc"));
        // Copies every remaining grid property from a listing property of the same name; grid
        // properties with no counterpart stay at their defaults.
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (excludeProperties.contains(name)) {
                continue;
            }
            if (listMap.containsKey(name)) {
                newItem.set(name, list.get(name));
            }
        }
        return newItem;
    }
}
