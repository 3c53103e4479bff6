/*
 * Captures the response body in memory, whether it is written through getOutputStream or
 * getWriter. Status changes from setStatus, sendError and sendRedirect are recorded in statusCode,
 * so the caller can read them back with getStatusCode. toByteArray flushes the writer before
 * copying, so the caller gets the complete body to change and write to the wrapped response
 * itself. reset and resetBuffer empty the memory buffer as well as the wrapped one.
 */
package de.is2.servletfilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps the body in memory instead of sending it, so a filter can change it before it is copied
 * to the wrapped response. Status and headers still go to the wrapped response; the content
 * length is left to the filter, since the body may change.
 */
public class ModifyableHttpServletResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Only one of outputStream and writer is ever created, as the servlet API requires; asking for
     * the other one throws IllegalStateException.
     */
    private ServletOutputStream outputStream;

    private PrintWriter writer;

    /**
     * Starts at 200, and reset sets it back to 200.
     */
    private int statusCode = HttpServletResponse.SC_OK;

    public ModifyableHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (writer != null)
            throw new IllegalStateException("getWriter() has already been called on this response.");
        if (outputStream == null) {
            // Created on first use and then reused, so every write lands in the same buffer.
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    buffer.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    buffer.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    // Writes go to memory and never block, so the stream is always ready.
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    throw new UnsupportedOperationException("The body is buffered, non-blocking writes are not supported");
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (outputStream != null)
            throw new IllegalStateException("getOutputStream() has already been called on this response.");
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
        return writer;
    }

    @Override
    public void setStatus(int sc) {
        statusCode = sc;
        super.setStatus(sc);
    }

    @Override
    public void sendError(int sc) throws IOException {
        statusCode = sc;
        super.sendError(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        statusCode = sc;
        super.sendError(sc, msg);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // Recorded as 302, the status that sendRedirect sets.
        statusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
        super.sendRedirect(location);
    }

    @Override
    public void setContentLength(int len) {
    }

    @Override
    public void setContentLengthLong(long len) {
    }

    /**
     * Flushing would commit the wrapped response before the body is rewritten, so it is ignored.
     */
    @Override
    public void flushBuffer() throws IOException {
        if (writer != null)
            writer.flush();
    }

    @Override
    public void resetBuffer() {
        super.resetBuffer();
        // The writer is flushed before buffer.reset, so pending characters are dropped with the
        // bytes and are not written after the reset.
        if (writer != null)
            writer.flush();
        buffer.reset();
    }

    @Override
    public void reset() {
        // super.reset also clears status and headers on the wrapped response, so the recorded
        // status goes back to 200 as well.
        super.reset();
        if (writer != null)
            writer.flush();
        buffer.reset();
        statusCode = HttpServletResponse.SC_OK;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The body written so far, including what is still pending in the writer.
     */
    public byte[] toByteArray() {
        if (writer != null)
            writer.flush();
        return buffer.toByteArray();
    }
}
