package de.is2.sign.sms;

import de.is2.sign.service.Log;

import java.io.UnsupportedEncodingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.client.RestClientException;

/**
 * A {@link ISMSSender} implementation that reads gateway parameters from configuration and delivers messages
 * passed to {@link ISMSSender#sendSMS(String, String)} over an HTTP gateway.
 */

@Component
public class SmsOverHttpGateway implements ISMSSender {
	
	@Autowired
	private HttpGatewayConnector smsEngine;
	
	/**
	 * The qualifier selects this validator bean by name, so other Validator beans in the context
	 * are not injected here.
	 */
	@Autowired
	@Qualifier("httpGatewayResponseValidator")
	private Validator responseValidator;
	
	@Value("${sms.gateway.urltemplate}")
	private String gatewayUrlTemplate;
	
	@Value("${sms.gateway.paramtemplate}")
	private String gatewayParameterTemplate;
	
	/**
	 * Spring converts the property text to an HttpMethod, and a value it cannot convert stops bean
	 * creation.
	 */
	@Value("${sms.gateway.httpmethod}")
	private HttpMethod gatewayHttpMethod;
	
	/**
	 * The property text is parsed into a MediaType, so a malformed value also fails at injection.
	 */
	@Value("${sms.gateway.contenttype}")
	private MediaType gatewayContentType;
	
	@Value("${sms.message.sender}")
	private String sender;
	
	@Value("${sms.gateway.account.id}")
	private String accountId;

	@Value("${sms.gateway.account.pw}")
	private String accountPw;
	
	@Value("${sms.gateway.encoding}")
	private String gatewayEncoding;
	
	@Value("${sms.gateway.post.encode}")
	private Boolean gatewayPostEncode;

	@Override
	public void sendSMS(final String body, final String recipient) throws SmsSendingException {
		final Message msg = createSmsMessage(body, recipient);
		// A new Gateway is built from the injected properties on every call, so no gateway state
		// carries over between messages.
		final Gateway gateway = createGateway(); 
		Log.jlog.debug("sending sms message " + msg);
		final ResponseEntity<String> response;
		// Only the send step is caught; any exception it throws, including encoding or REST client
		// errors, is logged and rethrown as SmsSendingException with the original as cause.
		try {
			response = send(gateway, msg);
		}
		catch (Exception e) {
			Log.jlog.error("ERROR sending sms message "  + msg, e);
			throw new SmsSendingException(msg, e);
		}
		// Kept outside the try so a rejection from the validator reaches the caller as raised,
		// without being rewrapped or logged a second time.
		checkResponse(response, msg);
	}

	/**
	 * Sends using a {@link HttpGatewayConnector#send(Gateway, Message)}.
	 */
	protected ResponseEntity<String> send(Gateway gateway, Message msg) throws UnsupportedEncodingException,
			RestClientException {
		final ResponseEntity<String> response = getSmsEngine().send(gateway, msg);
		return response;
	}

	/**
	 * Verifies the response for validity using {@link #getResponseValidator()} instance, and
	 * throwing a {@link SmsSendingException} in case of error.
	 */
	protected void checkResponse(final ResponseEntity<String> response, final Message msg) throws SmsSendingException {
		// The BindException only collects the validator's errors under the name
		// "sms.gateway.response"; it is never thrown.
		final Errors errors = new BindException(response, "sms.gateway.response");
		getResponseValidator().validate(response, errors);
		if (errors.hasErrors()) {
			Log.jlog.error("ERROR sending sms message " + msg + ", received response " + response);
			// No cause is attached because this failure comes from recorded validation errors, not
			// from an exception.
			throw new SmsSendingException(msg);
		} else {
			Log.jlog.debug("SUCCESS sending sms message " +  msg + ", received response " + response);
		}
	}

	/**
	 * Create an SMS message to be sent with the given text body and to the given recipient.
	 * @return An sms message object representing the message to be sent.
	 */
	protected Message createSmsMessage(final String body, final String recipient) {
		final Message message = new Message();
		// The sender always comes from configuration; callers supply only the body and the
		// recipient.
		message.setSender(getSender());
		message.setBody(body);
		message.setRecipient(recipient);
		return message;
	}
	
	/**
	 * Creates a gateway taking configuration parameters that may have been set as properties.
	 */
	protected Gateway createGateway() {
		final Gateway gateway = new Gateway();
		gateway.setUrlTemplate(getGatewayUrlTemplate());
		gateway.setParameterTemplate(getGatewayParameterTemplate());
		gateway.setHttpMethod(getGatewayHttpMethod());
		gateway.setContentType(getGatewayContentType());
		
		gateway.setAccountId(getAccountId());
		gateway.setAccountPassword(getAccountPw());
		
		gateway.setEncoding(getGatewayEncoding());
		
		gateway.setPostEncode(getGatewayPostEncode());
		
		return gateway;
	}

	/**
	 * @return The {@link HttpGatewayConnector} instance used to deliver messages.
	 */
	public HttpGatewayConnector getSmsEngine() {
		return smsEngine;
	}

	/**
	 * @return The {@link org.springframework.validation.Validator} instance used to verify gateway response.
	 */
	public Validator getResponseValidator() {
		return responseValidator;
	}

	/**
	 * @return The URL template of the sms gateway.
	 */
	public String getGatewayUrlTemplate() {
		return gatewayUrlTemplate;
	}

	/**
	 * @return The sms parameter sending template.
	 */
	public String getGatewayParameterTemplate() {
		return gatewayParameterTemplate;
	}

	/**
	 * @return The HTTP method used to contact the gateway.
	 */
	public HttpMethod getGatewayHttpMethod() {
		return gatewayHttpMethod;
	}

	/**
	 * @return The content type of gateway communication parameters.
	 */
	public MediaType getGatewayContentType() {
		return gatewayContentType;
	}

	/**
	 * @return The sender to be used by sent SMS.
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @return The account user id used to contact the gateway.
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * @return The user password used to contact the gateway.
	 */
	public String getAccountPw() {
		return accountPw;
	}

	/**
	 * @return The encoding used for gateway communication.
	 */
	public String getGatewayEncoding() {
		return gatewayEncoding;
	}

	/**
	 * @return If POST data should be encoded when sending messages.
	 */
	public Boolean getGatewayPostEncode() {
		return gatewayPostEncode;
	}

}
