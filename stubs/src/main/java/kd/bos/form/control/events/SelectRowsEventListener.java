// Stand-in of the platform: the listener type of an entry's row selection; the stand-in sends it no events.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
