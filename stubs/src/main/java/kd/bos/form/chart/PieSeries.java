// Stand-in of the platform: the series of a pie chart; its radius and centre change nothing held.
package kd.bos.form.chart;

public class PieSeries extends Series {

    public PieSeries(String name) {
        super(name);
    }

    public void setRadius(String inner, String outer) {
    }

    public void setCenter(String x, String y) {
    }
}
