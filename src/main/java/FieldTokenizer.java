/**
 * Splits a text on one separator character. Every separator ends a token, so "a,,b," gives
 * "a", "", "b", "" and then null; "" gives "" and then null; a null text gives null at once.
 */
public class FieldTokenizer {
    private String text;
    private char separator;
    private int position = 0;

    public FieldTokenizer(String text, char separator) {
        this.text = text;
        this.separator = separator;
    }

    public String nextToken() {
        // position equals the length once, after a trailing separator, so that call still gives
        // "". For "a," that is "a", then "", then null.
        if (text == null || position > text.length()) {
            return null;
        }
        int end = text.indexOf(separator, position);
        if (end == -1) {
            end = text.length();
        }
        String token = text.substring(position, end);
        // This skips the separator. At the end it goes one past the length, so the next call
        // returns null.
        position = end + 1;
        return token;
    }
}
