package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

public final class TextSplitter {
    /**
     * The text split at \r\n, \n and \r.
     */
    public static List<String> lines(CharSequence text) {
        return StringsKt.lines(text);
    }

    /**
     * The text left-padded with '0' to length characters. For example, 2 and "7" give "07".
     */
    public static String padStart(int length, String text) {
        return StringsKt.padStart(text, length, '0');
    }
}
