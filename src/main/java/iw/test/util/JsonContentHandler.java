package iw.test.util;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Content handler for 'application/json': the JSON request body becomes the pipeline,
 * the output pipeline is written as JSON.
 */
public final class JsonContentHandler implements ContentHandler {

	public Values getInputValues(InputStream in, InvokeState state) throws IOException {
		Values values = new Values();
		json.parseJsonToIData(new InputStreamReader(in, "UTF-8"), values);
		return values;
	}

	public void putOutputValues(OutputStream out, Values values, InvokeState state) throws IOException {
		out.write(json.IData2JSON(values).getBytes("UTF-8"));
	}
}
