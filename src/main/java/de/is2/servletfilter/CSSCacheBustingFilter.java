/*
 * Appends a version query to each non-data url(...) reference in successful CSS responses, so
 * browsers fetch the images again when the application version changes. The chain writes into a
 * buffering wrapper, and afterwards the body is either rewritten as UTF-8 text or copied back
 * unchanged.
 */
package de.is2.servletfilter;

import de.is2.Version;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.FileCopyUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class CSSCacheBustingFilter extends OncePerRequestFilter {

    /*
     * group 1: url( with an optional apostroph or quote character and the url itself (not a data url)
     * group 2: optional closing apostroph or quote character and the closing parenthesis
     */
    Pattern pattern = Pattern.compile("(url\\s*\\(\\s*+[\"']?+(?!data:).*?)([\"']?\\s*\\))");

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        ModifyableHttpServletResponseWrapper responseWrapper = new ModifyableHttpServletResponseWrapper(response);

        filterChain.doFilter(request, responseWrapper);

        byte[] body = responseWrapper.toByteArray();
        int statusCode = responseWrapper.getStatusCode();

        // Non-200 responses and URIs not ending in ".css" pass through byte for byte.
        if (statusCode == HttpServletResponse.SC_OK && request.getRequestURI().endsWith(".css")) {
            // replace each image url with a {image-url}?v{application-version} string
            copyBodyToResponse(replaceURIs(
                                           new String(body, "UTF-8"), Version.getCacheBustingAppVersion())
                    .getBytes("UTF-8"), response);
        } else {
            copyBodyToResponse(body, response);
        }

    }

    /**
     * Example with version 7: url('img/a.png') becomes url('img/a.png?v7'), while url(data:...) is
     * left alone by the negative lookahead; the escaped "\?" in the replacement yields a literal
     * question mark.
     */
    public String replaceURIs(String bodystr, String version) throws UnsupportedEncodingException {
        Matcher matcher = pattern.matcher(bodystr);

        return matcher.replaceAll("$1" + "\\?v" + version + "$2");
    }

    private void copyBodyToResponse(byte[] body, HttpServletResponse response) throws IOException {
        // Since rewriting changes the body's length, the content length is taken from the final
        // array; an empty body writes nothing and leaves it unset.
        if (body.length > 0) {
            response.setContentLength(body.length);
            FileCopyUtils.copy(body, response.getOutputStream());
        }
    }
}
