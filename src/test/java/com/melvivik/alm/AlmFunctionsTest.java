package com.melvivik.alm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import alm.AlmServerStandIn;
import alm.AlmServerStandIn.Instance;

/**
 * Runs the jobs through AlmFunctions as JFrameUI calls it, against the ALM stand-in from stubs/.
 * The updates act on project Payments, so a URL that names another project fails them.
 */
class AlmFunctionsTest {

	private AlmServerStandIn alm;
	private final Metadata metadata = new Metadata();
	private final AlmFunctions almObj = new AlmFunctions();

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system choose a free port; the helpers read it back through alm.port().
		alm = new AlmServerStandIn(0, Path.of("stubs/alm-data.txt"));
		alm.start();
		new Main().setUp();
	}

	@AfterEach
	void stop() throws IOException {
		alm.close();
	}

	/** Fills metadata as the Authenticate handler does. */
	private ArrayList<String> authenticate(String password) {
		metadata.domain = "http://localhost:" + alm.port() + "/";
		metadata.userName = "alm.user";
		metadata.password = password;
		return almObj.authenticate(metadata);
	}

	/** Authenticate, then Login with the chosen project. */
	private void login(String project) {
		assertTrue(authenticate("Welcome1").contains(project));
		metadata.project = project;
	}

	/** Leaves the sign-in in place but makes the server answer 401 to the session. */
	private static void expireSession() {
		// Only the QCSession value up to the next semicolon is replaced, e.g.
		// LWSSO_COOKIE_KEY=a;QCSession=b becomes LWSSO_COOKIE_KEY=a;QCSession=stale; the LWSSO
		// token stays valid, so a new session can still be opened.
		AlmFunctions.sessionCookie = AlmFunctions.sessionCookie.replaceFirst("QCSession=[^;]*", "QCSession=stale");
	}

	private void assertStatus(String testId, String status, String actual) {
		// Every instance with this test id, in any set, is checked, and if none has it nothing is
		// asserted. Steps load as {status, ""}, so an empty actual marks an instance left
		// unchanged.
		for (Instance instance : alm.instances) {
			if (instance.testId.equals(testId)) {
				assertEquals(status, instance.status, "test " + testId);
				for (String[] step : instance.steps.values()) {
					assertArrayEquals(new String[] { status, actual }, step, "a step of test " + testId);
				}
			}
		}
	}

	@Test
	void startLoadsTheSettings() {
		assertEquals("http://localhost:8090/", Main.domain);
		assertEquals("qcbin/rest/domains/PRODUCTION/projects", Main.getProjectUrl);
	}

	@Test
	void authenticateListsTheProjectsAndAWrongPasswordNone() {
		assertEquals(List.of("Product", "Payments"), authenticate("Welcome1"));
		assertEquals(List.of(), authenticate("Welcome2"));
	}

	@Test
	void testSetUpdateWithIgnoreExecutedLeavesPassedInstancesAlone() {
		login("Payments");
		assertEquals(4, almObj.getTotalTestcases(metadata, "5"));
		assertTrue(almObj.updateUsingTestSetId(metadata, "5", "Failed", true));
		assertStatus("201", "Passed", "");
		assertStatus("202", "Failed", "Not as expected");
		assertStatus("203", "Failed", "Not as expected");
		assertStatus("204", "Failed", "Not as expected");
		assertStatus("101", "Passed", "");
	}

	@Test
	void testSetUpdateWithoutIgnoreExecutedUpdatesEveryInstance() {
		login("Payments");
		assertTrue(almObj.updateUsingTestSetId(metadata, "9", "Passed", false));
		assertStatus("205", "Passed", "Working fine as expected");
		assertStatus("206", "Passed", "Working fine as expected");
		expireSession();
		assertTrue(almObj.updateUsingTestSetId(metadata, "12", "Failed", false), "a set of one instance, in an expired session");
		assertStatus("207", "Failed", "Not as expected");
	}

	@Test
	void includeUpdatesOnlyTheListedTests() {
		login("Payments");
		// Splitting gives "202" and " 204", so the second id keeps a leading space.
		assertTrue(almObj.updateUsingTestsetAndTestcaseid(metadata, "5", "202, 204".split(","), "Passed"));
		assertStatus("202", "Passed", "Working fine as expected");
		assertStatus("204", "Passed", "Working fine as expected");
		assertStatus("201", "Passed", "");
		assertStatus("203", "Failed", "");
		expireSession();
		assertTrue(almObj.updateUsingTestsetAndTestcaseid(metadata, "5", new String[] { "201" }, "Failed"));
		assertStatus("201", "Failed", "Not as expected");
		expireSession();
		// Checked through the step store only: step 4 of the sixth loaded instance.
		assertTrue(AlmFunctions.updatestep(metadata, "5", "203", "Passed"));
		assertArrayEquals(new String[] { "Passed", "Working fine as expected" }, alm.instances.get(5).steps.get("4"));
	}

	@Test
	void excludeUpdatesEveryOtherTestOfTheSet() {
		login("Payments");
		assertTrue(almObj.updateUsingTestSetIdExcludeTestCase(metadata, "5", new String[] { "201", "203" }, "Failed"));
		assertStatus("202", "Failed", "Not as expected");
		assertStatus("204", "Failed", "Not as expected");
		assertStatus("201", "Passed", "");
		assertStatus("203", "Failed", "");
		expireSession();
		// 201 is outside set 12, so the set's one instance is updated.
		assertTrue(almObj.updateUsingTestSetIdExcludeTestCase(metadata, "12", new String[] { "201" }, "Passed"), "a set of one instance, in an expired session");
		assertStatus("207", "Passed", "Working fine as expected");
		assertFalse(almObj.updateUsingTestSetIdExcludeTestCase(metadata, "77", new String[] { "201" }, "Passed"), "a set with no instances");
		metadata.project = "";
		assertFalse(almObj.updateUsingTestSetIdExcludeTestCase(metadata, "5", new String[] { "201" }, "Passed"), "no project");
	}

	@Test
	void sessionCheckRenewsAStaleSessionWhileTheSignInHolds() {
		login("Product");
		assertTrue(AlmFunctions.isAuthenticated(metadata));
		expireSession();
		// With the LWSSO token still live, the check is expected to open a new session in place of
		// the stale one.
		assertTrue(AlmFunctions.isAuthenticated(metadata));
		assertFalse(AlmFunctions.sessionCookie.contains("stale"));
		AlmFunctions.sessionCookie = "QCSession=stale;LWSSO_COOKIE_KEY=unknown";
		assertFalse(AlmFunctions.isAuthenticated(metadata));
	}
}
