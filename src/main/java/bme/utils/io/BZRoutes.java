/*
 * Holds the names of the external folders and joins the root folder with a subfolder, such as
 * BlitzBudget/Export. The fields are not final, so the returned paths reflect any reassignment.
 */
package bme.utils.io;

public class BZRoutes {
	static public String EXTERN_DIRECTORY = "BlitzBudget";			// корневая папка
	static public String EXPORT_DIRECTORY = "Export";				// экспорт данных
	static public String BACKUP_DIRECTORY = "Backup";				// бэкапы
	static public String REPORT_DIRECTORY = "Reports";				// отчёты

	static public String getExportDirectoryFullPath() {
        return EXTERN_DIRECTORY + "/" + EXPORT_DIRECTORY;
    }
	static public String getReportDirectoryFullPath() {
        return EXTERN_DIRECTORY + "/" + REPORT_DIRECTORY;
    }
}
