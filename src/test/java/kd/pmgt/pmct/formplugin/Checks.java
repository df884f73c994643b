package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Ui;

/** Short assertions shared by the form tests. */
public final class Checks {

    private Checks() {
    }

    /** The pk of a basedata value, or null. */
    public static Object id(Object basedata) {
        return basedata == null ? null : ((DynamicObject) basedata).getPkValue();
    }

    public static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    /** The resource keys of the notifications the form showed, in order. */
    public static List<String> keys(Ui form) {
        return form.notices().stream().map(notice -> notice.key()).toList();
    }

    /** The newest child form, open or closed. */
    public static FormView lastChild(Ui form) {
        List<FormView> children = form.view().getChildren();
        return children.get(children.size() - 1);
    }
}
