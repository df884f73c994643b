// Stand-in of the platform: what a list (or a basedata pick list) is opened with.
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean showQuickFilter;
    private boolean showUsed;
    private boolean showApproved;
    private int f7Style;
    private boolean f7ClickByFilter;
    private Object[] selectedRows = new Object[0];
    private LinkQueryPkIdCollection linkQueryPkIdCollection;
    private boolean showTitle = true;
    private boolean showFilter = true;
    private FormConfig formConfig;
    private ListUserOption listUserOption;

    public ListShowParameter() {
        this.setFormId("bos_list");
    }

    public String getBillFormId() {
        return this.billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return this.lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return this.multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowQuickFilter() {
        return this.showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** Whether the list shows only enabled (in use) records. */
    public boolean isShowUsed() {
        return this.showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    /** Whether the list shows only audited records. */
    public boolean isShowApproved() {
        return this.showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public int getF7Style() {
        return this.f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    /** Whether only the rows that pass the list's filters may be picked. */
    public boolean isF7ClickByFilter() {
        return this.f7ClickByFilter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    /** The pks shown as already selected when the list opens. */
    public Object[] getSelectedRows() {
        return this.selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The only records the list shows; null shows all that the filters let through. */
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return this.linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    public boolean isShowTitle() {
        return this.showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowFilter() {
        return this.showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    /** The configuration the list opens with (its plug-ins); null for the form's own. */
    public FormConfig getFormConfig() {
        return this.formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public ListUserOption getListUserOption() {
        return this.listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    public ListFilterParameter getListFilterParameter() {
        return this.listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
