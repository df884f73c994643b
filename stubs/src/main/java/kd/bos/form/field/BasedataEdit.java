// Stand-in of the platform: the editor of a basedata field, keeping its F7 and quick-add listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> beforeF7ViewDetailListeners = new ArrayList<>();
    private final List<BeforeQuickAddNewListener> beforeQuickAddNewListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        this.beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return this.beforeF7SelectListeners;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        this.beforeF7ViewDetailListeners.add(listener);
    }

    public List<BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
        return this.beforeF7ViewDetailListeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        this.afterF7SelectListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return this.afterF7SelectListeners;
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        this.beforeQuickAddNewListeners.add(listener);
    }

    public List<BeforeQuickAddNewListener> getBeforeQuickAddNewListeners() {
        return this.beforeQuickAddNewListeners;
    }
}
