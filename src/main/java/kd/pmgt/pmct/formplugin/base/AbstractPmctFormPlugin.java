package kd.pmgt.pmct.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the contract form plug-ins hosted on dynamic forms and on bills.
 */
public abstract class AbstractPmctFormPlugin extends AbstractFormPlugin {
}
