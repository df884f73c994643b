package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.Chart;
import kd.bos.mvc.form.FormView;
import standin.Ui;

/** Short assertions shared by the form tests. */
public final class Checks {

    private Checks() {
    }

    /** The pk of a basedata value, or null. */
    public static Object id(Object basedata) {
        // Any non-null value is cast to DynamicObject, so passing anything else throws
        // ClassCastException instead of failing the assertion.
        return basedata == null ? null : ((DynamicObject) basedata).getPkValue();
    }

    public static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "400" matches 400.00 where equals would not. A null or
        // non-BigDecimal actual throws rather than failing cleanly.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    /** The resource keys of the notifications the form showed, in order. */
    public static List<String> keys(Ui form) {
        return form.notices().stream().map(notice -> notice.key()).toList();
    }

    /** The items of a chart's first series as name=value (a bare value when unnamed), in order. */
    public static List<String> chartItems(Ui form, String key) {
        Chart chart = form.view().getControl(key);
        // Only series 0 is read. stripTrailingZeros makes 51243.00 print as "51243", and a missing
        // value prints as "null".
        return chart.getSeries().get(0).getData().stream().map(item -> (Map<?, ?>) item)
                .map(item -> (item.get("name") == null ? "" : item.get("name") + "=")
                        + (item.get("value") instanceof BigDecimal ? ((BigDecimal) item.get("value")).stripTrailingZeros().toPlainString()
                        : String.valueOf(item.get("value")))).toList();
    }

    /** The newest child form, open or closed. */
    public static FormView lastChild(Ui form) {
        List<FormView> children = form.view().getChildren();
        // Throws when the form has opened no child yet. The last entry is the most recently opened
        // one.
        return children.get(children.size() - 1);
    }
}
