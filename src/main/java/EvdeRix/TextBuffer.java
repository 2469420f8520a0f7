package EvdeRix;

/**
 * A piece of text edited in place.
 */
public class TextBuffer
{
    private String text = "";

    public void set(String text)
    {
        this.text = text;
    }

    public int lastIndexOf(char c)
    {
        return this.text.lastIndexOf(c);
    }

    public void removeLeading(int n)
    {
        this.text = this.text.substring(n);
    }

    /** Replaces every occurrence of from with to. */
    public void replace(String from, String to)
    {
        this.text = this.text.replace(from, to);
    }

    public String toText()
    {
        return this.text;
    }
}
