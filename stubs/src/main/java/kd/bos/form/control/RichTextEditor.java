// Stand-in of the platform: a rich text editor; it holds the HTML shown (and edited) in it.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
