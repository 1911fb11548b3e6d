package iw.test.util;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.AccessException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.logging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class pub {

	/**
	 * Configured once in the static block. Each check creates its own parser from it.
	 */
	private static SAXParserFactory parserFactory;
	
	static {
		new pub();
		parserFactory = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs while checking XML
		try {
			// These features stop a checked document from making the parser read other files or
			// URLs. A feature the parser rejects ends the block, so the features after it are not
			// set either.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// parser does not support these features
		}
	}
	
	
	
	/**
	 * Moves every top-level entry into a new document, which becomes the pipeline's only entry,
	 * $document.
	 */
	public static final void pipelineToDocument (IData pipeline)
	{
	    // --- <<IS-START(pipelineToDocument)>> ---
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		// creation of a document entry
		IData document = IDataFactory.create();
		IDataCursor documentCursor = document.getCursor();
		while(pipelineCursor.next()) {
			// Keys are added in pipeline order, and insertAfter keeps every occurrence of a
			// duplicate key.
			documentCursor.insertAfter(pipelineCursor.getKey(), pipelineCursor.getValue());
		}
		documentCursor.destroy();
		
		// Move pipeline entries below $document entry
		pipelineCursor.first();
		// first() is needed because the copy loop left the cursor past the end. delete returns
		// false once the pipeline is empty.
		while (pipelineCursor.delete()) {
			// do nothing
		}
		pipelineCursor.insertBefore("$document", document);
		pipelineCursor.destroy();
		
	    // --- <<IS-END>> ---
	
	}



	public static final void restorePipelineFromFile (IData pipeline) throws ServiceException
	{
	    // --- <<IS-START(restorePipelineFromFile)>> ---
		IDataCursor c = pipeline.getCursor();
		String   path  				 = IDataUtil.getString (c, "$path");
		String   sAsDocument         = IDataUtil.getString(c, "$asDocument");
		String   sBaseDir            = IDataUtil.getString(c, "$baseDir");
		String   sIncludeRaw         = IDataUtil.getString(c, "$include-raw");
		boolean  asDocument          = true;
		boolean  includeRaw          = false;
		// Boolean.valueOf is true only for true in any letter case. Any other value, such as yes,
		// selects replace mode.
		if (sAsDocument != null) asDocument = Boolean.valueOf(sAsDocument);
		// Case-sensitive, and honoured only in document mode.
		if (asDocument && "true".equals(sIncludeRaw)) includeRaw = true;

		IDataUtil.remove(c, "$path");
		IDataUtil.remove(c, "$asDocument");
		IDataUtil.remove(c, "$baseDir");

		if (asDocument == true) {
			// add document without removing existing key/value pairs from pipeline
			IData result = loadPipelineFromFile(sBaseDir, path, includeRaw);
			IDataUtil.merge(result, pipeline);
		} else {
			// do not enclose the pipeline into a $document key/value pair, replacing the current pipeline
			IData input = loadPipelineFromFile(sBaseDir, path, false);

			// The pipeline is cleared and then refilled with the file's top-level entries.
			// $problematic is discarded in this mode.
			c.first();
			while (c.delete()) {
				// do nothing
			}
			IDataCursor cInput = input.getCursor();
			IData inputDoc = IDataUtil.getIData(cInput, "$document");
			IDataUtil.merge(inputDoc, pipeline);
		}
	    // --- <<IS-END>> ---
	
	}



	/**
	 * Never throws. Failures are reported through $success and $message. A given $document takes
	 * precedence over $raw.
	 */
	public static final void savePipelineToFile (IData pipeline)
	{
	    // --- <<IS-START(savePipelineToFile)>> ---
		IDataMap p = new IDataMap(pipeline);
		// input
		IData document = p.getAsIData("$document");
		String  asRaw  = p.getAsNonEmptyString("$raw");
		String  path  = p.getAsNonEmptyString("$path");
		String  baseDir = p.getAsNonEmptyString("$baseDir");
		String  pkg = p.getAsNonEmptyString("$package");
		// Read from overwrite without a $ prefix, and true when absent.
		boolean overwrite  = p.getAsBoolean("overwrite", Boolean.valueOf(true));
		// output
		String  success = "true";
		// Success text, replaced by the exception text on failure.
		String  message = String.format(logging.getMessage("ut3"));
		try {
			if (document != null){
				writeDocumentToFile(document, baseDir, path, pkg, overwrite);
			} else {
				File file;

				// check if path is null
				if (path == null) {
					throw new ServiceException(String.format(logging.getMessage("ut1")));
				}

				// populate file
				if ((baseDir != null && baseDir.startsWith("packages")) || (baseDir == null && path.startsWith("packages")) || pkg == null) {
					file = new File(baseDir, path);
				} else {
					file = new File("packages" + File.separator + pkg + File.separator + baseDir, path);
				}

				// check if file exists
				if (file.exists() && !overwrite) {
					throw new ServiceException(String.format(logging.getMessage("ut6"), file.toString()));
				}

				// create (possible not existing) directories
				file.getParentFile().mkdirs();

				// check raw
				if (asRaw == null) {
					throw new ServiceException(String.format(logging.getMessage("ut2"), path));
				} else {
					// Decoding runs before the well-formedness check, so text the coder rejects
					// fails with the coder's exception rather than the ut4 message.
					IDataXMLCoder coder = new IDataXMLCoder();
					InputStream istream = new ByteArrayInputStream(asRaw.getBytes("utf-8"));
					IData pipe = coder.decode(istream);
					istream.close();

					if (!isWellFormedXml(asRaw)) {
						throw new ServiceException(String.format(logging.getMessage("ut4"), file));
					}
					if (pipe == null) {
						throw new ServiceException(String.format(logging.getMessage("ut5"), file));
					}
					// The $raw text is written unchanged, not re-encoded from the decoded pipe, so
					// its formatting is kept.
					FileUtils.writeStringToFile(file, asRaw, "utf-8");
					logging.writeLog("iw.test.util", Level.DEBUG, String.format(logging.getMessage("ut7"), file.toString()));
				}
			} // else
		} catch (Exception e) {
			success = "false";
			message = e.getClass().getName() + ": " + e.getMessage();
			logging.writeLog("iw.test.util", Level.ERROR, message);
			StackTraceElement[] t = e.getStackTrace();
			for (int i = 0; i <t.length; i++) {
				logging.writeLog("iw.test.util", Level.ERROR, t[i].toString());
				// At most the first five stack frames are logged: index 4 is written, then the
				// loop breaks.
				if (i>3) break;
			}
		}
		p.put("$success", success);
		p.put("$message", message);
	    // --- <<IS-END>> ---
	
	}

	/**
	 * Applies the matcher to every value of the given pipeline and stores the results
	 * under path-like keys.
	 */
	public static IDataMap applyToEachValue(IData pipeline, StringMatcher matcher) {
		IDataMap pipe = new IDataMap();
		// A null pipeline returns an empty map. Keys look like /a or /list[0], and values are the
		// Boolean match results.
		String key = "/";
		if (pipeline != null) {
			IDataCursor c = pipeline.getCursor();

			while (c.next()) {
				Object value = c.getValue();
				key = "/" + c.getKey();
				// IData[] and Object[][] must be tested before Object[], because both are also
				// Object[] and would otherwise land in the plain array branch.
				if (value instanceof IData[]) {
					IData[] array = (IData[]) value;
					for (int i=0; i<array.length; i++) {
						boolean isEqual = matcher.match(array[i]);
						pipe.put(key + "[" + i + "]", isEqual);
					}
				} else if (value instanceof IData) {
					boolean isEqual = matcher.match((IData) value);
					pipe.put(key, isEqual);
					
				} else if (value instanceof Object[][]) {
					// two-dimensional arrays: every element is matched, the results are not stored
					Object[][] table = (Object[][]) value;
					for (int i=0; i<table.length; i++) {
						key += "[" + i + "]";
						if (table[i] != null) {
							for (int j=0; j<table[i].length; j++) {
								matcher.match(table[i][j]);
							}
						}
					}
				} else if (value instanceof Object[]) {
					Object[] array = (Object[]) value;
					for (int i=0; i<array.length; i++) {
						boolean isEqual = matcher.match(array[i]);
						pipe.put(key + "[" + i + "]", isEqual);
					}
				} else {
					boolean isEqual = matcher.match(value);
					pipe.put(key, isEqual);
				}
			}
		} // if pipeline != null
		return pipe;
	}

	/**
	 * Writes the given IData object to file. If baseDir starts with "packages" it is
	 * expected that it is relative to the root of the server. Otherwise (e.g. it is
	 * package local) the package folder will be prepended.
	 */
	public static void writeDocumentToFile(IData document, String baseDir, String path, String pkg, boolean overwrite) throws ServiceException, IOException {
		// check if path is null
		if (path == null) {
			throw new ServiceException(String.format(logging.getMessage("ut1")));
		}
		
		File file;

		// populate file
		if ((baseDir != null && baseDir.startsWith("packages")) || (baseDir == null && path.startsWith("packages")) || pkg == null) {
			// Fallback only when the file is missing and overwrite is true. If the same path
			// already exists in the calling service's package, that file is written instead.
			// Otherwise a new file is created at the server-relative path.
			file = new File(baseDir, path);
			if(!file.exists() && overwrite ){
				// look for the file within the package of the calling service
				StringBuilder p = new StringBuilder("packages").append(File.separator); 
				@SuppressWarnings("unchecked") // I know this will contain NSService
				Vector<NSService> callstack = InvokeState.getCurrentState().getCallStack();
				logging.writeLog("iw.test.util", Level.DEBUG, "[get-calling-package]: Callstack: "+callstack);
				// The first call stack entry is the outermost service. When the second entry is
				// iw.test.execution.util:invoke, the third entry is the test's own service. The
				// size check above 2 guarantees that index 2 exists.
				NSService topLevelService = (NSService) InvokeState.getCurrentState().getCallStack().firstElement();
				//topLevelService will return iw.test.execution.util:invoke, that might not be what we want.
				//call stack will contain 2 services before our service, in which is the one we want. 
				if(callstack.size() > 2 && callstack.get(1).getNSName().toString().equals("iw.test.execution.util:invoke")){
					topLevelService = (NSService) InvokeState.getCurrentState().getCallStack().get(2);
				}
				logging.writeLog("iw.test.util", Level.DEBUG, "[get-calling-package]: top-level-service: "+topLevelService);
				String packageName = topLevelService == null ? Service.getPackageName() : topLevelService.getPackage().getName();

				// For example, package A, baseDir res and path t.xml give packages/A/res/t.xml.
				// Without baseDir they give packages/A/t.xml.
				File packageFile = new File(p.append(packageName).append(File.separator).append(baseDir == null ? "" : baseDir).toString(), path);
				// the file exists within that package, write to it instead
				if(packageFile.exists()){
					file = packageFile;
				}
			}
		} else {
			file = new File("packages" + File.separator + pkg + File.separator + baseDir, path);
		}

		// check if file exists
		if (file.exists() && !overwrite) {
			// An existing file with overwrite false is left untouched.
			throw new ServiceException(String.format(logging.getMessage("ut6"), file.toString()));
		}

		// create (possibly not existing) directories
		file.getParentFile().mkdirs();

		// check if document is not null
		if (document == null) {
			throw new ServiceException(String.format(logging.getMessage("ut2"), path));
		} else {
			IDataXMLCoder coder = new IDataXMLCoder();
			coder.writeToFile(file, document);
			logging.writeLog("iw.test.util", Level.DEBUG, String.format(logging.getMessage("ut7"), file.toString()));
		}
	}


	/**
	 * Reads a pipeline from file; the result holds it under $document.
	 */
	public static IData readPipelineFromFile(String baseDir, String path) throws ServiceException {
		return loadPipelineFromFile(baseDir, path, false);
	}

	/**
	 * Reads a pipeline from file. If it does not exist below baseDir, it is looked up
	 * within the package of the calling service.
	 */
	private static IData loadPipelineFromFile(String baseDir, String path, boolean includeRaw) throws ServiceException {
		logging.writeLog("iw.test.util", Level.TRACE, "[getPipelineFromFile] baseDir: "+baseDir+"; path: "+path+"; includeRaw: "+includeRaw);
		IDataMap p = new IDataMap();
		File   file = null;
		IData  result = null;
		// An empty baseDir is treated like null, so the path alone is resolved.
		if ("".equals(baseDir)) baseDir = null; // if baseDir is empty set it to null -> local directory
		try {
			
			// check whether the file exists in baseDir (which might be package local)
			file = new File(baseDir, path);
			if(!file.exists()){
				@SuppressWarnings("unchecked") // I know this will contain NSService
				Vector<NSService> callstack = InvokeState.getCurrentState().getCallStack();
				// A call stack of one entry means this service runs on its own, so there is no
				// caller package to search.
				if (callstack.size() == 1) {
					// file does not exist and the service was invoked directly, e.g. in a debug session
					throw new ServiceException("Cannot restore pipeline: '" + file + "' does not exist. Are you running a debug session?");
				} else {
					logging.writeLog("iw.test.util", Level.DEBUG, "Callstack: "+callstack);
					NSService topLevelService = (NSService) InvokeState.getCurrentState().getCallStack().firstElement();
					//topLevelService will return iw.test.execution.util:invoke, that might not be what we want.
					//call stack will contain 2 services before our service, in which is the one we want. 
					if(callstack.size() > 2 && callstack.get(1).getNSName().toString().equals("iw.test.execution.util:invoke")){
						topLevelService = (NSService) InvokeState.getCurrentState().getCallStack().get(2);
					}
					logging.writeLog("iw.test.util", Level.DEBUG, "top-level-service: "+topLevelService);
					String packageName = topLevelService == null ? Service.getPackageName() : topLevelService.getPackage().getName();
					String packageDir = "packages" + File.separator + packageName;
					// For example, package A, baseDir res and path t.xml give
					// packages/A/res/t.xml. Without baseDir they give packages/A/t.xml.
					File packageFile = new File(baseDir == null ? packageDir : packageDir + File.separator + baseDir, path);
					if (!packageFile.exists()) {
						throw new ServiceException(file+" nor "+packageFile +" exists");
					} else {
						file = packageFile;
					}
				}
			} // if file not exists
			IDataXMLCoder coder = new IDataXMLCoder();
			// The coder reads the file first and the SAX check runs afterwards. Either failure is
			// rewrapped by the catch below into one message naming the file.
			result = coder.readFromFile(file);
			isWellFormedXmlFile(file);
			p.put("$document", result);
			// Stays false unless includeRaw is set.
			Boolean problematic = false;
			if (includeRaw == true) {
				problematic = containsProblematicObjects(result);
			}
			p.put("$problematic", String.valueOf(problematic));
			if (includeRaw == true) {
				// Read as UTF-8 whatever encoding the file declares.
				p.put("$raw", FileUtils.readFileToString(file, "utf-8"));
			}
		} catch (Exception e){
			// Every failure, including the ServiceExceptions thrown above, is rewrapped here, so
			// callers always see this prefix.
			throw new ServiceException("Cannot restore pipeline: '" + file + "': " + e.getClass().getName() + ": " + e.getMessage());
		}
		return p.getIData();
	}

	/**
	 * Returns false if the given string is not well-formed XML.
	 */
	private static boolean isWellFormedXml(String xml) {
		boolean result = true;
		try {
			// Any exception, including a parser configuration failure, counts as not well-formed.
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Throws a ServiceException if the given file does not contain well-formed XML.
	 */
	private static boolean isWellFormedXmlFile(File file) throws ServiceException {
		// Returns true whenever it returns. Failure is signalled only by the exception.
		boolean result = true;
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.parse(new InputSource(stream));
		} catch (Exception e) {
			throw new ServiceException(file.getPath() +" does not contain valid XML: " + e.getClass().getName() + ": " + e.getMessage());
		} finally {
			try {
				if (stream != null) stream.close();
			} catch (IOException ex) {
				// do nothing
			}
		}
		return result;
	}

	/**
	 * Traverses the given IData object, descending into the first nested document or the
	 * first element of a nested document list.
	 * 
	 * @return Returns true if an empty document list or a value other than String, String[],
	 *         Double, Long or Boolean is found.
	 */
	private static boolean containsProblematicObjects(IData input) {
		IData iData = input;
		outer:
		while (true) {
			// This is not a full traversal. At the first nested document or non-empty list it
			// jumps into it and never returns to the remaining keys of the current level. For
			// example, {a: {x: "1"}, b: an Integer} descends into a and returns false, so b is
			// never checked.
			IDataCursor c = iData.getCursor();
			while (c.next()) {
				Object value = c.getValue();
				if (value != null) {
					logging.writeLog("iw.test.util", Level.TRACE, "[containsProblematicObjects]: " + c.getValue().getClass().getName() + ": " + c.getKey() + "=" + value);
				} else {
					logging.writeLog("iw.test.util", Level.TRACE, "[containsProblematicObjects]: " + c.getKey() + "=" + value);
				}
				if (value instanceof IData) {
					iData = (IData) value;
					continue outer;
				} else if (value instanceof IData[]) {
					IData[] iDataList = (IData[]) value;
					if (iDataList.length == 0) {
						return true;
					}
					if (iDataList.length > 0) {
						iData = iDataList[0];
						continue outer;
					}
				} else if (value == null ||
						value instanceof String ||
						value instanceof String[] ||
						value instanceof Double ||
						value instanceof Long ||
						value instanceof Boolean) {
					// not a problematic object -> continue looking for problematic objects
							continue;
						}
				else {
					return true;
				}
			}
			// Reached when a document's keys are exhausted without a problematic value. An Integer
			// counts as problematic because only Long is accepted.
			return false;
		}
	}

	/**
	 * Invokes the given service within the current context.
	 */
	public static void invokeService(String serviceName, IData processPipeline) throws ServiceException {
		invokeServiceThreaded(serviceName, processPipeline, false);
	}

	/**
	 * Invokes the given service, remotely if $alias names a remote server, otherwise
	 * locally and, if runInThread is set, in a separate thread on a copy of the pipeline.
	 */
	public static void invokeServiceThreaded(String serviceName, IData processPipeline, boolean runInThread) throws ServiceException {
		IDataMap p = new IDataMap(processPipeline);
		final String alias = p.getAsNonEmptyString("$alias");
		// Removed before the invocation, so the called service never sees it. Only the exact value
		// true rethrows errors. Otherwise the outcome is reported in $success, $message and
		// $error-type.
		String throwExceptionOnError = (String) p.remove("throwExceptionOnError");
		// An empty alias or the value (local) means a local invocation.
		if (p.containsKey("$alias") && alias != null && !alias.equals("") && !"(local)".equals(alias)) {
			// invoke service remotely using the provided alias
			p.put("$service", serviceName);
			p.put("$scope", "GLOBAL");
			try {
				IData result = Service.doInvoke(NSName.create("pub.remote:invoke"), processPipeline);
				IDataUtil.merge(result, processPipeline);
				// The helper keys are removed on both paths so they do not remain in the caller's
				// pipeline.
				p.remove("$service");
				p.remove("$scope");
				// With throwExceptionOnError set to true, $success is not written on success.
				if (!("true".equals(throwExceptionOnError))) {
					p.put("$success", "true");
				}
			} catch (Exception e) {
				p.remove("$service");
				p.remove("$scope");
				if ("true".equals(throwExceptionOnError)) {
					throw new ServiceException(e);
				} else {
					// create interpretable error messages
					p.put("$success", "false");
					if (e instanceof com.wm.app.b2b.client.ServiceException) {
						com.wm.app.b2b.client.ServiceException clientException = (com.wm.app.b2b.client.ServiceException) e;
						if (clientException.getErrorType().contains("UnknownService")) {
							p.put("$message", "Please install 'IwTestAgent' on the remote host the alias '"+alias+"' points to");
						} else if (clientException.getErrorType().contains("UnknownHost")) {
							p.put("$message", "The alias '"+alias+"' points to an unknown host: "+clientException.getMessage());
						} else if (e instanceof AccessException) {
							p.put("$message", "Cannot access the remote host pointed to by alias '"+alias+"': "+e.getMessage());
						} else if ("com.wm.app.b2b.server.ServiceException".equals(clientException.getErrorType())) {
							p.put("$message", e.getMessage());
						} else {
							p.put("$message", e.getMessage());
							p.put("$error-type", clientException.getErrorType());
						}
					} else {
						p.put("$message", e.getClass().getName() + ": " + e.getMessage());
					}
				}
			}
		} else {
			// invoke service locally
			try {
				if (runInThread) {
					// create a copy of the process pipeline to avoid other services that might change the pipeline
					IData clone = IDataUtil.deepClone(processPipeline);
					// The thread result is never merged back and is not awaited, so $success true
					// only means the thread was started.
					Service.doThreadInvoke(NSName.create(serviceName), clone);
				} else {
					IData result = Service.doInvoke(NSName.create(serviceName), processPipeline);
					IDataUtil.merge(result, processPipeline);
				}
				if (!("true".equals(throwExceptionOnError))) {
					p.put("$success", "true");
				}
			} catch (Exception e) {
				if ("true".equals(throwExceptionOnError)) {
					throw new ServiceException(e);
				} else {
					// create interpretable error messages
					p.put("$success", "false");
					p.put("$message", e.getMessage());
					p.put("$error-type", e.getClass().getName());
				}
			}
		}
	}
}
