// Stand-in of the platform: hears that the detail of a basedata field's value is about to open.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
