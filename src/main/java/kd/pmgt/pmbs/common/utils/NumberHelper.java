package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

/**
 * Null-safe arithmetic on amounts.
 */
public class NumberHelper {

    /**
     * The product of the two numbers, a null one read as 0.
     */
    public static BigDecimal multiply(BigDecimal left, BigDecimal right) {
        if (left == null || right == null) {
            return BigDecimal.ZERO;
        }
        return left.multiply(right);
    }
}
