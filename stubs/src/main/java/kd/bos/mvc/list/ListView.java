// Stand-in of the platform: an open list (or basedata pick list): the rows its filters let through, the rows
// selected, and the plain operations run on the selected bills. A list form with fields of its own (named by the
// bill's metadata) has them in the list's model. Its main-org filter holds the current org unless set otherwise.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Context;
import standin.Forms;
import standin.Metadata;
import standin.Operations;
import standin.Store;

public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<QFilter> filters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private boolean pickList;
    private List<Long> selectedMainOrgIds;
    /** In an entry-level list: the record holding each shown entry row, by the row's pk. */
    private final Map<Object, DynamicObject> entryOwners = new HashMap<>();

    public ListView(Metadata metadata, FormShowParameter parameter, FormView parent) {
        super(metadata.getListForm() == null ? metadata : Metadata.get(metadata.getListForm()), parameter, parent);
        this.billFormId = metadata.getId();
    }

    /** The orgs chosen in the list's main-org filter. */
    public List<Long> getSelectedMainOrgIds() {
        return this.selectedMainOrgIds == null ? List.of(Context.getOrgId()) : this.selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> selectedMainOrgIds) {
        this.selectedMainOrgIds = selectedMainOrgIds;
    }

    /** The list's grid ("billlistap"), which reloads the list. */
    @Override
    protected Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.newControl(key);
    }

    /** Whether this is a basedata field's pick list (opened by F7). */
    public boolean isPickList() {
        return this.pickList;
    }

    public void setPickList(boolean pickList) {
        this.pickList = pickList;
    }

    @Override
    public String getBillFormId() {
        return this.billFormId;
    }

    @Override
    public String getEntityId() {
        return this.billFormId;
    }

    /** Runs the list plug-ins' filters again, with a search filter when given, and reloads the rows. */
    public void reload(QFilter search) {
        Forms.filterList(this, search);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return this.selected;
    }

    @Override
    public void clearSelection() {
        this.selected.clear();
    }

    /** Loads the rows that meet the list's filters. */
    public void load(List<QFilter> filters) {
        this.filters = filters;
        this.refresh();
    }

    /**
     * Reloads the rows. An entry-level list (custom params isEntryMain and entry) shows the rows of that entry of the
     * records, each as far as the filters let it through (tested on its record holding that row only).
     */
    @Override
    public void refresh() {
        String entry = this.getFormShowParameter().getCustomParam("entry");
        if (!Boolean.TRUE.equals(this.getFormShowParameter().getCustomParam("isEntryMain")) || entry == null) {
            this.rows = Store.select(this.getBillFormId(), this.filters.toArray(new QFilter[0]), null);
            return;
        }
        this.rows = new ArrayList<>();
        this.entryOwners.clear();
        for (DynamicObject record : Store.select(this.getBillFormId(), null, null)) {
            for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                DynamicObject probe = Store.find(this.getBillFormId(), record.getPkValue());
                probe.getDynamicObjectCollection(entry).removeIf(other -> !other.getPkValue().equals(row.getPkValue()));
                if (standin.Filters.matchesAll(probe, this.filters.toArray(new QFilter[0]))) {
                    this.rows.add(row);
                    this.entryOwners.put(row.getPkValue(), record);
                }
            }
        }
    }

    public List<DynamicObject> getRows() {
        return this.rows;
    }

    /** Selects shown rows by primary key; a key that the list does not show, or a second row in a single-select list a form opened, is refused. */
    public void select(Object... pks) {
        if (pks.length > 1 && this.getParentView() != null && this.getFormShowParameter() instanceof ListShowParameter
                && !((ListShowParameter) this.getFormShowParameter()).isMultiSelect()) {
            throw new IllegalArgumentException("List " + this.getBillFormId() + " takes one row only");
        }
        this.selected.clear();
        for (Object pk : pks) {
            DynamicObject row = this.rows.stream().filter(shown -> standin.Filters.same(shown.getPkValue(), pk))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(
                            "List " + this.getBillFormId() + " does not show a row with pk " + pk));
            DynamicObject owner = this.entryOwners.get(row.getPkValue());
            ListSelectedRow selectedRow = new ListSelectedRow(owner == null ? row.getPkValue() : owner.getPkValue(), text(row, "billno"));
            selectedRow.setRowKey(this.rows.indexOf(row));
            if (owner != null) {
                selectedRow.setEntryPrimaryKeyValue(row.getPkValue());
            }
            selectedRow.setName(text(row, "name"));
            selectedRow.setBillStatus(text(row, "billstatus"));
            this.selected.add(selectedRow);
        }
    }

    /** Opens a bill of the list (a new copy of it when copy is set) after the list plug-ins' beforeShowBill. */
    public void showBill(Object pk, boolean copy) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(this.getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(copy ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (copy) {
            parameter.setCustomParam("iscopy", Boolean.TRUE);
        }
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        this.firePlugins(plugin -> {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).beforeShowBill(event);
            }
        });
        this.showForm(parameter);
    }

    private static String text(DynamicObject row, String property) {
        return row.getDynamicObjectType().getProperty(property) == null ? null : row.getString(property);
    }

    @Override
    protected ListSelectedRowCollection getListSelectedData() {
        return this.selected;
    }

    /** The data an operation works on: the selected rows' records. */
    @Override
    protected ListSelectedRow getListFocusRow() {
        return this.selected.isEmpty() ? null : this.selected.get(this.selected.size() - 1);
    }

    @Override
    protected List<DynamicObject> getOperationData() {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : this.selected) {
            data.add(Store.find(this.getBillFormId(), row.getPrimaryKeyValue()));
        }
        return data;
    }

    @Override
    protected void execute(String operateKey, OperateOption option, OperationResult result) {
        boolean handled = false;
        for (ListSelectedRow row : this.selected) {
            DynamicObject bill = Store.find(this.getBillFormId(), row.getPrimaryKeyValue());
            handled = bill != null && Operations.apply(operateKey, bill, option, result) || handled;
        }
        if (handled) {
            this.refresh();
        } else if (("copy".equals(operateKey) || this.getMetadata().getOperation(operateKey) != null
                && "copybill".equals(this.getMetadata().getOperation(operateKey)[0])) && this.getListFocusRow() != null) {
            this.showBill(this.getListFocusRow().getPrimaryKeyValue(), true);
        } else if ("refresh".equals(operateKey)) {
            this.reload(null);
        } else {
            super.execute(operateKey, option, result);
        }
    }
}
