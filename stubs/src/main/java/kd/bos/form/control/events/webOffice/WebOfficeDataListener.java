// Stand-in of the platform: hears the answers the online office editor sends back.
package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;

public interface WebOfficeDataListener {

    default void onGetAllBookmarks(WebOfficeBookmarkEvent event) {
    }

    default void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {
    }

    default void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {
    }

    default void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {
    }

    default void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {
    }

    default void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {
    }

    default void onSendOpenStatus(WebOfficeOpenStatusEvent event) {
    }
}
