/*
 * Declares a source that hands out input streams through createInputStream.
 */
package de.is2.sign.engine;

import java.io.InputStream;

public interface InputStreamProvider {
    InputStream createInputStream();
}
