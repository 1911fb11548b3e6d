// Stand-in for the webMethods Integration Server API (com.wm.util.coder.IDataXMLCoder):
// writes an IData as XML and reads it back, keeping the type of each value.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDataXMLCoder {

	public void encode(OutputStream out, IData data) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("IDataXMLCoder");
			root.setAttribute("version", "1.0");
			doc.appendChild(root);
			root.appendChild(write(doc, null, data));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException("Cannot encode IData: " + e.getMessage(), e);
		}
	}

	public IData decode(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
			for (Element e : children(root))
				return (IData) read(e);
			return IDataFactory.create();
		} catch (Exception e) {
			throw new IOException("Cannot decode IData: " + e.getMessage(), e);
		}
	}

	public IData readFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return decode(in);
		}
	}

	public void writeToFile(File file, IData data) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			encode(out, data);
		}
	}

	private static Element write(Document doc, String name, Object value) {
		Element e;
		if (value == null) {
			e = doc.createElement("null");
		} else if (value instanceof IData) {
			e = doc.createElement("record");
			IDataCursor c = ((IData) value).getCursor();
			while (c.next())
				e.appendChild(write(doc, c.getKey(), c.getValue()));
		} else if (value instanceof String) {
			e = doc.createElement("value");
			e.setTextContent((String) value);
		} else if (value instanceof byte[]) {
			e = doc.createElement("bytes");
			e.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
		} else if (value instanceof Object[]) {
			e = doc.createElement("array");
			e.setAttribute("javaclass", value.getClass().getComponentType().getName());
			for (Object item : (Object[]) value)
				e.appendChild(write(doc, null, item));
		} else {
			e = doc.createElement("object");
			e.setAttribute("javaclass", value.getClass().getName());
			e.setTextContent(value.toString());
		}
		if (name != null)
			e.setAttribute("name", name);
		return e;
	}

	private static Object read(Element e) throws ClassNotFoundException {
		String text = e.getTextContent();
		switch (e.getTagName()) {
		case "null":
			return null;
		case "value":
			return text;
		case "bytes":
			return Base64.getDecoder().decode(text.trim());
		case "record":
			IData data = IDataFactory.create();
			IDataCursor c = data.getCursor();
			for (Element child : children(e))
				c.insertAfter(child.getAttribute("name"), read(child));
			return data;
		case "array":
			List<Element> items = children(e);
			Object array = Array.newInstance(Class.forName(e.getAttribute("javaclass")), items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(array, i, read(items.get(i)));
			return array;
		default:
			String type = e.getAttribute("javaclass");
			switch (type) {
			case "java.lang.Integer": return Integer.valueOf(text);
			case "java.lang.Long": return Long.valueOf(text);
			case "java.lang.Double": return Double.valueOf(text);
			case "java.lang.Float": return Float.valueOf(text);
			case "java.lang.Boolean": return Boolean.valueOf(text);
			case "java.math.BigDecimal": return new BigDecimal(text);
			default: return text;
			}
		}
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}
}
