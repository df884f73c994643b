// Stand-in of the platform: the vertical place of a chart part.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
