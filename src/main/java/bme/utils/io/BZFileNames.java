package bme.utils.io;

/**
 * Parts of a "/"-separated path such as a request target.
 */
public class BZFileNames {

	/**
	 * The first non-empty segment: "/PlanFact/dataset" gives "PlanFact", "" gives "".
	 */
	public static String getFirstDir(String path) {
		for (String segment : path.split("/")) {
			if (!segment.isEmpty())
				return segment;
		}
		return "";
	}

	/**
	 * The last segment without its extension: "/PlanFact/dataset.json" gives "dataset".
	 */
	public static String getFileName(String path) {
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		int extension = fileName.lastIndexOf('.');
		return extension > 0 ? fileName.substring(0, extension) : fileName;
	}

}
