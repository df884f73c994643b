package kd.pmgt.pmct.formplugin.argeement;

import java.util.Arrays;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

/**
 * Agreement history list: opened with the custom param "agreementhistory" (the comma-separated ids of the versions),
 * it lists those versions only.
 */
public class StrategicAgreementHistoryListPlugin extends AbstractPmctListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String ids = this.getView().getFormShowParameter().getCustomParam("agreementhistory");
        if (ids != null) {
            // Empty pieces, as in "1,,2" or a trailing comma, are skipped. A non-numeric piece
            // throws NumberFormatException. Without the param the list is not narrowed.
            e.getQFilters().add(new QFilter("id", "in",
                    Arrays.stream(ids.split(",")).filter(StringUtils::isNotEmpty).map(Long::valueOf).toList()));
        }
    }
}
