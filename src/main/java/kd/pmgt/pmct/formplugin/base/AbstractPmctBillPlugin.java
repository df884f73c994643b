package kd.pmgt.pmct.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;

/**
 * Base of the contract bill edit plug-ins.
 */
public abstract class AbstractPmctBillPlugin extends AbstractPmgtBillPlugin {

    /**
     * The header field holding the accounting organisation of the bill.
     */
    protected String getAccountingOrg() {
        return "org";
    }
}
