/*
 * Checks an SMS gateway's HTTP response as a Spring Validator. The status must be in the
 * configured list of good statuses, and the whole body must match a configured regular expression;
 * each failure is recorded as a field error on statusCode or body. Both checks always run, so one
 * response can collect two errors. The body pattern is compiled on first use from
 * sms.gateway.response.ok.regex and then cached, with DEFAULT_PATTERN used when the property is
 * blank or not a valid regex.
 */
package de.is2.sign.sms;

import de.is2.sign.service.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class HttpGatewayResponseValidator implements Validator {

  public static final String DEFAULT_PATTERN = "";

  @Value("${sms.gateway.response.ok.regex}")
  private String regexGoodResponseBody;
  /**
   * Spring splits a comma-separated property value into this array, so "200,202" yields two
   * entries.
   */
  @Value("${sms.gateway.response.ok.httpstatus}")
  private String[] httpStatusesGoodResponse;

  private Pattern patternGoodResponseBody;

  //-------------------------------------------------------------------------------------
  @Override
  public boolean supports(Class<?> clazz) {
    return ResponseEntity.class.isAssignableFrom(clazz);
  }

  //-------------------------------------------------------------------------------------
  @Override
  public void validate(Object target, Errors errors) {
    // The cast is unchecked: a target that is not a ResponseEntity throws ClassCastException, so
    // callers need supports to hold first; the body's type is not verified at runtime.
    ResponseEntity<String> response = (ResponseEntity<String>) target;
    Log.jlog.debug("checking response from SMS-gateway: " + response);
    validateByResponseStatus(response.getStatusCode(), errors);
    validateByResponseBody(response.getBody(), errors);
  }

  //-------------------------------------------------------------------------------------
  protected void validateByResponseBody(String responseBody, Errors errors) {
    // A null body throws NullPointerException from matcher.
    Matcher matcher = getPatternGoodResponseBody().matcher(responseBody);
    Log.jlog.debug("checking response body " + responseBody + " with matcher " + matcher);
    // matches requires the entire body to match, not a substring: with regex "OK" a body "OK 123"
    // is rejected, while "OK.*" accepts it.
    boolean responseValid = matcher.matches();
    if (!responseValid) {
      errors.rejectValue("body", "response.unsuccessful.body",
          "response body " + responseBody + " must match " + matcher);
    }
  }

  //-------------------------------------------------------------------------------------
  protected void validateByResponseStatus(HttpStatus responseStatus, Errors errors) {
    String[] goodStatuses = getHttpStatusesGoodResponse();
    Log.jlog.debug("checking response status : received status " + responseStatus + ", good statuses are " + ArrayUtils.toString(goodStatuses));
    // Statuses are compared as exact strings against HttpStatus.toString(), so each configured
    // entry must be written in that form; a null array makes ArrayUtils.contains return false, and
    // every status is rejected.
    boolean statusValid = ArrayUtils.contains(goodStatuses, responseStatus.toString());
    if (!statusValid) {
      errors.rejectValue("statusCode", "response.unsuccessful.status",
          "response status must be one of " + ArrayUtils.toString(goodStatuses));
    }
  }

  //-------------------------------------------------------------------------------------
  protected Pattern getPatternGoodResponseBody() {
    // The cached pattern is kept for the bean's lifetime, so changing the regex through the setter
    // after the first validation has no effect.
    if (patternGoodResponseBody == null) {
      patternGoodResponseBody = buildPattern(regexGoodResponseBody);
    }
    return patternGoodResponseBody;
  }

  //-------------------------------------------------------------------------------------
  protected Pattern buildPattern(String regexGoodResponse) {
    Pattern defaultPattern = Pattern.compile(DEFAULT_PATTERN);
    // isBlank covers null, empty and whitespace-only values.
    if (StringUtils.isBlank(regexGoodResponse)) {
      return defaultPattern;
    }

    try {
      return Pattern.compile(regexGoodResponse);
    } catch (PatternSyntaxException e) {
      // An invalid regex is logged only at debug level, and validation continues with the default
      // pattern.
      Log.jlog.debug("illegal pattern for property sms.gateway.response.ok.regex: " + regexGoodResponse, e);
      return defaultPattern;
    }
  }

  //-------------------------------------------------------------------------------------
  public String getRegexGoodResponseBody() {
    return regexGoodResponseBody;
  }

  //-------------------------------------------------------------------------------------
  public void setRegexGoodResponseBody(String regexGoodResponseBody) {
    this.regexGoodResponseBody = regexGoodResponseBody;
  }

  //-------------------------------------------------------------------------------------
  public String[] getHttpStatusesGoodResponse() {
    return httpStatusesGoodResponse;
  }

  //-------------------------------------------------------------------------------------
  public void setHttpStatusesGoodResponse(String[] httpStatusesGoodResponse) {
    this.httpStatusesGoodResponse = httpStatusesGoodResponse;
  }

}
