// Stand-in of the platform: the event after a conversion built the target bills.
package kd.bos.entity.botp.plugin.args;

public class AfterConvertEventArgs {
}
