// Stand-in of the platform: an open form. It sends the events to the registered plug-ins and keeps what a person
// would see: notifications, the pending confirm, visibility and enabled state, child forms opened.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeSubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.workflow.component.ApprovalRecord;
import standin.Confirm;
import standin.Convert;
import standin.Forms;
import standin.Metadata;
import standin.Notice;
import standin.Operations;
import standin.PageCache;
import standin.Texts;

public class FormView implements IFormView {
    private final Metadata metadata;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final String pageId = UUID.randomUUID().toString();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> controlUpdates = new ArrayList<>();
    private final List<FormOperate> operations = new ArrayList<>();
    private final List<OperationResult> operationResults = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private BeforeClosedEvent closing;
    private final PageCache pageCache = new PageCache();
    private IDataModel model;
    private Confirm confirm;
    private Object returnData;
    private boolean closed;
    private int showParameterCaches;

    public FormView(Metadata metadata, FormShowParameter parameter, FormView parent) {
        this.metadata = metadata;
        this.parameter = parameter;
        this.parent = parent;
        SessionManager.getCurrent().put(this);
    }

    public Metadata getMetadata() {
        return this.metadata;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addPlugin(IFormPlugin plugin) {
        this.plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return this.plugins;
    }

    /** Sends an event to every registered plug-in, in registration order. */
    public void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(this.plugins)) {
            event.accept(plugin);
        }
    }

    @Override
    public IDataModel getModel() {
        return this.model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return this.parameter;
    }

    @Override
    public String getPageId() {
        return this.pageId;
    }

    @Override
    public String getEntityId() {
        return this.metadata.getId();
    }

    @Override
    public IFormView getParentView() {
        return this.parent;
    }

    @Override
    public IPageCache getPageCache() {
        return this.pageCache;
    }

    /** A service of the view: the stand-in offers its page cache. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) this.pageCache;
        }
        throw new IllegalArgumentException("The stand-in view offers no service " + type.getName());
    }

    /** The control of a field, an entry or a declared control key; null for an unknown key. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String asked) {
        String key = this.metadata.getKey(asked);
        Control control = this.controls.get(key);
        if (control == null) {
            control = this.newControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            this.controls.put(key, control);
        }
        return (T) control;
    }

    /** The controls the plug-ins asked for, in the order first asked. */
    public Map<String, Control> getControls() {
        return Collections.unmodifiableMap(this.controls);
    }

    protected Control newControl(String key) {
        String kind = this.metadata.getControlKind(key);
        if ("cardentry".equals(kind)) {
            return new CardEntry();
        } else if ("treeentry".equals(kind)) {
            return new TreeEntryGrid();
        } else if ("treesubentry".equals(kind)) {
            return new TreeSubEntryGrid();
        } else if ("attachmentpanel".equals(kind)) {
            return new AttachmentPanel();
        } else if ("subentrygrid".equals(kind)) {
            return new SubEntryGrid();
        } else if ("label".equals(kind)) {
            return new Label();
        } else if ("richtexteditor".equals(kind)) {
            return new RichTextEditor();
        } else if ("piechart".equals(kind)) {
            return new PieChart();
        } else if ("customchart".equals(kind)) {
            return new CustomChart();
        } else if ("histogramchart".equals(kind)) {
            return new HistogramChart();
        } else if ("splitcontainer".equals(kind)) {
            return new SplitContainer();
        } else if ("approvalrecord".equals(kind)) {
            return new ApprovalRecord();
        } else if ("weboffice".equals(kind)) {
            return new WebOffice();
        } else if ("toolbar".equals(kind)) {
            return new Toolbar();
        }
        DynamicProperty property = this.metadata.getProperty(key);
        if (property != null) {
            switch (property.getKind()) {
                case ENTRY:
                    return new EntryGrid();
                case BASEDATA:
                case MULBASEDATA:
                    BasedataEdit basedata = property.getKind() == DynamicProperty.Kind.MULBASEDATA ? new MulBasedataEdit()
                            : property.getTypeField() != null ? new ItemClassEdit()
                            : "bos_org".equals(property.getRefEntity()) ? new OrgEdit() : new BasedataEdit();
                    basedata.setProperty(property);
                    return basedata;
                default:
                    FieldEdit field = property.getKind() == DynamicProperty.Kind.TEXT
                            || property.getKind() == DynamicProperty.Kind.MULTILANG ? new TextEdit()
                            : property.getKind() == DynamicProperty.Kind.COMBO ? new ComboEdit()
                            : property.getKind() == DynamicProperty.Kind.DATE ? new DateEdit()
                            : property.getKind() == DynamicProperty.Kind.DECIMAL ? new AmountEdit() : new FieldEdit();
                    field.setProperty(property);
                    return field;
            }
        }
        return kind == null ? null : new Control();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, enable);
        }
    }

    /** Makes a field required or optional. */
    public void setMustInput(String key, boolean required) {
        this.mustInput.put(key, required);
    }

    /** The fields a plug-in made required or optional, in the order first set. */
    public Map<String, Boolean> getMustInputStates() {
        return Collections.unmodifiableMap(this.mustInput);
    }

    /** Whether a control is shown: true unless a plug-in hid it. */
    public boolean isVisible(String key) {
        return this.visible.getOrDefault(key, Boolean.TRUE);
    }

    /** The controls a plug-in showed or hid, in the order first set. */
    public Map<String, Boolean> getVisibleStates() {
        return Collections.unmodifiableMap(this.visible);
    }

    /** The fields (key, or key#row on an entry row) a plug-in enabled or locked, in the order first set. */
    public Map<String, Boolean> getEnabledStates() {
        return Collections.unmodifiableMap(this.enabled);
    }

    /** Whether a field (or a field on an entry row) can be edited: true unless a plug-in locked it. */
    public boolean isEnabled(String key, int row) {
        return this.enabled.getOrDefault(key + "#" + row, this.enabled.getOrDefault(key, Boolean.TRUE));
    }

    /**
     * In this stub updateView does nothing, unlike the platform, where it sends the model's
     * current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String message) {
        this.notices.add(Notice.of("tip", message));
    }

    /**
     * The duration is ignored in this stub; the platform shows the tip for that time.
     */
    @Override
    public void showTipNotification(String message, Integer duration) {
        this.showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        this.notices.add(Notice.of("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        this.notices.add(Notice.of("success", message));
    }

    /**
     * The duration is ignored in this stub; the platform shows the message for that time.
     */
    @Override
    public void showSuccessNotification(String message, Integer duration) {
        this.showSuccessNotification(message);
    }

    /**
     * In this stub the address is only recorded; the platform passes it to the browser to
     * download.
     */
    @Override
    public void download(String url) {
        this.downloads.add(url);
    }

    /** The event of the last close asked for, as the plug-ins left it (what the close checks); null before. */
    public BeforeClosedEvent getClosing() {
        return this.closing;
    }

    /** The operations run on the form, in order, with the option variables the plug-ins gave them. */
    public List<FormOperate> getOperations() {
        return this.operations;
    }

    /** Changes the look or text of a control (such as its colours); the change is kept as shown. No key, no control. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        if (key == null) {
            return;
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        props.forEach((name, value) -> shown.put(name, String.valueOf(value)));
        this.controlUpdates.add(key + " " + new TreeMap<>(shown));
    }

    /** The control changes made, in order, each as "key {property=value, ...}". */
    public List<String> getControlUpdates() {
        return this.controlUpdates;
    }

    /**
     * Opens an address in a new browser tab. An online office page ("weboffice/<formId>?<params>") opens that form
     * with the params as custom params; every address is kept.
     */
    @Override
    public void openUrl(String url) {
        this.openedUrls.add(url);
        if (url.startsWith("weboffice/")) {
            FormShowParameter page = new FormShowParameter();
            page.setFormId(url.substring("weboffice/".length(), url.indexOf('?')));
            JSON.parseObject(url.substring(url.indexOf('?') + 1)).forEach(page::setCustomParam);
            this.showForm(page);
        }
    }

    /** The addresses opened in new browser tabs, in order. */
    public List<String> getOpenedUrls() {
        return this.openedUrls;
    }

    /** Keeps the show parameter for the next requests: its custom params come back as they are read from JSON. */
    @Override
    public void cacheFormShowParameter() {
        this.showParameterCaches++;
        Map<String, Object> cached = JSON.parseObject(JSON.toJSONString(this.parameter.getCustomParams()));
        this.parameter.getCustomParams().clear();
        this.parameter.getCustomParams().putAll(cached);
    }

    /** The files given to download, in order. */
    public List<String> getDownloads() {
        return this.downloads;
    }

    @Override
    public void showMessage(String message) {
        this.notices.add(Notice.of("message", message));
    }

    public List<Notice> getNotices() {
        return this.notices;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        this.showConfirm(message, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        this.confirm = new Confirm(message, options, callBack, Texts.keyOf(message));
    }

    /**
     * The confirm type is ignored in this stub; the platform uses it to choose the kind of dialog.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        this.showConfirm(message, options, callBack);
    }

    public Confirm getConfirm() {
        return this.confirm;
    }

    /** Answers the pending confirm: its listener's plug-in (or every plug-in) hears the answer. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm asked = this.confirm;
        if (asked == null) {
            throw new IllegalStateException(this.getEntityId() + ": no confirm is waiting for an answer");
        }
        this.confirm = null;
        ConfirmCallBackListener listener = asked.listener();
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            this.firePlugins(plugin -> plugin.confirmCallBack(event));
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Forms.open(parameter, this);
    }

    public void addChild(FormView child) {
        this.children.add(child);
    }

    public List<FormView> getChildren() {
        return this.children;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return this.returnData;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /** Closes the form after beforeClosed; the parent's callback plug-in then hears closedCallBack. */
    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        this.closing = event;
        this.firePlugins(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        this.closed = true;
        SessionManager.getCurrent().remove(this.pageId);
        CloseCallBack callBack = this.parameter.getCloseCallBack();
        if (this.parent != null && callBack != null) {
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(this.parent, callBack.getActionId(), this.returnData);
            for (IFormPlugin plugin : new ArrayList<>(this.parent.plugins)) {
                if (plugin == callBack.getPlugin() || callBack.getPlugin() == null
                        && plugin.getClass().getName().equals(callBack.getClassName())) {
                    plugin.closedCallBack(closedEvent);
                }
            }
        }
    }

    /**
     * Runs an operation: beforeDoOperation (cancellable), the operation itself, afterDoOperation; a business
     * exception in any of them cancels it and is shown as an error. Custom params set on the form's show parameter
     * meanwhile last for the operation only, unless it caches the show parameter.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        return this.invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        ListSelectedRowCollection selected = this.getListSelectedData();
        FormOperate operate = new Donothing(operateKey, this, selected, this.getListFocusRow());
        option.getVariables().forEach(operate.getOption()::setVariableValue);
        this.operations.add(operate);
        OperationResult result = new OperationResult();
        this.operationResults.add(result);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        Map<String, Object> params = new LinkedHashMap<>(this.parameter.getCustomParams());
        int caches = this.showParameterCaches;
        try {
            this.firePlugins(plugin -> plugin.beforeDoOperation(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            this.execute(operateKey, operate.getOption(), result);
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            this.firePlugins(plugin -> plugin.afterDoOperation(after));
        } catch (KDBizException e) {
            // A business error raised by the operation stops it and is shown to the user.
            this.showErrorNotification(e.getMessage());
            result.setSuccess(false);
        } finally {
            if (this.showParameterCaches == caches) {
                this.parameter.getCustomParams().clear();
                this.parameter.getCustomParams().putAll(params);
            }
        }
        return result;
    }

    /** The results of the operations run, in the order of getOperations. */
    public List<OperationResult> getOperationResults() {
        return this.operationResults;
    }

    protected ListSelectedRowCollection getListSelectedData() {
        return null;
    }

    protected ListSelectedRow getListFocusRow() {
        return null;
    }

    /** The data an operation works on: the form's data entity. */
    protected List<DynamicObject> getOperationData() {
        return List.of(this.model.getDataEntity());
    }

    /**
     * The operation's own work: a form closes, entry operations add or remove rows, a push converts the data to
     * the rule's target bills; any other key does nothing and succeeds.
     */
    protected void execute(String operateKey, OperateOption option, OperationResult result) {
        String[] operation = this.metadata.getOperation(operateKey);
        if (operation != null && "push".equals(operation[0])) {
            Convert.push(this.metadata.getId(), this.getOperationData(), operation[1], result);
        } else if (operation != null) {
            Operations.entry(this, operation[0], operation[1]);
        } else if ("close".equals(operateKey)) {
            this.close();
        }
    }
}
