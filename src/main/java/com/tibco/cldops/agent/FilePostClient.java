/*
 * Writes agent data as a UTF-8 JSON file under <agent dir>/cldopsagent/data, creating that
 * directory on demand. AGENT_DATA_DIR is computed once when the class loads, so AgentUtil's agent
 * directory must be set before then to take effect. doPost returns 100 when the write succeeds and
 * -100 otherwise.
 */
package com.tibco.cldops.agent;

import com.tibco.cldops.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class FilePostClient {

	private final static String AGENT_DATA_DIR = AgentUtil.getAgentDir() + AgentConstants.FILE_POST_DIR;

	private static boolean isDirExist(String dirPath) {

		File dir = new File(dirPath);
        // A directory that exists but is not writable counts as missing, so doPost skips the
        // write.
        if (dir != null && dir.exists() && dir.isDirectory() && dir.canWrite()) {

        	return true;
        }

        return false;
	}

    // --------------------------------
    // private methods
    // --------------------------------

    private boolean createDir(String dirPath) {

    	try {
    		File dir = new File(dirPath);
            // mkdirs also makes <agent dir>/cldopsagent when nothing has made it yet.
            if (dir != null && !dir.exists()) {

            	return dir.mkdirs();
            }

            return false;

    	} catch(Exception e) {

			Logger.error(e);
    	}

    	return false;
    }

	// Post data to dir ---
	int doPost(String data) {

		return doPost(AgentUtil.getPostUrl(), data);
	}

	// Post data to dir --
	int doPost(String fileName, String data) {

		/**
		 * Prepare File Name
		 */
		if(fileName == null) {
			// A null name, as when doPost(data) runs with no post URL set, gives a file named
			// after the JVM PID, e.g. 1234.json.
			fileName = AgentUtil.getPidOfJVM();
		}

		int retCode = -100;

		/**
		 * Create home dir for agent
		 */
		if(!isDirExist(AGENT_DATA_DIR)) {

			createDir(AGENT_DATA_DIR);
		}

		// Checked again because createDir may fail, or the path may exist without being a writable
		// directory.
		if(isDirExist(AGENT_DATA_DIR)) {

			String filePath = AGENT_DATA_DIR + File.separator + fileName + ".json";

			PrintWriter statsWriter = null;

			try {

				// FileOutputStream truncates any existing file, so each post replaces the previous
				// contents.
				statsWriter = new PrintWriter (new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath),
						StandardCharsets.UTF_8)));
				statsWriter.write(data);
				statsWriter.flush();

				retCode = 100;

			} catch (IOException e) {

				Logger.error(e);

			} catch (Exception e) {

				Logger.error(e);

			} finally {

				AgentUtil.close(statsWriter);
			}
		}
		return retCode;
	}

	public static String getFilePostLocation() {
		return AgentConstants.FILE_POST_DIR;
	}
}
