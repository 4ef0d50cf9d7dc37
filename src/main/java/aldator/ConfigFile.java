package aldator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** A simple Properties file including error information
 */
public class ConfigFile extends Properties {
	/** Any exception generated during load or save */
	public Exception error = null;

	private File file = null;

	/** Create a new Properties file and associate it with the named file
	 */
	public ConfigFile(String filename) {
		file = new File(filename);
	}

	/** Check if the file already exists
	 */
	public boolean exists() {
		return file.exists();
	}

	/** Load properties from file
	 */
	boolean load() {
		// Any IOException is kept in error and false is returned. A later successful load does not
		// clear error.
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				super.load(in);
			} finally {
				in.close();
			}
			return true;

		} catch (IOException e) {
			error = e;
		}
		return false;
	}

	/** Save properties to file
	 */
	boolean store(String comment) {
		try {
			// On failure the exception is kept in error and false is returned. A later success
			// does not clear error.
			FileOutputStream out = new FileOutputStream(file);
			try {
				super.store(out, comment);
			} finally {
				out.close();
			}
			return true;

		} catch (IOException e) {
			error = e;
		}
		return false;
	}
}
