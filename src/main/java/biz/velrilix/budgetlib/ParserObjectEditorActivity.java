/*
 * Lets the user pick a type and then an object of that type, and shows editor pages for that one
 * object. Two single-choice spinners drive it. Choosing a report group in the types spinner points
 * the items spinner at that group's class and reloads it. Choosing an item rebuilds the pager
 * adapter for just that object's id. createRetainObject must run first, since it inflates the
 * layout and attaches both listeners. It returns mPagerAdapter as it stands then, before any
 * selection has rebuilt it.
 */
package biz.velrilix.budgetlib;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import bme.activity.adapters.ObjectEditorPageAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.virtualobjects.ReportGroups;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;

public class ParserObjectEditorActivity extends ObjectEditorActivity
{
    //////////////////////////////////////////
    // Fields
    //////////////////////////////////////////
    private DatabaseHelper mDatabaseHelper;

    //////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mDatabaseHelper = new DatabaseHelper(this);
    }

    //////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////
    private void prepareMultiSpinner(MultiSpinner spinner, String className, String objectName, long objectID)
    {
        // Shared setup for both spinners: single selection from the list of className, with
        // objectName as the shown text and objectID marked as chosen. The items spinner is reset
        // through this with an empty name and -1 whenever the type changes.
        spinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
        spinner.setListClassName(className);
        spinner.setText(objectName);
        spinner.setSelectedID(objectID);
        spinner.setMaxItemsLength(-1);
        spinner.setMaxItemsAmount(-1);
    }

    /**
     * Called on every item selection, and each call replaces mPagerAdapter with a new one.
     */
    private void prepareViewPager(String className, long objectID)
    {
        // Editor pages for the selected object only
        BZFilters filters = new BZFilters();
        // The selection matches the id column to the chosen id, so the pager holds only that one object.
        BZObjects objects = BZObjects.getInstance(BZObject.getInstance(className).getListClassName());
        // The id column name comes from the list class of className, so the selection matches
        // whatever table that class reads.
        String idField = objects.getIdFieldName();

        // The selection string is alias, dot, id field, "=", id. For example, alias "t", field
        // "ID" and objectID 42 give "t.ID=42". Pages open in "edit" mode with an empty filter set.
        mPagerAdapter = new ObjectEditorPageAdapter(this, className,
                "edit",
                filters,
                objects.getAlias(idField).concat(".").concat(idField).concat("=").concat(String.valueOf(objectID)),
                false,
                0,
                "",
                null,
                false,
                -1);

        // Installs the new adapter in the pager in place of the previous one.
        setupViewPager(mPagerAdapter);
    }

    @Override
    protected Object createRetainObject()
    {
        // The layout must be inflated here, before either findViewById call, or both spinners
        // would be null.
        setContentView(R.layout.activity_parser_object_editor);

        getIntent();

        // Спинер с названиями
        final MultiSpinner itemsSpinner = (MultiSpinner) findViewById(R.id.spinnerItems);
        // The class name is read from the spinner when the item is picked, so it is the class last
        // set by the types spinner's handler.
        itemsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                prepareViewPager(itemsSpinner.getObjectClassName(), id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Спинер с типами
        MultiSpinner spinner = (MultiSpinner) findViewById(R.id.spinnerItemTypes);
        // The types spinner lists ReportGroups, starts with empty text and has R.id.parser_expanse
        // as its selected id.
        prepareMultiSpinner(spinner, ReportGroups.class.getName(), "", R.id.parser_expanse);
        // Both parent-filter hooks return null. The only real work is switching the loaded
        // ReportGroups list into parser-dimension mode before the drop-down shows.
        spinner.setOnPrepareDropDownListener(new MultiSpinner.MultiSpinnerOnPrepareDropDownListener()
        {
            @Override
            public BZFilters onSetParentFilters()
            {
                return null;
            }

            @Override
            public BZFilters onGetOriginalParentFilters()
            {
                return null;
            }

            @Override
            public void onPrepareSpinner(MultiSpinner spinner)
            {
                ReportGroups reportGroups = (ReportGroups) spinner.getObjects();
                // Guarded because the spinner may not have a list loaded yet.
                if (reportGroups != null)
                {
                    reportGroups.setMode(ReportGroups.MODE_PARSER_DIMENSIONS);
                }
            }
        });
        // The selected group id picks the class for the items spinner. Its text and selection are
        // cleared, and resetAdapter rebuilds its list for the new class.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                prepareMultiSpinner(itemsSpinner, ReportGroups.getClassName(id), "", -1);
                itemsSpinner.resetAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // возвращаем
        return mPagerAdapter;
    }
}
