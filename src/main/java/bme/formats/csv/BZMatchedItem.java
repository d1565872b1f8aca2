package bme.formats.csv;

/**
 * A piece of text found by a pattern.
 */
public class BZMatchedItem
{
    private String mSource;

    public BZMatchedItem(String aSource)
    {
        mSource = aSource;
    }

    public String getSource()
    {
        return mSource;
    }
}
