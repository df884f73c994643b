// Stand-in of the platform: the base of grids; they take cell styles.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.mvc.form.FormView;

public abstract class AbstractGrid extends Control {

    /** The model of the form the grid is on. */
    public IDataModel getModel() {
        return this.getView().getModel();
    }

    /** Makes a column of the grid required or optional; the view keeps the state under the field key. */
    public void setMustInput(String fieldKey, boolean mustInput) {
        ((FormView) this.getView()).setMustInput(fieldKey, mustInput);
    }

    public abstract void setCellStyle(List<CellStyle> styles);
}
