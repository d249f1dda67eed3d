/*
 * Sends mails through SendMail to the local mail server, reads them back from the folder where it
 * keeps new messages, then checks the daily mail log. Each run puts a nanosecond stamp in the
 * subject, so the received helper finds this mail among those left by earlier runs.
 */
package com.fe.email;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fe.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * A templated HTML mail goes through SMTPS to the mail server of scripts/services.sh, which keeps
 * it under target/services/mail, and the daily mail log records it.
 */
public class SendMailTest {

	@Test
	public void templatedMailArrivesAndIsLogged() throws Exception {
		// nanoTime makes the subject unique, so older mails in the folder do not match.
		String run = "nightly-" + System.nanoTime();
		Map data = new HashMap();
		data.put("name", run);
		data.put("status", "error 42");
		SendMail mail = new SendMail();
		// [[name]] appears twice and both places are filled; the page title becomes the subject.
		mail.setTemplate("<html><head><title>Run [[name]] failed</title></head>"
				+ "<body><p>[[name]] ended with <b>[[status]]</b></p></body></html>", data);
		mail.setTo("ops@example.com,dev@example.com");
		// The folder is read right after run returns, so the test relies on run having delivered
		// the mail by then.
		mail.run();

		String received = received("Subject: Run " + run + " failed");
		assertNotNull("mail not received by the local server", received);
		assertTrue(received, received.contains("text/html"));
		assertTrue(received, received.contains("<p>" + run + " ended with <b>error 42</b></p>"));
		// The server's recipient header lists both addresses, joined by a comma and a space.
		assertTrue(received, received.contains("X-RcptTo: ops@example.com, dev@example.com"));

		// The log file is named after today's date in dd_MM_yyyy, in the emails folder under the
		// error log folder; the setting must end with a separator, since nothing is inserted
		// before emails.
		File log = new File(Config.getString("log_error_folder") + "emails" + File.separator
				+ new SimpleDateFormat("dd_MM_yyyy").format(new Date()) + ".log");
		String logged = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
		// The log keeps the recipient list exactly as it was given, without the added space.
		assertTrue(logged, logged.contains("To:ops@example.com,dev@example.com Subj:Run " + run + " failed"));
	}

	@Test
	public void malformedRecipientLeftOut() throws Exception {
		String run = "malformed-" + System.nanoTime();
		SendMail mail = new SendMail();
		mail.setTemplate("<html><head><title>" + run + "</title></head><body></body></html>", new HashMap());
		// The middle entry has no @ and is dropped, while the two valid addresses still go out.
		mail.setTo("ops@example.com,ops at example,dev@example.com");
		mail.run();
		String received = received("Subject: " + run);
		assertNotNull("mail not received by the local server", received);
		assertTrue(received, received.contains("X-RcptTo: ops@example.com, dev@example.com"));
	}

	/** The mail kept by the local server that contains the text, or null. */
	private static String received(String text) throws Exception {
		String received = null;
		File[] files = new File("target/services/mail/new").listFiles();
		// listFiles gives null when the folder is missing; the loop checks for that, so the result
		// is then null.
		for (int i = 0; files != null && i < files.length; i++) {
			String mail = FileUtils.readFileToString(files[i], StandardCharsets.UTF_8);
			// The last matching file in listing order wins; the unique run name keeps the matches
			// to one.
			if (mail.contains(text))
				received = mail;
		}
		return received;
	}
}
