// Stand-in of the platform: a confirm a form asked and that waits for its answer.
package standin;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;

public record Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String key) {

    @Override
    public String toString() {
        return "confirm" + (this.key == null ? "" : " [" + this.key + "]") + " (" + this.options + "): " + this.message;
    }
}
