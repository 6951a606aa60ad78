import java.util.ArrayList;
import java.util.List;

class Utils {

    /**
     * Breaks s at spaces into lines of at most width columns.  A word
     * longer than width stands alone on its line; the text's own
     * spacing, such as a leading indent, is kept.
     */
    static List<String> reformat(String s, int width) {
        final List<String> lines = new ArrayList<String>();
        int indent = s.length() - s.stripLeading().length();
        while (s.length() > width) {
            int b = s.lastIndexOf(' ', width);
            // No space past the indent within width: break after the first word.
            if (b < indent) b = s.indexOf(' ', indent);
            if (b < 0) break;
            lines.add(s.substring(0, b).stripTrailing());
            s = s.substring(b).stripLeading();
            indent = 0;
        }
        lines.add(s);
        return lines;
    }

    /**
     * Returns s without suffix if s ends with suffix, s otherwise.
     */
    static String trimSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }
}
