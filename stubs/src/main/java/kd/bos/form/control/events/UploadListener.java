// Stand-in of the platform: hears files uploaded into an attachment panel or upload control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent event) {
    }
}
