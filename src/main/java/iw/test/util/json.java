package iw.test.util;

import ch.qos.logback.classic.Level;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import iw.test.logging;

import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Services to convert IData documents into JSON strings and vice versa, and to
 * register / unregister the 'application/json' content handler.
 */
public final class json {
	
	static {
		new json();
	}

	/**
	 * Convert an IData document into a JSON string. If the document
	 * doesn't exist a message is created instead.
	 * 
	 * @param pipeline.in document -- IData document to convert
	 * @param pipeline.out jsonString -- JSON string representing the IData document.
	 * @param pipeline.out message -- error message if the document doesn't exist
	 */
	public static final void IData2json (IData pipeline) {

		IDataCursor pipelineCursor = pipeline.getCursor();

		IData document = IDataUtil.getIData(pipelineCursor, "document");
		if (document != null) {
			pipelineCursor.insertAfter("jsonString", json.IData2JSON(document));
		} else {
			pipelineCursor.insertAfter("message", "document doesn't exist");
		}
		pipelineCursor.destroy();
		
	} // IData2json

	/**
	 * Convert a JSON string into an IData document.
	 * 
	 * @param pipeline.in.jsonString -- JSON formatted string to be decoded into an IData
	 * @param pipeline.in.toplevelArrayName -- name used for an array located on the toplevel
	 *        (defaults to "unnamed_array" if missing)
	 * @param pipeline.out.document -- Document representing the JSON structure as IData
	 * @param pipeline.out.message -- error message if the jsonString doesn't exist or is not well-formed JSON
	 */
	public static final void json2IData (IData pipeline) {

		IDataCursor pipelineCursor = pipeline.getCursor();
		String jsonString = IDataUtil.getString(pipelineCursor, "jsonString");
		String toplevelArrayName = IDataUtil.getString(pipelineCursor, "toplevelArrayName");
		
		if (jsonString != null) {
				if (toplevelArrayName == null) {
					toplevelArrayName = "unnamed_array";	
				}
				
				Reader reader = new StringReader(jsonString);
				IData newDoc = IDataFactory.create();
				// parseJsonToIData returns null on malformed JSON, so newDoc is checked again.
				newDoc = json.parseJsonToIData(reader, newDoc, toplevelArrayName);
				if (newDoc != null) {
					pipelineCursor.insertAfter("document", newDoc);
				} else {
					pipelineCursor.insertAfter("message", String.format(logging.getMessage("js2")));
				}
		} else {
			pipelineCursor.insertAfter("message", "jsonString doesn't exist");
		}

		pipelineCursor.destroy();
	} // json2IData

	/**
	 * registerContentHandler for 'application/json' if no handler is registered yet.
	 */
	public static final void registerContentHandler (IData pipeline) {
		ContentHandler contentHandler = null;
		
		// do we have to register a request / reponse handler ?
		contentHandler = ContentManager.getHandler("application/json", false);
		// An existing handler, whoever registered it, is left in place.
		if (contentHandler == null) {
			// no handler registered for JSON yet
			ServerAPI.registerContentHandler("application/json", new JsonContentHandler());
			logging.writeLog("iw.test.util.json", Level.INFO, String.format(logging.getMessage("js1")));

		}		
	}
	
	/**
	 * unregisterContentHandler for 'application/json' if Json handler is
	 * registered.
	 */
	public static final void unregisterContentHandler(IData pipeline) {
		ContentHandler contentHandler = null;

		// in case you provided your very own JSON content handler .... do nothing
		contentHandler = ServerAPI.getContentHandler("application/json");
		// Only a handler of this class is removed. A different handler registered for JSON is
		// kept.
		if (contentHandler instanceof JsonContentHandler) {
			ServerAPI.removeContentHandler("application/json");
			logging.writeLog("iw.test.util.json", Level.INFO,
					String.format(logging.getMessage("js1")));
		}
	}
	

	public static String IData2JSON (IData iData) {

			// The output is compact JSON whose field order follows HashMap iteration, not the
			// IData order.
			String jString = json.iDataToJsonObject(iData, new JSONObject()).toString();

			return jString;
	} // IData2JSON

	/**
	 * private method to convert IData into a json object
	 * @param iData
	 * @param json
	 * @return
	 */
	private static JSONObject iDataToJsonObject (IData iData, JSONObject json) {
		IDataCursor ic = iData.getCursor();
		while (ic.next()) {
			// deal with complex attributes
			Object ob = ic.getValue();
			// This check must precede the Object[] branch because an IData[] is also an Object[].
			// Swapping them would turn document lists into arrays of toString() values.
			if (ob instanceof IData[]) {
				// array of IData, recursive call my self ...
				IData[] idataArray = (IData[]) ob;
				JSONArray jsonList = new JSONArray();
				for (IData element : idataArray) { 
					jsonList.add(iDataToJsonObject(element, new JSONObject()));
				}
				
				// JSONObject.put replaces earlier values. If the IData holds a key twice, only the
				// last value appears in the JSON.
				json.put(ic.getKey(), jsonList);
			} else if (ob instanceof IData) {
				// IData, recursive call my self ...
				IData id = (IData) ob;
				json.put(ic.getKey(), iDataToJsonObject(id, new JSONObject()));
			} else if (ob instanceof Object[]) {
				// object arrays are converted element by element
				json.put(ic.getKey(), objectArrayToJsonArray((Object[]) ob, new JSONArray()));
			} else {
				if (ob instanceof String || ob instanceof Boolean || ob instanceof Number || ob == null) {
					// "String", "Boolean", "Number" and "null" are put as they are
					json.put(ic.getKey(), ob);    			
				} else {
					// Other value types, such as dates or byte arrays, are written as their
					// toString() text and come back as a String when parsed again.
					json.put(ic.getKey(), ob.toString());
				}
			}
		}
		ic.destroy();
		return json;
	}

	/**
	 * Build a json array from a Java object array, nested arrays recursively.
	 *       
	 * @param objArray
	 * @param jsonArray
	 * @return
	 */
	private static JSONArray objectArrayToJsonArray (Object[] objArray, JSONArray jsonArray) {

		for (Object obj : objArray) {
			if (obj instanceof Object[]) {
				jsonArray.add(objectArrayToJsonArray((Object[]) obj, new JSONArray()));
			} else {
				if (obj instanceof String || obj instanceof Boolean || obj instanceof Number || obj == null) {
					// "String", "Boolean", "Number" and "null" are added as they are
					jsonArray.add(obj);
				} else {
					jsonArray.add(obj.toString());
				}
			}
		}	
		return jsonArray;
	}
	

	private static IData parseJsonToIData(Reader reader, IData iData, String toplevelArrayName) {

		Object jsonObject = null;
		try {
			// Any failure, including a parse or read error, yields null. json2IData turns that
			// into the "js2" message.
			jsonObject = JSONValue.parseWithException(reader);
		} catch (Exception e) {
			// not well-formed JSON: no document
			return null;
		}
		if (jsonObject instanceof JSONObject) {
			// JSON object
			return jsonObjectToIData((JSONObject) jsonObject, iData);
		} else if (jsonObject instanceof JSONArray) {
			// JSON array on the toplevel
			return jsonArrayToIData((JSONArray) jsonObject,toplevelArrayName, iData);
		} else {
			// neither object nor array, return the document unchanged
			return (iData);
		}
	}

	/*
	 * Parses JSON from the reader; a toplevel array is stored as "unnamed_array".
	 * Returns null if the JSON is not well-formed.
	 */
	static IData parseJsonToIData(Reader reader, IData iData) {
		return parseJsonToIData(reader, iData, "unnamed_array");
	}

	/*
	 * Function to map an JSON object into an IData object
	 * 
	 * Input "JSON object" - JSON object
	 *       "iData" - document to be filled
	 * Output IData document
	 * 
	 */
	private static IData jsonObjectToIData (JSONObject jsonObject, IData iData) {

		IDataCursor pipelineCursor = iData.getCursor();
		// JSONObject is a HashMap, so keys are inserted in hash order, not in the order they
		// appear in the JSON text.
		Set<Object> keys = jsonObject.keySet();
		
		for (Iterator<Object> iter = keys.iterator(); iter.hasNext();) {
			// JSON object keys are always strings, so this cast holds for parsed input.
			String key = (String) iter.next();
			
			if (jsonObject.get(key) instanceof JSONObject) {
				// JSON object found (recursion)
				JSONObject joInner = (JSONObject) jsonObject.get(key);
				IData docInner = IDataFactory.create();
				docInner = jsonObjectToIData(joInner, docInner);
				pipelineCursor.insertAfter(key, docInner);	
			} else if (jsonObject.get(key) instanceof JSONArray) {
				// an array structure was found
				
				JSONArray simpleArray = (JSONArray)jsonObject.get(key);
				
				// check whether it is an array of string arrays
				boolean arrayOfWM1DArray = true;
				// An empty outer array, or one holding only empty arrays, passes this check. So
				// "k": [] becomes an empty String[][] here, not the empty IData[] that
				// jsonArrayToIData would build.
				for (int i = 0; i < simpleArray.size(); i++) {
					if (!(simpleArray.get(i) instanceof JSONArray)) {
						arrayOfWM1DArray = false;
						break;
					} else {
						// check the type of every element
						JSONArray sObjects = (JSONArray)simpleArray.get(i); 
						for (int j = 0; j < sObjects.size(); j++) {
							if (sObjects.get(j) instanceof String) {
								continue;
							} else {
								arrayOfWM1DArray = false;
								break;
							}
						}
					}
				}
				
				if (arrayOfWM1DArray) {
					
					JSONArray level3Array = (JSONArray)jsonObject.get(key);
					String[][] level2Array = new String[level3Array.size()][];				
					for (int i = 0; i < level3Array.size(); i++) {
						JSONArray level1Array = (JSONArray)level3Array.get(i);
						level2Array[i] = new String[level1Array.size()];
						for (int j = 0; j < level1Array.size(); j++) {
							// This cast holds because the check above accepted only String
							// elements.
							level2Array[i][j] = (String) level1Array.get(j);
						}
					}
	
					pipelineCursor.insertAfter(key, level2Array);
				} else {
					// Non-string arrays are written straight into this same document under the
					// key, through a second cursor opened by jsonArrayToIData.
					jsonArrayToIData((JSONArray) jsonObject.get(key),key,iData);
				}
			} else {
				// it was no array or JSON object so it is a simple value
				// (String, number, boolean or null)... just insert the value
				pipelineCursor.insertAfter(key, jsonObject.get(key));
			}
		}
		pipelineCursor.destroy();
	
		return (iData);
	}

	/*
	 * This function maps a JSON array into the given document under the given
	 * name. The element type decides the result: JSON objects and JSON arrays
	 * become IData[], an empty array becomes an empty IData[], all other
	 * cases a typed or generic Object array.
	 * 
	 * @param jsonArray
	 * @param jsonVariableName name of the array in the document
	 * @param iData document to be expanded with the array.
	 * @return document.
	 */
	private static IData jsonArrayToIData (JSONArray jsonArray,String jsonVariableName, IData iData) {
		// ================================================================================================
		// 1. build type collection - what type of objects are inside the array?
		// ================================================================================================
		String iTypeName = "empty";	// ... consider empty array of IData
		String jSimpleType = null;
		
		for (int i = 0; i < jsonArray.size(); i++) {
			// the array is of mixed types as soon as a different type (or null) is encountered
			String elementType = jsonArray.get(i) == null ? "null" : jsonArray.get(i).getClass().getName();
			if (jSimpleType == null || jSimpleType.equals(elementType)) {
				jSimpleType = elementType;
			} else {
				jSimpleType = "mixed";
				break;
			}
		}
		// meaning of the various Java type names
		//   org.json.simple.JSONObject => IData document array
		//   org.json.simple.JSONArray => IData document array
		//   mixed 		=> mixed types => as Object[]
		//  all remaining cases 
		if (jSimpleType != null) {
			// jSimpleType stays null only for an empty array, which keeps "empty".
			iTypeName = jSimpleType;
		}
	
		// ================================================================================================
		// 2. Convert the JSON array into an array of IData objects
		// ================================================================================================	
		
		IDataCursor pipelineCursor = iData.getCursor();
		// use the correct type for each element
		if (iTypeName.equals("org.json.simple.JSONObject")) {
			// array of JSON objects
			IData[] idA = new IData[jsonArray.size()];
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject joInner = (JSONObject) jsonArray.get(i);
				idA[i] = jsonObjectToIData(joInner, IDataFactory.create());
			}
			pipelineCursor.insertAfter(jsonVariableName, idA);		
		} else if (iTypeName.equals("org.json.simple.JSONArray")) {
			// array of IData arrays
			IData[] idA = new IData[jsonArray.size()];
			
			for (int i = 0; i < jsonArray.size(); i++) {
				// Each inner array becomes one document holding that array under the same name.
				// For example, "x": [[1,2],[3]] gives x as IData[2], each element holding x as
				// Long[].
				idA[i] = jsonArrayToIData((JSONArray) jsonArray.get(i), jsonVariableName, IDataFactory.create());
			}
			pipelineCursor.insertAfter(jsonVariableName, idA);
		} else if (iTypeName.equals("empty")) {
			// pure empty array
			IData[] idA = new IData[0];
			pipelineCursor.insertAfter(jsonVariableName, idA);
		} else {	
			// simple or mixed element types: fill a typed or generic Object array
			Object[] value; 		
			if (iTypeName.equals(String.class.getName())) {
				value = new String[jsonArray.size()];	
			} else if (iTypeName.equals(java.lang.Long.class.getName())) {
				// Typed arrays are chosen only when every element has exactly that class, so the
				// element stores below cannot throw ArrayStoreException.
				value = new Long[jsonArray.size()];		
			} else if (iTypeName.equals(java.lang.Double.class.getName())) {
				value = new Double[jsonArray.size()];
			} else if (iTypeName.equals(java.lang.Boolean.class.getName())) {
				value = new Boolean[jsonArray.size()];
			} else {
				value = new Object[jsonArray.size()];
			}	
			
			for (int i = 0; i < jsonArray.size(); i++) {
				Object o = jsonArray.get(i);
				logging.writeLog("iw.test.util.json", Level.DEBUG, "array element["+i+"] type: "+(o == null ? null : o.getClass().getName()));
				if (o instanceof JSONObject) {
					value[i] = jsonObjectToIData((JSONObject) o, IDataFactory.create());
				} else if (o instanceof JSONArray) {
					// Inside a mixed array, nested arrays are wrapped in a document under
					// "unnamed_array", and objects become IData elements of the Object[].
					value[i] = jsonArrayToIData((JSONArray) o, "unnamed_array" , IDataFactory.create());
				} else {
					// simple type String, Longs, ... as Objects fill into IData ...
					value[i] = jsonArray.get(i);
				}
			}
			pipelineCursor.insertAfter(jsonVariableName, value);
		}
		pipelineCursor.destroy();
		return (iData);
	}
}
