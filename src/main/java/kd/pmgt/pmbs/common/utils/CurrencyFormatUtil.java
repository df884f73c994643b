package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Shows amounts the way a currency writes them.
 */
public class CurrencyFormatUtil {

    /** The precision used when no currency is given. */
    private static final int DEFAULT_PRECISION = 2;

    /**
     * The amount as a currency writes it: its sign (bd_currency.sign, none when blank) before the amount rounded
     * half up to the currency's amount precision (bd_currency.amtprecision; 2 without a currency), with thousands
     * separators, and a minus before the sign for a negative amount; a null amount reads as 0. Example: sign "$",
     * precision 2 and -1234.5 give "-$1,234.50".
     */
    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        int precision = DEFAULT_PRECISION;
        String sign = "";
        if (currency != null) {
            // Held at 0 or more, so setScale never rounds to tens or beyond.
            precision = Math.max(currency.getInt("amtprecision"), 0);
            String currencySign = currency.getString("sign");
            sign = currencySign == null ? "" : currencySign.trim();
        }
        // Rounded before formatting so the sign test sees the rounded value: -0.004 at precision 2
        // becomes 0 and shows no minus.
        BigDecimal value = (amount == null ? BigDecimal.ZERO : amount).setScale(precision, RoundingMode.HALF_UP);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        // Locale.ROOT fixes ',' and '.' as separators whatever the server locale.
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setRoundingMode(RoundingMode.HALF_UP);
        // The absolute value is formatted so the minus goes before the sign, not between sign and
        // digits.
        String text = format.format(value.abs());
        return (value.signum() < 0 ? "-" : "") + sign + text;
    }
}
