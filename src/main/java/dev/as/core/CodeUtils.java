/*
 * Holds fixed int codes that name app actions; the values are distinct but not contiguous, with
 * gaps at 5 and 8 and an outlier at 225, so compare them by name, never by range.
 */
package dev.as.core;

public class CodeUtils {
    public static final int REGISTER = 1;
    public static final int LOGIN = 2;
    public static final int UPDATE = 3;
    public static final int DETAIL = 4;
    public static final int BOOKMARK = 6;
    public static final int COMMENT = 7;
    public static final int AUTO_PLAY = 9;
    public static final int PICK_MEDIA = 10;
    public static final int ARTICLE = 11;
    public static final int HOT_TOPIC = 12;
    public static final int TOPIC = 13;
    public static final int GOOGLE = 225;
}
