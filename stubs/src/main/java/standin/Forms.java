// Stand-in of the platform: opens forms from their metadata, creates the registered plug-ins and runs the
// platform's order of events.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

public final class Forms {
    /** The number of the person's current action (each action is one request of the page). */
    private static int action;

    private Forms() {
    }

    /** The person's current action. */
    public static int action() {
        return action;
    }

    /** A new action of the person begins. */
    public static void nextAction() {
        action++;
    }

    /** Opens the form a show parameter names, as a child of parent (or a top form when parent is null). */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter) {
            return openList((ListShowParameter) parameter, parent);
        }
        Metadata metadata = Metadata.get(parameter.getFormId());
        if (parent != null && parameter.getParentFormId() == null) {
            parameter.setParentFormId(parent.getEntityId());
        }
        if (parent != null) {
            // Custom params reach the child page as JSON: a data entity comes as a JSON object with its id.
            parameter.getCustomParams().replaceAll((key, value) -> value instanceof DynamicObject
                    ? new JSONObject().fluentPut("id", ((DynamicObject) value).getPkValue()) : value);
        }
        FormView view = "form".equals(metadata.getKind()) ? new FormView(metadata, parameter, parent)
                : new BillView(metadata, parameter, parent);
        DataModel model = new DataModel(metadata, view);
        view.setModel(model);
        if (parent != null) {
            parent.addChild(view);
        }
        try {
            start(view, metadata.getPlugins());
            load(view, model, parameter);
        } catch (KDBizException e) {
            if (parent != null) {
                // A form that fails to open is not shown; the action that opened it hears the error.
                parent.getChildren().remove(view);
                SessionManager.getCurrent().remove(view.getPageId());
                throw e;
            }
            // A business error raised while the opened form loads is shown on it, as the platform does.
            view.showErrorNotification(e.getMessage());
            if (model.getDataEntity() == null) {
                model.setDataEntity(new DynamicObject(metadata.getType()));
            }
        }
        return view;
    }

    /** Loads the form's data: a new bill, a stored record by pk (a copy when asked), then binds it. */
    private static void load(FormView view, DataModel model, FormShowParameter parameter) {
        Metadata metadata = view.getMetadata();
        EventObject event = new EventObject(view);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null || parameter.getStatus() == OperationStatus.ADDNEW && Store.find(metadata.getId(), pk) == null) {
            // A new bill; one opened under a pk of its own is created with that pk.
            createNew(view, model, pk);
            return;
        }
        DynamicObject data = Store.find(metadata.getId(), pk);
        if (data == null) {
            throw new IllegalArgumentException(metadata.getId() + " has no record " + pk);
        }
        if (Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
            model.setDataEntity(Store.copy(data));
        } else {
            model.setDataEntity(data);
            view.firePlugins(plugin -> plugin.afterLoadData(event));
        }
        bind(view);
    }

    /** Binds the form's data: its approval record controls show the bill's approval records, then the bind events. */
    public static void bind(FormView view) {
        EventObject event = new EventObject(view);
        for (String key : view.getMetadata().getControlKeys("approvalrecord")) {
            ((ApprovalRecord) view.getControl(key)).setArData(
                    WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(view.getModel().getDataEntity().getPkValue())));
        }
        view.firePlugins(plugin -> plugin.beforeBindData(event));
        view.firePlugins(plugin -> plugin.afterBindData(event));
    }

    /**
     * Gives the form new data, as for a new bill (createNewData, afterCreateNewData; with the given pk, when there
     * is one), and binds it.
     */
    public static void createNew(FormView view, DataModel model, Object pk) {
        EventObject event = new EventObject(view);
        BizDataEventArgs args = new BizDataEventArgs(view);
        view.firePlugins(plugin -> plugin.createNewData(args));
        DynamicObject data = args.getDataEntity() != null ? (DynamicObject) args.getDataEntity()
                : new DynamicObject(view.getMetadata().getType());
        if (pk != null) {
            data.set("id", pk);
        }
        model.setDataEntity(data);
        view.firePlugins(plugin -> plugin.afterCreateNewData(event));
        bind(view);
    }

    /**
     * Opens a list (or a pick list) of the parameter's bill form: its list plug-ins set the filters. A bill whose
     * metadata names a list form gets that form's fields as the list's own model.
     */
    public static ListView openList(ListShowParameter parameter, FormView parent) {
        Metadata metadata = Metadata.get(parameter.getBillFormId());
        if (parent != null && parameter.getParentFormId() == null) {
            parameter.setParentFormId(parent.getEntityId());
        }
        ListView view = new ListView(metadata, parameter, parent);
        if (metadata.getListForm() != null) {
            DataModel model = new DataModel(view.getMetadata(), view);
            model.setDataEntity(new DynamicObject(view.getMetadata().getType()));
            view.setModel(model);
        }
        if (parent != null) {
            parent.addChild(view);
        }
        start(view, metadata.getListPlugins());
        view.reload(null);
        return view;
    }

    /** Runs the list plug-ins' setFilter on the list's filters (and a search filter, when given), then loads the rows. */
    public static void filterList(ListView view, QFilter search) {
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        if (parameter.getLinkQueryPkIdCollection() != null) {
            List<Object> pks = new ArrayList<>();
            parameter.getLinkQueryPkIdCollection().forEach(pk -> pks.add(pk.getId()));
            filters.add(new QFilter("id", "in", pks));
        }
        if (search != null) {
            filters.add(search);
        }
        Metadata bill = Metadata.get(view.getBillFormId());
        bill.getListFilter().forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        if (parameter.isShowApproved() && bill.getType().getProperty("billstatus") != null) {
            filters.add(new QFilter("billstatus", "=", "C"));
        }
        SetFilterEvent event = new SetFilterEvent(view, filters);
        view.firePlugins(plugin -> {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).setFilter(event);
            }
        });
        view.load(filters);
    }

    private static void start(FormView view, List<String> pluginClasses) {
        for (String className : pluginClasses) {
            try {
                view.addPlugin((IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        view.firePlugins(plugin -> plugin.setView(view));
        view.firePlugins(IFormPlugin::initialize);
        EventObject event = new EventObject(view);
        view.firePlugins(plugin -> plugin.registerListener(event));
    }
}
