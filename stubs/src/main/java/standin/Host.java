// Stand-in of the platform: the console host. It seeds the store, opens a form by id (new, a stored record by pk,
// or its list), applies the actions given in order and prints what the form shows after each (notifications, the
// confirm asked, controls shown or hidden, fields locked, enabled, required or optional, controls restyled, texts
// of labels and editors, charts drawn, forms opened and closed
// with the data they return), then the form's fields, entry and subentry rows, and what was saved or deleted.
//   Host <seed.json> <formId> <new|list|pk> [param name=value ...] [action ...]   (param name='123' stays text)
//   actions: "set field=value", "set entry.field#row=value", "click key", "op key", "f7 field[#row]",
//            "select pk,pk", "detail field[#row]", "add field", "row entry#row", "cell entry#row", "link field#row",
//            "search text", "upload panel=file", "chart key=name", "yes", "no", "close {json}"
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

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    private final PrintStream out;
    private Ui ui;
    private int noticesShown;
    private int childrenShown;
    private int downloadsShown;
    private final Set<FormView> closedShown = new HashSet<>();
    private final Map<String, Boolean> visibleShown = new HashMap<>();
    private final Map<String, Boolean> enabledShown = new HashMap<>();
    private final Map<String, Boolean> mustInputShown = new HashMap<>();
    private int controlUpdatesShown;
    private final Map<String, Object> controlsShown = new HashMap<>();

    private Host(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Host <seed.json> <formId> <new|list|pk> [param name=value ...] [action ...]");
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
        this.ui = "new".equals(mode) ? Ui.openNew(args[1], params) : "list".equals(mode) ? Ui.openList(args[1]) : Ui.open(args[1], Long.valueOf(mode));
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
            DynamicObject record = "saved".equals(change[0]) && !change[1].equals(this.ui.view().getEntityId())
                    && changes.lastIndexOf(changes.get(i)) == i ? Store.find(change[1], change[2]) : null;
            this.out.println("  " + changes.get(i) + (record == null ? "" : ": " + fields(record)));
        }
    }

    private void act(String action) {
        String[] words = action.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "set": {
                String[] pair = argument.split("=", 2);
                String field = pair[0].contains(".") ? pair[0].substring(pair[0].indexOf('.') + 1) : pair[0];
                String[] at = field.split("#");
                DynamicProperty property = this.ui.view().getMetadata().getProperty(at[0]);
                Object value = pair.length < 2 ? null : property != null && property.getKind() == DynamicProperty.Kind.MULBASEDATA
                        ? pair[1].split("\\s*,\\s*") : pair[1];
                if (at.length > 1) {
                    this.ui.set(at[0], Integer.parseInt(at[1]), value);
                } else {
                    this.ui.set(field, value);
                }
                break;
            }
            case "click":
                this.ui.click(argument);
                break;
            case "op": {
                OperationResult result = this.ui.op(argument);
                this.out.println("  operation " + argument + (result.isSuccess() ? " done" : " cancelled"));
                break;
            }
            case "f7": {
                String[] at = argument.split("#");
                Ui picker = this.ui.f7(at[0], at.length > 1 ? Integer.parseInt(at[1]) : 0);
                this.out.println(picker == null ? "  pick list cancelled" : "  pick list rows: " + picker.rowPks());
                break;
            }
            case "select":
                this.ui.select((Object[]) argument.split("\\s*,\\s*"));
                break;
            case "detail": {
                String[] at = argument.split("#");
                this.ui.detail(at[0], at.length > 1 ? Integer.parseInt(at[1]) : 0);
                break;
            }
            case "add":
                this.ui.quickAdd(argument);
                break;
            case "cell": {
                String[] at = argument.split("#");
                this.ui.cell(at[0], Integer.parseInt(at[1]));
                break;
            }
            case "search":
                this.ui.search(argument);
                break;
            case "upload": {
                String[] pair = argument.split("=", 2);
                Path file = Path.of(pair[1]);
                try {
                    this.ui.upload(pair[0], file.getFileName().toString(), Files.readAllBytes(file));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            }
            case "row": {
                String[] at = argument.split("#");
                this.ui.row(at[0], Integer.parseInt(at[1]));
                break;
            }
            case "link": {
                String[] at = argument.split("#");
                this.ui.link(at[0], Integer.parseInt(at[1]));
                break;
            }
            case "chart": {
                String[] pair = argument.split("=", 2);
                this.ui.chart(pair[0], pair[1]);
                break;
            }
            case "yes":
                this.ui.yes();
                break;
            case "no":
                this.ui.no();
                break;
            case "close":
                this.ui.close(argument.isEmpty() ? null : JSON.parse(argument));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
    }

    private void report() {
        List<Notice> notices = this.ui.notices();
        for (; this.noticesShown < notices.size(); this.noticesShown++) {
            this.out.println("  " + notices.get(this.noticesShown));
        }
        if (this.ui.confirm() != null) {
            this.out.println("  " + this.ui.confirm());
        }
        List<String> downloads = this.ui.view().getDownloads();
        for (; this.downloadsShown < downloads.size(); this.downloadsShown++) {
            this.out.println("  download " + downloads.get(this.downloadsShown));
        }
        this.states("hidden", "shown", this.ui.view().getVisibleStates(), this.visibleShown);
        this.states("locked", "enabled", this.ui.view().getEnabledStates(), this.enabledShown);
        this.states("optional", "required", this.ui.view().getMustInputStates(), this.mustInputShown);
        List<String> updates = this.ui.view().getControlUpdates();
        for (; this.controlUpdatesShown < updates.size(); this.controlUpdatesShown++) {
            this.out.println("  restyled " + updates.get(this.controlUpdatesShown));
        }
        this.ui.view().getControls().forEach((key, control) -> {
            Object shown = control instanceof Label ? ((Label) control).getText()
                    : control instanceof RichTextEditor ? ((RichTextEditor) control).getText()
                    : control instanceof Chart && ((Chart) control).getBinds() > 0 ? ((Chart) control).getBinds() : null;
            if (shown != null && !shown.equals(this.controlsShown.put(key, shown))) {
                this.out.println(control instanceof Chart ? "  chart " + key + ": " + chart((Chart) control)
                        : "  text " + key + ": " + shown);
            }
        });
        List<FormView> children = this.ui.view().getChildren();
        for (; this.childrenShown < children.size(); this.childrenShown++) {
            FormView child = children.get(this.childrenShown);
            if (child instanceof ListView && !isPickList(child)) {
                this.out.println("  opened list " + child.getEntityId() + " " + child.getFormShowParameter().getCustomParams()
                        + " rows " + Ui.of(child).rowPks());
            } else if (!isPickList(child)) {
                FormShowParameter shown = child.getFormShowParameter();
                Object pk = shown instanceof BillShowParameter ? ((BillShowParameter) shown).getPkId() : null;
                this.out.println("  opened form " + child.getEntityId() + (pk == null ? "" : " " + pk) + " ("
                        + shown.getStatus().name().toLowerCase() + (shown.getOpenStyle().getShowType() == null ? ""
                        : ", " + shown.getOpenStyle().getShowType()) + ") " + shown.getCustomParams());
            }
        }
        List<FormView> views = new ArrayList<>(children);
        views.add(this.ui.view());
        for (FormView view : views) {
            if (view.isClosed() && !isPickList(view) && this.closedShown.add(view)) {
                this.out.println("  closed form " + view.getEntityId()
                        + (view.getReturnData() == null ? "" : " returning " + text(view.getReturnData())));
            }
        }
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
    private void states(String off, String on, Map<String, Boolean> states, Map<String, Boolean> shown) {
        List<String> offKeys = new ArrayList<>();
        List<String> onKeys = new ArrayList<>();
        states.forEach((key, state) -> {
            if (!Objects.equals(shown.put(key, state), state)) {
                (Boolean.FALSE.equals(state) ? offKeys : onKeys).add(key);
            }
        });
        if (!offKeys.isEmpty()) {
            this.out.println("  " + off + ": " + String.join(", ", offKeys));
        }
        if (!onKeys.isEmpty()) {
            this.out.println("  " + on + ": " + String.join(", ", onKeys));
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
