/*
 * Produces the access URL for external editing from a token and wraps such a link into HTML mail
 * text. The root is the extern.config.link property when it is non-empty, otherwise the base
 * service's base URL, and the token becomes a query parameter.
 */
package de.is2.sign.extern;

import de.is2.sign.service.InSignBaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@Scope("singleton")
public class ExternLinkBuilder {
	
	@Value("${extern.config.link}")
	private String externConfigLink;
	
	@Autowired
	@Qualifier("inSignBaseService")
	private InSignBaseService baseservice;

	public String buildLink(String token) {
		String rootURL;
		// A missing or empty property falls back to the base URL; for a root R and token abc the
		// result is R/extern/bearbeitung?token=abc.
		if (externConfigLink != null && false == externConfigLink.equalsIgnoreCase("")) {
			rootURL = externConfigLink;
		} else {
			rootURL = baseservice.getBaseURL(); 
		}
        String uri = UriComponentsBuilder.fromUriString(rootURL + "/extern/bearbeitung")
                .queryParam("token", token)
                .build().toString();
		return uri;
	}
	
    /**
     * Appends CRLF, a line-break tag and an anchor styled at 10pt, inserting link and link text as
     * given.
     */
    public String buildMailTextwithExternLink(final String text, final String externLink, final String linkText) {
        final StringBuilder  mailTextBuilder = new StringBuilder ();
        mailTextBuilder.append(text);
        mailTextBuilder.append("\r\n");
        mailTextBuilder.append("<br><a style='font-family: sans-serif, \"Helvetica Neue\", Helvetica, Arial; font-size:10pt;' href='");
        mailTextBuilder.append(externLink);
        mailTextBuilder.append("'>");
        mailTextBuilder.append(linkText);
        mailTextBuilder.append("</a>");

        return mailTextBuilder.toString();
    }
}
