package de.is2.sign.jobs;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.http.MediaType;

public class SessionJobsTest extends JobTestBase {

	@Test
	public void configureUploadAndReadDocuments() throws Exception {
		String sessionid = configureSession("");
		uploadSamplePdf(sessionid);
		String answer = mvc.perform(get("/get/documents/full").param("sessionid", sessionid).session(browser).accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		System.out.println(answer);
		assertEquals(0, json(answer).get("error"));
	}
}
