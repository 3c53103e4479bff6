/*
 * Starts an SMTP server and an SMS gateway once per test class and stops them after its last test;
 * they keep every message received during the class, so tests compare against counts taken before
 * their own sends.
 */
package de.is2.sign.jobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.is2.stubs.SmsGatewayStub;

/**
 * Starts GreenMail on the SMTP port of the test settings and the SMS gateway stand-in on the port of the
 * default settings for the jobs that send mail and SMS.
 */
public abstract class MailAndSmsTestBase extends JobTestBase {

	protected static GreenMail smtp;
	protected static SmsGatewayStub sms;

	@BeforeClass
	public static void startServers() throws Exception {
		smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		sms = SmsGatewayStub.start(SmsGatewayStub.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServers() {
		smtp.stop();
		sms.stop();
	}
}
