// Stand-in of the platform: the horizontal place of a chart part.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
