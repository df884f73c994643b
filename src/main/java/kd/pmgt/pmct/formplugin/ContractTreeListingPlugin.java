package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.sdk.Interface.IContractListUpdateTreeListPlugin;
import kd.pmgt.pmct.business.sdk.impl.ContractListUpdateTreeListPlugin;
import kd.pmgt.pmct.common.utils.ContractListingImportAndExportUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * 合同清单插件
 */
public class ContractTreeListingPlugin extends AbstractPmctBillPlugin implements RowClickEventListener,
        UploadListener, SelectRowsEventListener, BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Logger used only by propertyChanged, to record a failure while copying a tax rate onto a
     * tree row after a material is picked.
     */
    private static final Log log = LogFactory.getLog(ContractTreeListingPlugin.class);
    /**
     * Key of the panel that holds the listing controls. It is shown or hidden according to the
     * contract type, the isonlist flag and the number of template card rows.
     */
    private static final String LISTPANEL = "contractlistingpanel";
    /**
     * Callback id of the confirm dialog raised when one contract type is replaced by another;
     * confirmCallBack matches on it.
     */
    private static final String CONTRACTTYPE_CALLBACK = "contracttype_callback";
    /**
     * Page-cache key that holds the primary key of the previous contract type, so the old type can
     * be put back if the user declines the switch.
     */
    private static final String CONTRACTTYPE_CACHE = "contracttype_cache";


    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {

        // Each control may be absent from the form, so every listener is added only when its
        // control exists. A row click on the template card entry rebuilds the tree. A before-F7
        // hook on the list-number field limits the lookup. An after-F7 hook on the material field
        // derives the rate mode.
        EntryGrid entryGrid = this.getView().getControl("listmodelentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }

        BasedataEdit treeContList = this.getControl("treecontlistnumber");
        if (treeContList != null) {
            treeContList.addBeforeF7SelectListener(this);
        }

        BasedataEdit treeMaterial = this.getControl("treematerial");
        if (treeMaterial != null) {
            treeMaterial.addAfterF7SelectListener(this);
        }
    }

    /**
     * 数据绑定之后，按模型展示清单模板卡片
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject contType = (DynamicObject) this.getModel().getValue("contracttype");
        if (contType != null) {
            // Reads the data entity with its entry rows, so the template card rows can be counted
            // here.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection listConfigs = dataEntity.getDynamicObjectCollection("listmodelentry");
            //处理分录
            if (listConfigs != null && !listConfigs.isEmpty()) {
                //显示清单列表
                this.getView().setVisible(Boolean.TRUE, ContractTreeListingPlugin.LISTPANEL);
                CardEntry cardEntry = this.getControl("listmodelentry");
                // Selects the first card row so that a template is active as soon as the bill is
                // shown.
                cardEntry.selectRows(0, true);
                // With exactly one template the card entry is hidden and the tree is built at once
                // for row 0. With several templates the tree waits for entryRowClick.
                // "curModelRow" is set first because the tree and sum helpers read it.
                if (listConfigs.size() == 1) {
                    this.getView().setVisible(Boolean.FALSE, "listmodelentry");
                    this.getPageCache().put("curModelRow", "0");
                    initTreeListEntry(0);
                }
            } else {
                //隐藏清单列表
                this.getView().setVisible(Boolean.FALSE, ContractTreeListingPlugin.LISTPANEL);
            }
            // The isonlist checkbox can be edited only when the chosen contract type allows a
            // listing.
            boolean isOnList = contType.getBoolean("isonlist");
            if (!isOnList) {
                this.getView().setEnable(Boolean.FALSE, "isonlist");
            } else {
                this.getView().setEnable(Boolean.TRUE, "isonlist");
            }
        }
        // setIsShowListingPanel can clear or reset values while the view is being prepared.
        // Clearing the changed flag afterwards keeps a freshly loaded bill from counting as
        // modified.
        setIsShowListingPanel();
        this.getModel().setDataChanged(false);
    }

    /**切换清单模板卡片时刷新树形清单*/
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Stores the clicked card row before the rebuild, because row creation, summing and field
        // copying later read the current card row from "curModelRow".
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("listmodelentry", source.getKey())) {
            int rowIndex = evt.getRow();
            this.getPageCache().put("curModelRow", String.valueOf(rowIndex));
            initTreeListEntry(rowIndex);
        }
    }

    /**
     * Runs before the platform carries out an operation. It saves selected row indexes into the
     * page cache for afterDoOperation, or it cancels the operation and redirects it.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "save": {
                // When the bill has no listing, the tree rows are dropped and the four amount
                // fields of every card row are set to zero before saving. This way the stored bill
                // carries no listing amounts.
                boolean isonlist = (Boolean) this.getModel().getValue("isonlist");
                //无清单时清空树形清单并将模板行金额置零
                if (!isonlist) {
                    this.getModel().deleteEntryData("treelistentry");
                    int modelEntryRowCount = this.getModel().getEntryRowCount("listmodelentry");
                    for (int i = 0; i < modelEntryRowCount; i++) {
                        this.getModel().setValue("rowtaxrate", BigDecimal.ZERO, i);
                        this.getModel().setValue("rowamount", BigDecimal.ZERO, i);
                        this.getModel().setValue("rowtax", BigDecimal.ZERO, i);
                        this.getModel().setValue("rowoftax", BigDecimal.ZERO, i);
                    }
                }
                break;
            }
            // Submit gets the same clearing as save, so a bill without a listing is submitted with
            // zero card-row amounts.
            case "submit": {
                boolean isonlist = (Boolean) this.getModel().getValue("isonlist");
                //无清单时清空树形清单并将模板行金额置零
                if (!isonlist) {
                    this.getModel().deleteEntryData("treelistentry");
                    int modelEntryRowCount = this.getModel().getEntryRowCount("listmodelentry");
                    for (int i = 0; i < modelEntryRowCount; i++) {
                        this.getModel().setValue("rowtaxrate", BigDecimal.ZERO, i);
                        this.getModel().setValue("rowamount", BigDecimal.ZERO, i);
                        this.getModel().setValue("rowtax", BigDecimal.ZERO, i);
                        this.getModel().setValue("rowoftax", BigDecimal.ZERO, i);
                    }
                }
                break;
            }
            // While isTreeList is true, "add subordinate" is always cancelled. With exactly one
            // selected row it is replaced by inserttreeentry. With two or more rows, for example
            // rows 2 and 5, a tip explains that no child can be added. With none selected, a tip
            // asks for a selection.
            case "addsubordinate": {
                TreeEntryGrid grid = this.getControl("treelistentry");
                int[] selectRows = grid.getSelectRows();
                if (isTreeList()) {
                    if (selectRows.length > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中多行，无法新增下级行。",
                                "ContractTreeListingPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else if (selectRows.length == 1) {
                        this.getView().invokeOperation("inserttreeentry");
                        args.setCancel(true);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                                "ContractTreeListingPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            }
            // Records the selected tree rows for doDeleteTreeEntryOperation as a comma list; for
            // example, rows 1, 4 and 7 become "1,4,7". One row is stored as a single number. With
            // nothing selected, no value is written.
            case "deletetreeentry": {
                TreeEntryGrid grid = this.getControl("treelistentry");
                int[] selectRows = grid.getSelectRows();
                if (selectRows.length == 1) {
                    this.getPageCache().put("delIndex", String.valueOf(selectRows[0]));
                } else if (selectRows.length > 1) {
                    StringBuilder s = new StringBuilder();
                    for (int i = 0; i < selectRows.length; i++) {
                        s.append(selectRows[i]);
                        if (i < (selectRows.length - 1)) {
                            s.append(',');
                        }
                    }
                    this.getPageCache().put("delIndex", s.toString());
                }
                break;
            }
            // Remembers the row that will become the parent. If that row is still a leaf, its
            // quantity, rates, prices and tax amounts are cleared, because once it has a child its
            // amounts come from summing its children.
            case "inserttreeentry":
                TreeEntryGrid grid = this.getControl("treelistentry");
                int[] selectRows = grid.getSelectRows();
                if (isTreeList() && selectRows.length == 1) {
                    this.getPageCache().put("insertIndex", String.valueOf(selectRows[0]));
                    int index = selectRows[0];
                    boolean treeIsLeaf = this.getModel().getEntryRowEntity("treelistentry", index).getBoolean("treeisleaf");
                    if (treeIsLeaf) {
                        this.getModel().setValue("treeqty", null, index);
                        this.getModel().setValue("treerate", null, index);
                        this.getModel().setValue("treerateobj", null, index);
                        this.getModel().setValue("treeoftax", null, index);
                        this.getModel().setValue("treetax", null, index);
                        this.getModel().setValue("treeprice", null, index);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            // A root row added from the toolbar gets no preset budget item, so
            // doNewTreeEntryOperation falls back to setDefaultBudgetItem.
            case "newtreeentry":
                doNewTreeEntryOperation(null);
                break;
            // After the platform has inserted the tree row, the selected row is the new row, and
            // its position is passed on. isLeaf is read before doInsertTreeEntryOperation flips
            // the parent to non-leaf. When the parent was a leaf, clicking the current card row
            // again rebuilds the tree from the flat rows.
            case "inserttreeentry": {
                TreeEntryGrid grid = this.getControl("treelistentry");
                int[] selRows = grid.getSelectRows();
                // Depends on "insertIndex" having been written by beforeDoOperation for the same
                // operation.
                int parentIndex = Integer.parseInt(this.getPageCache().get("insertIndex"));
                boolean isLeaf = this.getModel().getEntryRowEntity("treelistentry", parentIndex).getBoolean("treeisleaf");
                if (selRows.length > 0) {
                    doInsertTreeEntryOperation(selRows[0]);
                    int curIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
                    if (isLeaf) {
                        CardEntry cardEntry = this.getControl("listmodelentry");
                        cardEntry.entryRowClick(curIndex);
                    }

                }
                break;
            }
            // After rows are deleted, the card-row totals are recomputed. For outgoing contracts
            // the single- or multi-rate mode is derived again; the argument true means that when
            // no rates remain, the mode falls back to single rate.
            case "deletetreeentry":
                doDeleteTreeEntryOperation();
                int curModelIndex = Integer.parseInt(this.getPageCache().get("curModelRow"));
                sumListModelEntry(curModelIndex);
                String payDirection = (String) this.getModel().getValue("paydirection");
                if (payDirection != null && payDirection.equals(PayDirectionEnum.OUT.getValue())) {
                    this.setRateView(true);
                }
                break;
            // Listing records are written separately only when the bill operation succeeded.
            case "save":
            case "submit":
                if (args.getOperationResult().isSuccess()) {
                    doAfterSaveAndSubmitOperation();
                }
                break;
            case "exportmodel":
                ContractListingImportAndExportUtils.exportModel(this.getView());
                break;
            // Importing needs a selected card row and, in single-rate mode, a header tax rate.
            // Returning here has the same effect as break, because nothing follows the switch.
            case "importcontlisting": {
                int curIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
                if (curIndex < 0) {
                    this.getView().showMessage(ResManager.loadKDStringExt("请选择清单模板卡片分录。",
                            "ContractTreeListingPlugin_13", "pmgt-pmct-formplugin", new Object[0]));
                    break;
                }
                boolean isMultiRate = (boolean) this.getView().getModel().getValue("ismultirate");
                if (!isMultiRate) {
                    DynamicObject taxRateObj = (DynamicObject) this.getView().getModel().getValue("taxrate");
                    if (taxRateObj == null) {
                        this.getView().showErrorNotification(ResManager.loadKDStringExt("当前合同选择的是单税率，请先输入单据头税率。",
                                "ContractTreeListingPlugin_14", "pmgt-pmct-formplugin", new Object[0]));
                        return;
                    }
                }
                // "sublistentry" is nested under "listmodelentry", so this reads the rows of the
                // current card row. When rows already exist, the user must confirm;
                // "impContListing" in confirmCallBack then opens the upload page.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("sublistentry");
                if (entryEntity.isEmpty()) {
                    // 打开导入清单页面
                    openUploadPage();
                } else {
                    /*已有清单时，确认后清空再导入*/
                    this.getView().showConfirm(ResManager.loadKDString("此操作将删除单据现有合同清单，是否继续？",
                            "ContractTreeListingPlugin_3", "pmgt-pmct-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("impContListing"));
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * 根据清单税率自动判断单税率/多税率
     *
     * @param flag 无税率时是否置为单税率
     */
    private void setRateView(boolean flag) {
        // Runs only while the user has not set the rate mode by hand (no "ismultirate" cache
        // entry) and a strategic agreement is present. It collects the distinct rate keys of every
        // listing row on every card row. For example, rates {A, B} give multi-rate; {A} gives
        // single rate with header rate A; an empty set gives single rate only when flag is true
        // and otherwise changes nothing.
        DynamicObject strategicAgreement = (DynamicObject) this.getModel().getValue("strategicagreement");
        String isMultiRateFlag = this.getPageCache().get("ismultirate");
        if (isMultiRateFlag == null && strategicAgreement != null) {
            DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
            if (listModelEntry != null && listModelEntry.size() > 0) {
                Set<Object> rateSet = new HashSet<>(10);
                for (DynamicObject listModel : listModelEntry) {
                    DynamicObjectCollection subListEntry = listModel.getDynamicObjectCollection("sublistentry");
                    if (subListEntry != null && subListEntry.size() > 0) {
                        for (DynamicObject subListObject : subListEntry) {
                            if (subListObject.getDynamicObject("rateobj") != null) {
                                rateSet.add(subListObject.getDynamicObject("rateobj").getPkValue());
                            }
                        }
                    }
                }
                // Marks the next ismultirate change as derived, so propertyChanged does not store
                // it as a manual choice that would block later derivation.
                this.getPageCache().put("autoFlag", "true");
                if (rateSet.size() > 1) {
                    this.getModel().setValue("ismultirate", Boolean.TRUE);
                } else if (rateSet.size() == 1) {
                    this.getModel().setValue("taxrate", rateSet.toArray()[0]);
                    this.getModel().setValue("ismultirate", Boolean.FALSE);
                } else if (flag) {
                    this.getModel().setValue("ismultirate", Boolean.FALSE);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Two dialogs are handled here: the import confirmation, which opens the upload page on
        // Yes, and the contract-type switch.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("impContListing".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())
                && (MessageBoxResult.Yes == messageBoxClosedEvent.getResult())) {
            openUploadPage();
        }
        // On Yes the template rows are rebuilt for the new type. Otherwise the cached old type is
        // written back inside beginInit/endInit, so the restore does not raise another
        // contracttype change and its dialog; the field is then refreshed by hand.
        if (CONTRACTTYPE_CALLBACK.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                //删除分录数据
                onContractTypeChange();
            } else {
                String pageCache = this.getPageCache().get(CONTRACTTYPE_CACHE);
                if (pageCache != null) {
                    Long contractTypeId = Long.valueOf(pageCache);
                    this.getModel().beginInit();
                    this.getModel().setValue("contracttype", contractTypeId);
                    this.getModel().endInit();
                    this.getView().updateView("contracttype");
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // The import dialog returns the uploaded file's location. Without return data, for example
        // when the dialog is closed without uploading, nothing changes.
        if (actionId.equals("importExcelClosed") && returnData != null) {
            // 合同关联的清单
            int curIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
            DynamicObject modelEntry = this.getModel().getEntryRowEntity("listmodelentry", curIndex);
            // The current card row's listing is cleared before import, so imported rows replace
            // the old ones instead of being added to them. The tree and the totals are then
            // rebuilt for "curModelRow".
            modelEntry.getDynamicObjectCollection("sublistentry").clear();
            int curModelIndex = Integer.parseInt(this.getPageCache().get("curModelRow"));
            String url = (String) returnData;
            ContractListingImportAndExportUtils.importListing(this.getView(), url, curModelIndex);
            this.initTreeListEntry(curModelIndex);
            this.sumListModelEntry(curModelIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Applies only to outgoing contracts. A list-number lookup is limited to listings whose
        // contractid is the related income contract. Without a related contract, a tip is shown
        // for 3000 ms and the lookup is cancelled.
        String propName = arg.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        String paydirection = (String) this.getModel().getValue("paydirection");
        if (PayDirectionEnum.OUT.getValue().equals(paydirection)) {
            DynamicObject incontract = (DynamicObject) this.getModel().getValue("refcontract");
            if ("treecontlistnumber".equals(propName)) {
                if (incontract == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择关联的收入合同。",
                            "ContractTreeListingPlugin_15", "pmgt-pmct-formplugin", new Object[0]), 3000);
                    arg.setCancel(true);
                    return;
                }
                QFilter filter = new QFilter("contractid", "=", incontract.getLong("id"));
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // Only the material field registers this hook. The keys of every picked material are
        // passed on, so that picking several rows at once is taken into account.
        Object[] materielIds = e.getListSelectedRowCollection().getPrimaryKeyValues();
        String payDirection = (String) this.getModel().getValue("paydirection");
        if (payDirection != null && payDirection.equals(PayDirectionEnum.OUT.getValue())) {
            setAutoMultiRate(materielIds);
        }
    }

    /**
     * 自动判断单税率多税率
     *
     * @param materielIds
     */
    private void setAutoMultiRate(Object[] materielIds) {
        DynamicObject strategicAgreement = (DynamicObject) this.getModel().getValue("strategicagreement");
        String ismultirate = this.getView().getPageCache().get("ismultirate");
        if (ismultirate == null && strategicAgreement != null) {
            // The agreement held on the bill is reloaded in full by its key, so that its
            // price-detail rows can be read.
            strategicAgreement = BusinessDataServiceHelper.loadSingle(strategicAgreement.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_strategicagreement"));
            DynamicObjectCollection priceDetailEntry = strategicAgreement.getDynamicObjectCollection("pricedetailentry");
            //收集选中物料在战略协议中的税率
            Set<Object> rateSet = new HashSet<>(10);
            if (priceDetailEntry != null && priceDetailEntry.size() > 0) {
                for (DynamicObject priceDetail : priceDetailEntry) {
                    DynamicObject materiel = priceDetail.getDynamicObject("materiel");
                    if (materiel != null) {
                        for (Object materielId : materielIds) {
                            // A material matches when its key equals one of the picked keys. A
                            // price row without a tax rate adds nothing.
                            if (materielId.equals(materiel.getPkValue()))
                                if (priceDetail.getDynamicObject("tax") != null) {
                                    rateSet.add(priceDetail.getDynamicObject("tax").getPkValue());
                                }
                        }
                    }
                }
            }
            //加入已有合同清单的税率
            DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("listmodelentry");
            if (listModelEntry != null && listModelEntry.size() > 0) {
                for (DynamicObject listModel : listModelEntry) {
                    DynamicObjectCollection subListEntry = listModel.getDynamicObjectCollection("sublistentry");
                    if (subListEntry != null && subListEntry.size() > 0) {
                        for (DynamicObject subListObject : subListEntry) {
                            if (subListObject.getDynamicObject("rateobj") != null) {
                                rateSet.add(subListObject.getDynamicObject("rateobj").getPkValue());
                            }
                        }
                    }
                }
            }
            // Marks the following ismultirate change as derived rather than manual.
            this.getView().getPageCache().put("autoFlag", "true");
            if (rateSet.size() > 1) {
                this.getModel().setValue("ismultirate", Boolean.TRUE);
            } else if (rateSet.size() == 1) {
                this.getModel().setValue("taxrate", rateSet.toArray()[0]);
                this.getModel().setValue("ismultirate", Boolean.FALSE);
            }
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change-set entry is read, so each change is treated as a single-row edit.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        switch (propName) {
            // When a material is set on a tree row that has no flat row yet, the matching flat row
            // is added here first, so propertyChanged can then copy fields onto it by the same
            // index.
            case "treematerial": {
                int curIndex = valueSet[0].getRowIndex();
                if (newValue != null) {// 选择物料，数据行补齐
                    this.doMaterialChange(curIndex);
                }
                break;
            }
            case "contracttype": {
                // Clearing a contract type that was already set is rejected with an exception.
                // Setting one where there was none is allowed.
                if (newValue == null && oldValue != null) {
                    throw new KDBizException(ResManager.loadKDString("合同类型不允许清空。",
                            "ContractTreeListingPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * When isadjustamount is on, an edit of the amount without tax or the amount with tax is
     * compared with its computed value: price × qty or tax-inclusive price × qty. For example, qty
     * 10 at price 5 gives 50. If ContractEditHelper decides to roll back, the entry cache is
     * refreshed and the postback is cancelled, so the typed value is not applied.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String property = e.getKey();
        int rowIndex = e.getRowIndex();
        e.getParentRowIndex();
        Object newValue = e.getValue();
        switch (property) {
            case "treeamount":
            case "treeoftax":
                boolean isAdjustAmount = (boolean) this.getModel().getValue("isadjustamount");
                if (isAdjustAmount) {
                    DynamicObjectCollection subEntries = this.getModel().getEntryEntity("treelistentry");
                    DynamicObject subEntry = subEntries.get(rowIndex);
                    BigDecimal qty = subEntry.getBigDecimal("treeqty");
                    BigDecimal priceOfTax = subEntry.getBigDecimal("treetaxprice");
                    BigDecimal price = subEntry.getBigDecimal("treeprice");
                    BigDecimal oldAmount = property.equalsIgnoreCase("treeamount") ? price.multiply(qty) : priceOfTax.multiply(qty);
                    boolean isRollBack = ContractEditHelper.amountRollback(this.getView(), subEntry, newValue, oldAmount, property, rowIndex);
                    if (isRollBack) {
                        this.getModel().updateEntryCache(subEntries);
                        e.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        // Set by the amount cases, so that the card-row totals are recomputed once, after the
        // field copying below.
        boolean needSumModelEntry = false;
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            // Setting the type for the first time, or clearing it, rebuilds the templates at once.
            // Replacing one type with another asks for confirmation and caches the old type's key,
            // so confirmCallBack can restore it if the user declines.
            case "contracttype":
                if (propValue == null || oldValue == null) {
                    onContractTypeChange();
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("切换合同类型将清空合同清单，是否继续？",
                            "ContractTreeListingPlugin_11", "pmgt-pmct-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONTRACTTYPE_CALLBACK));
                    this.getPageCache().put(CONTRACTTYPE_CACHE, String.valueOf(((DynamicObject) oldValue).getPkValue()));
                }
                break;

            // Filling a material also sets the row's number, name and base unit. In single-rate
            // mode the header rate is copied to the row; in multi-rate mode the rate of the row
            // above is copied. For outgoing contracts with an agreement, prices and rate come from
            // the matching price-detail row.
            case "treematerial":// 选择物料，数据行补齐
            {
                if (propValue != null) {
                    DynamicObject material = (DynamicObject) propValue;
                    String number = material.getString("number");
                    String name = material.getString("name");
                    this.getModel().setValue("treelistnumber", number, rowIndex);
                    this.getModel().setValue("treelistname", name, rowIndex);
                    this.getModel().setValue("treematerial", material, rowIndex);
                    DynamicObject measureunit = material.getDynamicObject("baseunit"); // 取物料的基本单位
                    if (measureunit != null) {
                        this.getModel().setValue("treemeasureunit", measureunit.getPkValue(), rowIndex);
                    }
                    try {
                        boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
                        if (!isMultiRate) {
                            DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
                            this.getModel().setValue("treerateobj", taxRateObj, rowIndex);
                        } else if (rowIndex > 0) {
                            DynamicObject treeTaxRateObj = (DynamicObject) this.getModel().getValue("treerateobj", rowIndex - 1);
                            this.getModel().setValue("treerateobj", treeTaxRateObj, rowIndex);
                        }
                    } catch (Exception exception) {
                        log.error(exception);
                    }
                    String payDirection = (String) this.getModel().getValue("paydirection");
                    if (payDirection != null && payDirection.equals(PayDirectionEnum.OUT.getValue())) {
                        //获取战略协议
                        DynamicObject strategicAgreement = this.getModel().getDataEntity().getDynamicObject("strategicagreement");
                        // break leaves only the switch. The field copying and summing that follow
                        // the switch still run.
                        if (null == strategicAgreement) {
                            break;
                        }

                        DynamicObject newTreeMaterial = (DynamicObject) propValue;
                        Object treeMaterialId = newTreeMaterial.getPkValue();

                        DynamicObjectCollection priceDetailEntry = strategicAgreement.getDynamicObjectCollection("pricedetailentry");
                        if (!priceDetailEntry.isEmpty()) {
                            for (DynamicObject row : priceDetailEntry) {

                                Object materielId = row.get("materiel_id");
                                // Every matching price row overwrites the previous one, so with
                                // several rows for one material the last one wins.
                                if (null != materielId && treeMaterialId.equals(materielId)) {
                                    this.getModel().setValue("treetaxprice", row.getBigDecimal("pricewithtax"), rowIndex);
                                    this.getModel().setValue("treerateobj", row.getDynamicObject("tax"), rowIndex);
                                    this.getModel().setValue("treeprice", row.getBigDecimal("pricewithouttax"), rowIndex);
                                }


                            }
                        }
                    }
                }
                break;
            }
            // An amount edit passes its delta to the direct parent tree row, and the card-row
            // totals are recomputed after the switch. An empty old value counts as zero.
            case "treeamount":
            case "treetax":
            case "treeoftax": {
                BigDecimal oldVal = oldValue == null ? BigDecimal.ZERO : (BigDecimal) oldValue;
                sumToParent(propName, (BigDecimal) propValue, oldVal, rowIndex);
                needSumModelEntry = true;
                break;
            }
            // A header rate change is pushed to all rows only in single-rate mode and only when
            // the bill has a listing.
            case "taxrate":
                boolean isMutiRate = (boolean) this.getModel().getValue("ismultirate");
                boolean isOnList = (boolean) this.getModel().getValue("isonlist");
                if (!isMutiRate && isOnList) {
                    calculateRateRelateData(propValue);
                }
                break;
            case "isonlist":
                this.setIsShowListingPanel();
                break;
            // The new system number is checked against the other rows of the current card row's
            // listing. The flat row at the same index is skipped, which assumes tree and flat rows
            // line up by index. A duplicate is reverted to the old value, and return skips the
            // copying to the flat row.
            case "treesysnumber":
                if (StringUtils.isNotEmpty(this.getPageCache().get("curModelRow"))) {
                    int curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));
                    Set<String> sysNumSet = new HashSet<>();
                    DynamicObjectCollection listmodelEntry = this.getModel().getEntryEntity("listmodelentry");
                    DynamicObjectCollection subListEntry = listmodelEntry.get(curModelRow).getDynamicObjectCollection("sublistentry");
                    for (int i = 0; i < subListEntry.size(); i++) {
                        DynamicObject subListEntryObj = (DynamicObject) subListEntry.get(i);
                        String subSysNumber = subListEntryObj.getString("sysnumber");
                        if (!StringUtils.isEmpty(subSysNumber) && i != rowIndex) {
                            sysNumSet.add(subSysNumber);
                        }
                    }
                    if (propValue != null && sysNumSet.contains(propValue.toString())) {
                        this.getView().showTipNotification(ResManager.loadKDString("系统编码已存在。",
                                "ContractTreeListingPlugin_16", "pmgt-pmct-formplugin", new Object[0]));
                        this.getModel().setValue("treesysnumber", oldValue, rowIndex);
                        return;
                    }
                }
                break;
            // A change without "autoFlag" came from the user, so "ismultirate" is cached to stop
            // later automatic derivation. "autoFlag" is removed in both cases, so it applies to
            // one change only.
            case "ismultirate":
                String flag = this.getPageCache().get("autoFlag");
                this.getPageCache().remove("autoFlag");
                if (flag == null) {
                    this.getPageCache().put("ismultirate", "ture");
                }
                boolean isMulRate = (boolean) propValue;
                // Switching to single rate with a listing calls calculateRateRelateData with null,
                // which sets every row's rate to zero and its rate object to empty. Without a
                // listing, header tax becomes zero and the amount without tax equals the amount
                // with tax.
                if (!isMulRate) {
                    boolean isonList = (boolean) this.getModel().getValue("isonlist");
                    if (isonList) {
                        this.calculateRateRelateData(null);
                    } else {
                        this.getModel().setValue("taxamount", 0);
                        this.getModel().setValue("originalamount", this.getModel().getValue("originaloftaxamount"));
                    }
                }
                break;
            // A quantity of zero or none zeros both prices in amount-entry mode; otherwise it
            // zeros the row tax.
            case "treeqty": {
                boolean isEnterAmount = (boolean) this.getModel().getValue("isenteramount");
                if (isEnterAmount) {
                    if (propValue == null || ((BigDecimal) propValue).compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue("treetaxprice", BigDecimal.ZERO, rowIndex);
                        this.getModel().setValue("treeprice", BigDecimal.ZERO, rowIndex);
                    }
                } else {
                    if (propValue == null || ((BigDecimal) propValue).compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue("treetax", BigDecimal.ZERO, rowIndex);
                    }
                }
                break;
            }
            default:
                break;
        }

        // Extension point: a registered plugin can replace the default implementation that lists
        // the tree field keys to copy into the flat rows. Only the first returned list is used,
        // and with no result nothing is copied.
        ContractListUpdateTreeListPlugin contractListUpdateTreeListPlugin = new ContractListUpdateTreeListPlugin();
        PluginProxy<IContractListUpdateTreeListPlugin> pluginProxy = PluginProxy
                .create(contractListUpdateTreeListPlugin, IContractListUpdateTreeListPlugin.class,
                        "kd.pmgt.pmct.business.sdk.Interface.IContractListUpdateTreeListPlugin", null);
        List<List<String>> returnRes = pluginProxy
                .callReplaceIfPresent(plugin -> plugin.updateListToTreeListSet());
        List<String> entryProsList = new ArrayList<String>();
        if (returnRes.size() > 0) {
            entryProsList = returnRes.get(0);
        }
        if (entryProsList.contains(propName)) {
            // The flat key is the tree key without its first four characters; for example,
            // "treeqty" becomes "qty". The value is written to flat row curRow under card row
            // curModelRow, so tree and flat rows are assumed to share indexes.
            String key = propName.substring(4);
            int curRow = rowIndex;
            int curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));
            if (propValue != null) {
                // The list name arrives as a locale collection, and its first element's value is
                // copied.
                if ("treelistname".equals(propName)) {
                    LocaleDynamicObjectCollection val = (LocaleDynamicObjectCollection) propValue;
                    this.getModel().setValue(key, val.get(0).get("treelistname"), curRow, curModelRow);
                } else if ("treelistingbudgetitem".equals(propName)) {
                    DynamicObjectCollection listModelEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("listmodelentry");
                    DynamicObjectCollection subListEntry = listModelEntry.get(curModelRow).getDynamicObjectCollection("sublistentry");
                    if (subListEntry.size() == rowIndex) {
                        this.doNewTreeEntryOperation(propValue);
                    }
                    this.getModel().setValue(key, propValue, curRow, curModelRow);
                } else {
                    this.getModel().setValue(key, propValue, curRow, curModelRow);
                }
            } else {
                // Of the mirrored fields, only the budget item is cleared on the flat row when its
                // tree value is cleared. Other cleared fields keep their flat value.
                if ("treelistingbudgetitem".equals(propName)) {
                    this.getModel().setValue(key, null, curRow, curModelRow);
                }
            }
        }
        if (needSumModelEntry) {
            int curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));
            sumListModelEntry(curModelRow);
        }
    }

    /**
     * Applies one rate to every row. A null argument means rate zero and no rate object. For each
     * card row, it makes that row current so that "sublistentry" refers to its rows, sets rate and
     * rate object on each row, and re-totals parent rows from their leaves. The tree rows are then
     * set the same way, and finally each card row's totals are recomputed, which also refreshes
     * the header and the payment plan.
     */
    protected void calculateRateRelateData(Object propValue) {
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject taxRateObj = (DynamicObject) propValue;
        if (propValue != null) {
            taxRate = taxRateObj.getBigDecimal("taxrate");
        } else {
            taxRateObj = null;
        }
        int modelRowCount = this.getModel().getEntryRowCount("listmodelentry");
        for (int i = 0; i < modelRowCount; i++) {
            this.getModel().setEntryCurrentRowIndex("listmodelentry", i);
            int subRowCount = this.getModel().getEntryRowCount("sublistentry");
            for (int j = 0; j < subRowCount; j++) {
                this.getModel().setValue("rate", taxRate, j, i);
                this.getModel().setValue("rateobj", taxRateObj, j, i);
            }
            DynamicObjectCollection subEntryCol = this.getModel().getEntryEntity("sublistentry");
            sumSubEntryParentRow(subEntryCol);
            this.getView().updateView("sublistentry");
        }

        int treeRowCount = this.getModel().getEntryRowCount("treelistentry");
        for (int i = 0; i < treeRowCount; i++) {
            this.getModel().setValue("treerateobj", taxRateObj, i);
            this.getModel().setValue("treerate", taxRate, i);
        }

        // With a single template, clicking row 0 again rebuilds the tree with the new rates.
        if (modelRowCount == 1) {
            CardEntry cardEntry = this.getControl("listmodelentry");
            cardEntry.entryRowClick(0);
            cardEntry.selectRows(0, true);
        }

        // The card-row selection is restored from "curModelRow", because the loop above left the
        // last card row current.
        if (modelRowCount > 0 && StringUtils.isNotEmpty(this.getPageCache().get("curModelRow"))) {
            int curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));
            CardEntry cardEntry = this.getControl("listmodelentry");
            cardEntry.selectRows(curModelRow);
        }
        int modelEntryRowCount = this.getModel().getEntryRowCount("listmodelentry");
        for (int k = 0; k < modelEntryRowCount; k++) {
            sumListModelEntry(k);
        }
    }

    /**
     * Always true here; a subclass can override it to turn off the redirect of add-subordinate and
     * the preparation for inserting children.
     */
    protected boolean isTreeList() {
        return true;
    }

    /**
     * 初始化树形清单分录数据
     *
     * @param rowIndex 当前数据行
     */
    private void initTreeListEntry(int rowIndex) {
        // The tree is emptied first, then rebuilt from the flat rows of the card row the model
        // currently holds. rowIndex is used only to pick the same card position inside revision
        // bills.
        this.getModel().deleteEntryData("treelistentry");
        DynamicObjectCollection subListEntry = this.getModel().getEntryEntity("sublistentry");
        DynamicObjectCollection treeListEntry = this.getModel().getEntryEntity("treelistentry");
        DynamicObjectType dt = treeListEntry.getDynamicObjectType();
        if (subListEntry == null) {
            return;
        }
        // First pass: the amounts with tax, tax and amounts without tax of each row are added per
        // direct parent id. For example, X (parent P, 100) and Y (parent P, 50) give P = 150. Only
        // direct children count, and a parent's stored value is replaced by this total below.
        Map<String, BigDecimal> parentOfTaxAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> parentTaxAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> parentAmtMap = new HashMap<>(16);
        for (DynamicObject subListEntryRow : subListEntry) {
            String listParentId = subListEntryRow.getString("listparentid");
            if (StringUtils.isEmpty(listParentId)) {
                continue;
            }
            BigDecimal parentOfTax = parentOfTaxAmtMap.get(listParentId);
            BigDecimal subOfTax = subListEntryRow.getBigDecimal("oftax");
            parentOfTax = parentOfTax != null ? parentOfTax.add(subOfTax) : subOfTax;
            parentOfTaxAmtMap.put(listParentId, parentOfTax);

            BigDecimal parentTax = parentTaxAmtMap.get(listParentId);
            BigDecimal subTax = subListEntryRow.getBigDecimal("tax");
            parentTax = parentTax != null ? parentTax.add(subTax) : subTax;
            parentTaxAmtMap.put(listParentId, parentTax);

            BigDecimal parentAmt = parentAmtMap.get(listParentId);
            BigDecimal subAmount = subListEntryRow.getBigDecimal("amount");
            parentAmt = parentAmt != null ? parentAmt.add(subAmount) : subAmount;
            parentAmtMap.put(listParentId, parentAmt);
        }

        boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
        String paydirection = (String) this.getModel().getValue("paydirection");

        // 查询本合同已审核的税率变更修订单，按审核日期升序
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter paydirectionFilter = new QFilter("paydirection", "=", paydirection);
        QFilter taxratechangeFilter = new QFilter("taxratechange", "=", DefaultEnum.YES.getValue());
        QFilter contractFilter = new QFilter("contract", "=", this.getModel().getValue("id"));
        DynamicObject[] contChanges = BusinessDataServiceHelper.load("pmct_revisiontpl", "taxrate",
                new QFilter[]{statusFilter, paydirectionFilter, taxratechangeFilter, contractFilter},
                "auditdate asc");
        boolean isRateChange = false;
        DynamicObject taxRateObj = null;
        BigDecimal taxRateVal = null;
        Map<Object, DynamicObject> listIdToListMap = new HashMap<>(contChanges.length);
        if (contChanges.length > 0) {
            // In multi-rate mode the bills are reloaded in full to read their card entries. For
            // each leaf listing id, only the first matching row is kept, so the earliest-audited
            // change wins. For example, R1 and R2 both changing listing L gives R1's rate.
            if (isMultiRate) {
                Set<Object> listIdSet = subListEntry.stream().filter(entry -> entry.getBoolean("isleaf"))
                        .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                Set<Object> contChangeIdSet = Arrays.stream(contChanges).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                contChanges = BusinessDataServiceHelper.load(contChangeIdSet.toArray(),
                        EntityMetadataCache.getDataEntityType("pmct_revisiontpl"));
                for (DynamicObject contChange : contChanges) {
                    DynamicObjectCollection listCardEntry = contChange.getDynamicObjectCollection("kapianentry");
                    if (listCardEntry.size() > 0) {
                        // Takes the revision bill's card row at the same position as the current
                        // card row.
                        DynamicObject listCardRow = (DynamicObject) listCardEntry.get(rowIndex);
                        DynamicObjectCollection listEntry = listCardRow.getDynamicObjectCollection("entryentity");
                        for (DynamicObject listEntryRow : listEntry) {
                            DynamicObject listObj = listEntryRow.getDynamicObject("listid");
                            Object listPkValue = listObj.getPkValue();
                            if (listIdSet.contains(listPkValue) && !listIdToListMap.containsKey(listPkValue)) {
                                listIdToListMap.put(listPkValue, listEntryRow);
                            }
                        }
                    }
                }
                if (!listIdToListMap.isEmpty()) {
                    isRateChange = true;
                }
            } else {
                // In single-rate mode any audited change sets the flag and takes the earliest
                // bill's header rate.
                isRateChange = true;
                taxRateObj = contChanges[0].getDynamicObject("taxrate");
                taxRateVal = taxRateObj.getBigDecimal("taxrate");
            }
        }
        Object contractId = this.getModel().getDataEntity().getPkValue();
        // A contract that is already saved gets its tree rows built as plain objects and pushed
        // with updateEntryCache, so no field-change handlers fire. An unsaved one gets them
        // created through the model inside beginInit/endInit.
        boolean exists = QueryServiceHelper.exists("pmct_contracttpl", contractId);
        if (exists) {//已保存的
            for (DynamicObject subListEntryRow : subListEntry) {
                DynamicObject listing = new DynamicObject(dt);
                DynamicObject listEntryRow = null;
                // taxRateObj and taxRateVal carry over between iterations, but they are applied
                // only to rows for which a revision row was found.
                if (isRateChange && isMultiRate) {
                    Object pkValue = subListEntryRow.getPkValue();
                    listEntryRow = listIdToListMap.get(pkValue);
                    if (listEntryRow != null) {
                        taxRateObj = listEntryRow.getDynamicObject("rateobj");
                        taxRateVal = listEntryRow.getBigDecimal("taxrate1");
                    }
                }
                listing.set("treesysnumber", subListEntryRow.get("sysnumber"));
                listing.set("treelistnumber", subListEntryRow.get("listnumber"));
                listing.set("treematerial", subListEntryRow.get("material"));
                listing.set("treemeasureunit", subListEntryRow.get("measureunit"));
                listing.set("treeqty", subListEntryRow.get("qty"));
                listing.set("treetaxprice", subListEntryRow.get("taxprice"));
                if (isRateChange && listEntryRow != null) {
                    listing.set("treerate", taxRateVal);
                } else {
                    listing.set("treerate", subListEntryRow.get("rate"));
                }
                String id = subListEntryRow.getString("id");
                // A parent row takes the summed amounts of its children; a row with no children
                // keeps its own stored amounts.
                if (parentAmtMap.get(id) != null) {
                    listing.set("treeamount", parentAmtMap.get(id));
                } else {
                    listing.set("treeamount", subListEntryRow.get("amount"));
                }
                if (parentOfTaxAmtMap.get(id) != null) {
                    listing.set("treeoftax", parentOfTaxAmtMap.get(id));
                } else {
                    listing.set("treeoftax", subListEntryRow.get("oftax"));
                }
                if (parentTaxAmtMap.get(id) != null) {
                    listing.set("treetax", parentTaxAmtMap.get(id));
                } else {
                    listing.set("treetax", subListEntryRow.get("tax"));
                }
                listing.set("treeprice", subListEntryRow.get("price"));
                listing.set("treedesc", subListEntryRow.get("desc"));
                listing.set("treeisleaf", subListEntryRow.get("isleaf"));
                listing.set("treelistname", subListEntryRow.get("listname"));
                if (isRateChange && listEntryRow != null) {
                    listing.set("treerateobj", taxRateObj);
                } else {
                    listing.set("treerateobj", subListEntryRow.get("rateobj"));
                }
                listing.set("treelistingbudgetitem", subListEntryRow.get("listingbudgetitem"));
                // A pid of "0" marks a root row. The tree grid links each row to the row whose id
                // equals its pid.
                String pid = "0";
                if (subListEntryRow.get("listparentid") != null && !"".equals(subListEntryRow.get("listparentid"))) {
                    pid = String.valueOf(subListEntryRow.get("listparentid"));
                }
                listing.set("pid", pid);
                // The tree row gets the flat row's id, so other methods can find a parent by
                // comparing a tree pid with flat row ids.
                listing.set("id", subListEntryRow.getString("id"));
                listing.set("seq", subListEntryRow.get("seq"));
                treeListEntry.add(listing);
            }
            this.getModel().updateEntryCache(treeListEntry);
        } else {//没有保存过，创建保存树形数据
            this.getModel().beginInit();
            for (DynamicObject subListEntryRow : subListEntry) {
                int newEntryRow = this.getModel().createNewEntryRow("treelistentry");
                DynamicObject listEntryRow = null;
                if (isRateChange && isMultiRate) {
                    Object pkValue = subListEntryRow.getPkValue();
                    listEntryRow = listIdToListMap.get(pkValue);
                    if (listEntryRow != null) {
                        taxRateObj = listEntryRow.getDynamicObject("rateobj");
                        taxRateVal = listEntryRow.getBigDecimal("taxrate1");
                    }
                }
                this.getModel().setValue("treesysnumber", subListEntryRow.get("sysnumber"), newEntryRow);
                this.getModel().setValue("treelistnumber", subListEntryRow.get("listnumber"), newEntryRow);
                this.getModel().setValue("treematerial", subListEntryRow.get("material"), newEntryRow);
                this.getModel().setValue("treemeasureunit", subListEntryRow.get("measureunit"), newEntryRow);
                this.getModel().setValue("treeqty", subListEntryRow.get("qty"), newEntryRow);
                this.getModel().setValue("treetaxprice", subListEntryRow.get("taxprice"), newEntryRow);
                if (isRateChange && listEntryRow != null) {
                    this.getModel().setValue("treerate", taxRateVal, newEntryRow);
                } else {
                    this.getModel().setValue("treerate", subListEntryRow.get("rate"), newEntryRow);
                }
                String id = subListEntryRow.getString("id");
                if (parentAmtMap.get(id) != null) {
                    this.getModel().setValue("treeamount", parentAmtMap.get(id), newEntryRow);
                } else {
                    this.getModel().setValue("treeamount", subListEntryRow.get("amount"), newEntryRow);
                }
                if (parentOfTaxAmtMap.get(id) != null) {
                    this.getModel().setValue("treeoftax", parentOfTaxAmtMap.get(id), newEntryRow);
                } else {
                    this.getModel().setValue("treeoftax", subListEntryRow.get("oftax"), newEntryRow);
                }
                if (parentTaxAmtMap.get(id) != null) {
                    this.getModel().setValue("treetax", parentTaxAmtMap.get(id), newEntryRow);
                } else {
                    this.getModel().setValue("treetax", subListEntryRow.get("tax"), newEntryRow);
                }
                this.getModel().setValue("treeprice", subListEntryRow.get("price"), newEntryRow);
                this.getModel().setValue("treedesc", subListEntryRow.get("desc"), newEntryRow);
                this.getModel().setValue("treeisleaf", subListEntryRow.get("isleaf"), newEntryRow);
                this.getModel().setValue("treelistname", subListEntryRow.get("listname"), newEntryRow);
                if (isRateChange && listEntryRow != null) {
                    this.getModel().setValue("treerateobj", taxRateObj, newEntryRow);
                } else {
                    this.getModel().setValue("treerateobj", subListEntryRow.get("rateobj"), newEntryRow);
                }
                this.getModel().setValue("treelistingbudgetitem", subListEntryRow.get("listingbudgetitem"), newEntryRow);
                String pid = "0";
                if (subListEntryRow.get("listparentid") != null && !"".equals(subListEntryRow.get("listparentid"))) {
                    pid = String.valueOf(subListEntryRow.get("listparentid"));
                }
                this.getModel().setValue("pid", pid, newEntryRow);
                ((DynamicObject) this.getModel().getEntryEntity("treelistentry").get(newEntryRow)).set("id", subListEntryRow.getPkValue());
            }
            this.getModel().endInit();
        }
        TreeEntryGrid grid = this.getControl("treelistentry");
        // Expands all nodes so that the whole rebuilt tree is visible.
        grid.setCollapse(false);
        this.getView().updateView("treelistentry");
    }

    /**
     * Opens the import page as a modal dialog. Its close callback id, "importExcelClosed", is
     * handled in closedCallBack.
     */
    private void openUploadPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmct_importcontractexcel");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "importExcelClosed"));
        this.getView().showForm(showParameter);
    }

    /**
     * 新增根节点,由分录处直接执行新增逻辑
     */
    private void doNewTreeEntryOperation(Object budgetItem) {
        // Adds a flat row at the end and gives it a new id from the ORM id generator for
        // "pmct_contractlist". The tree row at the same index, if it exists, gets the same id, so
        // both stay paired before saving, and the row can be loaded by that id after saving.
        int index = this.getModel().createNewEntryRow("sublistentry");
        DynamicObject rowObject = this.getModel().getEntryRowEntity("sublistentry", index);
        ORM orm = ORM.create();
        long listingId = orm.genLongId("pmct_contractlist");
        rowObject.set("id", listingId);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treelistentry", index);
        if (entryRowEntity != null) {
            entryRowEntity.set("id", listingId);
        }
        // A new root is level 1 and a leaf, in both the flat row and the tree row.
        this.getModel().setValue("level", 1, index);
        this.getModel().setValue("isleaf", Boolean.TRUE, index);
        this.getModel().setValue("treeisleaf", Boolean.TRUE, index);
        // 默认合同子清单模板
        String subListModelId = (String) this.getModel().getValue("listmodelid", Integer.parseInt(this.getPageCache().get("curModelRow")));
        this.getModel().setValue("sublistmodelid", subListModelId, index);
        boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
        if (!isMultiRate) {
            DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
            this.getModel().setValue("treerateobj", taxRateObj, index);
        } else if (index > 0) {
            DynamicObject treeTaxRateObj = (DynamicObject) this.getModel().getValue("treerateobj", index - 1);
            this.getModel().setValue("treerateobj", treeTaxRateObj, index);
        }
        // Example: with a previous root numbered "003", the new root becomes "004". The first row
        // is always "001".
        String sysNum = genSysNumber("addnew", index);
        this.getModel().setValue("treesysnumber", sysNum, index);
        // A budget item passed in from propertyChanged is used as it is; otherwise the item is
        // inherited or taken from the header.
        if (budgetItem != null) {
            this.getModel().setValue("treelistingbudgetitem", ((DynamicObject) budgetItem).getPkValue(), index);
        } else {
            this.setDefaultBudgetItem(index);
        }
        TreeEntryGrid grid = this.getControl("treelistentry");
        // Clears the grid selection after the row has been added.
        grid.selectRows(-1);
        this.getModel().getEntryRowEntity("treelistentry", 0).set("isGroupNode", false);
        this.getModel().updateCache();
    }

    /**
     * 插入子行
     */
    private void doInsertTreeEntryOperation(int parentIndex) {
        //新增成功后，之前选中的行就是插入子行的父行
        int paretnIndex = Integer.parseInt(this.getPageCache().get("insertIndex"));
        // The argument is the new tree row's position, as selected after the platform's insert;
        // the parent's position comes from "insertIndex".
        int curTreeIndex = parentIndex;
        int subEntryRowCount = this.getModel().getEntryRowCount("sublistentry");
        int newRowIndex = -1;
        // At or past the end of the flat rows the flat row is appended; for example, with 4 flat
        // rows and a new tree row 4, a fifth row is added. Before the end it is inserted at the
        // same position, so both lists keep the same order.
        if (curTreeIndex >= subEntryRowCount) {
            newRowIndex = this.getModel().createNewEntryRow("sublistentry");
        } else if (curTreeIndex > 0) {
            newRowIndex = this.getModel().insertEntryRow("sublistentry", curTreeIndex);
        }
        DynamicObject insertObject = this.getModel().getEntryRowEntity("sublistentry", newRowIndex);
        ORM orm = ORM.create();
        // The new flat row and its tree row get the same generated id.
        long listingId = orm.genLongId("pmct_contractlist");
        insertObject.set("id", listingId);
        this.getModel().getEntryRowEntity("treelistentry", newRowIndex).set("id", listingId);
        DynamicObject parentObj = this.getModel().getEntryRowEntity("sublistentry", paretnIndex);
        if (parentObj != null) {
            // The child sits one level below its parent, is a leaf, and is linked both by object
            // reference and by the parent's id as text.
            this.getModel().setValue("level", parentObj.getInt("level") + 1, newRowIndex);
            this.getModel().setValue("isleaf", Boolean.TRUE, newRowIndex);
            this.getModel().setValue("treeisleaf", Boolean.TRUE, newRowIndex);
            this.getModel().setValue("parent", parentObj.getPkValue(), newRowIndex);
            this.getModel().setValue("listparentid", parentObj.getPkValue().toString(), newRowIndex);
            this.getModel().getEntryRowEntity("sublistentry", newRowIndex).set("parent", parentObj);
            this.getModel().getEntryRowEntity("sublistentry", newRowIndex).set("listparentid", parentObj.getPkValue().toString());
        }
        // The parent becomes a group node in both lists, because it now has a child.
        this.getModel().setValue("isleaf", Boolean.FALSE, paretnIndex);
        this.getModel().setValue("treeisleaf", Boolean.FALSE, paretnIndex);

        boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
        if (!isMultiRate) {
            DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
            this.getModel().setValue("treerateobj", taxRateObj, newRowIndex);
        } else if (newRowIndex > 0) {
            DynamicObject treeTaxRateObj = (DynamicObject) this.getModel().getValue("treerateobj", newRowIndex - 1);
            this.getModel().setValue("treerateobj", treeTaxRateObj, newRowIndex);
        }

        // In insert mode the number follows the last earlier sibling, or the parent's number plus
        // ".001" for a first child; for example, parent "002" gives "002.001".
        String sysNumber = genSysNumber("insert", newRowIndex);
        this.getModel().setValue("treesysnumber", sysNumber, newRowIndex);
        String subListModelId = (String) this.getModel().getValue("listmodelid", Integer.parseInt(this.getPageCache().get("curModelRow")));
        this.getModel().setValue("sublistmodelid", subListModelId, newRowIndex);
        this.setDefaultBudgetItem(newRowIndex);
        TreeEntryGrid grid = this.getControl("treelistentry");
        grid.selectRows(-1);
    }

    /**
     * Deletes the flat rows that match the stored tree indexes, from last to first, so earlier
     * deletions do not shift indexes still to be handled. For example, "1,4" deletes row 4 and
     * then row 1. The cache entry is removed before the work starts.
     */
    private void doDeleteTreeEntryOperation() {
        if (this.getPageCache().get("delIndex") != null) {
            String delIndexString = this.getPageCache().get("delIndex");
            this.getPageCache().remove("delIndex");
            String[] indexStrArr = delIndexString.split(",");
            DynamicObjectCollection subListEntry = this.getModel().getEntryEntity("sublistentry");
            for (int k = indexStrArr.length - 1; k >= 0; k--) {
                int delIndex = Integer.parseInt(indexStrArr[k]);
                // Indexes at or beyond the number of flat rows are skipped.
                if (delIndex < subListEntry.size()) {
                    DynamicObject parentObj = null;
                    String listParentId = (String) this.getModel().getValue("listparentid", delIndex);
                    int parentIndex = -1;
                    if (listParentId != null) {
                        // The parent is found by scanning upward for the flat row whose id equals
                        // the deleted row's "listparentid".
                        for (int i = delIndex - 1; i >= 0; i--) {
                            String curRowId = this.getModel().getEntryRowEntity("sublistentry", i).getString("id");
                            if (listParentId.equals(curRowId)) {
                                parentObj = this.getModel().getEntryRowEntity("sublistentry", i);
                                parentIndex = i;
                                break;
                            }
                        }
                    }
                    if (parentObj != null) {
                        //判断删除行是否是父级的最后子节点
                        int rowCount = this.getModel().getEntryRowCount("sublistentry");
                        boolean isOnlyChild = true;
                        // Searches the rows after the parent, skipping the row being deleted, for
                        // any other child. If none is found, the parent becomes a leaf again.
                        for (int i = parentIndex + 1; i < rowCount; i++) {
                            if (i != delIndex) {
                                String curParentId = (String) this.getModel().getValue("listparentid", i);
                                if (listParentId.equals(curParentId)) {
                                    isOnlyChild = false;
                                    break;
                                }
                            }
                        }
                        if (isOnlyChild) {
                            this.getModel().setValue("isleaf", Boolean.TRUE, parentIndex);
                            // The tree flag and the header rate are restored only when the parent
                            // is not itself in the same deletion.
                            if (!Arrays.asList(indexStrArr).contains(String.valueOf(parentIndex))) {
                                this.getModel().setValue("treeisleaf", Boolean.TRUE, parentIndex);
                                boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
                                if (!isMultiRate) {
                                    DynamicObject rateObj = (DynamicObject) this.getModel().getValue("taxrate");
                                    this.getModel().setValue("treerateobj", rateObj, parentIndex);
                                }
                            }
                        }
                        // The parent's totals are recomputed from the tree rows before the flat
                        // row is removed.
                        sumRowToParent(parentIndex);
                    }
                    this.getModel().deleteEntryRow("sublistentry", delIndex);
                }
            }
        }
    }

    /**
     * 保存提交之后数据汇总记入数据库
     */
    private void doAfterSaveAndSubmitOperation() {
        // Each flat row is reloaded as a "pmct_contractlist" record by its shared id. It is
        // stamped with the contract id, its running totals start from its own qty and amounts, and
        // its average and current price are set to its tax-inclusive price. Currency and pay
        // direction are copied from the bill, and the records are saved in one batch per card row.
        int rowCount = this.getModel().getEntryRowCount("listmodelentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject listModel = this.getModel().getEntryRowEntity("listmodelentry", i);
            DynamicObjectCollection listings = listModel.getDynamicObjectCollection("sublistentry");
            String contId = this.getModel().getDataEntity().getPkValue().toString();
            if (listings != null && !listings.isEmpty()) {
                DynamicObject[] listingsArr = new DynamicObject[listings.size()];
                for (int j = 0; j < listings.size(); j++) {
                    DynamicObject listing = (DynamicObject) listings.get(j);
                    listing = BusinessDataServiceHelper.loadSingle(listing.getString("id"), "pmct_contractlist");
                    listing.set("contractid", contId);
                    listing.set("totalqty", listing.getBigDecimal("qty"));
                    listing.set("lstoftaxamount", listing.getBigDecimal("oftax"));
                    listing.set("latestamount", listing.getBigDecimal("amount"));
                    BigDecimal taxprice = listing.getBigDecimal("taxprice");
                    listing.set("avgtaxprice", taxprice);
                    listing.set("curtaxprice", taxprice);
                    // The parent reference is set only when "listparentid" is present, not blank
                    // and not "0", because "0" marks a root.
                    if (listing.getString("listparentid") != null && !"".equals(listing.getString("listparentid").trim()) && !"0".equals(listing.getString("listparentid"))) {
                        listing.set("parent", listing.getString("listparentid"));
                    }
                    DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                    listing.set("currency", currency);
                    String payDirection = (String) this.getModel().getValue("paydirection");
                    listing.set("paydirection", payDirection);
                    listingsArr[j] = listing;
                }
                SaveServiceHelper.save(listingsArr[0].getDynamicObjectType(), listingsArr);
            }
        }
    }

    /**
     * 设置合同清单面板及清单模板卡片是否展示
     */
    private void setIsShowListingPanel() {
        IDataModel model = this.getModel();
        boolean isOnlist = (boolean) model.getValue("isonlist");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Without a contract type the listing is hidden and cannot be turned on.
        if (null == model.getValue("contracttype")) {
            this.getView().setVisible(Boolean.FALSE, ContractTreeListingPlugin.LISTPANEL);
            this.getView().setEnable(Boolean.FALSE, "isonlist");
            return;
        }
        if (isOnlist) {
            DynamicObjectCollection listConfigs = dataEntity.getDynamicObjectCollection("listmodelentry");
            this.getView().setEnable(Boolean.TRUE, "isonlist");
            // With one template only the panel is shown; with several, the card entry is shown
            // too.
            if (listConfigs != null && !listConfigs.isEmpty()) {
                if (listConfigs.size() == 1) {
                    this.getView().setVisible(Boolean.FALSE, "listmodelentry");
                    this.getView().setVisible(Boolean.TRUE, ContractTreeListingPlugin.LISTPANEL);
                } else if (listConfigs.size() > 1) {
                    this.getView().setVisible(Boolean.TRUE, ContractTreeListingPlugin.LISTPANEL);
                    this.getView().setVisible(Boolean.TRUE, "listmodelentry");
                }
                DynamicObject taxRateObj = (DynamicObject) model.getValue("taxrate");
                BigDecimal taxrate = taxRateObj == null ? BigDecimal.ZERO : taxRateObj.getBigDecimal("taxrate");
                DynamicObjectCollection listModelEntry = model.getEntryEntity("listmodelentry");

                // When no card row has any listing rows yet, each card row's rate is set to the
                // header rate (zero without one), the header amounts are cleared, and the first
                // card row is clicked to build the tree.
                boolean reset = true;
                for (DynamicObject listModelEntryObj : listModelEntry) {
                    DynamicObjectCollection curSubListEntry = listModelEntryObj
                            .getDynamicObjectCollection("sublistentry");
                    if (!curSubListEntry.isEmpty()) {
                        reset = false;
                        break;
                    }
                }

                if (reset) {
                    for (DynamicObject listModelEntryObj : listModelEntry) {
                        listModelEntryObj.set("rowtaxrate", taxrate);
                    }

                    model.setValue("originaloftaxamount", null);
                    model.setValue("originalamount", null);
                    model.setValue("taxamount", null);

                    this.getView().updateView("listmodelentry");

                    CardEntry cardEntry = this.getControl("listmodelentry");
                    cardEntry.entryRowClick(0);
                    cardEntry.selectRows(0, true);
                }
                // Whenever templates exist, "curModelRow" goes back to 0, even when nothing was
                // reset.
                this.getPageCache().put("curModelRow", "0");

            } else {
                this.getView().setVisible(Boolean.FALSE, ContractTreeListingPlugin.LISTPANEL);
            }

        } else {
            this.getView().setVisible(Boolean.FALSE, ContractTreeListingPlugin.LISTPANEL);
            DynamicObjectCollection listModelEntry = model.getEntryEntity("listmodelentry");
            DynamicObjectCollection subListEntry = model.getEntryEntity("sublistentry");

            // Turning the listing off with rows present clears every card row's amounts and
            // listing, deletes the tree rows, and refreshes the three entries.
            boolean reset = false;
            for (DynamicObject listModelEntryObj : listModelEntry) {
                DynamicObjectCollection curSubListEntry = listModelEntryObj
                        .getDynamicObjectCollection("sublistentry");
                if (!curSubListEntry.isEmpty()) {
                    reset = true;
                    break;
                }
            }
            if (reset) {
                for (DynamicObject listModelEntryObj : listModelEntry) {
                    listModelEntryObj.set("rowoftax", null);
                    listModelEntryObj.set("rowamount", null);
                    listModelEntryObj.set("rowtax", null);
                    DynamicObjectCollection curSubListEntry = listModelEntryObj
                            .getDynamicObjectCollection("sublistentry");
                    curSubListEntry.clear();
                }
                model.deleteEntryData("treelistentry");

                getModel().updateEntryCache(listModelEntry);
                getModel().updateEntryCache(subListEntry);
                this.getView().updateView("listmodelentry");
                this.getView().updateView("sublistentry");
                this.getView().updateView("treelistentry");
            }
        }
    }

    /**
     * 合同类型变化,加载清单模板
     */
    protected void onContractTypeChange() {
        // The tree, the card rows and the header amounts are always cleared first. A missing type
        // then hides the listing and turns isonlist off.
        this.getModel().deleteEntryData("treelistentry");
        this.getModel().deleteEntryData("listmodelentry");
        this.clearHeadAmount();
        DynamicObject contType = (DynamicObject) this.getModel().getValue("contracttype");
        if (contType == null) {
            this.getView().setVisible(Boolean.FALSE, ContractTreeListingPlugin.LISTPANEL);
            this.getModel().setValue("isonlist", Boolean.FALSE);
            this.getView().setEnable(Boolean.FALSE, "isonlist");
            return;
        }
        if (!contType.getBoolean("isonlist")) {
            this.getView().setEnable(Boolean.FALSE, "isonlist");
            this.getModel().setValue("isonlist", Boolean.FALSE);
        } else {
            this.getView().setEnable(Boolean.TRUE, "isonlist");
            this.getModel().setValue("isonlist", Boolean.TRUE);
        }

        // Each template configured for the type becomes one card row with its name and key. The
        // rule becomes a sign used by sumHeadAmount: "00" gives "(+)" (added), "01" gives "(-)"
        // (subtracted), "02" gives "(0)" (left out). Any other rule leaves the sign empty, which
        // is summed as added.
        DynamicObjectCollection listConfigs = ContractTypeUtils.getListConfigs(contType);
        if (listConfigs != null && !listConfigs.isEmpty()) {
            if (listConfigs.size() == 1) {
                this.getView().setVisible(Boolean.FALSE, "listmodelentry");
                this.getPageCache().put("curModelRow", "0");
            } else {
                this.getView().setVisible(Boolean.TRUE, "listmodelentry");
            }
            boolean isOnlist = (boolean) this.getModel().getValue("isonlist");
            if (!isOnlist) {
                this.getView().setVisible(Boolean.FALSE, ContractTreeListingPlugin.LISTPANEL);
            } else {
                this.getView().setVisible(Boolean.TRUE, ContractTreeListingPlugin.LISTPANEL);
            }

            for (DynamicObject listConfig : listConfigs) {
                String tabname = listConfig.getString("tabname");
                String cmpRule = listConfig.getString("computerule");
                int rowIndex = this.getModel().createNewEntryRow("listmodelentry");
                this.getModel().setValue("modelname", tabname, rowIndex);
                this.getModel().setValue("listmodelid", listConfig.getPkValue(), rowIndex);
                if ("00".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(+)", rowIndex);
                } else if ("01".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(-)", rowIndex);
                } else if ("02".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(0)", rowIndex);
                }
                // The model's current card row moves to each new row in turn, so after the loop it
                // is the last one; selectRows then selects row 0 in the control.
                this.getModel().setEntryCurrentRowIndex("listmodelentry", rowIndex);
            }
            CardEntry cardEntry = this.getControl("listmodelentry");
            cardEntry.selectRows(0, true);
        } else {
            this.getView().setVisible(Boolean.FALSE, ContractTreeListingPlugin.LISTPANEL);
        }
    }

    /**
     * The header amounts are zeroed inside beginInit/endInit, so no change handlers run for them;
     * each field is then refreshed in the view one by one.
     */
    protected void clearHeadAmount() {
        this.getModel().beginInit();
        this.getModel().setValue("originaloftaxamount", BigDecimal.ZERO);
        this.getModel().setValue("originalamount", BigDecimal.ZERO);
        this.getModel().setValue("taxamount", BigDecimal.ZERO);
        this.getModel().setValue("totaloftaxamount", BigDecimal.ZERO);
        this.getModel().setValue("totalamount", BigDecimal.ZERO);
        this.getModel().setValue("avgtaxrate", BigDecimal.ZERO);
        this.getModel().setValue("signamount", BigDecimal.ZERO);
        this.getModel().setValue("stdoriginalamount", BigDecimal.ZERO);
        this.getModel().setValue("stdtaxamount", BigDecimal.ZERO);
        this.getModel().endInit();

        this.getView().updateView("originaloftaxamount");
        this.getView().updateView("originalamount");
        this.getView().updateView("taxamount");
        this.getView().updateView("totaloftaxamount");
        this.getView().updateView("totalamount");
        this.getView().updateView("avgtaxrate");
        this.getView().updateView("signamount");
        this.getView().updateView("stdoriginalamount");
        this.getView().updateView("stdtaxamount");
    }

    /**
     * For a leaf tree row, the parent's position is found by scanning the flat rows above it for
     * an id equal to the row's pid. A root's pid "0" matches no row.
     */
    private void doMaterialChange(int rowIndex) {
        int subEntryRowCount = this.getModel().getEntryRowCount("sublistentry");
        DynamicObject treeRowEntity = this.getModel().getEntryRowEntity("treelistentry", rowIndex);
        int parentIndex = -1;
        if (treeRowEntity.getBoolean("treeisleaf")) {
            String parentId = treeRowEntity.getString("pid");
            for (int i = rowIndex - 1; i >= 0; i--) {
                String curRowId = this.getModel().getEntryRowEntity("sublistentry", i).getString("id");
                if (parentId.equals(curRowId)) {
                    parentIndex = i;
                    break;
                }
            }
        }

        // A flat row is added only when the tree row lies past the end of the flat list; for
        // example, 5 flat rows and tree row 5. It goes under the parent if one was found,
        // otherwise it is added as a new root.
        if (rowIndex + 1 > subEntryRowCount) {
            if (parentIndex >= 0) {
                insertMaterialRow(rowIndex, parentIndex);
            } else {
                this.doNewTreeEntryOperation(null);
            }
        }
    }

    private void insertMaterialRow(int rowInsertIndex, int parentIndex) {
        // The flat row is inserted at the tree row's index and shares a new id with the tree row,
        // so both stay paired.
        int newRowIndex = this.getModel().insertEntryRow("sublistentry", rowInsertIndex);
        DynamicObject insertObject = this.getModel().getEntryRowEntity("sublistentry", newRowIndex);
        ORM orm = ORM.create();
        long listingId = orm.genLongId("pmct_contractlist");
        insertObject.set("id", listingId);
        this.getModel().getEntryRowEntity("treelistentry", newRowIndex).set("id", listingId);
        // A found parent makes the new row a leaf one level below it, linked through the parent's
        // id. Without a parent it is a level-1 root with no parent.
        if (parentIndex >= 0) {
            DynamicObject treeRowObj = this.getModel().getEntryRowEntity("sublistentry", parentIndex);
            int parentLevel = treeRowObj.getInt("level");
            this.getModel().setValue("level", parentLevel + 1, newRowIndex);
            this.getModel().setValue("isleaf", Boolean.TRUE, newRowIndex);
            this.getModel().setValue("listparentid", treeRowObj.getString("id"), newRowIndex);
        } else {
            this.getModel().setValue("level", 1, newRowIndex);
            this.getModel().setValue("isleaf", Boolean.TRUE, newRowIndex);
            this.getModel().setValue("parent", null, newRowIndex);
        }
        String sysNumber = genSysNumber("insert", newRowIndex);
        this.getModel().setValue("treesysnumber", sysNumber, newRowIndex);
        boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
        if (!isMultiRate) {
            DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
            this.getModel().setValue("treerateobj", taxRateObj, newRowIndex);
        } else if (newRowIndex > 0) {
            DynamicObject treeTaxRateObj = (DynamicObject) this.getModel().getValue("treerateobj", newRowIndex - 1);
            this.getModel().setValue("treerateobj", treeTaxRateObj, newRowIndex);
        }
        String subListModelId = (String) this.getModel().getValue("listmodelid", Integer.parseInt(this.getPageCache().get("curModelRow")));
        this.getModel().setValue("sublistmodelid", subListModelId, newRowIndex);
    }

    /**
     * Passes an amount change on to the direct parent tree row: new parent value = parent + new −
     * old. For example, with the parent at 300 and a child going from 100 to 150: 150 + 300 − 100
     * = 350. An empty new value counts as zero, and a root, whose pid matches no id, changes
     * nothing.
     */
    private void sumToParent(String propName, BigDecimal newAmount, BigDecimal oldAmount, int index) {
        String parentId = String.valueOf(this.getModel().getValue("pid", index));
        if (parentId == null) {
            return;
        }
        for (int i = index - 1; i >= 0; i--) {
            String curRowId = this.getModel().getEntryRowEntity("treelistentry", i).getString("id");
            if (parentId.equals(curRowId)) {
                BigDecimal curAmount = (BigDecimal) this.getModel().getValue(propName, i);
                this.getModel().setValue(propName, (newAmount == null ? BigDecimal.ZERO : newAmount).add(curAmount == null ? BigDecimal.ZERO : curAmount).subtract(oldAmount), i);
                break;
            }
        }
    }

    /**
     * Replaces the parent row's three amounts with the sums of its direct children in the tree,
     * instead of applying a delta.
     */
    private void sumRowToParent(int parentIndex) {
        int treeEntryRowCount = this.getModel().getEntryRowCount("treelistentry");
        if (this.getModel().getEntryRowEntity("treelistentry", parentIndex) == null) {
            return;
        }
        String parentId = this.getModel().getEntryRowEntity("treelistentry", parentIndex).getString("id");
        BigDecimal parentOfTax = BigDecimal.ZERO;
        BigDecimal parentAmount = BigDecimal.ZERO;
        BigDecimal parentTax = BigDecimal.ZERO;
        // This summation scans every row after the parent and adds each row whose pid matches the
        // parent, so direct children separated by grandchildren are still summed.
        for (int i = parentIndex + 1; i < treeEntryRowCount; i++) {
            String rowParentId = this.getModel().getEntryRowEntity("treelistentry", i).getString("pid");
            if (parentId.equals(rowParentId)) {
                BigDecimal rowOfTax = (BigDecimal) this.getModel().getValue("treeoftax", i);
                BigDecimal rowAmount = (BigDecimal) this.getModel().getValue("treeamount", i);
                BigDecimal rowTax = (BigDecimal) this.getModel().getValue("treetax", i);
                parentOfTax = parentOfTax.add(rowOfTax);
                parentAmount = parentAmount.add(rowAmount);
                parentTax = parentTax.add(rowTax);
            } else {
                continue;
            }
        }
        this.getModel().setValue("treeoftax", parentOfTax, parentIndex);
        this.getModel().setValue("treeamount", parentAmount, parentIndex);
        this.getModel().setValue("treetax", parentTax, parentIndex);
    }

    /**
     * The card row's totals add up leaf rows only, because parent rows already hold their
     * children's sums and would be counted twice. Tax = amount with tax − amount without tax.
     */
    private void sumListModelEntry(int rowIndex) {
        DynamicObject modelEntry = this.getModel().getEntryRowEntity("listmodelentry", rowIndex);
        DynamicObjectCollection subListEntrys = modelEntry.getDynamicObjectCollection("sublistentry");
        int rowCount = subListEntrys.size();
        BigDecimal oftax = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < rowCount; i++) {
            boolean istreeleaf = subListEntrys.get(i).getBoolean("isleaf");
            if (istreeleaf) {
                BigDecimal rowOftax = subListEntrys.get(i).getBigDecimal("oftax");
                oftax = oftax.add(rowOftax);
                BigDecimal rowAmount = subListEntrys.get(i).getBigDecimal("amount");
                amount = amount.add(rowAmount);
            }
        }
        BigDecimal tax = oftax.subtract(amount);
        BigDecimal rowTaxrate = BigDecimal.ZERO;
        // With one row its own rate is used; otherwise the rate is tax ÷ amount to 4 places (mode
        // 4 is half-up), times 100. For example, amount 1000 and amount with tax 1090 give 90 ÷
        // 1000 = 0.0900, which becomes 9.00. A zero amount leaves the rate at zero.
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            if (rowCount == 1) {
                rowTaxrate = subListEntrys.get(0).getBigDecimal("rate");
            } else {
                rowTaxrate = tax.divide(amount, 4, 4).multiply(BigDecimal.valueOf(100));
            }
        }
        // The card row's rate is stored only in multi-rate mode; in single-rate mode it keeps the
        // value it already has.
        boolean isMultiRate = this.getModel().getDataEntity().getBoolean("ismultirate");
        if (isMultiRate) {
            this.getModel().setValue("rowtaxrate", rowTaxrate, rowIndex);
        }
        this.getModel().setValue("rowamount", amount, rowIndex);
        this.getModel().setValue("rowtax", tax, rowIndex);
        this.getModel().setValue("rowoftax", oftax, rowIndex);
        sumHeadAmount();
        headAmount2Entry();
    }

    /**
     * 将含税金额按比例最终回溯至收付款表
     */
    private void headAmount2Entry() {
        // Uses the outgoing or incoming payment-plan entry, according to the pay direction.
        String payDirection = (String) getModel().getValue("paydirection");
        String contPayPlanEntryName = StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)
                ? "outcontpayplanentry"
                : "incontpayplanentry";
        DynamicObjectCollection contPayPlanEntries = getModel().getDataEntity(true)
                .getDynamicObjectCollection(contPayPlanEntryName);
        BigDecimal originalOfTaxAmount = getModel().getDataEntity().getBigDecimal("originaloftaxamount");

        //计算收付款计划分录
        for (int i = 0; i < contPayPlanEntries.size(); i++) {
            DynamicObject outContPayPlanEntry = contPayPlanEntries.get(i);
            // The percentage is turned into a fraction with 10 decimal places, rounded half-up.
            BigDecimal payPercent = outContPayPlanEntry.getBigDecimal("paypercent").divide(BigDecimal.valueOf(100), 10,
                    RoundingMode.HALF_UP);
            BigDecimal payAmount = outContPayPlanEntry.getBigDecimal("payamount");
            // Each row is updated inside beginInit/endInit, so these writes do not set off further
            // change handlers; the changed cell is refreshed by hand.
            getModel().beginInit();
            // A non-zero percentage sets the amount; for example, 30% of 2000 gives 600. Otherwise
            // a non-zero amount sets the percentage: 500 of 2000 gives 25. A zero header gives 0%.
            // A row with both values zero is left alone.
            if (BigDecimal.ZERO.compareTo(payPercent) != 0) {
                getModel().setValue("payamount", originalOfTaxAmount.multiply(payPercent), i);
                this.getView().updateView("payamount", i);
            } else if (BigDecimal.ZERO.compareTo(payAmount) != 0) {
                payPercent = BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0
                        ? payAmount.divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100))
                        : BigDecimal.ZERO;
                getModel().setValue("paypercent", payPercent, i);
                this.getView().updateView("paypercent", i);
            }
            getModel().endInit();
        }
    }

    /**
     * Adds up the card rows by their sign, and rows marked "(0)" are skipped entirely, including
     * the rate check. For example, (+) 1000 / 1090 and (-) 200 / 218 give an amount of 800, an
     * amount with tax of 872, and tax of 72.
     */
    private void sumHeadAmount() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("listmodelentry");
        BigDecimal originalOftaxAmount = BigDecimal.ZERO;
        BigDecimal originalAmount = BigDecimal.ZERO;
        BigDecimal avgTaxrate = BigDecimal.ZERO;
        // -1 marks "no rate seen yet"; the first counted row's rate becomes the reference, and any
        // later differing rate clears hasSameRate.
        BigDecimal defaultRate = BigDecimal.valueOf(-1);
        boolean hasSameRate = true;
        for (int i = 0; i < rowCount; i++) {
            String cmpType = (String) model.getValue("cmptype", i);
            BigDecimal coefficient = BigDecimal.ONE;
            if ("(0)".equals(cmpType)) {
                continue;
            } else if ("(-)".equals(cmpType)) {
                coefficient = BigDecimal.valueOf(-1);
            }
            BigDecimal rowOftax = (BigDecimal) model.getValue("rowoftax", i);
            rowOftax = rowOftax.multiply(coefficient);
            originalOftaxAmount = originalOftaxAmount.add(rowOftax);

            BigDecimal rowAmount = (BigDecimal) model.getValue("rowamount", i);
            rowAmount = rowAmount.multiply(coefficient);
            originalAmount = originalAmount.add(rowAmount);

            BigDecimal rowTaxrate = (BigDecimal) model.getValue("rowtaxrate", i);
            if (BigDecimal.valueOf(-1).compareTo(defaultRate) == 0) {
                defaultRate = rowTaxrate;
            } else {
                if (defaultRate.compareTo(rowTaxrate) != 0) {
                    hasSameRate = false;
                }
            }
        }
        BigDecimal taxAmount = originalOftaxAmount.subtract(originalAmount);
        // When every counted row has the same rate, that rate is the average; otherwise it is tax
        // ÷ amount to 4 places, half-up, times 100. With a zero amount it stays at zero.
        if (originalAmount.compareTo(BigDecimal.ZERO) != 0) {
            if (hasSameRate) {
                avgTaxrate = defaultRate;
            } else {
                avgTaxrate = taxAmount.divide(originalAmount, 4, 4).multiply(BigDecimal.valueOf(100));
            }
        }
        // The header totals are written inside beginInit/endInit, so no change handlers fire, and
        // are then refreshed by hand.
        model.beginInit();
        model.setValue("originaloftaxamount", originalOftaxAmount);
        model.setValue("originalamount", originalAmount);
        model.setValue("taxamount", taxAmount);
        model.setValue("totaloftaxamount", originalOftaxAmount);
        model.setValue("totalamount", originalAmount);
        model.setValue("avgtaxrate", avgTaxrate);
        model.endInit();
        this.getView().updateView("originaloftaxamount");
        this.getView().updateView("originalamount");
        this.getView().updateView("taxamount");
        this.getView().updateView("totaloftaxamount");
        this.getView().updateView("totalamount");
        this.getView().updateView("avgtaxrate");
        boolean ismulticurrency = (boolean) model.getValue("ismulticurrency");
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        // With multiple currencies, the standard-currency amounts are the original amounts times
        // the exchange rate; for example, 872 × 7 gives a sign amount of 6104.
        if (ismulticurrency) {
            BigDecimal signamount = originalOftaxAmount.multiply(exchangerate);
            BigDecimal stdoriginalamount = originalAmount.multiply(exchangerate);
            BigDecimal stdtaxamount = signamount.subtract(stdoriginalamount);
            model.setValue("signamount", signamount);
            model.setValue("stdoriginalamount", stdoriginalamount);
            model.setValue("stdtaxamount", stdtaxamount);
        }
    }

    /**
     * The first row is always "001". Otherwise the number follows the nearest earlier row with the
     * same pid. In addnew mode without such a sibling, the result is null.
     */
    private String genSysNumber(String type, int rowIndex) {
        String sysNum = null;
        String num;
        // 首行编码固定为001
        if (rowIndex == 0) {
            sysNum = "001";
        } else {
            String parentId = this.getModel().getEntryRowEntity("treelistentry", rowIndex).getString("pid");
            int i = rowIndex - 1;
            for (; i >= 0; i--) {
                String curParentId = this.getModel().getEntryRowEntity("treelistentry", i).getString("pid");
                if (parentId.equals(curParentId)) {
                    num = (String) this.getModel().getValue("treesysnumber", i);
                    sysNum = genNumber(num, i);
                    break;
                }
            }
            // i < 0 means no earlier sibling was found; in insert mode the first child then takes
            // the parent's number plus ".001", provided the parent has a number.
            if (i < 0 && "insert".equals(type)) {
                for (int j = rowIndex - 1; j >= 0; j--) {
                    String curId = this.getModel().getEntryRowEntity("treelistentry", j).getString("id");
                    if (parentId.equals(curId)) {
                        String parentSysNumber = (String) this.getModel().getValue("treesysnumber", j);
                        if (parentSysNumber != null && !"".equals(parentSysNumber)) {
                            sysNum = parentSysNumber + ".001";
                        }
                        break;
                    }
                }
            }
        }
        return sysNum;
    }

    /**
     * Increases the last dot-separated segment by one and pads it to three digits: "007" gives
     * "008", "002.009" gives "002.010", and "999" gives "1000". A segment that is not a number
     * shows a tip naming the row (rowIndex + 1, counted from 1) and returns null. An empty input
     * also returns null.
     */
    private String genNumber(String num, int rowIndex) {
        String sysNum = null;
        try {
            if (num != null && !"".equals(num)) {
                int index = num.lastIndexOf('.');
                // 编码不含分隔符时直接递增
                if (index < 0) {
                    int codeInt = Integer.parseInt(num);
                    sysNum = String.format("%03d", codeInt + 1);
                } else {
                    String lastCode = num.substring(index + 1, num.length());
                    num = num.substring(0, index + 1);
                    int codeInt = Integer.parseInt(lastCode);
                    String newLastCode = String.format("%03d", codeInt + 1);
                    sysNum = num + newLastCode;
                }
            }
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("第%1$s行的系统编码%2$s不符合全数字格式编码规则。",
                    "ContractTreeListingPlugin_12", "pmgt-pmct-formplugin", new Object[0]), rowIndex + 1, num);
            this.getView().showTipNotification(errMsg);
        }
        return sysNum;
    }

    private boolean isOutContract() {
        String payDirection = this.getModel().getDataEntity().getString("paydirection");
        return StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue());
    }

    /**
     * A child row takes the budget item of the tree row whose key equals its pid. A root row, or a
     * parent without an item, falls back to the header's budget item. Without one, the field is
     * left as it is.
     */
    protected void setDefaultBudgetItem(int rowIndex) {
        int rowCount = this.getModel().getEntryRowCount("treelistentry");
        DynamicObject newEntry = this.getModel().getEntryRowEntity("treelistentry", rowIndex);
        String parentId = newEntry.getString("pid");
        DynamicObject budgetItem = null;
        if (!StringUtils.equals("0", parentId)) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("treelistentry", i);
                if (StringUtils.equals(rowEntity.getPkValue().toString(), parentId)) {
                    budgetItem = rowEntity.getDynamicObject("treelistingbudgetitem");
                    break;
                }
            }
        }
        if (budgetItem == null) {
            budgetItem = this.getModel().getDataEntity()
                    .getDynamicObject("budgetitem");
        }
        if (budgetItem != null) {
            this.getModel().setValue("treelistingbudgetitem", budgetItem.getPkValue(), rowIndex);
        }
    }


    /**
     * 从下至上，逐级汇总子节点信息
     */
    private void sumSubEntryParentRow(DynamicObjectCollection subEntryCol) {
        //父ID,子节点金额
        int size = subEntryCol.size();

        // Running totals of the amount without tax and with tax, keyed by parent id; they are
        // filled from the bottom of the list upward.
        Map<String, BigDecimal> amountMap = new HashMap<>(8);

        Map<String, BigDecimal> oftaxAmountMap = new HashMap<>(8);

        //后向遍历，利于逐级汇总
        for (int i = size - 1; i >= 0; i--) {
            DynamicObject subEntryInfo = subEntryCol.get(i);
            // A leaf adds its amounts to its parent's running totals. A leaf without a parent adds
            // nothing.
            if (subEntryInfo.getBoolean("isleaf")) {
                //是子节点

                String parentId = subEntryInfo.getString("listparentid");

                if (parentId != null && parentId.length() > 0) {
                    BigDecimal parentAmount = Optional.ofNullable(amountMap.get(parentId))
                            .orElse(BigDecimal.ZERO);

                    BigDecimal parentOfTaxAmount = Optional.ofNullable(oftaxAmountMap.get(parentId))
                            .orElse(BigDecimal.ZERO);

                    parentAmount = parentAmount.add(subEntryInfo.getBigDecimal("amount"));

                    parentOfTaxAmount = parentOfTaxAmount.add(subEntryInfo.getBigDecimal("oftax"));

                    amountMap.put(parentId, parentAmount);

                    oftaxAmountMap.put(parentId, parentOfTaxAmount);
                }
            } else {
                //当前节点是父节点
                String curRowId = subEntryInfo.getString("id");

                // A parent row takes its children's totals, with tax = amount with tax − amount
                // without tax. For example, children of 100 / 109 and 50 / 54.5 give 150, 163.5
                // and 13.5. A parent without children gets zeros.
                BigDecimal amt = Optional.ofNullable(amountMap.get(curRowId)).orElse(BigDecimal.ZERO);

                BigDecimal ofTax = Optional.ofNullable(oftaxAmountMap.get(curRowId)).orElse(BigDecimal.ZERO);

                subEntryInfo.set("amount", amt);

                subEntryInfo.set("oftax", ofTax);

                subEntryInfo.set("tax", ofTax.subtract(amt));

                // The parent's own totals are then added to its parent's totals, so sums move up
                // one level at a time to the roots.
                String upperParentId = subEntryInfo.getString("listparentid");
                if (upperParentId != null && upperParentId.length() > 0) {
                    amountMap.put(upperParentId, Optional.ofNullable(amountMap.get(upperParentId))
                            .orElse(BigDecimal.ZERO).add(amt));
                    oftaxAmountMap.put(upperParentId, Optional.ofNullable(oftaxAmountMap.get(upperParentId))
                            .orElse(BigDecimal.ZERO).add(ofTax));
                }
            }
        }

    }

}
