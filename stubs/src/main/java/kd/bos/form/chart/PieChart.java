// Stand-in of the platform: a pie chart.
package kd.bos.form.chart;

public class PieChart extends Chart {

    public PieSeries createPieSeries(String name) {
        return this.addSeries(new PieSeries(name));
    }
}
