package kd.pmgt.pmct.formplugin.base;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * Base of the contract conversion (push) plug-ins.
 */
public abstract class AbstractPmctConvertPlugin extends AbstractConvertPlugIn {
}
