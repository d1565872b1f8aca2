/*
 * Adds an icon glyph string and an icon color to an archivable object, with database columns named
 * after its table. Both values are read from cursors through cached column indexes. Subclasses
 * enable the columns with hasIcon for the editable field map or hasReadOnlyIcon for the read-only
 * map, and the base class returns false for both. The color also yields theme-dependent primary
 * and secondary text colors.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;

import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZIconObjectIndexes;
import bme.ui.menu.MenuView;
import bme.ui.spinner.IconSpinner;
import bme.ui.view.BZAppColors;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BZIconObject extends BZArchivableObject {

    /**
     * Both values are optional XML elements and stay null until a constructor, setter or cursor
     * read fills them.
     */
    @Element(required = false) private String mIcon;
    @Element(required = false) private Integer mIconColor;
    private String mIconFieldName;
    private String mIconColorFieldName;

    public BZIconObject(){
        super();
        // hasIcon is overridable, so the subclass decides here whether the fields start as an
        // empty glyph and color 0. The ID constructor skips this step.
        if (this.hasIcon()){
            mIcon = "";
            mIconColor = 0;
        }
    }

    public BZIconObject(String tableName){
        super(tableName);
        if (this.hasIcon()){
            mIcon = "";
            mIconColor = 0;
        }
    }

    public BZIconObject(long ID) {
        super(ID);
    }

    public String getIcon(){
        return mIcon;
    }

    public void setIcon(String value){
        mIcon = value;
    }

    public int getIconColor(){
        // A null color reads as 0.
        return (mIconColor == null ? 0 : mIconColor);
    }
    /**
     * In the light theme, the icon color is darkened with factor 0.6, and in other themes it is
     * lightened. The secondary text color uses 0.8 instead.
     */
    public int getTextPrimaryColor(){
        if (mIconColor == null)
            return 0;
        else
            return (BZAppColors.THEME == MenuView.THEME_LIGHT ? BZAppColors.getDarkerColor(mIconColor, 0.6f) : BZAppColors.getLighterColor(mIconColor, 0.6f));
    }
    public int getTextSecondaryColor(){
        if (mIconColor == null)
            return 0;
        else
            return (BZAppColors.THEME == MenuView.THEME_LIGHT ? BZAppColors.getDarkerColor(mIconColor, 0.8f) : BZAppColors.getLighterColor(mIconColor, 0.8f));
    }
    public void setIconColor(int value){
        mIconColor = value;
    }

    public boolean isIconField(String fieldName){
        // These names are the keys used in the field maps, not database column names.
        return fieldName.equals("mIcon");
    }
    public boolean isIconColorField(String fieldName){
        return fieldName.equals("mIconColor");
    }

    @Override
    protected void setTableName(String tableName) {
        // Column names are the table name plus a suffix, so table T gives T_Icon and T_IconColor.
        // They are set before the superclass handles the name.
        mIconFieldName = tableName.concat("_Icon");
        mIconColorFieldName = tableName.concat("_IconColor");
        super.setTableName(tableName);
    }

    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> editFields) {
        super.initFields(context, mode, editFields);
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap) {
        super.initDBFieldsMap(fieldsMap);
        // The icon columns enter the editable map only when hasIcon is true, and the read-only
        // override below does the same with hasReadOnlyIcon.
        if (this.hasIcon()) {
            fieldsMap.put("mIcon", mIconFieldName);
            fieldsMap.put("mIconColor", mIconColorFieldName);
        }
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> fieldsMap) {
        super.initDBReadOnlyFieldsMap(fieldsMap);
        if (this.hasReadOnlyIcon()) {
            fieldsMap.put("mIcon", mIconFieldName);
            fieldsMap.put("mIconColor", mIconColorFieldName);
        }
    }

    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return new BZIconObjectIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes columnsIndex){
        super.setCacheForColumnsIndexes(cursor, columnsIndex);
        // Indexes are looked up once per cache. getColumnIndex gives -1 for a column the cursor
        // lacks, which setIconFromResultSet tests for. The cache must come from
        // getColumnsIndexesInstance for the cast to hold.
        if (!columnsIndex.getInitialized()) {
            ((BZIconObjectIndexes) columnsIndex).Icon = cursor.getColumnIndex(mIconFieldName);
            ((BZIconObjectIndexes) columnsIndex).IconColor = cursor.getColumnIndex(mIconColorFieldName);
        }
    }

    public void copyAsNamedObject(BZObject updateObject){
        super.copyAsNamedObject(updateObject);
        // updateObject must be a BZIconObject. Its color is copied through getIconColor, so a null
        // color arrives as 0.
        mIcon = ((BZIconObject)updateObject).getIcon();
        mIconColor = ((BZIconObject)updateObject).getIconColor();
    }

    public void setIconFromResultSet(Cursor cursor){
        BZIconObjectIndexes columnsIndex = (BZIconObjectIndexes)getCursorColumnsIndexes();
        // Columns missing from the cursor leave the current values unchanged.
        if (columnsIndex.Icon >= 0) mIcon = cursor.getString(columnsIndex.Icon);
        if (columnsIndex.IconColor >= 0) mIconColor = cursor.getInt(columnsIndex.IconColor);
    }

    @Override
    public void setAsNamedObjectFromResultSet(Cursor cursor) {
        super.setAsNamedObjectFromResultSet(cursor);
        setIconFromResultSet(cursor);
    }

    public String getIconColorField(String iconField){
        // The argument is ignored; the color field key is always "mIconColor".
        return "mIconColor";
    }

    protected boolean hasIcon(){
        return false;
    }
    protected boolean hasReadOnlyIcon(){
        return false;
    }
    protected boolean hasFlipViewIcon(){
        return true;
    }

    public void prepareIconSet(IconSpinner.CharactersAdapter charactersAdapter){
        //Override this method in child classes
    }
}
