// Stand-in of the platform: a chart built from axes and series.
package kd.bos.form.chart;

public class CustomChart extends Chart {

    public Axis createXAxis(String name, AxisType type) {
        return this.addXAxis(new Axis(name, type, new String[0]));
    }

    public Axis createYAxis(String name, AxisType type) {
        return this.addYAxis(new Axis(name, type, new String[0]));
    }

    public BarSeries createBarSeries(String name) {
        return this.addSeries(new BarSeries(name));
    }
}
