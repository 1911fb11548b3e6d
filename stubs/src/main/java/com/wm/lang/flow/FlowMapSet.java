// Stand-in for the webMethods Integration Server API (com.wm.lang.flow.FlowMapSet): sets a value at a field path
// "/name;type;dim[;record]/..." of the pipeline.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

public class FlowMapSet extends FlowElement {
	private String field;
	private Object input;
	private boolean overwrite;

	public FlowMapSet(Values properties) {
		super(properties);
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setField(String name, int type, int dim) {
		this.field = "/" + name + ";" + type + ";" + dim;
	}

	public Object getInput() {
		return input;
	}

	public void setInput(Object input) {
		this.input = input;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/** Sets a copy of the input at the field path of the pipeline. */
	public void apply(IData pipeline) {
		String[] segments = field.substring(1).split("/");
		IData target = pipeline;
		for (int i = 0; i < segments.length - 1; i++) {
			IDataCursor c = target.getCursor();
			String name = segments[i].split(";")[0];
			IData child = IDataUtil.getIData(c, name);
			if (child == null)
				IDataUtil.put(c, name, child = IDataFactory.create());
			target = child;
		}
		IDataCursor c = target.getCursor();
		String name = segments[segments.length - 1].split(";")[0];
		if (overwrite || IDataUtil.get(c, name) == null) {
			// a deep copy of the input: each run starts from the input as it was set
			IData copy = IDataUtil.deepClone(IDataFactory.create(new Object[][] { { name, input } }));
			IDataUtil.put(c, name, IDataUtil.get(copy.getCursor(), name));
		}
	}
}
