// Stand-in of the platform: the console host. It seeds the store, opens a form by id (new, a stored record by pk,
// in audit status, or its list), applies the actions given in order (to the modal form a plug-in opened while it is
// open) and prints what the forms show after each (notifications, the confirm asked, operations plug-ins ran,
// controls shown or hidden, fields locked, enabled, required or optional, controls restyled, grid colours, texts of
// labels, editors and office documents, charts drawn, attachments, forms opened and closed with the data they
// return), then the form's fields, entry and subentry rows, and what was saved or deleted.
//   Host <seed.json> <formId> <new|list|pk|audit:pk> [param name=value ...] [action ...]   (param name='123' stays text)
//   actions: "set field=value", "set entry.field#row=value", "click key", "op key", "f7 field[#row]",
//            "select pk,pk", "detail field[#row]", "add field", "row entry#row", "cell entry#row", "link field#row",
//            "search text", "upload panel=file", "remove panel=url", "chart key=name", "yes", "no", "close {json}"
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.WebOffice;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

public final class Host {
    private final PrintStream out;
    private Ui ui;
    /** The person's hands on each form acted on (a pick list pending on it stays with it). */
    private final Map<FormView, Ui> uis = new HashMap<>();
    /** What was already printed of each form. */
    private final Map<FormView, Shown> shown = new HashMap<>();
    /** The operation the person ran in the current action (the plug-ins' own ones are printed). */
    private FormView operatedView;
    private int operatedIndex = -1;

    /** What was already printed of a form. */
    private static final class Shown {
        private int notices;
        private int children;
        private int downloads;
        private int controlUpdates;
        private int operations;
        private final Set<FormView> closed = new HashSet<>();
        private final Map<String, Boolean> visible = new HashMap<>();
        private final Map<String, Boolean> enabled = new HashMap<>();
        private final Map<String, Boolean> mustInput = new HashMap<>();
        private final Map<String, Object> controls = new HashMap<>();
        private final Map<String, String> colours = new HashMap<>();
    }

    private Host(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Host <seed.json> <formId> <new|list|pk|audit:pk> [param name=value ...] [action ...]");
            System.exit(2);
        }
        new Host(System.out).run(args);
    }

    private void run(String[] args) throws Exception {
        Store.reset();
        Store.seedFile(Path.of(args[0]));
        Map<String, Object> params = new LinkedHashMap<>();
        int next = 3;
        while (next < args.length && args[next].startsWith("param ")) {
            String[] pair = args[next++].substring(6).split("=", 2);
            String value = pair[1];
            boolean quoted = value.length() > 1 && (value.startsWith("'") && value.endsWith("'")
                    || value.startsWith("\"") && value.endsWith("\""));
            params.put(pair[0].trim(), quoted ? value.substring(1, value.length() - 1)
                    : value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value);
        }
        String mode = args[2];
        boolean audit = mode.startsWith("audit:");
        this.ui = "new".equals(mode) ? Ui.openNew(args[1], params) : "list".equals(mode) ? Ui.openList(args[1])
                : Ui.open(args[1], Long.valueOf(audit ? mode.substring(6) : mode), params,
                        audit ? BillOperationStatus.AUDIT : BillOperationStatus.EDIT);
        this.uis.put(this.ui.view(), this.ui);
        this.out.println("opened " + args[1] + " (" + mode + ")");
        this.report();
        for (int i = next; i < args.length; i++) {
            this.out.println("> " + args[i]);
            try {
                this.act(args[i].trim());
            } catch (RuntimeException e) {
                this.out.println("  error: " + e.getMessage());
            }
            this.report();
        }
        this.printForm();
        this.out.println("store:");
        List<String> changes = Store.changes();
        for (int i = 0; i < changes.size(); i++) {
            String[] change = changes.get(i).split(" ");
            boolean own = !(this.ui.view() instanceof ListView) && change[1].equals(this.ui.view().getEntityId());
            DynamicObject record = "saved".equals(change[0]) && !own && changes.lastIndexOf(changes.get(i)) == i
                    ? Store.find(change[1], change[2]) : null;
            this.out.println("  " + changes.get(i) + (record == null ? "" : ": " + fields(record)));
            if (record != null) {
                this.printRows(record, "    ");
            }
        }
    }

    /**
     * The form the person acts on: the newest modal form a plug-in opened that is still open (and the newest one
     * that opened in turn, and so on), else the opened one.
     */
    private Ui target() {
        FormView view = this.ui.view();
        for (FormView dialog = dialog(view); dialog != null; dialog = dialog(view)) {
            view = dialog;
        }
        return this.ui(view);
    }

    private Ui ui(FormView view) {
        return this.uis.computeIfAbsent(view, Ui::of);
    }

    /** The form's newest open child when it is a modal form (not a pick list); else null. */
    private static FormView dialog(FormView view) {
        List<FormView> children = view.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView child = children.get(i);
            if (!child.isClosed()) {
                return isPickList(child) || child.getFormShowParameter().getOpenStyle().getShowType() != ShowType.Modal
                        ? null : child;
            }
        }
        return null;
    }

    private void act(String action) {
        String[] words = action.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        this.operatedView = null;
        Ui target = this.target();
        if (target != this.ui) {
            this.out.println("  on " + target.view().getEntityId());
        }
        // A list or dialog that a plug-in opened is closed (or picked from) by its parent.
        Ui parent = target == this.ui ? target : this.ui((FormView) target.view().getParentView());
        switch (words[0]) {
            case "set": {
                String[] pair = argument.split("=", 2);
                String field = pair[0].contains(".") ? pair[0].substring(pair[0].indexOf('.') + 1) : pair[0];
                String[] at = field.split("#");
                DynamicProperty property = target.view().getMetadata().getProperty(at[0]);
                Object value = pair.length < 2 ? null : property != null && property.getKind() == DynamicProperty.Kind.MULBASEDATA
                        ? pair[1].split("\\s*,\\s*") : pair[1];
                if (at.length > 1) {
                    target.set(at[0], Integer.parseInt(at[1]), value);
                } else {
                    target.set(field, value);
                }
                break;
            }
            case "click":
                target.click(argument);
                break;
            case "op": {
                this.operatedView = target.view();
                this.operatedIndex = target.view().getOperations().size();
                OperationResult result = target.op(argument);
                this.out.println("  operation " + argument + (result.isSuccess() ? " done" : " cancelled"));
                break;
            }
            case "f7": {
                String[] at = argument.split("#");
                Ui picker = target.f7(at[0], at.length > 1 ? Integer.parseInt(at[1]) : 0);
                this.out.println(picker == null ? "  pick list cancelled" : "  pick list rows: " + picker.rowPks());
                break;
            }
            case "select":
                (target.view() instanceof ListView && target != this.ui ? parent : target)
                        .select((Object[]) argument.split("\\s*,\\s*"));
                break;
            case "detail": {
                String[] at = argument.split("#");
                target.detail(at[0], at.length > 1 ? Integer.parseInt(at[1]) : 0);
                break;
            }
            case "add":
                target.quickAdd(argument);
                break;
            case "cell": {
                String[] at = argument.split("#");
                target.cell(at[0], Integer.parseInt(at[1]));
                break;
            }
            case "search":
                target.search(argument);
                break;
            case "upload": {
                String[] pair = argument.split("=", 2);
                Path file = Path.of(pair[1]);
                try {
                    target.upload(pair[0], file.getFileName().toString(), Files.readAllBytes(file));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            }
            case "remove": {
                String[] pair = argument.split("=", 2);
                target.removeAttachment(pair[0], pair[1]);
                break;
            }
            case "row": {
                String[] at = argument.split("#");
                target.row(at[0], Integer.parseInt(at[1]));
                break;
            }
            case "link": {
                String[] at = argument.split("#");
                target.link(at[0], Integer.parseInt(at[1]));
                break;
            }
            case "chart": {
                String[] pair = argument.split("=", 2);
                target.chart(pair[0], pair[1]);
                break;
            }
            case "yes":
                this.asking(target).yes();
                break;
            case "no":
                this.asking(target).no();
                break;
            case "close":
                parent.close(argument.isEmpty() ? null : JSON.parse(argument));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
    }

    /** The form whose confirm waits for an answer: the acted-on form or the nearest form under it. */
    private Ui asking(Ui target) {
        FormView view = target.view();
        while (view.getConfirm() == null && view.getParentView() != null) {
            view = (FormView) view.getParentView();
        }
        return this.ui(view);
    }

    /** Prints what changed on the opened form and on each form opened from it (prefixed by its id). */
    private void report() {
        List<FormView> views = new ArrayList<>();
        this.collect(this.ui.view(), views);
        for (FormView view : views) {
            this.report(view, view == this.ui.view() ? "  " : "  " + view.getEntityId() + ": ");
        }
    }

    /** The form and the forms opened from it, pick lists left out. */
    private void collect(FormView view, List<FormView> views) {
        views.add(view);
        view.getChildren().stream().filter(child -> !isPickList(child)).forEach(child -> this.collect(child, views));
    }

    private void report(FormView view, String prefix) {
        Shown shown = this.shown.computeIfAbsent(view, key -> new Shown());
        List<Notice> notices = view.getNotices();
        for (; shown.notices < notices.size(); shown.notices++) {
            this.out.println(prefix + notices.get(shown.notices));
        }
        if (view.getConfirm() != null) {
            this.out.println(prefix + view.getConfirm());
        }
        List<String> downloads = view.getDownloads();
        for (; shown.downloads < downloads.size(); shown.downloads++) {
            this.out.println(prefix + "download " + downloads.get(shown.downloads));
        }
        List<FormOperate> operations = view.getOperations();
        for (; shown.operations < operations.size(); shown.operations++) {
            if (view != this.operatedView || shown.operations != this.operatedIndex) {
                FormOperate operation = operations.get(shown.operations);
                Map<String, String> variables = operation.getOption().getVariables();
                this.out.println(prefix + "ran operation " + operation.getOperateKey() + (variables.isEmpty() ? "" : " " + variables)
                        + (view.getOperationResults().get(shown.operations).isSuccess() ? " done" : " cancelled"));
            }
        }
        this.states(prefix, "hidden", "shown", view.getVisibleStates(), shown.visible);
        this.states(prefix, "locked", "enabled", view.getEnabledStates(), shown.enabled);
        this.states(prefix, "optional", "required", view.getMustInputStates(), shown.mustInput);
        List<String> updates = view.getControlUpdates();
        for (; shown.controlUpdates < updates.size(); shown.controlUpdates++) {
            this.out.println(prefix + "restyled " + updates.get(shown.controlUpdates));
        }
        List<String> colours = new ArrayList<>();
        new ArrayList<>(view.getControls().values()).forEach(control -> {
            Object text = control instanceof Label ? ((Label) control).getText()
                    : control instanceof RichTextEditor ? ((RichTextEditor) control).getText()
                    : control instanceof WebOffice ? ((WebOffice) control).getText()
                    : control instanceof Chart && ((Chart) control).getBinds() > 0 ? ((Chart) control).getBinds()
                    : control instanceof SplitContainer ? sides((SplitContainer) control)
                    : control instanceof ApprovalRecord ? records((ApprovalRecord) control) : null;
            if (text != null && !"".equals(text) && !text.equals(shown.controls.put(control.getKey(), text))) {
                this.out.println(prefix + (control instanceof Chart ? "chart " + control.getKey() + ": " + chart((Chart) control)
                        : control instanceof SplitContainer ? "panels " + control.getKey() + ": " + text
                        : control instanceof ApprovalRecord ? "approval records " + control.getKey() + ": " + text
                        : "text " + control.getKey() + ": " + text));
            }
            if (control instanceof EntryGrid) {
                EntryGrid grid = (EntryGrid) control;
                Map<String, String> now = new LinkedHashMap<>();
                grid.getRowBackColors().forEach((row, colour) -> now.put(grid.getKey() + "#" + row + " row", colour));
                grid.getCellBackColors().forEach((cell, colour) -> now.put(cell + " background", colour));
                grid.getCellForeColors().forEach((cell, colour) -> now.put(cell + " text", colour));
                now.forEach((where, colour) -> {
                    if (!colour.equals(shown.colours.put(where, colour))) {
                        colours.add(where + " " + colour);
                    }
                });
            }
        });
        if (!colours.isEmpty()) {
            this.out.println(prefix + "coloured " + String.join(", ", colours));
        }
        if (!(view instanceof ListView) && view.getModel() != null && view.getModel().getDataEntity() != null) {
            for (String panel : view.getMetadata().getControlKeys("attachmentpanel")) {
                List<String> names = new ArrayList<>();
                Object pk = view.getModel().getDataEntity().getPkValue();
                AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, panel).forEach(row -> names.add(String.valueOf(row.get("name"))));
                Control bound = view.getControls().get(panel);
                if (bound instanceof AttachmentPanel) {
                    ((AttachmentPanel) bound).getAttachmentData().forEach(row -> names.add(String.valueOf(row.get("name"))));
                }
                if (!names.equals(shown.controls.getOrDefault(panel, List.of()))) {
                    shown.controls.put(panel, names);
                    this.out.println(prefix + "attachments " + panel + ": " + names);
                }
            }
        }
        List<FormView> children = view.getChildren();
        for (; shown.children < children.size(); shown.children++) {
            FormView child = children.get(shown.children);
            if (child instanceof ListView && !isPickList(child)) {
                this.out.println(prefix + "opened list " + child.getEntityId() + " " + child.getFormShowParameter().getCustomParams()
                        + " rows " + Ui.of(child).rowPks());
            } else if (!isPickList(child)) {
                FormShowParameter opened = child.getFormShowParameter();
                Object pk = opened instanceof BillShowParameter ? ((BillShowParameter) opened).getPkId() : null;
                this.out.println(prefix + "opened form " + child.getEntityId() + (pk == null ? "" : " " + pk) + " ("
                        + opened.getStatus().name().toLowerCase() + (opened.getOpenStyle().getShowType() == null ? ""
                        : ", " + opened.getOpenStyle().getShowType()) + ") " + opened.getCustomParams());
            }
        }
        List<FormView> closing = new ArrayList<>(children);
        if (view == this.ui.view()) {
            closing.add(view);
        }
        for (FormView closed : closing) {
            if (closed.isClosed() && !isPickList(closed) && shown.closed.add(closed)) {
                this.out.println(prefix + "closed form " + closed.getEntityId()
                        + (closed.getReturnData() == null ? "" : " returning " + text(closed.getReturnData())));
            }
        }
    }

    /** Each side of a split container set collapsed or expanded. */
    private static String sides(SplitContainer container) {
        List<String> sides = new ArrayList<>();
        for (SplitDirection side : SplitDirection.values()) {
            if (container.isCollapsed(side) != null) {
                sides.add(side + (container.isCollapsed(side) ? " collapsed" : " expanded"));
            }
        }
        return String.join(", ", sides);
    }

    /** The approval records shown (each group's activity and message); null when there are none. */
    private static List<String> records(ApprovalRecord record) {
        if (record.getArData() == null || record.getArData().isEmpty()) {
            return null;
        }
        List<String> groups = new ArrayList<>();
        record.getArData().forEach(group -> groups.add(group.getActivityName() + ": " + group.getMessage()));
        return groups;
    }

    /** A chart's title, x-axis categories and series with their items (name=value). */
    private static String chart(Chart chart) {
        List<String> parts = new ArrayList<>();
        if (chart.getTitleData().get("text") != null) {
            parts.add("title " + chart.getTitleData().get("text"));
        }
        chart.getXAxes().forEach(axis -> parts.add("x " + String.join("|", axis.getCategorys())));
        for (Series series : chart.getSeries()) {
            List<String> items = new ArrayList<>();
            for (Object item : series.getData()) {
                Map<?, ?> map = (Map<?, ?>) item;
                items.add((map.get("name") == null ? "" : map.get("name") + "=") + text(map.get("value")));
            }
            parts.add(series.getName() + " " + items);
        }
        return String.join("; ", parts);
    }

    /** A basedata field's pick list, opened by f7 (a list a plug-in shows is printed as opened). */
    private static boolean isPickList(FormView view) {
        return view instanceof ListView && ((ListView) view).isPickList();
    }

    /** Prints the controls whose state a plug-in set since the last report, by the state they now have. */
    private void states(String prefix, String off, String on, Map<String, Boolean> states, Map<String, Boolean> shown) {
        List<String> offKeys = new ArrayList<>();
        List<String> onKeys = new ArrayList<>();
        states.forEach((key, state) -> {
            if (!Objects.equals(shown.put(key, state), state)) {
                (Boolean.FALSE.equals(state) ? offKeys : onKeys).add(key);
            }
        });
        if (!offKeys.isEmpty()) {
            this.out.println(prefix + off + ": " + String.join(", ", offKeys));
        }
        if (!onKeys.isEmpty()) {
            this.out.println(prefix + on + ": " + String.join(", ", onKeys));
        }
    }

    private void printForm() {
        FormView view = this.ui.view();
        if (view instanceof ListView) {
            this.out.println("list " + ((ListView) view).getBillFormId() + ":");
            for (DynamicObject row : ((ListView) view).getRows()) {
                this.out.println("  " + row.getPkValue() + " " + fields(row));
            }
            if (view.getModel() != null) {
                this.printRows(view.getModel().getDataEntity(), "  ");
            }
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        this.out.println("form " + view.getEntityId() + (view.isClosed() ? " (closed)" : "") + ":");
        this.out.println("  " + fields(data));
        this.printRows(data, "  ");
    }

    /** Prints the rows of each entry of the owner, each followed by its own subentry rows, indented. */
    private void printRows(DynamicObject owner, String indent) {
        for (DynamicProperty property : owner.getDynamicObjectType().getPropertyList()) {
            if (property.getKind() == DynamicProperty.Kind.ENTRY) {
                DynamicObjectCollection rows = owner.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    this.out.println(indent + property.getName() + "#" + i + " " + fields(rows.get(i)));
                    this.printRows(rows.get(i), indent + "  ");
                }
            }
        }
    }

    private static String fields(DynamicObject data) {
        List<String> parts = new ArrayList<>();
        for (DynamicProperty property : data.getDynamicObjectType().getPropertyList()) {
            if (property.getKind() != DynamicProperty.Kind.ENTRY) {
                parts.add(property.getName() + "=" + text(data.get(property.getName())));
            }
        }
        return String.join(", ", parts);
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.getDynamicObjectType().getProperty("fbasedataid") != null) {
                return text(object.get("fbasedataid"));
            }
            String label = object.getDynamicObjectType().getProperty("number") != null ? object.getString("number")
                    : object.getDynamicObjectType().getProperty("billno") != null ? object.getString("billno") : "";
            return object.getPkValue() + (label.isEmpty() ? "" : "(" + label + ")");
        }
        if (value instanceof ListSelectedRow) {
            return String.valueOf(((ListSelectedRow) value).getPrimaryKeyValue());
        }
        if (value instanceof Map) {
            Map<String, String> items = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> items.put(String.valueOf(key), text(item)));
            return items.toString();
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(text(item)));
            return items.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return String.valueOf(value);
    }
}
