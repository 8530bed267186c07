/*
 * Formats dates as day/month/year or year-month-day text in the default time zone, creating a new
 * formatter on each call.
 */
package com.peldedex.dfe.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatarDDMMYYYY(Date data) {
        return new SimpleDateFormat("dd/MM/yyyy").format(data);
    }

    public static String formatarYYYYMMDD(Date data) {
        return new SimpleDateFormat("yyyy-MM-dd").format(data);
    }
}
