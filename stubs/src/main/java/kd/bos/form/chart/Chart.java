// Stand-in of the platform: a chart control. It keeps its series, axes and title data, and whether it was bound
// (drawn); what an action draws replaces what an earlier one drew; the look (legend, tooltip, margins) changes
// nothing held.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import standin.Forms;

public class Chart extends Control {
    private final List<Series> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final Map<String, Object> titleData = new LinkedHashMap<>();
    private boolean bound;
    private int binds;
    /** The person's action in which the chart was last drawn into. */
    private int drawnIn = -1;

    protected <T extends Series> T addSeries(T added) {
        this.newDrawing();
        this.series.add(added);
        return added;
    }

    protected Axis addXAxis(Axis axis) {
        this.newDrawing();
        this.xAxes.add(axis);
        return axis;
    }

    protected Axis addYAxis(Axis axis) {
        this.newDrawing();
        this.yAxes.add(axis);
        return axis;
    }

    /** A chart drawn in a new action of the person shows only what that action draws, as the page gets it anew. */
    private void newDrawing() {
        if (this.drawnIn != Forms.action()) {
            this.series.clear();
            this.xAxes.clear();
            this.yAxes.clear();
            this.drawnIn = Forms.action();
        }
    }

    public List<Series> getSeries() {
        return this.series;
    }

    public List<Axis> getXAxes() {
        return this.xAxes;
    }

    public List<Axis> getYAxes() {
        return this.yAxes;
    }

    public Map<String, Object> getTitleData() {
        return this.titleData;
    }

    public void setTitlePropValue(String key, Object value) {
        this.titleData.put(key, value);
    }

    /** Whether the chart was drawn since its data was last cleared. */
    public boolean isBound() {
        return this.bound;
    }

    public void clearData() {
        this.series.clear();
        this.xAxes.clear();
        this.yAxes.clear();
        this.bound = false;
    }

    public void bindData(Object context) {
        this.bound = true;
        this.binds++;
    }

    /** How many times the chart was drawn. */
    public int getBinds() {
        return this.binds;
    }

    public void setShowTooltip(boolean show) {
    }

    public void addTooltip(String key, Object value) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void setLegendPropValue(String key, Object value) {
    }

    public void setMargin(Position position, String value) {
    }
}
