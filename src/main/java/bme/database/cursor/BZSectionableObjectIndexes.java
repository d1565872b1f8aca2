package bme.database.cursor;

/**
 * Adds SectionId, SectionName and SectionColor to the fields inherited from BZIconObjectIndexes;
 * they read 0 until assigned.
 */
public class BZSectionableObjectIndexes extends BZIconObjectIndexes {
    public int SectionId;
    public int SectionName;
    public int SectionColor;
}
