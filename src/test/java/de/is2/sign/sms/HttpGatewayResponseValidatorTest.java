package de.is2.sign.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;

public class HttpGatewayResponseValidatorTest {

	private HttpGatewayResponseValidator validator;

	@Before
	public void setUp() {
		validator = new HttpGatewayResponseValidator();
		validator.setRegexGoodResponseBody("OK \\d+");
		validator.setHttpStatusesGoodResponse(new String[] { "200", "202" });
	}

	private Errors validate(HttpStatus status, String body) {
		ResponseEntity<String> response = new ResponseEntity<String>(body, status);
		Errors errors = new BindException(response, "sms.gateway.response");
		validator.validate(response, errors);
		return errors;
	}

	@Test
	public void acceptsListedStatusWithMatchingBody() {
		assertFalse(validate(HttpStatus.ACCEPTED, "OK 4711").hasErrors());
	}

	@Test
	public void rejectsUnlistedStatusAndBodyMatchingOnlyInPart() {
		Errors errors = validate(HttpStatus.INTERNAL_SERVER_ERROR, "OK 4711\n");
		assertEquals(1, errors.getFieldErrorCount("statusCode"));
		assertEquals(1, errors.getFieldErrorCount("body"));
	}

	@Test
	public void blankRegexAcceptsOnlyEmptyBody() {
		validator.setRegexGoodResponseBody(" ");
		assertFalse(validate(HttpStatus.OK, "").hasErrors());
		assertEquals(1, validate(HttpStatus.OK, "OK").getFieldErrorCount("body"));
	}
}
