/*
 * Writes a heap dump of the running JVM to a file through a proxy for the HotSpot diagnostic
 * MXBean, created on the first writeHeapDump call and reused afterwards. Failures are logged, not
 * thrown.
 */
package com.tibco.cldops.jvm;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.tibco.cldops.logger.Logger;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * This class is helper to dump the JVM Heap into the file 
 */
public class HeapDumper {
	private volatile HotSpotDiagnosticMXBean hsDiagMXBean;
	
	private HotSpotDiagnosticMXBean getHSDiagMXBean () { 
		try { 
			MBeanServer mxBeanServer = ManagementFactory.getPlatformMBeanServer();
			return ManagementFactory.newPlatformMXBeanProxy(mxBeanServer,
					JVMConstants.JVM_HOTSPOT_NAME, HotSpotDiagnosticMXBean.class);
		} catch (RuntimeException re) {
			Logger.error(re);
		} catch (Exception exp) {
			Logger.error(exp);
		}
		return null;
	}
	
	private void initHSDiagMXBean () { 
		if (hsDiagMXBean == null) { 
			synchronized (HeapDumper.class) {
				if (hsDiagMXBean == null) {
					// A failed lookup leaves the field null, so the next call retries; meanwhile
					// dumpHeap throws NullPointerException, which the RuntimeException branch
					// logs.
					hsDiagMXBean = getHSDiagMXBean();
				}
			}
		}
	}
	
	public void writeHeapDump(String fileName, boolean isLive) { 
		initHSDiagMXBean();
		try { 
			hsDiagMXBean.dumpHeap(fileName, isLive);
		} catch (RuntimeException re) {			
			Logger.error(re);
		} catch (IOException e) {			
			Logger.error(e);
		}
	}
}
