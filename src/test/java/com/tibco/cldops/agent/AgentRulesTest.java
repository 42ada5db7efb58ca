/*
 * Unit tests run inside this JVM against the agent's parts: JSON formatting, argument parsing in
 * premain, the file and HTTP(S) post clients, and the attach loader's input checks. AgentUtil
 * holds the agent directory and post URL statically, so reset() sets both to null after each test
 * and no setting leaks into the next. The HTTPS test builds a self-signed certificate with the
 * JDK's keytool at run time and serves it from a loopback HttpsServer.
 */
package com.tibco.cldops.agent;

import static com.tibco.cldops.agent.TestSupport.read;
import static com.tibco.cldops.agent.TestSupport.recorder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tibco.cldops.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentRulesTest {

	@TempDir
	Path dir;

	private final List<String> requests = new CopyOnWriteArrayList<>();

	@AfterEach
	void reset() {
		AgentUtil.setAgentDir(null);
		AgentUtil.setPostUrl(null);
	}

	@Test
	void formatsJson() {
		JSONFormatter json = new JSONFormatter();
		// A formatter with no pairs yields an empty object.
		assertEquals("{}", json.getJsonString());
		json = new JSONFormatter();
		json.addPair("n", null);
		json.addPair("l", 5L);
		json.addPair("d", 0.5);
		json.addPair("b", true);
		json.addPair("s", "C:\\a \"b\"");
		json.addPair("", "skipped");
		// Null becomes "-", numbers and booleans stay unquoted, backslash and quote are escaped
		// (C:\a "b" becomes C:\\a \"b\"), and the pair with an empty key is dropped.
		assertEquals("{\"n\":\"-\",\"l\":5,\"d\":0.5,\"b\":true,\"s\":\"C:\\\\a \\\"b\\\"\"}", json.getJsonString());
	}

	@Test
	void readsTheArgumentsAndAHomeDirThatIsAFileStopsTheStart() throws Exception {
		Path file = Files.createFile(dir.resolve("plain-file"));
		// AGENTDIR points at a regular file, so the agent must not start; the keys are lower case
		// and the URL holds '?' and '=', yet it is still read whole.
		JVMReporter.premain("AGENTDIR=" + file + ";protocol=file;SPEED=1;url=http://h/m?a=b");
		assertFalse(JVMReporter.isAgentRunning());
		assertEquals("http://h/m?a=b", AgentUtil.getPostUrl());
	}

	@Test
	void filePostNamesTheFileAfterTheUrlOrThePidAndOverwritesIt() {
		// The agent logs its start before the first post, which makes <home>/cldopsagent.
		Logger.info("File post test");
		// The data directory is the agent directory plus FILE_POST_DIR.
		Path data = new File(AgentUtil.getAgentDir() + AgentConstants.FILE_POST_DIR).toPath();
		AgentUtil.setPostUrl("named");
		FilePostClient client = new FilePostClient();
		// The file client reports success as 100.
		assertEquals(100, client.doPost("{\"a\":1}"));
		assertEquals(100, client.doPost("{\"b\":2}"));
		// The second post replaced the first in the same file.
		assertEquals("{\"b\":2}", read(data.resolve("named.json")));
		AgentUtil.setPostUrl(null);
		assertEquals(100, client.doPost("{\"c\":3}"));
		// With no URL set, the file is named after the PID.
		assertEquals("{\"c\":3}", read(data.resolve(AgentUtil.getPidOfJVM() + ".json")));
	}

	@Test
	void httpPostWithoutUrlOrDataSendsNothing() throws Exception {
		HttpServer server = recorder(0, requests);
		String url = "http://localhost:" + server.getAddress().getPort() + "/m";
		HttpPostClient client = new HttpPostClient();
		// A null URL or a blank body gives -1 and sends nothing, so only the third post reaches
		// the server.
		assertEquals(-1, client.doPost(null, "{}"));
		assertEquals(-1, client.doPost(url, " "));
		assertEquals(200, client.doPost(url, "{}"));
		server.stop(0);
		assertEquals(List.of("/m text/plain {}"), requests);
	}

	/**
	 * Runs keytool from the same JDK as the tests, shows its output, and fails on any nonzero exit
	 * code.
	 */
	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@Test
	void httpsPostTrustsTheGivenTrustStore() throws Exception {
		String keys = dir.resolve("server.p12").toString(), cert = dir.resolve("server.cer").toString();
		String trust = dir.resolve("trust.p12").toString();
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-keystore", keys, "-storetype", "PKCS12", "-storepass", "secret");
		keytool("-exportcert", "-alias", "server", "-keystore", keys, "-storepass", "secret", "-file", cert);
		// A trust store that holds only the server's certificate, for the client to trust.
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert, "-keystore", trust, "-storetype", "PKCS12",
				"-storepass", "secret");

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			keyStore.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are set: the server presents its certificate and needs nothing to
		// trust.
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		TestSupport.record(server, requests);
		try {
			String url = "https://localhost:" + server.getAddress().getPort() + "/secure";
			HttpPostClient client = new HttpPostClient();
			// The JDK's default trust store does not know the certificate.
			assertEquals(0, client.doPost(url, "{\"x\":1}"));
			AgentUtil.setPostUrl(url);
			// This overload takes no URL, so it uses the one set just before, along with the given
			// trust store path, password, type and protocol.
			assertEquals(200, client.doPost("{\"x\":2}", trust, "secret", "PKCS12", "TLSv1.2", null, false));
			// Only the second post arrived; the failed handshake delivered no request.
			assertEquals(List.of("/secure text/plain {\"x\":2}"), requests);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void loaderRefusesABlankPidOrJarPath() throws Exception {
		// Blank PID and empty jar path each get their own message.
		assertEquals("Invalid Input for PID", DynamicAgentLoader.attach(" ", "agent.jar"));
		assertEquals("Invalid Input for Agent's JAR Path", DynamicAgentLoader.attach("1", ""));
	}
}
