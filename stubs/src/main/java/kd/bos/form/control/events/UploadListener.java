// Stand-in of the platform: hears files uploaded into (or removed from) an attachment panel or upload control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent event) {
    }

    default void afterUpload(UploadEvent event) {
    }

    default void remove(UploadEvent event) {
    }

    default void afterRemove(UploadEvent event) {
    }
}
