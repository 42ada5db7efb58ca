/*
 * Sends one payload through the HTTP(S) or file client chosen by the protocol; the outcome is only
 * logged and nothing is returned to the caller.
 */
package com.tibco.cldops.agent;

import com.tibco.cldops.logger.Logger;

public class PostClient {

	public enum Protocol {
		FILE, HTTP
	}

	void doPost (Protocol protocol, String data) {
		switch (protocol) {
		case HTTP:
			int statusCode = new HttpPostClient().doPost(data);
			Logger.info("HTTP(S) Post Status Code: "+ statusCode );
			break;
		case FILE:
			int retCode = new FilePostClient().doPost(data);
			// Only a return code of 100 is logged as success; any other value is logged as a
			// failure along with the code.
			if (retCode == 100)
				Logger.info("File Post Successful.");
			else
				Logger.info("File Post Failed[" + retCode + "]");
			break;
		default:
			Logger.error("Invalid or Unsupported Protocol.");
			break;
		}
	}
}
