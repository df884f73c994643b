// Stand-in of the platform: builds the show parameter of a list to pick rows from, shown as a modal dialog.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = createShowListForm(billFormId, isMultiSelect);
        parameter.setF7Style(f7Style);
        return parameter;
    }

    /** The flag (whether the list shows its tree of groups) changes nothing in the stand-in list. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean showTree) {
        return createShowListForm(billFormId, isMultiSelect, f7Style);
    }
}
