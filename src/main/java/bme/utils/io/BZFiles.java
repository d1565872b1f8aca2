/*
 * Copies backup data between files or streams, either as a plain byte copy or, when a password is
 * given, encrypted with an AES key derived from that password. It also locates and lists files on
 * external storage, and reads and writes text files. The public copyFile and copyStream overloads
 * all go through the private copyFile dispatcher. Action 1 (backup) chooses between a plain copy
 * and getCryptKey plus EncryptFile according to the password. Action 2 (restore) peeks at the
 * first byte of the input and chooses between DecryptFile and a plain copy. A Context is optional
 * and is used only to write Event log entries during restore.
 */
package bme.utils.io;

import android.content.Context;
import android.os.Environment;

import biz.velrilix.budgetlib.R;

import bme.database.sqlobjects.Event;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class BZFiles {
	/**
	 * Salt for the password-based key derivation in getCryptKey; changing it changes every derived
	 * key, so backups encrypted earlier could no longer be decrypted.
	 */
	private static byte[] KEY_SALT = {0,0,0,0,0,0,0,0,0,0,0};
	/**
	 * Iteration count for the key derivation; like the salt, it must stay the same for existing
	 * encrypted backups to decrypt.
	 */
	private static int KEY_ITERATIONS = 1000;
	/**
	 * Password-based key factory; the encoded bytes of the key it generates are used directly as
	 * the AES key.
	 */
	private static String KEY_FACTORY_ALGORITHM = "PBEWITHSHAANDTWOFISH-CBC";
	/**
	 * Requested key length in bits, so 256 asks for a 32-byte key.
	 */
	private static int KEY_LENGTH_AES = 256;
	private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static String KEY_SPEC_ALGORITHM = "AES";
	/**
	 * Marker written as the first byte of every encrypted backup; restore compares the input's
	 * first byte against it to choose decryption or a plain copy.
	 */
	private static int FILE_ENCRYPTED_HEADER = 39;
	/**
	 * This byte and the next two are written into the encrypted header and skipped unread on
	 * restore.
	 */
	private static int STUB_VERSION = 1;// заглушка
	private static int FILE_VERSION = 1;
	private static int ENCRYPTION_VERSION = 1;// AES
	/**
	 * Returns true only for the MEDIA_MOUNTED state, so storage mounted read-only counts as
	 * absent.
	 */
	public static boolean IsSDCardPresent() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Copies the whole input file through its channel. The finally block closes both channels and
	 * both streams, so the caller's streams cannot be used afterwards.
	 */
	public static void copyFile(FileInputStream firstFileIputStream, FileOutputStream secondFileOutputStream) throws IOException {
		FileChannel inputChannel = firstFileIputStream.getChannel();
		FileChannel outChannel = secondFileOutputStream.getChannel();
		try {
			inputChannel.transferTo(0, inputChannel.size(), outChannel);
		}
		finally {
			if (inputChannel != null) inputChannel.close();
			if (outChannel != null) outChannel.close();
			if (firstFileIputStream != null) firstFileIputStream.close();
			if (secondFileOutputStream != null) secondFileOutputStream.close();
		}
	}

	/**
	 * Reads one byte and then resets, so the marker stays in the stream for readEncriptionHeader.
	 * The stream must support mark/reset. An empty stream yields -1, which never matches, so it is
	 * treated as plain.
	 */
	private static boolean IsBackupEncrypted(InputStream backupFileInputStream) throws IOException {
		backupFileInputStream.mark(5);
		int encryptedHeader = backupFileInputStream.read();
		backupFileInputStream.reset();
		return encryptedHeader == FILE_ENCRYPTED_HEADER;
	}

	/**
	 * Any action other than 1 or 2 does nothing. On restore the password is used only if the
	 * header marks the data as encrypted, so a plain backup restores with any password.
	 */
	private static void copyFile(InputStream firstFileIputStream, OutputStream secondFileOutputStream, String password, int action, Context context) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		// action 1 - backup, action 2 - restore
		if (action == 1) {
			// An empty password on backup writes an unencrypted copy with no header.
			if (password.isEmpty()) {
				copyFile(firstFileIputStream, secondFileOutputStream);
			}
			else {
				byte[] secretKey = getCryptKey(password.toCharArray(), KEY_LENGTH_AES);
				EncryptFile(firstFileIputStream, secondFileOutputStream, secretKey);
			}
		}
		else if (action == 2) {
			// Wrapping adds the mark/reset support the header peek needs. Every later read must go
			// through bis, since it holds the peeked byte.
			BufferedInputStream bis = new BufferedInputStream(firstFileIputStream);
			
			if (IsBackupEncrypted(bis)) {
				byte[] secretKey = getCryptKey(password.toCharArray(), KEY_LENGTH_AES);
				if (context != null) {
					// Logs only the key length in bytes (32 for the 256-bit request), never the
					// key itself.
					Event.write(context, R.string.events_backup_secret_key_generated, String.valueOf(secretKey.length), Event.EVENT_BACKUP);
				}
				DecryptFile(bis, secondFileOutputStream, secretKey, context);
			}
			else {
				copyFile(bis, secondFileOutputStream);
			}
		}
	}

	public static void copyStream(InputStream inputStream, OutputStream outputStream, String password, int action) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		// Passes no Context, so no Event entries are written on restore.
		copyFile(inputStream, outputStream, password, action, null);
	}

	/**
	 * The nested try blocks close each stream even if the copy throws; the encrypt and decrypt
	 * paths also close them themselves.
	 */
	public static void copyFile(Context context, File firstFile, File secondFile, String password, int action) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		FileInputStream in = new FileInputStream(firstFile);
		try {
			FileOutputStream out = new FileOutputStream(secondFile);
			try {
				copyFile(in, out, password, action, context);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copyFile(File firstFile, File secondFile, String password, int action) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		// The cast to Context selects the Context overload rather than calling this method again.
		copyFile((Context) null, firstFile, secondFile, password, action);
	}

	/**
	 * Copies in 1024-byte chunks and flushes after each one until read returns -1. Neither stream
	 * is closed here.
	 */
	public static void copyFile(InputStream firstFileIputStream, OutputStream secondFileOutputStream) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = firstFileIputStream.read(buffer)) != -1) {
			secondFileOutputStream.write(buffer, 0, read);
			secondFileOutputStream.flush();
		}
	}

	public static byte[] getCryptKey(char[] passPhrase, int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// With a fixed salt and iteration count, the same password always yields the same key
		// bytes, which is what lets restore re-derive the backup's key.
		PBEKeySpec keySpec = new PBEKeySpec(passPhrase, KEY_SALT, KEY_ITERATIONS, keyLength);
		return SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generateSecret(keySpec).getEncoded();
	}

	private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		return Cipher.getInstance(CIPHER_TRANSFORMATION);
	}

	/**
	 * Header layout: marker, three version bytes, a one-byte IV length, then the IV. For AES the
	 * IV is 16 bytes, so the header is 21 bytes. Because its length is stored in one byte, an IV
	 * must be shorter than 256 bytes.
	 */
	private static void writeEncriptionHeader(Cipher cipher, OutputStream outputStream) throws IOException {
		outputStream.write(FILE_ENCRYPTED_HEADER);
		outputStream.write(FILE_VERSION);
		outputStream.write(ENCRYPTION_VERSION);
		outputStream.write(STUB_VERSION);
		byte[] ivParameters = cipher.getIV();
		outputStream.write(ivParameters.length);
		outputStream.write(ivParameters, 0, ivParameters.length);
	}

	public static void EncryptFile(InputStream input, OutputStream output, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, InvalidAlgorithmParameterException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, KEY_SPEC_ALGORITHM);
		
		Cipher cipher = getCipher();
		// The IV is one cipher block long (16 bytes for AES) and filled with random bytes on each
		// backup.
		byte[] ivParameters = new byte[cipher.getBlockSize()];
		new SecureRandom().nextBytes(ivParameters);
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParameters));
		// Runs after init so that cipher.getIV() returns the IV just set; the header is written
		// unencrypted before any ciphertext.
		writeEncriptionHeader(cipher, output);
		
		CipherOutputStream cipherOutputStream = new CipherOutputStream(output, cipher);
		
		copyFile(input, cipherOutputStream);
		
		// Closing the cipher stream writes the final padded block. With PKCS5 padding, for
		// example, 20 plaintext bytes become 32 ciphertext bytes. Without this close the tail of
		// the backup would be lost.
		cipherOutputStream.close();
		input.close();
		output.close();
	}

	private static Cipher readEncriptionHeader(InputStream inputStream, byte[] secretKey, Context context) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		// Consumes the four fixed header bytes, including the marker that IsBackupEncrypted only
		// peeked at; their values are not checked.
		inputStream.read();// FILE_ENCRYPTED_HEADER
		inputStream.read();// FILE_VERSION
		inputStream.read();// ENCRYPTION_VERSION
		inputStream.read();// STUB_VERSION
		
		// Reads the IV back using the same one-byte length prefix that writeEncriptionHeader
		// wrote.
		int ivParametersLen = inputStream.read();
		byte[] ivParameters = new byte[ivParametersLen];
		inputStream.read(ivParameters, 0, ivParametersLen);
		SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, KEY_SPEC_ALGORITHM);
		if (context != null) {
			Event.write(context, R.string.events_backup_secret_key_specification_generated, secretKeySpec.getAlgorithm(), Event.EVENT_BACKUP);
		}
		
		Cipher cipher = getCipher();
		if (context != null) {
			Event.write(context, R.string.events_backup_cipher_new_instance_made, cipher.getAlgorithm(), Event.EVENT_BACKUP);
		}
		
		IvParameterSpec ivParameterSpec = new IvParameterSpec(ivParameters);
		if (context != null) {
			Event.write(context, R.string.events_backup_iv_parameter_spec_new_instance_made, String.valueOf(ivParametersLen), Event.EVENT_BACKUP);
		}
		
		// Initialization does not check the password; a wrong key only shows up while the
		// ciphertext is being read.
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		if (context != null) {
			Event.write(context, R.string.events_backup_cipher_initialized, String.valueOf(ivParametersLen), Event.EVENT_BACKUP);
		}

		return cipher;
	}

	public static void DecryptFile(InputStream inputStream, OutputStream outputStream, byte[] secretKey, Context context) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, InvalidAlgorithmParameterException {
		// Reading the header from this same stream leaves it at the first ciphertext byte, where
		// the CipherInputStream starts.
		Cipher cipher = readEncriptionHeader(inputStream, secretKey, context); 
		CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
		if (context != null) {
			Event.write(context, R.string.events_backup_cipher_stream_initialized, Event.EVENT_BACKUP);
		}

		copyFile(cipherInputStream, outputStream);
		
		// Closes the cipher stream and both underlying streams.
		cipherInputStream.close();
		outputStream.close();
		inputStream.close();
	}

	public static File getDir(Context context, String fileDirectoryPath) {
		// Returns null when storage is not mounted; context is not used.
		if (BZFiles.IsSDCardPresent()) return new File(Environment.getExternalStorageDirectory(), fileDirectoryPath);
		return null;
	}	

	/**
	 * Returns the file inside the export directory on external storage and creates that directory
	 * if needed. If mkdirs fails, the failure is logged but the File is still returned. When
	 * storage is not mounted, null is returned and the media state is logged.
	 */
	public static File getExportFile(Context context, String fileName) {
		File file = null;
		if (BZFiles.IsSDCardPresent()) {
			File dirpath = new File(Environment.getExternalStorageDirectory(), BZRoutes.getExportDirectoryFullPath());
			file = new File(dirpath, fileName);
			if (!dirpath.exists()) {			
				if (!dirpath.mkdirs()) {
					Event.write(context, R.string.events_create_file_fail, dirpath.getAbsolutePath() , Event.EVENT_EXCEPTION);
				}	
			}
		}
		else {
			Event.write(context, "Media state: " + Environment.getExternalStorageState(), Event.EVENT_MEDIA);
		}
		return file;
	}	

	/**
	 * Walks up parent directories until it finds one that exists; returns null if no ancestor
	 * exists.
	 */
	private static File getExistedDir(File file) {
		File resultDir = file; 
		while(resultDir != null && !resultDir.exists()) {
			resultDir = resultDir.getParentFile();
		}
		return resultDir;
	}
	
	/**
	 * Lists the nearest existing directory at or above rootDir, sorted. The result starts with a
	 * ".." entry unless that directory has no parent. A null rootDir, or no existing ancestor,
	 * gives an empty list.
	 */
	public static ArrayList<File> getFileList(Context context, File rootDir, final String extension) {
		ArrayList<File> res = null;
		if (rootDir != null) {
			File firstExistedDir = getExistedDir(rootDir);
			if (firstExistedDir != null) {
				res = null;
				File[] files = null;
				FileFilter fileFilter = null;
				if (!extension.isEmpty()) {
					fileFilter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							// The match is a substring test on the lowercased name, so extension
							// must be lowercase. For ".xml" it accepts "Data.XML" and also
							// "a.xml.bak". Directories always pass so that they can be browsed.
							String fileName = pathname.getName().toLowerCase(Locale.US);
							return pathname.isDirectory() || fileName.contains(extension);
						}
					};						
				}
				
				if (fileFilter != null) {
					files = firstExistedDir.listFiles(fileFilter);
				}
				else {
					files = firstExistedDir.listFiles();
				}
				if (files != null) {
					Arrays.sort(files);
					res = new ArrayList<File>(Arrays.asList(files));
				}
				else res = new ArrayList<File>();
				// A relative File named ".." marks the entry for going up a level; it is not
				// resolved to the real parent.
				if (firstExistedDir.getParent() != null) res.add(0, new File(".."));
			}
		}
		return res != null ? res : new ArrayList<File>();		
	}	

	/**
	 * Unlike the File overload, this returns null rather than an empty list when storage is not
	 * mounted.
	 */
	public static ArrayList<File> getFileList(Context context, String rootDirPath, String extension) {
		ArrayList<File> filesList = null;
		if (BZFiles.IsSDCardPresent()) {
			filesList = getFileList(context, new File(Environment.getExternalStorageDirectory(), rootDirPath), extension);
		}
		return filesList;
	}	
	
	/**
	 * методы чтения и записи файлов
	 */
	public static void saveStringBuilderToFile(StringBuilder log, String filePath) {
		// Overwrites the file with the builder's text in the platform default charset. IO errors
		// are only printed, so the caller cannot tell that the write failed.
		BufferedWriter buf = null;
		try {
			File file  = new File(filePath);
			buf = new BufferedWriter(new FileWriter(file));  
			buf.append(log);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			if(buf != null){
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}	
	
	/**
	 * Encodes as UTF-8 in 1024-character chunks without copying the whole builder to a String; a
	 * length of 2500 is written as the ranges 0-1024, 1024-2048 and 2048-2500. The writer is
	 * flushed but not closed, so out stays open for the caller.
	 */
	public static void addStringBuilderToOutputStream(StringBuilder sb, final OutputStream out) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        int length = sb.length();
        char[] charArray = new char[1024];
        int start;
        for (start = 0; start < length; start += 1024) {
            int end = Math.min(start + 1024, length);
            sb.getChars(start, end, charArray, 0);
            writer.write(charArray, 0, end - start);
        }       
		writer.flush();
	}
		
	/**
	 * Appends the platform line separator after every line, including the last, so line endings
	 * may differ from the file. On a missing file or a read error it returns what was read so far,
	 * possibly "".
	 */
	public static String readTextFile(String textFilePath) {
		BufferedReader br = null;
		String delimiter = System.getProperty("line.separator");
		StringBuilder text = new StringBuilder();
		try{
			String str = null;
			br = new BufferedReader(new FileReader(textFilePath));
			while((str = br.readLine()) != null){
				text.append(str);
				text.append(delimiter);
			}
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		}catch(IOException ex) {
			ex.printStackTrace();
		}finally{
			try {
				if(br != null){
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return text.toString();		
	}

}
