// Stand-in of the platform: what a person does on an open form (set a field, click, run an operation, pick with
// F7, select list rows, click a row or a link, answer a confirm, close a child form) and what the form shows.
// The console host and the tests both act through it.
package standin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public final class Ui {
    private final FormView view;
    /** The pick list opened by F7 and not yet answered. */
    private Ui picker;
    /** For a pick list: the form, field and row that take the selected value. */
    private Ui pickFor;
    private String pickField;
    private int pickRow;

    private Ui(FormView view) {
        this.view = view;
    }

    public static Ui of(FormView view) {
        return new Ui(view);
    }

    /** Opens a new bill (or form) with optional custom params. */
    public static Ui openNew(String formId, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return open(parameter);
    }

    public static Ui openNew(String formId) {
        return openNew(formId, Map.of());
    }

    /** Opens the stored record of a bill or basedata form. */
    public static Ui open(String formId, Object pk) {
        return open(formId, pk, Map.of(), BillOperationStatus.EDIT);
    }

    /**
     * Opens the stored record with custom params, in a bill status: AUDIT as the approval page
     * (wf_approvalpage_bac, the parent form) opens the bill it asks to approve.
     */
    public static Ui open(String formId, Object pk, Map<String, Object> params, BillOperationStatus billStatus) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(billStatus);
        if (billStatus == BillOperationStatus.AUDIT) {
            parameter.setParentFormId("wf_approvalpage_bac");
        }
        parameter.setCustomParams(params);
        return open(parameter);
    }

    public static Ui openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return open(parameter);
    }

    public static Ui open(FormShowParameter parameter) {
        return new Ui(Forms.open(parameter, null));
    }

    public FormView view() {
        return this.view;
    }

    public ListView list() {
        return (ListView) this.view;
    }

    public IDataModel model() {
        return this.view.getModel();
    }

    public Object value(String key) {
        return this.model().getValue(key);
    }

    public Object value(String key, int row) {
        return this.model().getValue(key, row);
    }

    /**
     * Types a value into a header field; beforeFieldPostBack may refuse it. A business error raised by the change
     * is shown as an error.
     */
    public Ui set(String key, Object value) {
        Forms.nextAction();
        this.showingErrors(() -> {
            if (this.postBack(key, value, 0)) {
                this.model().setValue(key, value);
            }
        });
        return this;
    }

    /**
     * Types a value into a field on an entry row: the row takes the focus first, as a click into the cell does;
     * beforeFieldPostBack may refuse the value. A business error raised by the change is shown as an error.
     */
    public Ui set(String key, int row, Object value) {
        Forms.nextAction();
        this.focusRow(key, row);
        this.showingErrors(() -> {
            if (this.postBack(key, value, row)) {
                this.model().setValue(key, value, row);
            }
        });
        return this;
    }

    /** Focuses the row of an entry field's entry, as a click into one of its cells does. */
    private void focusRow(String key, int row) {
        List<String> path = this.view.getMetadata().getEntryPath(key);
        if (path != null && !path.isEmpty()) {
            this.model().setEntryCurrentRowIndex(path.get(path.size() - 1), row);
        }
    }

    /** Runs the plug-ins' handling of an action; a business error they raise is shown as an error. False then. */
    private boolean showingErrors(Runnable action) {
        try {
            action.run();
            return true;
        } catch (KDBizException e) {
            this.view.showErrorNotification(e.getMessage());
            return false;
        }
    }

    /** Sends a typed value to the plug-ins' beforeFieldPostBack; false when one of them refused it. */
    private boolean postBack(String key, Object value, int row) {
        List<String> path = this.view.getMetadata().getEntryPath(key);
        int parentRow = path != null && path.size() > 1 ? this.model().getEntryCurrentRowIndex(path.get(path.size() - 2)) : -1;
        Control field = this.view.getControl(key);
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(field == null ? this.view : field, key, value, row, parentRow);
        this.view.firePlugins(plugin -> plugin.beforeFieldPostBack(event));
        return !event.isCancel();
    }

    public Ui click(String key) {
        Forms.nextAction();
        Control control = this.control(key);
        this.showingErrors(() -> {
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                listener.click(new EventObject(control));
            }
        });
        return this;
    }

    /**
     * Hands the form the close of a child it opened under that action id from a form outside this program (such as
     * another app's bill picker): the plug-ins' closedCallBack hears the data returned.
     */
    public Ui callBack(String actionId, Object returnData) {
        Forms.nextAction();
        ClosedCallBackEvent event = new ClosedCallBackEvent(this.view, actionId, returnData);
        this.view.firePlugins(plugin -> plugin.closedCallBack(event));
        return this;
    }

    /** Clicks the item (or category) of a chart by its name: the chart's click listeners hear it. */
    public Ui chart(String key, String name) {
        Forms.nextAction();
        Control chart = this.control(key);
        for (ClickListener listener : new ArrayList<>(chart.getClickListeners())) {
            listener.click(new ChartClickEvent(chart, name));
        }
        return this;
    }

    public OperationResult op(String operateKey) {
        Forms.nextAction();
        return this.view.invokeOperation(operateKey);
    }

    public Ui f7(String field) {
        return this.f7(field, 0);
    }

    /**
     * Opens a field's pick list: the field's row takes the focus, as a click on the cell's button does, then
     * beforeF7Select on the field's listeners, then the matching rows; null if cancelled (a business error raised
     * there is shown as an error).
     */
    public Ui f7(String field, int row) {
        Forms.nextAction();
        BasedataEdit edit = this.control(field);
        this.focusRow(field, row);
        DynamicProperty property = (DynamicProperty) edit.getProperty();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getRefEntity());
        parameter.setLookUp(true);
        parameter.setMultiSelect(property.getKind() == DynamicProperty.Kind.MULBASEDATA);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, parameter);
        boolean asked = this.showingErrors(() -> {
            for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                listener.beforeF7Select(event);
            }
        });
        if (!asked || event.isCancel()) {
            return null;
        }
        this.picker = new Ui(Forms.openList(parameter, this.view));
        this.picker.list().setPickList(true);
        this.picker.pickFor = this;
        this.picker.pickField = field;
        this.picker.pickRow = row;
        return this.picker;
    }

    /**
     * Selects rows: in the pending pick list (whose field then takes them, or whose close callback hears them),
     * else in the list form a plug-in showed
     * when it is the newest open child, which then closes returning the selected rows, else in this list.
     */
    public Ui select(Object... pks) {
        Forms.nextAction();
        if (this.picker != null) {
            this.picker.select(pks);
            return this;
        }
        boolean childList = this.view.getChildren().stream().filter(child -> !child.isClosed())
                .reduce((first, second) -> second).orElse(null) instanceof ListView;
        if (!(this.view instanceof ListView) || childList) {
            Ui child = this.child();
            child.list().select(pks);
            child.view.returnDataToParent(child.list().getSelectedRows());
            child.view.close();
            return this;
        }
        this.list().select(pks);
        if (this.pickFor != null) {
            Ui owner = this.pickFor;
            owner.picker = null;
            this.pickFor = null;
            if (this.view.getFormShowParameter().getCloseCallBack() != null) {
                // A pick list given a close callback returns its rows to that plug-in instead of the field.
                this.view.returnDataToParent(this.list().getSelectedRows());
                this.view.close();
                return this;
            }
            this.view.close();
            BasedataEdit edit = owner.control(this.pickField);
            if (((DynamicProperty) edit.getProperty()).getKind() == DynamicProperty.Kind.MULBASEDATA) {
                owner.set(this.pickField, this.pickRow, pks);
            } else {
                owner.fillRows(this.pickField, this.pickRow, pks);
            }
            AfterF7SelectEvent event = new AfterF7SelectEvent(edit, this.list().getSelectedRows());
            for (AfterF7SelectListener listener : new ArrayList<>(edit.getAfterF7SelectListeners())) {
                listener.afterF7Select(event);
            }
        }
        return this;
    }

    /**
     * Puts the first picked record into the field's row, and each further one into a new row after it (a sibling
     * in a tree entry), as a multi-select pick on an entry field does.
     */
    private void fillRows(String field, int row, Object[] pks) {
        this.set(field, row, pks[0]);
        List<String> path = this.view.getMetadata().getEntryPath(field);
        for (int i = 1; i < pks.length && !path.isEmpty(); i++) {
            String entry = path.get(path.size() - 1);
            int newRow = this.model().insertEntryRow(entry, row + i);
            DynamicObject picked = this.model().getEntryRowEntity(entry, row);
            if (picked.getDynamicObjectType().getProperty("pid") != null) {
                this.model().getEntryRowEntity(entry, newRow).set("pid", picked.get("pid"));
            }
            this.set(field, newRow, pks[i]);
        }
    }

    public List<Object> rowPks() {
        List<Object> pks = new ArrayList<>();
        this.list().getRows().forEach(row -> pks.add(row.getPkValue()));
        return pks;
    }

    /** Opens the detail of a basedata field's value: beforeF7ViewDetail on its listeners, else the record in view mode. */
    public Ui detail(String field, int row) {
        Forms.nextAction();
        BasedataEdit edit = this.control(field);
        DynamicObject value = (DynamicObject) this.model().getValue(field, row);
        if (value == null) {
            return this;
        }
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, value.getPkValue());
        for (BeforeF7ViewDetailListener listener : new ArrayList<>(edit.getBeforeF7ViewDetailListeners())) {
            listener.beforeF7ViewDetail(event);
        }
        if (!event.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(((DynamicProperty) edit.getProperty()).getRefEntity());
            parameter.setPkId(value.getPkValue());
            parameter.setStatus(OperationStatus.VIEW);
            this.view.showForm(parameter);
        }
        return this;
    }

    /** Quick-adds a basedata field's record: beforeQuickAddNew on its listeners, then its form opens to add one. */
    public Ui quickAdd(String field) {
        Forms.nextAction();
        BasedataEdit edit = this.control(field);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(((DynamicProperty) edit.getProperty()).getRefEntity());
        parameter.setStatus(OperationStatus.ADDNEW);
        BeforeQuickAddNewEvent event = new BeforeQuickAddNewEvent(edit, parameter);
        for (BeforeQuickAddNewListener listener : new ArrayList<>(edit.getBeforeQuickAddNewListeners())) {
            listener.beforeQuickAddNew(event);
        }
        if (!event.isCancel()) {
            this.view.showForm(parameter);
        }
        return this;
    }

    /** Clicks an entry row: it is selected and takes the focus, and the grid's row-click listeners hear it. */
    public Ui row(String entry, int row) {
        Forms.nextAction();
        EntryGrid grid = this.control(entry);
        grid.selectRows(row);
        for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
            listener.entryRowClick(new RowClickEvent(grid, row));
        }
        return this;
    }

    /** Clicks a cell of an entry row: the row joins the grid's selection and takes the focus, then cellClick. */
    public Ui cell(String entry, int row) {
        Forms.nextAction();
        EntryGrid grid = this.control(entry);
        int[] selected = grid.getSelectRows();
        boolean already = Arrays.stream(selected).anyMatch(selectedRow -> selectedRow == row);
        int[] rows = already ? selected : IntStream.concat(Arrays.stream(selected), IntStream.of(row)).toArray();
        grid.selectRows(rows, row);
        CellClickEvent event = new CellClickEvent(grid, null, row);
        for (CellClickListener listener : new ArrayList<>(grid.getCellClickListeners())) {
            listener.cellClick(event);
        }
        return this;
    }

    /** Searches this list for a text in the number or name: the list's filters run again with the search. */
    public Ui search(String text) {
        Forms.nextAction();
        this.list().reload(new QFilter("number,name", "ftlike", "number,name#" + text));
        return this;
    }

    /**
     * Uploads a file into an attachment panel, a toolbar, or an upload button of the form's toolbar (whose upload
     * listeners hear it under the button's key): the temporary file cache keeps it, the upload listeners hear its
     * URL (upload, then afterUpload).
     */
    public Ui upload(String panel, String fileName, byte[] content) {
        Forms.nextAction();
        Control control = this.control(panel);
        if (!(control instanceof Toolbar) && !(control instanceof AttachmentPanel)) {
            control = this.view.getControls().values().stream().filter(Toolbar.class::isInstance).findFirst().orElseThrow();
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(content), 5000);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("url", url);
        file.put("name", fileName);
        UploadEvent event = new UploadEvent(control, new Object[]{file}, panel);
        List<UploadListener> listeners = control instanceof Toolbar ? ((Toolbar) control).getUploadListeners()
                : ((AttachmentPanel) control).getUploadListeners();
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(event);
            listener.afterUpload(event);
        }
        return this;
    }

    /**
     * Removes an attachment (by its URL) from an attachment panel: the upload listeners hear remove, the bill's
     * attachment row goes, then they hear afterRemove.
     */
    public Ui removeAttachment(String panel, String url) {
        Forms.nextAction();
        AttachmentPanel attachmentPanel = this.control(panel);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("status", "success");
        file.put("billPkId", String.valueOf(this.model().getDataEntity().getPkValue()));
        file.put("url", url);
        UploadEvent event = new UploadEvent(attachmentPanel, new Object[]{file}, panel);
        List<UploadListener> listeners = new ArrayList<>(attachmentPanel.getUploadListeners());
        listeners.forEach(listener -> listener.remove(event));
        QFilter[] row = {new QFilter("finterid", QCP.equals, file.get("billPkId")), new QFilter("fattachmentpanel", QCP.equals, panel),
                new QFilter("ffileid", QCP.equals, url)};
        Store.select("bos_attachment", row, null).forEach(attachment -> Store.delete("bos_attachment", attachment.getPkValue()));
        listeners.forEach(listener -> listener.afterRemove(event));
        return this;
    }

    /** Clicks a hyperlink cell of an entry field. */
    public Ui link(String field, int row) {
        Forms.nextAction();
        List<String> path = this.view.getMetadata().getEntryPath(field);
        EntryGrid grid = this.control(path.get(path.size() - 1));
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperLinkListeners())) {
            listener.hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
        }
        return this;
    }

    public Ui yes() {
        Forms.nextAction();
        this.view.answerConfirm(MessageBoxResult.Yes);
        return this;
    }

    /** Answers the confirm negatively: No to a yes/no question, Cancel to an OK/cancel one. */
    public Ui no() {
        Forms.nextAction();
        Confirm asked = this.view.getConfirm();
        boolean okCancel = asked != null && asked.options() == MessageBoxOptions.OKCancel;
        this.view.answerConfirm(okCancel ? MessageBoxResult.Cancel : MessageBoxResult.No);
        return this;
    }

    /**
     * Closes the newest open child form, which returns the data to this form first. A list of rows (maps) given to
     * a form with one entry comes back as rows of that entry, as a picker form returns its picked rows; in a map,
     * the values of the form's date fields come back as dates.
     */
    public Ui close(Object returnData) {
        Forms.nextAction();
        Ui child = this.child();
        Object data = returnData;
        if (returnData instanceof Map) {
            DynamicObject values = new DynamicObject(child.view.getMetadata().getType());
            Map<Object, Object> converted = new LinkedHashMap<>();
            ((Map<?, ?>) returnData).forEach((key, value) -> {
                DynamicProperty property = values.getDynamicObjectType().getProperty(key.toString());
                boolean date = property != null && property.getKind() == DynamicProperty.Kind.DATE;
                if (date) {
                    values.set(key.toString(), value);
                }
                converted.put(key, date ? values.get(key.toString()) : value);
            });
            data = converted;
        }
        if (returnData instanceof List) {
            DynamicProperty entry = child.view.getMetadata().getType().getPropertyList().stream()
                    .filter(property -> property.getKind() == DynamicProperty.Kind.ENTRY).findFirst().orElse(null);
            if (entry != null) {
                DynamicObject rows = new DynamicObject(child.view.getMetadata().getType());
                rows.set(entry.getName(), returnData);
                data = rows.getDynamicObjectCollection(entry.getName());
            }
        }
        child.view.returnDataToParent(data);
        child.view.close();
        return this;
    }

    /** The newest child form still open. */
    public Ui child() {
        List<FormView> children = this.view.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).isClosed()) {
                return new Ui(children.get(i));
            }
        }
        throw new IllegalStateException(this.view.getEntityId() + " has no open child form");
    }

    public List<Notice> notices() {
        return this.view.getNotices();
    }

    public Confirm confirm() {
        return this.view.getConfirm();
    }

    private <T extends Control> T control(String key) {
        T control = this.view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException(this.view.getEntityId() + " has no control " + key);
        }
        return control;
    }
}
