// Stand-in of the platform: a bar series; its bar width changes nothing held.
package kd.bos.form.chart;

public class BarSeries extends Series {

    public BarSeries(String name) {
        super(name);
    }

    public void setBarWidth(String width) {
    }
}
