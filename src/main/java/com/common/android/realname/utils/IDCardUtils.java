package com.common.android.realname.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Rules of the 18-digit Chinese resident ID number (GB 11643): province code, birth date, check digit.
 */
public class IDCardUtils {
    /** Meta-data naming the tester accounts, "name:ID" pairs joined with ",". */
    public static final String META_TESTERS = "RealNameTesters";
    private static final String PROVINCES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,"
            + "50,51,52,53,54,61,62,63,64,65,71,81,82,91,";
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * A bad birth date answers false; ParseException is declared for the callers, which catch it.
     */
    public static boolean IDCardValidate(String personalId) throws ParseException {
        if (personalId == null || !personalId.matches("\\d{17}[\\dX]")) {
            return false;
        }
        if (!PROVINCES.contains("," + personalId.substring(0, 2) + ",")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        Date birthday = format.parse(personalId.substring(6, 14), new ParsePosition(0));
        if (birthday == null || birthday.after(new Date())) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (personalId.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == personalId.charAt(17);
    }

    /**
     * Whether the game names this account as a tester (meta-data {@link #META_TESTERS}); none is otherwise.
     */
    public static boolean isTester(String realname, String personalId) {
        String testers = RealNameUtils.getMetaData(META_TESTERS);
        return testers != null && Arrays.asList(testers.split(",")).contains(realname + ":" + personalId);
    }
}
