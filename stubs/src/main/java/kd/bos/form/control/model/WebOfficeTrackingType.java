// Stand-in of the platform: the revision tracking modes of the online office editor.
package kd.bos.form.control.model;

public enum WebOfficeTrackingType {
    NO_TRACE, TRACKING_EDIT
}
