package kd.pmgt.pmct.formplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;

/**
 * Outgoing contract list: the contracts of both directions share one table, so this list keeps the outgoing ones.
 */
public class OutContractListPlugin extends AbstractPmctListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue()));
    }
}
