package de.is2.servletfilter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpCacheResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Construct a response wrapper.
     *
     * @param response The response to be wrapped
     * @throws IllegalArgumentException if the response is null
     */
    public HttpCacheResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * Flushing is ignored, so a flushBuffer call does not commit the wrapped response.
     */
    @Override
    public void flushBuffer() throws IOException {
    }
}
