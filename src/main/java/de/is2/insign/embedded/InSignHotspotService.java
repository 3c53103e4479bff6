/*
 * Exposes hotspot control endpoints under /hotspot. Each endpoint forwards a named action to a
 * local hotspot web service over HTTP and returns that service's JSONHotspotResult. Every endpoint
 * delegates to callHotspotAction, which builds the target URL from the hotspot port that
 * InSignModuleUtil reads, reuses one lazily created RestTemplate, and turns numeric error codes
 * into readable messages. Any failure of the call becomes a result with error 500 rather than an
 * exception. requireHotspot also checks the reported status and flags anything other than an
 * active hotspot as an error. The session, model and request parameters are accepted but never
 * read here.
 */
package de.is2.insign.embedded;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONHotspotResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Controller
@RequestMapping("/hotspot")
public class InSignHotspotService {

    /**
     * Error codes that the hotspot service reports as an integer index. callHotspotAction looks
     * them up by position through values(), so the order of these constants must match the
     * service's numbering. requireHotspot uses the ordinal of the last constant (32) to mark a
     * hotspot that is not active.
     */
    public enum HotspotErrorCode {
        wlan_hosted_network_reason_success,
        wlan_hosted_network_reason_unspecified,
        wlan_hosted_network_reason_bad_parameters,
        wlan_hosted_network_reason_service_shutting_down,
        wlan_hosted_network_reason_insufficient_resources,
        wlan_hosted_network_reason_elevation_required,
        wlan_hosted_network_reason_read_only,
        wlan_hosted_network_reason_persistence_failed,
        wlan_hosted_network_reason_crypt_error,
        wlan_hosted_network_reason_impersonation,
        wlan_hosted_network_reason_stop_before_start,
        wlan_hosted_network_reason_interface_available,
        wlan_hosted_network_reason_interface_unavailable,
        wlan_hosted_network_reason_miniport_stopped,
        wlan_hosted_network_reason_miniport_started,
        wlan_hosted_network_reason_incompatible_connection_started,
        wlan_hosted_network_reason_incompatible_connection_stopped,
        wlan_hosted_network_reason_user_action,
        wlan_hosted_network_reason_client_abort,
        wlan_hosted_network_reason_ap_start_failed,
        wlan_hosted_network_reason_peer_arrived,
        wlan_hosted_network_reason_peer_departed,
        wlan_hosted_network_reason_peer_timeout,
        wlan_hosted_network_reason_gp_denied,
        wlan_hosted_network_reason_service_unavailable,
        wlan_hosted_network_reason_device_change,
        wlan_hosted_network_reason_properties_change,
        wlan_hosted_network_reason_virtual_station_blocking_use,
        wlan_hosted_network_reason_service_available_on_virtual_station,
        wlan_hosted_network_reason_no_options,
        wlan_hosted_network_reason_feature_not_available,
        wlan_hosted_network_reason_unknown,
        wlan_hosted_network_inactive,
    }

    /**
     * Names of the possible hotspot states. requireHotspot maps the service's status string onto
     * them with valueOf, so each constant must match that text exactly, including case.
     */
    public enum HotspotStatus {
        wlan_hosted_network_unavailable(),
        wlan_hosted_network_idle(),
        wlan_hosted_network_active(),
    }

    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("is2MessageSource")
    private IS2MessageSource messageSource;

    /**
     * Starts as null and is created on the first call to getRestTemplate; after that, every
     * hotspot call reuses it.
     */
    RestTemplate restTemplate = null;

    /**
     * Filled on the first call to getServiceURL and never recomputed, so the registry port is read
     * only once for the lifetime of this bean.
     */
    private String URL = null;

    private String getServiceURL() {
        if (URL == null) {
            URL = "http://localhost:" + InSignModuleUtil.getPortHotspot() + "/hotspot/ws/";
        }
        return URL;
    }

    /**
     * Asks the service to make the hotspot ready, then checks the status it reports. Only
     * wlan_hosted_network_active leaves the result untouched. For any other status, error is set
     * to 32 and the message explains the state: "wlan_hosted_network_idle" gives the
     * hotspot.error.idle text, and a missing status gives the feature-not-available text. A status
     * string that is not a HotspotStatus name makes valueOf throw IllegalArgumentException, which
     * reaches the caller.
     */
    @DocumentedType("require hotspot ready for use")
    @ResponseBody
    @RequestMapping(value = "/requirehotspot", method = RequestMethod.GET, produces = { "application/json", "application/xml" })
    @Secured("CONTENT_OWNER")
    public JSONHotspotResult requireHotspot(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request)
            throws Exception {

        JSONHotspotResult result = callHotspotAction("requirehotspot");
        HotspotStatus status = null;
        if (result.getStatus() != null) {
            status = HotspotStatus.valueOf(result.getStatus());
        }
        if (status != HotspotStatus.wlan_hosted_network_active) {
            result.setError(HotspotErrorCode.wlan_hosted_network_inactive.ordinal());
            result.setMessage(getErrorMessage(status));
        }
        return result;
    }

    /**
     * Returns the service's info result; the only change is the message mapping done in
     * callHotspotAction.
     */
    @DocumentedType("Hotspotinfos")
    @ResponseBody
    @RequestMapping(value = "/allinfos", method = RequestMethod.GET, produces = { "application/json", "application/xml" })
    @Secured("CONTENT_OWNER")
    public JSONHotspotResult getAllInfos(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request)
            throws Exception {
        return callHotspotAction("allinfos");
    }

    /**
     * setup, start, stop and peersCount all pass their action name unchanged as the last path
     * segment of the service URL.
     */
    @DocumentedType("Setup Hotspot")
    @ResponseBody
    @RequestMapping(value = "/setup", method = RequestMethod.GET, produces = { "application/json", "application/xml" })
    @Secured("CONTENT_OWNER")
    public JSONHotspotResult setup(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request)
            throws Exception {

        return callHotspotAction("setup");
    }

    @DocumentedType("Start Hotspot")
    @ResponseBody
    @RequestMapping(value = "/start", method = RequestMethod.GET, produces = { "application/json", "application/xml" })
    @Secured("CONTENT_OWNER")
    public JSONHotspotResult start(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request)
            throws Exception {

        return callHotspotAction("start");
    }

    @DocumentedType("Stop Hotspot")
    @ResponseBody
    @RequestMapping(value = "/stop", method = RequestMethod.GET, produces = { "application/json", "application/xml" })
    @Secured("CONTENT_OWNER")
    public JSONHotspotResult stop(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request)
            throws Exception {

        return callHotspotAction("stop");
    }

    @DocumentedType("Get peers jointed in hotspot")
    @ResponseBody
    @RequestMapping(value = "/peersCount", method = RequestMethod.GET, produces = { "application/json", "application/xml" })
    @Secured("CONTENT_OWNER")
    public JSONHotspotResult getPeers(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request)
            throws Exception {

        return callHotspotAction("peersCount");
    }

    /**
     * Sends a GET to the base URL plus the action and post-processes the body. An error value of 0
     * or more is used as an index into HotspotErrorCode, and the message is replaced with the text
     * for that code. For example, error 30 becomes the localized feature-not-available text, while
     * error 2 becomes "wlan_hosted_network_reason_bad_parameters". A negative error keeps the
     * service's own message.
     */
    public JSONHotspotResult callHotspotAction(String action) {
        // create rest Template
        RestTemplate rest = getRestTemplate();
        try {
            ResponseEntity<JSONHotspotResult> response = rest.getForEntity(getServiceURL() + action, JSONHotspotResult.class);
            JSONHotspotResult result = response.getBody();
            Log.jlog.debug("call hotspot action " + action + " response: ");
            Log.jlog.debug(result.getMessage());
            if (result.getError() >= 0) {
                result.setMessage(getErrorMessage(HotspotErrorCode.values()[result.getError()]));
            }
            if ("allinfos".equals(action)) {
                result.setPassword(result.getPassword());
            }
            return result;
        } catch (Exception ex) {
            // Every failure ends here and is returned, not thrown: a refused connection, an HTTP
            // error status, a null body, or an error index outside HotspotErrorCode. The result
            // always carries error 500. ResourceAccessException, which RestTemplate raises for I/O
            // failures, gets a dedicated connection message. Any other exception passes its text
            // as the argument of the generic message.
            Log.jlog.error("call hotspot action " + action + ": " + ex.getMessage());
            System.out.println("call hotspot action:" + getServiceURL() + action + ": " + ex.getMessage());
            JSONHotspotResult result = new JSONHotspotResult();
            result.setError(500);
            if (ex instanceof ResourceAccessException) {
                result.setMessage(messageSource.getMessage("hotspot.error.service.connection.refused"));
            } else {
                result.setMessage(messageSource.getMessage("hotspot.error.service.unknown.error", new String[] { ex.getMessage() }));
            }
            return result;
        }
    }

    /**
     * Appends a Jackson converter to the template's default converters so that JSON responses are
     * read into JSONHotspotResult.
     */
    private RestTemplate getRestTemplate() {
        if (restTemplate == null) {
            restTemplate = new RestTemplate();
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        }
        return restTemplate;
    }

    /**
     * Only two codes get localized text. Every other code is returned as its constant name, so a
     * success code 0 produces the message "wlan_hosted_network_reason_success".
     */
    private String getErrorMessage(HotspotErrorCode code) {
        switch (code) {
            case wlan_hosted_network_reason_feature_not_available:
                return messageSource.getMessage("hotspot.error.feature.not.available");
            case wlan_hosted_network_reason_unknown:
                return messageSource.getMessage("hotspot.error.unknown");
            default:
                return code.toString();
        }
    }

    /**
     * A null status, which happens when the service sends none, is reported the same way as
     * wlan_hosted_network_unavailable. The default branch returns the constant name;
     * requireHotspot never reaches it with the active status.
     */
    private String getErrorMessage(HotspotStatus status) {
        if (status == null) {
            return messageSource.getMessage("hotspot.error.feature.not.available");
        }
        switch (status) {
            case wlan_hosted_network_unavailable:
                return messageSource.getMessage("hotspot.error.feature.not.available");
            case wlan_hosted_network_idle:
                return messageSource.getMessage("hotspot.error.idle");
            default:
                return status.toString();
        }
    }

    /**
     * These setters let the three injected collaborators be replaced outside Spring's field
     * injection.
     */
    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public IS2MessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(IS2MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
