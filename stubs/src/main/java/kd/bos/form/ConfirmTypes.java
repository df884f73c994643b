// Stand-in of the platform: the kind of a confirm question.
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Delete
}
