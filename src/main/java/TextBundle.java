/*
 * Serves the game's interface texts by number. They come from a resource that is read and split
 * into lines on first use, then cached in a static array.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TextBundle {
    private static String[] texts;

    /**
     * Text n (0..99) is line n of /texts.txt. The file is read once, on the first call. A missing
     * text is empty.
     */
    public static String getString(final int n) {
        if (TextBundle.texts == null) {
            TextBundle.texts = new String[100];
            // If the resource is missing or unreadable, the array stays all null and is not read
            // again, so every text comes back empty. Any n outside 0..99 throws.
            try {
                final InputStream in = TextBundle.class.getResourceAsStream("/texts.txt");
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    out.write(b);
                }
                in.close();
                final String all = new String(out.toByteArray(), "UTF-8");
                int start = 0;
                // Lines past the hundredth are dropped, and a final newline adds no empty entry:
                // "A\nB\n" fills texts 0 and 1, then stops once start reaches the length.
                for (int i = 0; i < 100 && start < all.length(); ++i) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    TextBundle.texts[i] = all.substring(start, end);
                    start = end + 1;
                }
            } catch (Exception ex) {}
        }
        if (TextBundle.texts[n] == null) {
            return "";
        }
        return TextBundle.texts[n];
    }
}
