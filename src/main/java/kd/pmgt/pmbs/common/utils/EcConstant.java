package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

/**
 * Constants of the amount calculations.
 */
public class EcConstant {

    /** Percent rates are divided by it. */
    public static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100L);
}
