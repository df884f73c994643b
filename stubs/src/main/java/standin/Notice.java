// Stand-in of the platform: a notification a form showed (tip, error, success, message), with the resource key of its text.
package standin;

public record Notice(String kind, String text, String key) {

    public static Notice of(String kind, String text) {
        return new Notice(kind, text, Texts.keyOf(text));
    }

    @Override
    public String toString() {
        return this.kind + (this.key == null ? "" : " [" + this.key + "]") + ": " + this.text;
    }
}
