package com.tibco.cldops.logger;

import com.tibco.cldops.agent.AgentConstants;
import com.tibco.cldops.agent.AgentUtil;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class Logger {
	// <agent dir>/cldopsagent/logs/cldopsagent-PID.log
	private final static String agentRootDir = AgentUtil.getAgentDir() + File.separator + AgentConstants.AGENT_ROOT_DIR; // <agent dir>/cldopsagent
	private final static String jvmname = ManagementFactory.getRuntimeMXBean().getName();
	private final static String logDir = agentRootDir + File.separator + "logs"; // <agent dir>/cldopsagent/logs
	/**
	 * Uses the text before the first '@' of the runtime name, e.g. "1234@host" gives
	 * cldopsagent-1234.log; a name without '@' makes substring throw while the class loads.
	 */
	private final static String logFile = logDir + File.separator + "cldopsagent-PID.log".replace("PID", jvmname.substring(0, jvmname.indexOf("@")));
	/**
	 * 5 * 1024 * 1024 bytes.
	 */
	private static final long MAX_LOG_FILE_SIZE_IN_BYTE = 5242880L; // 5MB
	private static volatile boolean isConsoleLog = false;
	private static volatile boolean isDebugOn = false;
	/**
	 * Counts the rotated log.N files, those that an earlier run left included.
	 */
	private static volatile int logFileCounter = 0;
	/**
	 * Set while log.N files are renamed, so the debug entries written meanwhile go to the current
	 * file instead of starting a rotation of their own.
	 */
	private static boolean isRotating = false;
	private static PrintWriter logWriter;
	
	/**
	 * Only the thread holding the writeLog lock calls this, so renames and the writer swap cannot
	 * interleave with a write.
	 */
	private static void checkFileSize(String file) throws Exception {
		File fileRef = new File(file);
		if (!isRotating && fileRef != null && fileRef.isFile() && fileRef.exists()) {
			if (fileRef.length() >= MAX_LOG_FILE_SIZE_IN_BYTE) { // Rotate log file based on size
				if (logFileCounter == 0) {
					// Count the log.N files that an earlier run left, so the renames below keep them
					while (new File(file + "." + (logFileCounter + 1)).isFile()) {
						logFileCounter++;
					}
				}
				if (logFileCounter == 0) {
					// Rename current logfile to logfile.1
					if (fileRef.renameTo(new File(file + ".1"))) {
						logFileCounter++;
						// Reopen the writer so new entries go to a fresh log file
						close(logWriter);
						// The old writer still points at the renamed file; reopening at logFile
						// starts a new empty file.
						createLogger();
					}
				} else if (logFileCounter > 0) {
					// Rename logfile.N to logfile.N+1
					isRotating = true;
					for (int i = logFileCounter; i > 0; i--) {
						File f = new File(file + "." + i);
						if (f != null && f.isFile() && f.exists()) {
							boolean isRenamed = f.renameTo(new File(file + "." + (i+1)));
							debug("File Rotation from " + file + "." + i + " to " + file + "." + (i+1) + " is " + isRenamed);
						}
					}
					isRotating = false;
					
					// Finally rename current log file to logfile.1
					boolean isDone = fileRef.renameTo(new File(file + "." + 1));
					if (isDone) {
						logFileCounter++; // increment counter
						// Reopen the writer so new entries go to a fresh log file
						close(logWriter);
						createLogger();
					}
				}
			}
		}
	}
	
	static void close(Closeable resource) {
	    if (resource != null) {
	      try {
	        resource.close();
	      } catch (IOException e) {
	        // ignore
	      }
	    }
	  }

	private static boolean createDir(String dirPath) {
		try {
			File dir = new File(dirPath);
			if (dir == null) return false;
			
			if (!dir.exists()) { // not exist in filesystem
				return dir.mkdir();
			} 
		} catch (Exception e) {
			return false;
		}
		// Also returns false when the directory already exists; callers recheck with isDirExist
		// instead of using this result.
		return false;
	}

	public static void debug(Object msg) {
		if (Logger.isDebugOn) {
			printDbgErr(msg, "DEBUG");
		}
	}

	public static void error(Object msg) {
		printDbgErr(msg, "ERROR");
		if (msg != null && msg instanceof Exception) {
			writeLog((Exception) msg);
		}
	}

	public static void info(Object msg) {
		StackTraceElement[] stackElements = (new Throwable()).getStackTrace();
		if (stackElements.length > 0) {
			// Index 0 is this method, so 1 is the class that called info.
			StackTraceElement elemStackTrace = stackElements[1];
			StringBuffer printBuf = new StringBuffer();
			printBuf.append(new Date().toString()).append(" [INFO ] ").append(elemStackTrace.getClassName()).append(" - ").append(msg);
			if (Logger.isConsoleLog) System.out.println(printBuf.toString());
			writeLog(printBuf.toString());
		}
	}

	public static boolean isDebugEnabled() {
		return Logger.isDebugOn;
	}

	private static boolean isDirExist(String dirPath) {
		File dir = new File(dirPath);
		if (dir != null && dir.exists() && dir.isDirectory() && dir.canWrite()) {
			return true;
		} return false;	
	}

	public static void printDbgErr(Object msg, String tag) {
		StackTraceElement[] stackElements = (new Throwable()).getStackTrace();
		if (stackElements.length > 0) {
			// Index 0 is this method and 1 is debug or error, so 2 is their caller; calling
			// printDbgErr directly reports the caller's caller instead.
			StackTraceElement elemStackTrace = stackElements[2];
			int lineNumber = elemStackTrace.getLineNumber();
			String fullClassName = elemStackTrace.getClassName();
			String methodName = elemStackTrace.getMethodName();
			StringBuffer printBuf = new StringBuffer();
			printBuf.append(new Date().toString()).append(" [").append(tag).append("] ").append(fullClassName).append(":").append(methodName).append(":").append(lineNumber).append(" - ").append(msg);
			if (Logger.isConsoleLog) System.out.println(printBuf.toString());
			writeLog(printBuf.toString());
		}
	}

	public static void switchOffConsoleLogging() {
		Logger.isConsoleLog = false;
	}

	public static void switchOffDebuging() {
		Logger.isDebugOn = false;
	}

	public static void switchOnConsoleLogging() {
		Logger.isConsoleLog = true;
	}

	public static void switchOnDebuging() {
		Logger.isDebugOn = true;
	}

	public static void warn(Object msg) {
		StackTraceElement[] stackElements = (new Throwable()).getStackTrace();
		if (stackElements.length > 0) {
			StackTraceElement elemStackTrace = stackElements[1];
			StringBuffer printBuf = new StringBuffer();
			printBuf.append(new Date().toString()).append(" [WARN ] ").append(elemStackTrace.getClassName()).append(" - ").append(msg);
			if (Logger.isConsoleLog) System.out.println(printBuf.toString());
			writeLog(printBuf.toString());
		}
	}
	
	private synchronized static void writeLog(Exception exp) {
		if (logWriter == null) { // lazy instance
			Logger.createLogger();
		}
		if (logWriter != null) {
			try {
				// The size is checked before writing, so a file can end up one entry past the
				// limit.
				Logger.checkFileSize(Logger.logFile); // validate log file size, rotate if required
				exp.printStackTrace(logWriter);
			} catch (IOException e) {
				// silently fail
			} catch (Exception e) {
				// silently fail
			} finally {
				logWriter.flush();
			}
		}
	}
	
	private synchronized static void writeLog(String logMessage) {
		if (logWriter == null) { // lazy instance
			Logger.createLogger();
		}
		if (logWriter != null) {
			try {
				Logger.checkFileSize(Logger.logFile); // validate log file size, rotate if required
				logWriter.println(logMessage);
			} catch (IOException e) {
				// silently fail
			} catch (Exception e) {
				// silently fail
			} finally {
				logWriter.flush();
			}
		}
	}
	
	@SuppressWarnings("resource")
	private static void createLogger() {
		// Check for cldopsagent dir, create one if needed
		if (!isDirExist(Logger.agentRootDir)) {
			createDir(Logger.agentRootDir);
		}

		// Check for cldopsagent/logs dir, create one if needed
		if (!isDirExist(Logger.logDir)) {
			createDir(Logger.logDir);
		}

		// Init of the logWriter object
		if (isDirExist(Logger.logDir)) {
			try {
				// Opens in append mode so a restart keeps earlier entries; autoflush applies to
				// println only, hence the explicit flush.
				logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Logger.logFile, true), StandardCharsets.UTF_8)), true);
			} catch (IOException e) {
				// silently fail
			} catch (Exception e) {
				// silently fail..
			}
		}
	}

	public static void main(String[] args) {
		Logger.switchOnDebuging();
		Logger.info("Hello World Info");
		Logger.error("Hello World Error");
		Logger.debug("Hello World Error");
		Logger.warn("Hello World Error");
		Logger.error(new Exception());
	}
}
