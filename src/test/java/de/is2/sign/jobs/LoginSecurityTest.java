/*
 * Checks the access rules through the full filter chain: form login and logout for page users,
 * Basic auth for the controller API, the rule that a signing session answers only the browser
 * session that first used it, and the lock after too many failed logins. The lockout test changes
 * state in the shared context and removes it in a finally block so that later tests can still log
 * in as that user.
 */
package de.is2.sign.jobs;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import de.is2.sign.security.InSignUserService;

/** Login, Basic auth of the controller API, the session owner rule and the lockout. */
public class LoginSecurityTest extends JobTestBase {

	/**
	 * Allowed failed logins from the application properties; the lockout test counts its attempts
	 * against this value.
	 */
	@Value("${user.logintries}")
	private int tries;

	/**
	 * Posts the login form into the given session; callers pass a fresh session where nothing may
	 * carry over between attempts.
	 */
	private ResultActions login(MockHttpSession session, String user, String password) throws Exception {
		return mvc.perform(post("/login").session(session).param("username", user).param("password", password));
	}

	@Test
	public void adminLogsInThroughTheFormReachesAdminAndLogsOut() throws Exception {
		// Unauthenticated page requests are redirected to the absolute login URL, while the login
		// outcomes below redirect to relative paths.
		mvc.perform(get("/admin").session(browser)).andExpect(redirectedUrl("http://localhost/anmelden"));
		mvc.perform(get("/anmelden").session(browser)).andExpect(view().name("login"));

		login(browser, "admin", "wrong").andExpect(redirectedUrl("/anmeldenfailed"));
		mvc.perform(get("/anmeldenfailed").session(browser)).andExpect(view().name("login")).andExpect(model().attribute("error", "true"));

		// the login gives the browser a new HTTP session
		MockHttpSession loggedIn = (MockHttpSession) login(browser, "admin", "local-admin").andExpect(redirectedUrl("/hello"))
				.andReturn().getRequest().getSession(false);
		// /hello dispatches by role and sends the admin on to /admin.
		mvc.perform(get("/hello").session(loggedIn)).andExpect(redirectedUrl("/admin"));
		mvc.perform(get("/admin").session(loggedIn)).andExpect(status().isOk()).andExpect(view().name("admin"));

		// After logout the same session object is no longer authenticated, so both pages send it
		// back to the login page.
		mvc.perform(get("/logout").session(loggedIn)).andExpect(redirectedUrl("/anmelden"));
		mvc.perform(get("/admin").session(loggedIn)).andExpect(redirectedUrl("http://localhost/anmelden"));
		mvc.perform(get("/hello").session(loggedIn)).andExpect(redirectedUrl("http://localhost/anmelden"));
	}

	@Test
	public void logReaderLogsInThroughTheFormAndLandsOnTheLogPage() throws Exception {
		// The target is read from the /hello redirect instead of being written down, so the test
		// checks only that the log reader's role ends at the logs view.
		MockHttpSession loggedIn = (MockHttpSession) login(browser, "logreader", "local-logreader").andReturn().getRequest().getSession(false);
		String target = mvc.perform(get("/hello").session(loggedIn)).andReturn().getResponse().getRedirectedUrl();
		mvc.perform(get(target).session(loggedIn)).andExpect(view().name("logs"));
	}

	@Test
	public void controllerApiNeedsBasicAuth() throws Exception {
		// A valid configure call first shows that the controller credentials work, so the failures
		// below come from authentication alone.
		configureSession("");
		String body = "{\"foruser\":\"berater1\",\"documents\":[{\"id\":\"doc1\"}]}";
		// With no credentials at all the answer is the app's refusal status, not 401.
		mvc.perform(post("/configure/session").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(body))
				.andExpect(REFUSED);
		// A wrong password for a known user is rejected with 401 instead.
		mvc.perform(post("/configure/session").with(basic("controller", "wrong")).contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isUnauthorized());
	}

	@Test
	public void sessionDataOnlyForTheBrowserThatOwnsIt() throws Exception {
		String sessionid = configureSession("");
		// This first call binds the session to browser; a fresh MockHttpSession is then refused,
		// and the owner still gets through afterwards, so a refusal leaves the binding intact.
		mvc.perform(get("/get/status").param("sessionid", sessionid).session(browser).accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk());
		mvc.perform(get("/get/status").param("sessionid", sessionid).session(new MockHttpSession()).accept(MediaType.APPLICATION_JSON))
				.andExpect(REFUSED);
		mvc.perform(get("/get/status").param("sessionid", sessionid).session(browser).accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk());
	}

	@Test
	public void lockedAfterTheAllowedFailuresUntilLockTime() throws Exception {
		try {
			// a successful login starts the count anew
			for (int round = 0; round < 2; round++) {
				// tries minus 1 failures stay below the limit, then the right password still
				// succeeds and starts the count anew; running the round twice shows that reset.
				for (int i = 1; i < tries; i++) {
					login(new MockHttpSession(), "auswertung", "wrong").andExpect(redirectedUrl("/anmeldenfailed"));
				}
				login(new MockHttpSession(), "auswertung", "local-auswertung").andExpect(redirectedUrl("/hello"));
			}
			// Now tries failures in a row reach the limit, each still answered like an ordinary
			// failed login.
			for (int i = 1; i <= tries; i++) {
				login(new MockHttpSession(), "auswertung", "wrong").andExpect(redirectedUrl("/anmeldenfailed"));
			}
			// Once locked, even the right password fails, both through the form and through Basic
			// auth.
			login(new MockHttpSession(), "auswertung", "local-auswertung").andExpect(redirectedUrl("/anmeldenfailed"));
			mvc.perform(get("/anmelden").with(basic("auswertung", "local-auswertung"))).andExpect(status().isUnauthorized());
		} finally {
			// the lock lives in the shared context: lift it for the other tests
			context.getBean(InSignUserService.class).getUserLockTime().remove("auswertung");
		}
	}
}
