package bme.service.sms;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Unit;
import bme.database.sqlobjects.Units;

import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Resolves contractor, budget item, project and unit for one message. The chosen objects persist
 * across parse calls until prepareParser clears them.
 */
public class AnalyticsParser {
    private DatabaseHelper mDatabaseHelper;
    private boolean mUseEventsLog;

    private static final int CODEDOBJECT_BUDGETITEM = 1;
    private static final int CODEDOBJECT_CONTRACTOR = 2;
    private static final int CODEDOBJECT_PROJECT = 3;
    private static final int CODEDOBJECT_UNIT = 5;

    private Contractors mContractors;
    private Contractor mContractor;

    private BudgetItems mBudgetItems;
    private BudgetItem mBudgetItem;

    private Projects mProjects;
    private Project mProject;

    private Units mUnits;
    private Unit mUnit;

    public AnalyticsParser(DatabaseHelper databaseHelper, boolean useEventsLog)
    {
        mDatabaseHelper = databaseHelper;
        mUseEventsLog = useEventsLog;

        mContractors = new Contractors();
        mBudgetItems = new BudgetItems();
        mProjects = new Projects();
        mUnits = new Units();
    }

    /**
     * Loads the codes of all four object kinds from the database; parse finds nothing until this
     * has run.
     */
    public void preparePatterns()
    {
        TextParserHelper.prepareCodedObjects(mDatabaseHelper, mContractors);
        TextParserHelper.prepareCodedObjects(mDatabaseHelper, mBudgetItems);
        TextParserHelper.prepareCodedObjects(mDatabaseHelper, mProjects);
        TextParserHelper.prepareCodedObjects(mDatabaseHelper, mUnits);
    }

    /**
     * Returns an empty string for an unknown type; it is only used in the event log text.
     */
    private String getTypeName(int type)
    {
        String result = "";

        switch (type) {
            case CODEDOBJECT_BUDGETITEM:
                result = mDatabaseHelper.getContext().getString(R.string.bz_budget_item);
                break;
            case CODEDOBJECT_CONTRACTOR:
                result = mDatabaseHelper.getContext().getString(R.string.bz_contractor);
                break;
            case CODEDOBJECT_PROJECT:
                result = mDatabaseHelper.getContext().getString(R.string.bz_project);
                break;
            case CODEDOBJECT_UNIT:
                result = mDatabaseHelper.getContext().getString(R.string.bz_unit);
                break;
        }
        return result;
    }

    private BZCodedObject detectCodedObject(String keyPhrase, BZCodedObjects codedObjects, int type)
    {
        BZCodedObject result = null;

        if(keyPhrase != null && !keyPhrase.isEmpty())
        {
            // The key phrase is compared in lower case using Locale.US, so the match ignores case
            // regardless of the device locale.
            result = codedObjects.findByCodeLowerCaseKeyPhrase(keyPhrase, Locale.US, true);

            // Reloads the matched object from the database by its own ID, so callers get the
            // stored fields.
            if(result != null)
                result.selectID(mDatabaseHelper, result.getID());
        }
        return result;
    }

    private BZObject findCodedObject(String message, BZCodedObjects codedObjects)
    {
        // Codes are matched against the message split on commas and semicolons.
        BZObject result = codedObjects.getMatchedByCode(message, "[,;]", true);
        if(result != null)
            result.selectID(mDatabaseHelper, result.getID());

        return result;
    }

    private BZCodedObject parseCodedObject(String message, Pattern pattern, BZCodedObjects codedObjects, int type)
    {
        BZCodedObject result = null;

        if(pattern != null)
        {
            Scanner scanner = new Scanner(message);
            scanner.useLocale(Locale.US);
            // A horizon of 0 searches the whole message, not just a prefix.
            String group = scanner.findWithinHorizon(pattern, 0);

            if (group != null && !group.isEmpty())
                result = detectCodedObject(group, codedObjects, type);
            else
            {
                // A message without a matching phrase is only logged, and only when the events log
                // is on.
                if(mUseEventsLog)
                {
                    String format = mDatabaseHelper.getContext().getString(R.string.events_sms_has_no_keyphrases);
                    String data = String.format(format, getTypeName(type), pattern.pattern());
                    Event.write(mDatabaseHelper, data, Event.EVENT_SMS);
                }
            }

            scanner.close();
        }
        return result;
    }

    /**
     * Only fills objects that are still null, so values from the setters or an earlier parse call
     * take precedence over later matches.
     */
    public void parse(String message)
    {
        if(mContractor == null)
            mContractor = (Contractor)findCodedObject(message, mContractors);

        if(mBudgetItem == null)
            mBudgetItem = (BudgetItem)findCodedObject(message, mBudgetItems);

        if(mProject == null)
            mProject = (Project)findCodedObject(message, mProjects);

        if(mUnit == null)
            mUnit = (Unit)findCodedObject(message, mUnits);
    }

    /**
     * A new contractor is created and saved right away, but only when none was found and the name
     * is not empty.
     */
    public void createContractor(Account account, String contractorName)
    {
        if(mContractor == null && contractorName != null && !contractorName.isEmpty())
        {
            mContractor = new Contractor(contractorName, account.getBudget().getBudgetType(), account.getDefaultProject(), account.getDefaultIncomeBudgetItem(), account.getDefaultOutcomeBudgetItem());
            mContractor.save(mDatabaseHelper);
        }
    }

    /**
     * Correction always yields a contractor with ID 1. Commission uses the account's financial
     * institution unless it is missing or its ID is 1 or less. An ID of 1 or less counts as "not
     * set" throughout this class.
     */
    public Contractor getContractor(Account account, TransactionTypes type, int amount)
    {
        Contractor result = null;

        if(type == TransactionTypes.Correction)
        {
            result = new Contractor();
            result.setID(1);
        }
        else
        {
            if(type == TransactionTypes.Commission)
                result = account.getFinancialInstitution();

            if(result == null || result.getID() <= 1)
                result = getContractor(account, amount);
        }
        return result;
    }

    /**
     * A positive amount picks the default income contractor. Zero or a negative amount picks the
     * default outcome contractor.
     */
    public Contractor getContractor(Account account, int amount)
    {
        Contractor result = mContractor;

        if(result == null)
        {
            if(amount > 0)
                result = account.getDefaultIncomeContractor();
            else
                result = account.getDefaultOutcomeContractor();
        }
        return result;
    }

    public void createProject(Account account, String projectName)
    {
        if(mProject == null && projectName != null && !projectName.isEmpty())
        {
            mProject = new Project(projectName, null, account.getBudget().getBudgetType());
            mProject.save(mDatabaseHelper);
        }
    }

    /**
     * The contractor's default project is used only for a contractor with ID above 1, with the
     * account default as the fallback.
     */
    public Project getProject(Account account, Contractor contractor)
    {
        Project result = mProject;

        if(result == null)
        {
            if(contractor != null && contractor.getID() > 1)
            {
                result = contractor.getDefaultProject();
                if(result == null || result.getID() <= 1)
                    result = account.getDefaultProject();
            }
            else
                result = account.getDefaultProject();
        }
        return result;
    }

    public void createUnit(Account account, String unitName)
    {
        if(mUnit == null && unitName != null && !unitName.isEmpty())
        {
            mUnit = new Unit(unitName, null, account.getBudget().getBudgetType());
            mUnit.save(mDatabaseHelper);
        }
    }

    /**
     * Fallback order is the contractor's default unit, then the account's default unit. Income or
     * outcome follows the sign of the amount, with zero treated as outcome.
     */
    public Unit getUnit(Account account, Contractor contractor, int amount)
    {
        Unit result = mUnit;

        if(result == null)
        {
            if(contractor != null && contractor.getID() > 1)
            {
                if(amount > 0)
                    result = contractor.getDefaultIncomeUnit();
                else
                    result = contractor.getDefaultOutcomeUnit();

                if(result == null || result.getID() <= 1)
                {
                    if (amount > 0)
                        result = account.getDefaultIncomeUnit();
                    else
                        result = account.getDefaultOutcomeUnit();
                }
            }
            else
            {
                if (amount > 0)
                    result = account.getDefaultIncomeUnit();
                else
                    result = account.getDefaultOutcomeUnit();
            }
        }
        return result;
    }

    public void createBudgetItem(Account account, String budgetItemCode)
    {
        if(mBudgetItem == null && budgetItemCode != null && !budgetItemCode.isEmpty())
        {
            mBudgetItem = new BudgetItem(budgetItemCode, null, account.getBudget().getBudgetType());
            mBudgetItem.save(mDatabaseHelper);
        }
    }

    /**
     * Correction uses only the account's correction item, even if that is unset. Commission falls
     * back to the regular lookup when its item has an ID of 1 or less.
     */
    public BudgetItem getBudgetItem(Account account, TransactionTypes type, Contractor contractor, int amount)
    {
        BudgetItem result = null;

        if(type == TransactionTypes.Correction)
            result = account.getCorrectionBudgetItem();
        else
        {
            if(type == TransactionTypes.Commission)
                result = account.getCommissionBudgetItem();

            if(result == null || result.getID() <= 1)
               result = getBudgetItem(account, type == TransactionTypes.Transfer, contractor, amount);
        }
        return result;
    }

    public BudgetItem getBudgetItem(Account account, boolean isTransfer, Contractor contractor, int amount)
    {
        BudgetItem result = mBudgetItem;

        if(result == null)
        {
            // A known contractor overrides the transfer flag: its income or outcome item is used
            // even for transfers.
            if(contractor != null && contractor.getID() > 1) {
                if(amount > 0)
                {
                    result = contractor.getDefaultIncomeBudgetItem();
                    if(result == null || result.getID() <= 1)
                        result = account.getDefaultIncomeBudgetItem();
                }
                else
                {
                    result = contractor.getDefaultOutcomeBudgetItem();
                    if(result == null || result.getID() <= 1)
                        result = account.getDefaultOutcomeBudgetItem();
                }
            }
            else
            {
                if(isTransfer)
                    result = account.getDefaultTransferBudgetItem();
                else
                {
                    if (amount > 0)
                        result = account.getDefaultIncomeBudgetItem();
                    else
                        result = account.getDefaultOutcomeBudgetItem();
                }
            }
        }
        return result;
    }

    /**
     * Must be called before each new message, otherwise objects found for the previous message
     * carry over.
     */
    public void prepareParser()
    {
        mContractor = null;
        mBudgetItem = null;
        mProject = null;
        mUnit = null;
    }

    public void setContractor(Contractor contractor) {
        mContractor = contractor;
    }

    public void setBudgetItem(BudgetItem budgetItem) {
        mBudgetItem = budgetItem;
    }

    public void setProject(Project project) {
        mProject = project;
    }

    public void setUnit(Unit unit) {
        mUnit = unit;
    }


}
