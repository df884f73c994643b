// Stand-in of the platform: the kinds of office document the online editor opens.
package kd.bos.form.control.model;

public enum WebOfficeFileType {
    word, excel, ppt
}
