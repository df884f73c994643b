package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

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

    /**
     * The quotient at the given scale; a null dividend reads as 0, and a null or zero divisor gives 0.
     */
    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int scale, RoundingMode roundingMode) {
        if (divisor == null || divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return (dividend == null ? BigDecimal.ZERO : dividend).divide(divisor, scale, roundingMode);
    }
}
