/*
 * Collects JavaScript in a buffer, each new statement on its own line, and publishes a report
 * built from it. saveToSDCard copies the report's asset folders into a timestamped directory and
 * writes the buffer as data.js. saveToDropbox joins the header, library script and styles, the
 * buffer, the report's own script and the footer into one HTML file, then uploads it.
 */
package bme.web.js;

import android.content.Context;
import android.os.Environment;

import bme.utils.android.BZAssetManager;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZFiles;
import bme.utils.io.BZRoutes;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportProducer {

	private static String DROPBOX_REPORTS_DIR = "Reports/";
	private static String COMMON_REPORT_DIR = "reports/";

	private static String COMMON_TEMPLATE_DIR = "reports/common";
    private static String FONTS_TEMPLATE_DIR = "web/codebase/fonts";
	
	private static String REPORT_PARTIAL_HEADER = COMMON_REPORT_DIR + "partial/index_header.html";
	private static String REPORT_PARTIAL_FOOTER = COMMON_REPORT_DIR + "partial/index_footer.html";
	
	private static String REPORT_COMMON_WEBIX_JS = COMMON_REPORT_DIR + "common/webix.js";
	private static String REPORT_COMMON_WEBIX_CSS = COMMON_REPORT_DIR + "common/webix.css";

	private static String REPORT_COMMON_WEBIX_BB = COMMON_REPORT_DIR + "common/webixbb.css";

	private static String HTML_TAG_JS_START = "<script type=\"text/javascript\">";
	private static String HTML_TAG_JS_END = "</script>";

	private static String HTML_TAG_CSS_START = "<style type=\"text/css\">";
	private static String HTML_TAG_CSS_END = "</style>";
	
	private static String DATA_FILE_NAME = "data.js";

	/**
	 * Never cleared, so each put call adds to earlier ones and both save methods write the whole
	 * buffer.
	 */
	private StringBuilder mData;
	
	public ReportProducer(){
		mData = new StringBuilder(4096);
	}
	
	public void putJSHeader(){
		mData.append(HTML_TAG_JS_START);
	}
	
	public void putJSFooter(){
		if(mData.length() > 0){
			mData.append("\r\n");
		}
		mData.append(HTML_TAG_JS_END);
	}
	
	public void putVar(String varName, String varValue){
		
		// An empty name or value adds nothing; otherwise putVar("rows", "[]") appends var rows =
		// [];.
		if(varName.isEmpty() || varValue.isEmpty()){
			return;
		}

		if(mData.length() > 0){
			mData.append("\r\n");
		}
		
		mData.append("var ");
		mData.append(varName);
		mData.append(" = ");
		mData.append(varValue);
		mData.append(";");
	}
	
	/**
	 * The text becomes a statement, so init() is written as init();.
	 */
	public void putFun(String funName){
		
		if(funName.isEmpty()){
			return;
		}
		
		if(mData.length() > 0){
			mData.append("\r\n");
		}
		
		mData.append(funName);
		mData.append(";");
	}

    // сформировать имя отчета
	private String getReportName(String dir, String reportName){
		
		// With folder Reports/ and name sales, the result is Reports/sales_ followed by the
		// yyyy-MM-dd_HH-mm-ss stamp and .html.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

		return dir.concat(reportName).concat("_").concat(dateFormat.format(new Date())).concat(".html");
	}

	// сформировать имя папки для отчета
	private String getReportDir(String reportDir, boolean fullPath){
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

		String baseDirName = (fullPath) ? BZRoutes.getReportDirectoryFullPath() : BZRoutes.REPORT_DIRECTORY;
		
		// The timestamp follows the report name directly, with no separator between them.
		return baseDirName.concat("/").concat(reportDir).concat(dateFormat.format(new Date()));
	}

	// сохранение отчета в memory card
	public void saveToSDCard(Context context, String reportName){
		
		String destinationDir = getReportDir(reportName, true);

		// common report files
		BZAssetManager.saveAssetFromDirTo(context, COMMON_TEMPLATE_DIR, destinationDir);

		// fonts folder
		BZAssetManager.saveAssetFromDirTo(context, FONTS_TEMPLATE_DIR, destinationDir + "/fonts");

		// report special files
		BZAssetManager.saveAssetFromDirTo(context, COMMON_REPORT_DIR + reportName, destinationDir);

        // data
		File root = Environment.getExternalStorageDirectory();
		String savedDataFilePath = root.getAbsolutePath() + "/" + destinationDir + "/" + DATA_FILE_NAME;
		BZFiles.saveStringBuilderToFile(mData, savedDataFilePath);

	}

	// сохранение отчета в dropbox
	public boolean saveToDropbox(Context context, String dropboxToken, String reportName) {

		boolean result = false;

		// Without a token or a client, nothing is written and false is returned.
		if (dropboxToken == null){
			return result;
		}

		DbxClientV2 client = BZDropbox.getClient(dropboxToken);

		if (client == null) {
			return result;
		}

		File reportFile = null;
		FileOutputStream fos = null;

		String dataDir = COMMON_REPORT_DIR.concat(reportName) + ".js";
		String reportPathInDropbox = getReportName(DROPBOX_REPORTS_DIR, reportName);

		try {

			// The page is built in a temporary file in the cache directory, with parts written in
			// page order. The buffer's declarations therefore come before the report script. The
			// buffer is copied without added tags, so it needs those from putJSHeader and
			// putJSFooter.
			reportFile = File.createTempFile("xch", "xcr", context.getCacheDir());
			fos = new FileOutputStream(reportFile);

			// index_header.html
			BZAssetManager.addAssetToStream(context, fos, REPORT_PARTIAL_HEADER, "", "");

			// webix.js
			BZAssetManager.addAssetToStream(context, fos, REPORT_COMMON_WEBIX_JS, HTML_TAG_JS_START, HTML_TAG_JS_END);
			// webix.css
			BZAssetManager.addAssetToStream(context, fos, REPORT_COMMON_WEBIX_CSS, HTML_TAG_CSS_START, HTML_TAG_CSS_END);

			// webixbb.css
			BZAssetManager.addAssetToStream(context, fos, REPORT_COMMON_WEBIX_BB, HTML_TAG_CSS_START, HTML_TAG_CSS_END);

			// js data
			BZFiles.addStringBuilderToOutputStream(mData, fos);

			// report script
			BZAssetManager.addAssetToStream(context, fos, dataDir, HTML_TAG_JS_START, HTML_TAG_JS_END);

			// index_footer.html
			BZAssetManager.addAssetToStream(context, fos, REPORT_PARTIAL_FOOTER, "", "");

			fos.close();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// After a write failure the partial file is deleted, and the null reference skips the
			// upload, so false is returned.
			if (reportFile != null) {
				reportFile.delete();
			}
			reportFile = null;
		} catch (IOException e) {
			e.printStackTrace();
			if (reportFile != null) {
				reportFile.delete();
			}
			reportFile = null;
		}

		if (reportFile != null) {

			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(reportFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (inputStream != null) {
				try {
					client.files().uploadBuilder("/" + reportPathInDropbox).uploadAndFinish(inputStream);
					// This is set only after uploadAndFinish returns without throwing.
					result = true;
				} catch (DbxException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The temporary file is deleted whether or not the upload succeeded.
			reportFile.delete();
		}

		return result;
	}

	/**
	 * The argument is ignored; every input gets the same fixed pattern.
	 */
	public String translateFormatToWebix(String sqliteFormat){
		return "%Y-%m-%d %H:%i";
	}
	
}
