/**
 * Mutable holder of five strings, each starting empty.
 */
public class StringHolder {
    protected String first = "";

    protected String second = "";

    protected String third = "";

    protected String fourth = "";

    protected String fifth = "";
}
