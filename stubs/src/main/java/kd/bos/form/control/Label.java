// Stand-in of the platform: a label; it shows the text set on it.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
