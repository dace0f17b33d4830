import java.util.Vector;

/** Text helpers for the room file; an instance is the callee that scripted actions notify. */
public class StringUtil {
    /** Names of the finished actions this callee was told of, oldest first. */
    Vector notified = new Vector();

    public static int parseInt(String str) {
        return Integer.parseInt(str);
    }

    public static boolean parseBoolean(String str) {
        return str.equals("true");
    }

    /** Every field between delimiters, empty ones included. */
    public static String[] split(String str, String delimiter) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        while ((end = str.indexOf(delimiter, start)) >= 0) {
            fields.addElement(str.substring(start, end));
            start = end + delimiter.length();
        }
        fields.addElement(str.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /** The non-empty pieces between delimiters. */
    public static String[] tokenize(String str, String delimiter) {
        String[] fields = split(str, delimiter);
        Vector pieces = new Vector();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].length() > 0) {
                pieces.addElement(fields[i]);
            }
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /** The two halves around the first ':'. */
    public static String[] splitPair(String str) {
        int colon = str.indexOf(':');
        return new String[] {str.substring(0, colon), str.substring(colon + 1)};
    }

    public void notifyCallback(String name) {
        notified.addElement(name);
    }
}
