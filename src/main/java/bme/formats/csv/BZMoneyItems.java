package bme.formats.csv;

import java.util.ArrayList;

/**
 * The amounts found in one text, in the order they appear.
 */
public class BZMoneyItems extends ArrayList<BZMoneyItem>
{
    private static final long serialVersionUID = 1L;
}
