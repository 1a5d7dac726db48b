/*
 * Formats a count of minutes as hours and minutes, and strips a fixed set of punctuation and space
 * characters out of names.
 */
package com.tormeto.mct.util;

import java.util.Formatter;
import java.util.Locale;

public class FormatUtils {
    /**
     * One builder and one formatter are shared by every stringToTime call and created on first
     * use.
     */
    private static StringBuilder formatBuilder;
    private static Formatter formatter;

    public static String stringToTime(int m) {
        if (formatBuilder == null) formatBuilder = new StringBuilder();
        if (formatter == null)
            formatter = new Formatter( formatBuilder, Locale.getDefault() );
        // For example, 135 minutes gives 2 and 15, formatted as "2:15", and 5 minutes gives
        // "0:05".
        int hours = m / 60;
        int minutes = m % 60;
        // The formatter appends to the shared builder, so it must be emptied first or earlier
        // results would be prefixed to this one.
        formatBuilder.setLength( 0 );
        return formatter.format( "%d:%02d", hours, minutes ).toString();
    }

    /**
     * Removes every occurrence of each listed character, including spaces. For example, "My Pump
     * #1" becomes "MyPump1".
     */
    public static String encodeName(String in) {
        return in.replace( "&", "" ).replace( "$", "" ).replace( "@", "" )
                .replace( "=", "" ).replace( ";", "" ).replace( ":", "" )
                .replace( "+", "" ).replace( " ", "" ).replace( ",", "" )
                .replace( "?", "" ).replace( "/", "" ).replace( "{", "" )
                .replace( "^", "" ).replace( "}", "" ).replace( "%", "" )
                .replace( "`", "" ).replace( "]", "" ).replace( ">", "" )
                .replace( "[", "" ).replace( "~", "" ).replace( "<", "" )
                .replace( "#", "" ).replace( "|", "" ).replace( "'", "" )
                .replace( "\"", "" );
    }
}
