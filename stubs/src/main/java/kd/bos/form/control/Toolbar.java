// Stand-in of the platform: a toolbar; an upload button on it tells the upload listeners of uploaded files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        this.uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return this.uploadListeners;
    }
}
