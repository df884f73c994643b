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
        // Unlike add, a null factor gives 0 outright.
        if (left == null || right == null) {
            return BigDecimal.ZERO;
        }
        return left.multiply(right);
    }

    /**
     * The quotient at the given scale; a null dividend reads as 0, and a null or zero divisor gives 0.
     */
    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int scale, RoundingMode roundingMode) {
        // A zero divisor gives 0 instead of ArithmeticException; check isNullZero first when 0
        // must be told apart from no quotient.
        if (divisor == null || divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Example: 10 divided by 3 at scale 2, HALF_UP, gives 3.33.
        return (dividend == null ? BigDecimal.ZERO : dividend).divide(divisor, scale, roundingMode);
    }

    /**
     * The sum of the two values, a null one read as 0; a Number or a numeric String is converted (a blank String is
     * 0).
     */
    public static BigDecimal add(Object left, Object right) {
        return toBigDecimal(left).add(toBigDecimal(right));
    }

    /**
     * The difference of the two values, a null one read as 0.
     */
    public static BigDecimal subtract(BigDecimal left, BigDecimal right) {
        return toBigDecimal(left).subtract(toBigDecimal(right));
    }

    /**
     * Compares the two values, a null one read as 0.
     */
    public static int compareValue(BigDecimal left, BigDecimal right) {
        // compareTo ignores scale: 1.0 and 1.00 compare as equal.
        return toBigDecimal(left).compareTo(toBigDecimal(right));
    }

    /**
     * Whether the value is null or zero.
     */
    public static boolean isNullZero(BigDecimal value) {
        // signum, not equals, so 0.00 counts as zero.
        return value == null || value.signum() == 0;
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other Numbers go through their text, so a Double 0.1 becomes exactly 0.1; a non-numeric
        // String throws NumberFormatException.
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
