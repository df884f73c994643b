// Stand-in of the platform: a bar chart over category labels.
package kd.bos.form.chart;

public class HistogramChart extends Chart {

    public Axis createXAxis(String name, String[] categorys) {
        return this.addXAxis(new Axis(name, AxisType.category, categorys));
    }

    public Axis createYAxis(String name) {
        return this.addYAxis(new Axis(name, AxisType.value, new String[0]));
    }

    public BarSeries createBarSeries(String name) {
        return this.addSeries(new BarSeries(name));
    }

    public BarSeries createSeries(String name) {
        return this.createBarSeries(name);
    }
}
