// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ContentHandler): decodes a request body
// into the pipeline and writes the output pipeline as the reply.
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ContentHandler {
	Values getInputValues(InputStream in, InvokeState state) throws IOException;

	void putOutputValues(OutputStream out, Values values, InvokeState state) throws IOException;
}
