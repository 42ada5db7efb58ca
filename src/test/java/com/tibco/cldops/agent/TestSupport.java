package com.tibco.cldops.agent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the tests, and the program that the child JVMs run: "fill" holds over 84% of the
 * heap, "deadlock" deadlocks two threads; then it sleeps.
 */
public class TestSupport {

	static final List<Object> HELD = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		List<String> modes = Arrays.asList(args);
		if (modes.contains("fill")) {
			MemoryUsage heap;
			while ((heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()).getUsed() < heap.getMax() * 0.84) {
				// With G1 these 2 MB arrays are humongous: they go straight to the old generation.
				HELD.add(new byte[2 << 20]);
			}
		}
		if (modes.contains("deadlock")) {
			Object a = new Object(), b = new Object();
			new Thread(() -> lockBoth(a, b), "deadlock-1").start();
			new Thread(() -> lockBoth(b, a), "deadlock-2").start();
		}
		Thread.sleep(600000);
	}

	private static void lockBoth(Object first, Object second) {
		synchronized (first) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (second) {
				HELD.add(second);
			}
		}
	}

	/** Starts a JVM with the given arguments; its output goes to out. */
	static Process java(Path out, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	/** A loopback server that answers 200 and records "path content-type body" for each request. */
	static HttpServer recorder(int port, List<String> requests) throws Exception {
		return record(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), requests);
	}

	/** Starts the server (HTTP or HTTPS) answering and recording as {@link #recorder} does. */
	static HttpServer record(HttpServer server, List<String> requests) {
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	static boolean await(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	/** The file's text, or "" when it is not there yet. */
	static String read(Path file) {
		try {
			return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
