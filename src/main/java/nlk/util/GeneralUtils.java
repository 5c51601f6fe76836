package nlk.util;

import java.awt.Font;
import java.util.StringTokenizer;

public class GeneralUtils {
    public static final Font FONT_TAHOMA_11 = new Font("Tahoma", Font.PLAIN, 11);

    /** Breaks the text at spaces into lines of at most maxLineLen characters (a longer word stands alone). */
    public static String wrapText(String s, int maxLineLen) {
        StringBuffer text = new StringBuffer();
        StringBuffer line = new StringBuffer();
        for (StringTokenizer words = new StringTokenizer(s, " "); words.hasMoreTokens();) {
            String word = words.nextToken();
            if (line.length() > 0 && line.length() + 1 + word.length() > maxLineLen) {
                text.append(line).append('\n');
                line.setLength(0);
            }
            if (line.length() > 0)
                line.append(' ');
            line.append(word);
        }
        return text.append(line).toString();
    }
}
