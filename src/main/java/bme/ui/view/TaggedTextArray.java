/*
 * An ordered list of tags with lookups by start offset and by neighbour position, plus a joined
 * text form that leaves out struck tags.
 */
package bme.ui.view;

import java.util.ArrayList;

public class TaggedTextArray extends ArrayList<TaggedTextItem> {
    private static final long serialVersionUID = 1L;

    /**
     * Linear scan that returns the first item whose start equals the offset, or null if none does.
     */
    public TaggedTextItem getTag(int start) {
        TaggedTextItem result = null;
        for (TaggedTextItem item : this) {
            if (item.getStart() == start) {
                result = item;
                break;
            }
        }
        return result;
    }

    public TaggedTextItem getPreviousTag(TaggedTextItem currentTag) {
        TaggedTextItem previousTag = null;

        int index = this.indexOf(currentTag);
        if (index > 0) {
            previousTag = this.get(index - 1);
        }
        return previousTag;
    }

    /**
     * An item missing from the list gives index -1, so the first item is returned whenever the
     * list is not empty.
     */
    public TaggedTextItem getNextTag(TaggedTextItem currentTag) {
        TaggedTextItem nextTag = null;

        int index = this.indexOf(currentTag);
        if (index < this.size() - 1) {
            nextTag = this.get(index + 1);
        }
        return nextTag;
    }

    public TaggedTextItem getLastTag() {
        if (this.size() > 0) {
            return this.get(this.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Example: texts a, b, c with prefixes "", ",", ",". Striking b gives "a,c". Striking a gives
     * "b,c", because a prefix is added only after earlier text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TaggedTextItem item : this) {
            if (!item.getStriked()) {
                if (sb.length() > 0) {
                    sb.append(item.getPrefix());
                }
                sb.append(item.getText());
            }
        }

        return sb.toString();
    }

}
