// Stand-in of the platform: the base of grids; they take cell styles.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;

public abstract class AbstractGrid extends Control {

    public abstract void setCellStyle(List<CellStyle> styles);
}
