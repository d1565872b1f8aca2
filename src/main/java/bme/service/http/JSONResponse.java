/*
 * Builds JSON for an HTTP request path. The first directory of the path names a dataset class, and
 * the file name names the action. The class is looked up by reflection in a fixed package and made
 * with its no-argument constructor. "dataset" runs a database select filtered by the request
 * parameters, and "fieldsmap" returns the dataset's field map. A missing class, a failed
 * instantiation or any other file name gives an empty string.
 */
package bme.service.http;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.utils.io.BZFileNames;
import bme.web.datasets.JSONDataset;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;

public class JSONResponse extends BZResponse 
{
	private static final String PACKAGE_NAME = "bme.web.models";
	private static final String JSON_DATASET = "dataset";
	private static final String JSON_FILEDSMAP = "fieldsmap";
	//------------
	public JSONResponse(Context context) 
	{
		super(context);
	}
	//------------
	@Override
	protected boolean isBinaryResponse() 
	{
		return false;
	}
	//------------
	@SuppressWarnings("rawtypes")	
	@Override
	protected String getResourceString(String target, Request baseRequest, HttpServletRequest request) 
	{
		// The first directory of the target becomes a simple class name inside PACKAGE_NAME, and
		// the file name picks the action below.
		String className = PACKAGE_NAME.concat(".").concat(BZFileNames.getFirstDir(target));
		String json = BZFileNames.getFileName(target);
		
		Class dataSetClass = null;
		try 
		{
			dataSetClass = Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		JSONDataset dataSets = null;
		if (dataSetClass != null)
		{
			try 
			{
				// Needs an accessible no-argument constructor. If it fails, dataSets stays null
				// and the response is empty.
				dataSets = (JSONDataset)dataSetClass.newInstance();
			} 
			catch (InstantiationException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) 
			{
				e.printStackTrace();
			}
		}
		
		String result = "";
		if (dataSets != null)
		{
			if (json.equals(JSON_DATASET))
			{
				// Filters are built from the request's parameter map, so each call can narrow the
				// select differently.
				BZFilters filters = dataSets.createFilters(baseRequest.getParameterMap());
		
				DatabaseHelper dbHelper = new DatabaseHelper(getContext());
				result = dataSets.Select(dbHelper, json, filters.getConditions(getContext(), true));
				// A new helper is opened for each dataset request and closed right after the
				// select.
				dbHelper.close();
			}
			else if (json.equals(JSON_FILEDSMAP))
			{
				result = dataSets.getFieldsMap(getContext()); 
			}
		}
		
		return result;
	}
	//------------
}
