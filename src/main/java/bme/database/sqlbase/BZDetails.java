/*
 * A list of detail rows that can all be pointed at one master object, and can be padded with new
 * empty details that are linked to a given parent.
 */
package bme.database.sqlbase;

public class BZDetails extends BZExchangeables
{
	public BZDetails() 
	{
		super();
	}

	public void setMasterObject(BZObject masterObject)
	{
		for(int i=0; i<getCount(); i++)
		{
			BZDetail det = ((BZDetail)getObject(i));
			det.setMasterObject(masterObject);
		}
	}


	/**
	 * Adds c new details, each linked to pParent; a c of zero or less adds none.
	 */
	public void addEmptyObjects(int c, BZObject pParent)
    {
		BZDetail det;
		
		for (int i = 0; i < c ; i++)
		{
	        det = (BZDetail)createObject();
			det.setMasterObject(pParent);
			
			if (det != null) mObjects.add(det);
		}
    }
	


}
