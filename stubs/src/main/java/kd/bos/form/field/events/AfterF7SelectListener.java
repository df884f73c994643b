// Stand-in of the platform: hears the rows picked in a basedata field's pick list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
