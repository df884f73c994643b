package kd.pmgt.pmbs.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the combined texts of an invoice party: "bank name + account number" and "address + phone". Each method is
 * null-safe: null or blank text gives "".
 */
public class TextHelper {

    /** The account number: the trailing run of digits. */
    private static final Pattern ACCOUNT = Pattern.compile("\\d+$");

    /** The phone number: the trailing run of digits and hyphens, starting and ending with a digit. */
    private static final Pattern PHONE = Pattern.compile("\\d(?:[\\d-]*\\d)?$");

    /**
     * The bank name of a "bank name + account number" text: the text before the trailing digits, trimmed; the whole
     * text when it ends with no digit.
     */
    public static String getBankName(String bankAccount) {
        return split(bankAccount, ACCOUNT)[0];
    }

    /**
     * The account number of a "bank name + account number" text: its trailing run of digits; "" when it ends with no
     * digit.
     */
    public static String getBankNum(String bankAccount) {
        return split(bankAccount, ACCOUNT)[1];
    }

    /**
     * The address of an "address + phone" text: the text before the trailing digits and hyphens, trimmed; the whole
     * text when it ends with no digit.
     */
    public static String getAddress(String addressPhone) {
        // A text ending in a hyphen, such as "Main St 5-", finds no phone and is returned whole.
        return split(addressPhone, PHONE)[0];
    }

    /**
     * The phone number of an "address + phone" text: its trailing run of digits and hyphens, from its first digit;
     * "" when it ends with no digit.
     */
    public static String getPhoneNum(String addressPhone) {
        return split(addressPhone, PHONE)[1];
    }

    /** The text before the trailing part (trimmed) and the trailing part that the pattern finds, "" for none. */
    private static String[] split(String text, Pattern tail) {
        if (text == null || text.isBlank()) {
            return new String[]{"", ""};
        }
        // Stripped first because both patterns are anchored at the end, and a trailing space would
        // make them find nothing.
        String stripped = text.strip();
        Matcher matcher = tail.matcher(stripped);
        if (!matcher.find()) {
            return new String[]{stripped, ""};
        }
        // The prefix is stripped again to drop the gap before the number: "City Bank 12345" gives
        // "City Bank" and "12345", and "Main St 5 010-8888" gives "Main St 5" and "010-8888".
        return new String[]{stripped.substring(0, matcher.start()).strip(), matcher.group()};
    }
}
