package app.util;

import java.util.regex.Pattern;

/** Mobile numbers as the account service takes them: 11 digits, the first a 1. */
public final class PhoneValidator {

    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");

    private PhoneValidator() {
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }
}
