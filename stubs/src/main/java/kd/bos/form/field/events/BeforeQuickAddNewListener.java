// Stand-in of the platform: hears a basedata field's quick add before its form opens.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {

    void beforeQuickAddNew(BeforeQuickAddNewEvent event);
}
