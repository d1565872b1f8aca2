/*
 * Reads a CSV stream line by line into a CSVTransactions holder and reports progress through an
 * optional handler. The first line has a leading byte-order mark removed and is used to pick the
 * column separator: the most frequent character from a fixed candidate set. Every line, including
 * that first one, is then added to the result unparsed. The money and date parsers the result will
 * use are created here, with a database helper opened from the given context.
 */
package bme.formats.csv;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.adapters.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CSVReader
{
	private ProgressDialogHandler mProgressHandler;
	/**
	 * Candidate separators in order; the first one is returned when a line contains none of them.
	 */
	private static String AVAILABLE_SEPARATORS = ";,|/\\";
	
	/**
	 * Returns null when the file cannot be opened or read; the file length feeds the progress
	 * percentage.
	 */
	public CSVTransactions read(final Context context, final File csvFile, final boolean useEventsLog)
	{
		try
		{
			return fromCSV(context, new FileInputStream(csvFile), useEventsLog, csvFile.length());
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Adds one to the map for each occurrence of a candidate separator in the text and ignores all
	 * other characters. Example: "a;b;c" adds 2 for the semicolon.
	 */
	private void countCharacters(final String string, HashMap<String, Integer> characters)
	{
		for(int i = 0; i < string.length(); i++)
		{
			final String character = string.substring(i, i + 1);
			if(AVAILABLE_SEPARATORS.contains(character))
			{
				final Integer currentCount = characters.get(character);
				if(currentCount == null)
				{
					characters.put(character, 1);
				}
				else
				{
					characters.put(character, currentCount + 1);
				}
			}
		}
	}
	
	private String detectSeparator(final String firstString) throws IOException
	{
		String separator = AVAILABLE_SEPARATORS.substring(0, 1);
		int maxCount = 0;
		final HashMap<String, Integer> characterCount = new HashMap<String, Integer>();
		countCharacters(firstString, characterCount);
		for(Map.Entry<String, Integer> currentNode:characterCount.entrySet())
		{
			// Only a strictly greater count wins, so on a tie the result depends on HashMap
			// iteration order. Example: "a;b;c,d" counts two semicolons and one comma and picks
			// the semicolon.
			if(currentNode.getValue() > maxCount)
			{
				maxCount = currentNode.getValue();
				separator = currentNode.getKey();
			}
		}
		return separator;
	}
	
	private String removeBOM(final String firstString)
	{
		String result = null;
		
		// UTF-8 BOM mark (EF BB BF)
		// UTF-16 BOM mark (FE FF)
		if(firstString.length() > 1)
		{
			// Only lines longer than one character are checked, so a line holding nothing but the
			// mark is returned as it is.
			final String bomChars = firstString.substring(0, 1);
			if(bomChars.equals("\uFEFF"))
			{
				result = firstString.substring(1);
			}
		}
		return result != null ? result : firstString;
	}
	
	public CSVTransactions fromCSV(final Context context, final InputStream inputStream, final boolean useEventsLog, final long fileLength) throws IOException
	{
		final CSVTransactions result = new CSVTransactions();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try
		{
		String line;
		String separator = null;
		long amountAll = 0l;
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		final SimpleMoneyParser parser = new SimpleMoneyParser(databaseHelper, useEventsLog, false, false);
		final SimpleDateParser dateParser = new SimpleDateParser();
		result.setMoneyParser(parser);
		result.setDateParser(dateParser);
		
		if(mProgressHandler != null)
		{
			mProgressHandler.obtainMessage(1, Integer.valueOf(100)).sendToTarget();
		}

		line = reader.readLine();
		
		while(line != null)
		{
			if(mProgressHandler != null)
			{
				// Adds two characters per line for the terminator that readLine strips, so the
				// percentage is an estimate. Example: in a 1000-byte file, a first line of 48
				// characters reports 5.
				amountAll += line.length() + 2;
				final int percent = (int)((amountAll * 100l) / fileLength); 
				mProgressHandler.obtainMessage(2, Integer.valueOf(percent)).sendToTarget();
			}
			// Runs on the first line only. Later lines keep any mark and do not change the
			// separator.
			if(separator == null)
			{
				line = removeBOM(line);
				separator = detectSeparator(line);
				result.setColumnsSeparator(separator);
			}
			result.add(line);
			line = reader.readLine();
		}
		}
		finally
		{
			// Closing the reader also closes the input stream, even when reading throws.
			reader.close();
		}
		return result;
	}

	/**
	 * Without a handler, no progress messages are sent.
	 */
	public void setHandler(final ProgressDialogHandler handler)
	{
		mProgressHandler = handler;
	}
}
