// Stand-in of the platform: the console host. It seeds the store, opens a form by id (new, a stored record by pk,
// or its list), applies the actions given in order and prints what the form shows after each, then the form's
// fields and rows and what was saved or deleted.
//   Host <seed.json> <formId> <new|list|pk> [param name=value ...] [action ...]
//   actions: "set field=value", "set entry.field#row=value", "click key", "op key", "f7 field[#row]",
//            "select pk,pk", "detail field[#row]", "row entry#row", "link field#row", "yes", "no", "close {json}"
package standin;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    private final PrintStream out;
    private Ui ui;
    private int noticesShown;
    private int childrenShown;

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
            params.put(pair[0].trim(), pair[1].matches("-?\\d+") ? (Object) Long.valueOf(pair[1]) : pair[1]);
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
        Store.changes().forEach(change -> this.out.println("  " + change));
    }

    private void act(String action) {
        String[] words = action.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "set": {
                String[] pair = argument.split("=", 2);
                String field = pair[0].contains(".") ? pair[0].substring(pair[0].indexOf('.') + 1) : pair[0];
                String value = pair.length > 1 ? pair[1] : null;
                if (field.contains("#")) {
                    String[] at = field.split("#");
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
            case "yes":
                this.ui.yes();
                break;
            case "no":
                this.ui.no();
                break;
            case "close":
                this.ui.close(argument.isEmpty() ? null : JSON.parseObject(argument));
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
        List<FormView> children = this.ui.view().getChildren();
        for (; this.childrenShown < children.size(); this.childrenShown++) {
            FormView child = children.get(this.childrenShown);
            if (!(child.getFormShowParameter() instanceof ListShowParameter
                    && ((ListShowParameter) child.getFormShowParameter()).isLookUp())) {
                this.out.println("  opened form " + child.getEntityId() + " " + child.getFormShowParameter().getCustomParams()
                        + (child.isClosed() ? " (closed)" : ""));
            }
        }
    }

    private void printForm() {
        FormView view = this.ui.view();
        if (view instanceof ListView) {
            this.out.println("list " + ((ListView) view).getBillFormId() + ":");
            for (DynamicObject row : ((ListView) view).getRows()) {
                this.out.println("  " + row.getPkValue() + " " + fields(row, false));
            }
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        this.out.println("form " + view.getEntityId() + (view.isClosed() ? " (closed)" : "") + ":");
        this.out.println("  " + fields(data, false));
        for (DynamicProperty property : data.getDynamicObjectType().getPropertyList()) {
            if (property.getKind() == DynamicProperty.Kind.ENTRY) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    this.out.println("  " + property.getName() + "#" + i + " " + fields(rows.get(i), true));
                }
            }
        }
    }

    private static String fields(DynamicObject data, boolean nested) {
        List<String> parts = new ArrayList<>();
        for (DynamicProperty property : data.getDynamicObjectType().getPropertyList()) {
            if (property.getKind() != DynamicProperty.Kind.ENTRY) {
                parts.add(property.getName() + "=" + text(data.get(property.getName())));
            } else if (nested) {
                parts.add(property.getName() + "=" + data.getDynamicObjectCollection(property.getName()).size() + " rows");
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
