/*
 * Holds one SMS gateway's HTTP settings, with Lombok's @Data generating the accessors that
 * HttpGatewayConnector reads to build each request's URI, body and headers.
 */
package de.is2.sign.sms;

import lombok.Data;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

@Data
public class Gateway {

	private HttpMethod httpMethod;
	private MediaType contentType;
	private String urlTemplate;
	private String parameterTemplate;
	private String accountId;
	private String accountPassword;
	private String encoding;
	private Boolean postEncode;

}
