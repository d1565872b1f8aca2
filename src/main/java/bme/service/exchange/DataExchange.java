/*
 * Exchanges encrypted change packages between this device's local node and each configured remote
 * node through files on an HTTP server. readWrite starts a background thread that, under a
 * process-wide lock, first downloads and applies incoming packages, then builds and uploads
 * outgoing ones for every eligible remote node. Each package file has a companion info file
 * holding a 4-byte package number, which is compared with numbers from the database to decide
 * whether a download or an upload is needed. Failures are caught per node and logged as events,
 * and a failed read is recorded by writing -1 into that package's info file.
 */
package bme.service.exchange;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlexchange.Envelope;
import bme.database.sqlexchange.Node;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlobjects.Event;
import bme.utils.android.BZNotifications;
import bme.utils.io.BZByteArrayOutputStream;
import bme.utils.io.BZFiles;
import bme.utils.io.BZHTTP;
import bme.utils.io.BZNetwork;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class DataExchange 
{
	/**
	 * Suffix appended to a package file name to get its info file name, which holds only the
	 * package number.
	 */
	static String INFO_EXTENSION = ".b2b";
	
	Context mContext;
	/**
	 * Static, so exchanges started from any DataExchange instance in the process run one at a time
	 * rather than interleaving reads and writes.
	 */
	private static final Object mLock=new Object();

	public DataExchange(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Returns at once; the exchange runs on a new thread, so callers cannot tell from the return
	 * when or whether it finished.
	 */
	public void readWrite(final boolean showNotifications, final NetworkInfo knownNetworkInfo)
	{
		Thread exchangeThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					// Holds the shared lock for the whole read-then-write pass, so a second call
					// waits until the first pass has finished.
					synchronized(mLock)
					{
						Event.write(mContext, R.string.events_exchange_started, Event.EVENT_EXCHANGE);
							
						if(showNotifications)
						{
							BZNotifications.show(mContext, BZNotifications.NOTIFY_EXHANGING, mContext.getText(R.string.notifications_content_exchange), android.R.drawable.ic_popup_sync);							
						}
						
						NetworkInfo networkInfo = knownNetworkInfo;
						// Falls back to querying the current network when the caller supplied
						// none.
						if(!(networkInfo != null))
							networkInfo = BZNetwork.getNetworkInfo(mContext);
							
						if(networkInfo != null)
						{
							if(networkInfo.isConnected())
							{
								Event.write(mContext, R.string.events_exchange_start_reading_messages, Event.EVENT_EXCHANGE);
								
								// Reads come before writes, so packages applied here can already
								// be reflected in the packages built by writeNodes.
								readNodes(networkInfo);
								
								Event.write(mContext, R.string.events_exchange_start_writing_messages, Event.EVENT_EXCHANGE);
								writeNodes(networkInfo);
							}
							else
							{
								Event.write(mContext, R.string.events_network_no_connection, Event.EVENT_EXCHANGE);
							}
						}
						else
						{
							Event.write(mContext, R.string.events_network_no_connection, "suddenly networkInfo is null", Event.EVENT_EXCHANGE);
						}
							
						Event.write(mContext, R.string.events_exchange_finished, Event.EVENT_EXCHANGE);
					}
				}
				catch(Exception e)
				{
					Event.write(mContext, e.getMessage(), Event.EVENT_EXCHANGE);
					e.printStackTrace();
				}
				finally
				{
					// Runs on success and on failure, so the notification shown at the start is
					// always removed.
					if(showNotifications)
						BZNotifications.hide(mContext, BZNotifications.NOTIFY_EXHANGING);
				}
			}
		});
			
		exchangeThread.start();
	}
	
	private void readNodes(final NetworkInfo networkInfo)
	{
		// Falls back to "Unknown" if the package lookup fails.
		String versionName="Unknown";
		try 
		{
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName;
		} 
		catch (PackageManager.NameNotFoundException e1) 
		{
			e1.printStackTrace();
		}

			
		DatabaseHelper dbh = new DatabaseHelper(mContext);
			
		Node localNode = new Node();
		localNode.findByCondition(dbh, "Nodes_IsLocal = 1");
			
		Nodes nodes = new Nodes();
		// Selects every non-local node with a non-empty code that has at least one of the send or
		// receive flags set.
		nodes.getObjects(dbh, "Nodes_Code <> '' AND " +
							  "Nodes_IsLocal IS NULL AND " +
							  "(Nodes_SendData  = 1 OR " +
							  "Nodes_ReceiveNewData = 1 OR " +
		                      "Nodes_ReceiveModifiedData = 1 OR " +
		                      "Nodes_ReceiveDeletedData = 1)");
		
		for(int i = 0; i < nodes.getCount(); i++)
		{
			Node remoteNode = (Node)nodes.getObject(i);
			// A node is contacted only if the active network type is one it allows: Wi-Fi with its
			// Wi-Fi flag, or mobile with its other-connection flag; otherwise an event is logged
			// and it is skipped.
			if((BZNetwork.isWiFiNetworkConnected(networkInfo) && remoteNode.getUseWiFiConnection()) ||
			   (BZNetwork.isMobileNetworkConnected(networkInfo) && remoteNode.getUseOtherConnection()) )
			{
				// The remote node is passed first, so the file name built from the first node's
				// code, then the second's, matches the name the remote side builds in writeNodes
				// with itself as local.
				readNodesPackageOrCatchExeptions(dbh, remoteNode, localNode, versionName);
			}
			else
			{
				Event.write(mContext, R.string.events_exchange_network_connection_type_is_not_allowed_for_node, remoteNode.getName(), Event.EVENT_EXCHANGE);
			}
		}
	}
	
	/**
	 * Any read that throws or returns false is followed by writing -1 into the package's info
	 * file; an IOException while writing that marker is only logged.
	 */
	private void readNodesPackageOrCatchExeptions(DatabaseHelper dbh, Node localNode, Node remoteNode, String versionName)
	{
		boolean isSuccess = false;
		try 
		{
			localNode.synchronizeID(dbh);
			remoteNode.synchronizeID(dbh);
			
			isSuccess = this.readNodesPackageFromHTTP(dbh, localNode, remoteNode, versionName);
		}
		catch (InvalidKeyException e)
		{
			Event.write(dbh, R.string.events_cipher_invalid_key, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (InvalidKeySpecException e) 
		{
			Event.write(dbh, R.string.events_cipher_invalid_key, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e) 
		{
			Event.write(dbh, R.string.events_cipher_invalid_key, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (InvalidAlgorithmParameterException e) 
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			Event.write(dbh, R.string.events_http_io, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		
		if(isSuccess == false)
		{
			try
			{
				this.saveReadFailInfo2HTTP(localNode, remoteNode);
			}
			catch(IOException ioe)
			{
				Event.write(dbh, R.string.events_http_io, Event.EVENT_EXCHANGE);
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when nothing new is on the server or the package was applied, and false only
	 * when decryption produced no parsable package.
	 */
	private boolean readNodesPackageFromHTTP(DatabaseHelper dbh, Node localNode, Node remoteNode, String versionName) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException
	{
		boolean isSuccess = true;
		String fileName = this.getPackageName(localNode, remoteNode);
		int packageNumberFromHTTP = this.getNodesPackageNumberFromHTTP(fileName);
		int appliedNodesPackageNumber = this.getPackageAppliedNumber(dbh, localNode, remoteNode); 
		
		// Example: server number 5 and applied number 4 lead to a download; server 4 and applied 4
		// only log that the message is old.
		if(packageNumberFromHTTP > appliedNodesPackageNumber)
		{
			BZByteArrayOutputStream envelopeContent = BZHTTP.load(WEB_ADDRESS, fileName);
			ByteArrayInputStream envelopeContentIS =  new ByteArrayInputStream(envelopeContent.toByteArray());
			
			BZByteArrayOutputStream resultContentOS = new BZByteArrayOutputStream();
			// Decrypts with the password of the node passed first before parsing the XML.
			BZFiles.copyStream(envelopeContentIS, resultContentOS, localNode.getPassword(), Cipher.DECRYPT_MODE);
			
			Package readPackage = Package.fromXML(new ByteArrayInputStream(resultContentOS.toByteArray()));
			if(readPackage == null)
			{
				isSuccess = false;
				Event.write(mContext, R.string.events_exchange_fail_to_read_incoming_message, localNode.getName(), Event.EVENT_EXCHANGE);
			}
			else
			{
				readPackage.applyChanges(dbh);
				Event.write(mContext, R.string.events_exchange_read_success, localNode.getName(), Event.EVENT_EXCHANGE);
			}
		}
		else
		{
			Event.write(mContext, R.string.events_exchange_message_is_old, localNode.getName(), Event.EVENT_EXCHANGE);
		}
		return isSuccess;
	}
	
	/**
	 * Returns the last applied envelope number, or 0 if the database check rejects it, which makes
	 * any positive server number count as new.
	 */
	private int getPackageAppliedNumber(DatabaseHelper dbh, Node localNode, Node remoteNode)
	{
		int appliedEnvelopeNumber = 0;
		
		Envelope appliedEnvelope = new Envelope(false);
		appliedEnvelopeNumber = appliedEnvelope.getAppliedEnvelopeNumber(dbh, localNode, remoteNode);
		
		if(!appliedEnvelope.checkIsAppliedEnvelopeNumberCorrect(dbh, localNode, remoteNode, appliedEnvelopeNumber))
			appliedEnvelopeNumber = 0;
		
		return appliedEnvelopeNumber;		
	}

	private void writeNodes(NetworkInfo networkInfo)
	{
		String versionName="Unknown";
		try 
		{
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName;
		} 
		catch (PackageManager.NameNotFoundException e1) 
		{
			e1.printStackTrace();
		}

			
		DatabaseHelper dbh = new DatabaseHelper(mContext);
			
		Node localNode = new Node();
		localNode.findByCondition(dbh, "Nodes_IsLocal = 1");
			
		Nodes nodes = new Nodes();
		// Same node filter as readNodes.
		nodes.getObjects(dbh, "Nodes_Code <> ''" +
							  " AND Nodes_IsLocal IS NULL" +
							  " AND (Nodes_SendData  = 1" +
							  " OR Nodes_ReceiveNewData = 1" +
							  " OR Nodes_ReceiveModifiedData = 1" +
							  " OR Nodes_ReceiveDeletedData = 1" +
							  ")");
			 
		for(int i = 0; i < nodes.getCount(); i++)
		{
			Node remoteNode = (Node)nodes.getObject(i);
			if((BZNetwork.isWiFiNetworkConnected(networkInfo) && remoteNode.getUseWiFiConnection()) ||
			   (BZNetwork.isMobileNetworkConnected(networkInfo) && remoteNode.getUseOtherConnection()) )
			{
				int nodesPackageNumberFromHTTP = getNodesPackageNumberFromHTTP(localNode, remoteNode); 
				int newPackageNumber = getNewPackageNumber(dbh, localNode, remoteNode);
				// Uploads only if the locally computed next number is higher than the one on the
				// server; a server value of -1 or 0 (missing or unreadable info) is below any
				// positive new number.
				if(newPackageNumber > nodesPackageNumberFromHTTP)
				{
					Package nodesPackage = new Package(dbh, localNode, remoteNode, versionName);
					nodesPackage.preparePackage();
					
					// Below SDK 11 the package is always serialized to a temporary file; from 11
					// on memory is tried first.
					if(Build.VERSION.SDK_INT < 11)
					{
						File packageFile = nodesPackage.toTempFileXML();
						if(packageFile.exists())
						{
							saveNodePackageOrCatchExceptions(dbh, packageFile, localNode, remoteNode, nodesPackage.getNumber());
							// The plain temporary file is removed once the upload attempt is done,
							// whether or not it succeeded.
							packageFile.delete();
						}
						else
							Event.write(dbh, R.string.events_out_of_space, Event.EVENT_EXCHANGE);  
					}
					else
					{
						try
						{
							BZByteArrayOutputStream envelopeByteStream = nodesPackage.toMemoryXML();
							
							// A null stream means nothing is uploaded and no event is logged for
							// this node.
							if(envelopeByteStream != null)
							{
								saveNodePackageOrCatchExceptions(dbh, envelopeByteStream, localNode, remoteNode, nodesPackage.getNumber());
							}
						}
						catch(Exception e)
						{
							// In-memory serialization failed, fall back to a temporary file
							File packageFile = nodesPackage.toTempFileXML();
							if(packageFile.exists())
							{
								saveNodePackageOrCatchExceptions(dbh, packageFile, localNode, remoteNode, nodesPackage.getNumber());
								packageFile.delete();
							}
							else
								Event.write(dbh, R.string.events_out_of_space, Event.EVENT_EXCHANGE);  
						}
					}
				}
				else
				{
					Event.write(mContext, R.string.events_exchange_previos_message_is_still_actual, remoteNode.getName(), Event.EVENT_EXCHANGE);					
				}
			}
			else
			{
				Event.write(mContext, R.string.events_exchange_network_connection_type_is_not_allowed_for_node, remoteNode.getName(), Event.EVENT_EXCHANGE);
			}
		}
	}	
	
	/**
	 * Asks Envelope for the next envelope number for this node pair.
	 */
	private int getNewPackageNumber(DatabaseHelper dbh, Node localNode, Node remoteNode)
	{
		int envelopeNumber = 0;
		
		Envelope appliedEnvelope = new Envelope(false);
		envelopeNumber = appliedEnvelope.getNewNumber(dbh, localNode, remoteNode);
		
		return envelopeNumber;
	}

	/**
	 * Wraps the string overload and turns a failed download into 0, so writeNodes treats the
	 * server as holding no package.
	 */
	private int getNodesPackageNumberFromHTTP(Node localNode, Node remoteNode)
	{
		int nodesPackageNumberFromHTTP;
		
		String packageName = getPackageName(localNode, remoteNode);
		try 
		{
			nodesPackageNumberFromHTTP = getNodesPackageNumberFromHTTP(packageName);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			nodesPackageNumberFromHTTP = 0;
		}		
		
		return nodesPackageNumberFromHTTP;
	}
	
	/**
	 * Returns 0 when the server gives null or an empty body, or when the body has fewer than 4
	 * bytes and readInt fails; an IOException from the download itself propagates.
	 */
	private int getNodesPackageNumberFromHTTP(String packageName) throws IOException
	{
		int nodesPackageNumberFromHTTP = 0;
		String infoFileName = packageName.concat(INFO_EXTENSION);
		
		BZByteArrayOutputStream infoFile = BZHTTP.load(WEB_ADDRESS, infoFileName);
		if(infoFile != null)
		{
			if(infoFile.size() > 0)
			{
				ByteArrayInputStream infoFileIS = new ByteArrayInputStream(infoFile.toByteArray());
				DataInputStream fileInfoReader = new DataInputStream(infoFileIS);
				try
				{
					nodesPackageNumberFromHTTP = fileInfoReader.readInt();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
				
				fileInfoReader.close();
				infoFileIS.close();
			}
		}
		
		return nodesPackageNumberFromHTTP;
	}
	
	/**
	 * Writes the number as a 4-byte big-endian int; for example 5 becomes the bytes 00 00 00 05
	 * uploaded as "<name>.b2b".
	 */
	protected void savePackageInfo2HTTP(String fileName, int packageNumber) throws IOException
	{
		BZByteArrayOutputStream infoFileOS = new BZByteArrayOutputStream();
		DataOutputStream fileInfoWriter = new DataOutputStream(infoFileOS);
		fileInfoWriter.writeInt(packageNumber);
		
		fileInfoWriter.flush();
		// Closing the data stream flushes all four bytes into the buffer before it is read back
		// with toByteArray.
		fileInfoWriter.close();
		
		infoFileOS.close();
		
		String infoFileName = fileName.concat(INFO_EXTENSION);
		BZHTTP.saveAsFile(WEB_ADDRESS, infoFileName, infoFileOS.toByteArray());
	}
	
	/**
	 * Encrypts with the remote node's password and uploads the package; the info file is written
	 * only after that upload returns, so a failed upload leaves the server's number unchanged.
	 */
	protected void saveNodePackage2HTTP(BZByteArrayOutputStream packageContentOS, Node localNode, Node remoteNode, int packageNumber) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException
	{
		String fileName = getPackageName(localNode, remoteNode);
			
		ByteArrayInputStream packageContentIS =  new ByteArrayInputStream(packageContentOS.toByteArray());
		BZByteArrayOutputStream encryptedContentOS = new BZByteArrayOutputStream();
		
		BZFiles.copyStream(packageContentIS, encryptedContentOS, remoteNode.getPassword(), Cipher.ENCRYPT_MODE);
		
		BZHTTP.saveAsFile(WEB_ADDRESS, fileName, encryptedContentOS.toByteArray());
		
		BZByteArrayOutputStream infoFileOS = new BZByteArrayOutputStream();
		DataOutputStream fileInfoWriter = new DataOutputStream(infoFileOS);
		fileInfoWriter.writeInt(packageNumber);
		
		fileInfoWriter.flush();
		fileInfoWriter.close();
		
		infoFileOS.close();
		
		String infoFileName = fileName.concat(INFO_EXTENSION);
		BZHTTP.saveAsFile(WEB_ADDRESS, infoFileName, infoFileOS.toByteArray());
	}
	
	/**
	 * Same steps as the in-memory overload, but encrypts into a temporary file in the cache
	 * directory, which the finally block deletes even if the upload throws.
	 */
	protected void saveNodePackage2HTTP(File packageFile, Node localNode, Node remoteNode, int packageNumber) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException
	{
		String fileName = getPackageName(localNode, remoteNode);
		
		File encryptedFile = File.createTempFile("xch", "xcr", mContext.getCacheDir());
		try
		{
			BZFiles.copyFile(packageFile, encryptedFile, remoteNode.getPassword(), Cipher.ENCRYPT_MODE);
			
			BZHTTP.saveAsFile(WEB_ADDRESS, fileName, encryptedFile);
		}
		finally
		{
			encryptedFile.delete();
		}
		
		savePackageInfo2HTTP(fileName, packageNumber);
	}
	
	protected void saveReadFailInfo2HTTP(Node localNode, Node remoteNode) throws IOException
	{
		String fileName = getPackageName(localNode, remoteNode);
		
		// -1 marks a package that could not be read
		savePackageInfo2HTTP(fileName, -1);
	}
	
	/**
	 * Joins the two node codes with an underscore; codes "7" and "12" give "7_12", whose info file
	 * is "7_12.b2b".
	 */
	private String getPackageName(Node localNode, Node remoteNode)
	{
		String fileName = "";
		
		fileName = fileName.concat(localNode.getCode());
		fileName = fileName.concat("_");
		fileName = fileName.concat(remoteNode.getCode());
		
		return fileName;
	}
	
	/**
	 * Returns true only when encryption and both uploads completed; every listed exception is
	 * logged as a cipher or HTTP event instead of propagating.
	 */
	private boolean saveNodePackageOrCatchExceptions(DatabaseHelper dbh, BZByteArrayOutputStream packageOS, Node localNode, Node remoteNode, int packageNumber)
	{
		boolean isSuccess = false;
		
		try 
		{
			this.saveNodePackage2HTTP(packageOS, localNode, remoteNode, packageNumber);

			
			isSuccess = true;
			
			Event.write(mContext, R.string.events_exchange_write_success, remoteNode.getName(), Event.EVENT_EXCHANGE);
		}
		catch (InvalidKeyException e)
		{
			Event.write(dbh, R.string.events_cipher_invalid_key, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (InvalidKeySpecException e) 
		{
			Event.write(dbh, R.string.events_cipher_invalid_key, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (InvalidAlgorithmParameterException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			Event.write(dbh, R.string.events_http_io, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		
		return isSuccess;
	}
	
	/**
	 * File-based counterpart of the method above, with the same logging and return rules.
	 */
	private boolean saveNodePackageOrCatchExceptions(DatabaseHelper dbh, File packageFile, Node localNode, Node remoteNode, int packageNumber)
	{
		boolean isSuccess = false;
		
		try 
		{
			this.saveNodePackage2HTTP(packageFile, localNode, remoteNode, packageNumber);

			
			isSuccess = true;
			
			Event.write(mContext, R.string.events_exchange_write_success, remoteNode.getName(), Event.EVENT_EXCHANGE);
		}
		catch (InvalidKeyException e)
		{
			Event.write(dbh, R.string.events_cipher_invalid_key, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (InvalidKeySpecException e) 
		{
			Event.write(dbh, R.string.events_cipher_invalid_key, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		} 
		catch (InvalidAlgorithmParameterException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			Event.write(dbh, R.string.events_cipher_no_such_algorithm, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			Event.write(dbh, R.string.events_http_io, Event.EVENT_EXCHANGE);
			e.printStackTrace();
		}
		
		return isSuccess;
	}
	
    /**
     * Base location under which every package and info file is loaded and saved.
     */
    public static String WEB_ADDRESS =
        "http://sync-server.example/exchange";
}
