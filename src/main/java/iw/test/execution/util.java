/*
 * Pipeline-facing helpers for a test-suite executor. Each public method reads its inputs from the
 * pipeline through IDataMap and writes its results back into that same pipeline, with private
 * helpers doing the file and tree work. Test data is located on disk: per-case stub folders hold
 * test-input.xml, test-output.xml and test-error.xml, while a meta.xml in each case folder carries
 * the id used for matching. Regular-expression placeholders are strings wrapped in slashes; they
 * are found by a recursive walk that produces slash-separated paths, which are later used to write
 * values back into a tree.
 */
package iw.test.execution;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.logging;
import iw.test.util.idata;
import iw.test.util.pub;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public final class util {

    static {
       new util();
    }

    /**
     * Leaves the pipeline untouched when stub-base-dir is absent; otherwise merges the keys built
     * by buildStubData into it. A files-only value of exactly "true" records file paths only and
     * omits stub-data.
     */
    public static final void getStubData( IData pipeline ) {
        IDataMap
                pipelineMap;
        String
                stubBaseDir = (pipelineMap = new IDataMap( pipeline )).getAsNonEmptyString( "stub-base-dir" ),
                baseDir = pipelineMap.getAsNonEmptyString( "base-dir" ),
                filesOnly = pipelineMap.getAsNonEmptyString( "files-only" );
        if ( stubBaseDir == null ) return;
        IDataUtil.merge( buildStubData( baseDir, stubBaseDir, "true".equals( filesOnly ) ), pipeline );
    }

    /**
     * Adds a "dir" entry in place to each IData in test-suite/test-cases whose id matches a
     * meta.xml under base-dir; cases with no match get no "dir". A missing test-suite or base-dir
     * is logged at debug level and nothing changes.
     */
    public static final void getTestCaseDir( IData pipeline ) {
        IDataMap
                pipelineMap;
        String
                baseDir = (pipelineMap = new IDataMap( pipeline )).getAsNonEmptyString( "base-dir" );
        IData
                testSuite = pipelineMap.getAsIData( "test-suite" );
        IDataMap
                testSuiteMap = new IDataMap( testSuite );
        IData[]
                testCases;
        if ( testSuite == null ) {
            logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "Cannot retrieve test case dirs: test-suite is null" );
            return;
        }
        if ( baseDir == null ) {
            logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "Cannot retrieve test case dirs: base-dir is null" );
            return;
        }
        if ( ( testCases = testSuiteMap.getAsIDataArray( "test-cases" ) ) != null )
            for ( IData testCase: testCases ) findTestCaseDir( testCase, baseDir );
    }

    /**
     * Runs the named service on the nested "pipeline" document, creating an empty one and storing
     * it in the caller's pipeline when it is missing, so the caller can read that document back
     * afterwards. An async value of exactly "true" selects asynchronous invocation.
     */
    public static final void invoke( IData pipeline ) {
        IDataMap
                pipelineMap;
        String
                serviceName = (pipelineMap = new IDataMap( pipeline )).getAsNonEmptyString( "service" ),
                async = pipelineMap.getAsNonEmptyString( "async" );
        IData
                servicePipeline;
        IDataMap
                servicePipelineMap;

        if ( ( servicePipeline = pipelineMap.getAsIData( "pipeline" ) ) == null ) pipelineMap.put( "pipeline", servicePipeline = IDataFactory.create() );
        servicePipelineMap = new IDataMap( servicePipeline );
        // The flag is present only for the call and is removed once the call returns, so it is not
        // left behind in the nested pipeline.
        servicePipelineMap.put( "throwExceptionOnError", "true" );
        pub.invokeServiceThreaded( serviceName, servicePipeline, "true".equals( async ) );
        servicePipelineMap.remove( "throwExceptionOnError" );
    }

    /**
     * Passes expected, actual, base-dir and file-name through to repair; missing or empty strings
     * arrive as null.
     */
    public static final void repairExpectedResults( IData pipeline ) {
        IDataMap
                pipelineMap;
        IData
                expectedResults = (pipelineMap = new IDataMap( pipeline )).getAsIData( "expected" ),
                actualResults = pipelineMap.getAsIData( "actual" );
        String
                baseDir = pipelineMap.getAsNonEmptyString( "base-dir" ),
                fileName = pipelineMap.getAsNonEmptyString( "file-name" );
        repair( expectedResults, actualResults, baseDir, fileName );
    }

    /**
     * Always throws; a missing "message" yields a ServiceException with a null message.
     */
    public static final void throwException( IData pipeline ) {
        IDataMap
                pipelineMap;
        String msg = (pipelineMap = new IDataMap( pipeline )).getAsString( "message" );
        throw new ServiceException( msg );
    }

    /**
     * Rewrites anActual in place and saves it as the new expected file at aBaseDir/aFileName,
     * keeping the regexp placeholders from anExpected. Example: expected "/a" = "/\d+/" and actual
     * "/a" = "42" gives "/\d+/" at "/a"; actual "/c" = "/x/" with nothing at "/c" in expected
     * becomes "\/x/". Any exception is logged and swallowed, so callers never see a failure.
     */
    private static void repair( final IData anExpected, final IData anActual, String aBaseDir, final String aFileName ) {
        try {
            logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "[repair] Actual idata instanceof " + anActual.getClass() + "; expected idata instanceof " + anExpected.getClass() );
            final IDataMap
                    actualRegexpPaths = new IDataMap(),
                    expectedRegexpPaths;
            collectRegexpPaths( anActual, actualRegexpPaths );
            collectRegexpPaths( anExpected, expectedRegexpPaths = new IDataMap() );
            //escape regexps in the results
            for ( final IDataCursor actualPathsCursor = actualRegexpPaths.getIData().getCursor(); actualPathsCursor.next(); ) {
                logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "[repair] escape actual regexp; path: " + actualPathsCursor.getKey() + "; regexp: " + actualPathsCursor.getValue() );
                // Prefixes one backslash so a literal actual value that looks like "/.../" is no
                // longer treated as a pattern.
                idata.setValueAtPath( anActual, actualPathsCursor.getKey(), "\\" + actualPathsCursor.getValue() );
            }
            //restore paths with regexps from expected results
            for ( final IDataCursor expectedPathsCursor = expectedRegexpPaths.getIData().getCursor(); expectedPathsCursor.next(); ) {
                //skip paths that point to already regexp-escaped values such as '\\[A][\]\p{XDigit}\p{XDigit}\p{XDigit}\p{XDigit}[-]' 
                if ( actualRegexpPaths.containsKey( expectedPathsCursor.getKey() ) ) {
                    logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "[repair] skipping path: " + expectedPathsCursor.getKey() + ": contains an escaped regexp" );
                    continue;
                }
                logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "[repair] path: " + expectedPathsCursor.getKey() + "; regexp: " + expectedPathsCursor.getValue() );
                // Paths use the format built by collectRegexpPaths, for example
                // "/doc/items[2]/name" or "/table[0][1]".
                idata.setValueAtPath( anActual, expectedPathsCursor.getKey(), expectedPathsCursor.getValue() );
            }

            pub.writeDocumentToFile( anActual, aBaseDir, aFileName, null, true );
            logging.writeLog( "iw.test.suite.executor", Level.INFO, "'Repaired' expected output: " + aBaseDir + "/" + aFileName );
        }
        catch ( Exception e ) {
            logging.writeLog( "iw.test.suite.executor", Level.ERROR, "Could not repair expected results '" + aBaseDir + "/" + aFileName + ": " + e.getClass() + ": " + e.getMessage() );
            e.printStackTrace();
        }
    }

    /**
     * Delegates the search to pub.applyToEachValue with a RegexpStringFilter; repair uses the
     * private walk below instead.
     */
    public static IDataMap getPathsWithRegexp( final IData aTree ) {
        return pub.applyToEachValue( aTree, new RegexpStringFilter() );

    }

    /**
     * Starts the walk at the root path "/".
     */
    private static void collectRegexpPaths( final IData aTree, final IDataMap each ) {
        collectRegexpPaths( aTree, each, "/" );
    }

    /**
     * Recurses through the tree, extending aPath with "key/" for a nested IData, "key[i]/" for an
     * element of an IData array, "key[i][j]" for a string table cell and "key[i]" for a string
     * list item. A string counts as a regexp only if it starts and ends with "/" and is longer
     * than two characters, so "/" and "//" are skipped while "/a/" is kept. Values of any other
     * type are ignored.
     */
    private static void collectRegexpPaths( final IData aTree, final IDataMap each, final String aPath ) {
        // Null subtrees, including null elements of an IData array, add nothing.
        if ( aTree == null ) return;
        for ( final IDataCursor cursor = aTree.getCursor(); cursor.next(); ) {
            logging.writeLog( "iw.test.suite.executor", Level.TRACE, "[getPathsWithRegexp] path: " + aPath + cursor.getKey() );
            Object value;
            if ( ( value = cursor.getValue() ) instanceof IData ) collectRegexpPaths( (IData) value, each, aPath + cursor.getKey() + '/' );
            else if ( value instanceof IData[] ) {
                final IData[]
                        idataArray = ( IData[] ) value;
                for ( int i = 0; i < idataArray.length; i++ ) {
                    final IData element = idataArray[i];
                    collectRegexpPaths( element, each, aPath + cursor.getKey() + '[' + i + "]/" );
                }
            }
            else if ( value instanceof String[][] ) {
                logging.writeLog( "iw.test.suite.executor", Level.TRACE, "[getPathsWithRegexp]: string table" );
                String[][]
                        m = ( String[][] ) value;
                for ( int i = 0; i < m.length; i++ ) {
                    logging.writeLog( "iw.test.suite.executor", Level.TRACE, "i: " + i + "; m.length: " + m.length );
                    for ( int j = 0; j < m[i].length; j++ ) {
                        logging.writeLog( "iw.test.suite.executor", Level.TRACE, "j: " + j + "; m[" + i + "].length: " + m.length );
                        if ( m[i][j] != null && m[i][j].startsWith( "/" ) && m[i][j].endsWith( "/" ) && m[i][j].length() > 2 ) {
                            logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "Found regexp at: " + aPath + cursor.getKey() + "[" + i + "][" + j + "]: " + m[i][j] );
                            each.put( aPath + cursor.getKey() + "[" + i + "][" + j + ']', m[i][j] );
                        }
                    }
                }
            }
            else if ( value instanceof String[] ) {
                logging.writeLog( "iw.test.suite.executor", Level.TRACE, "[getPathsWithRegexp]: string list" );
                String[]
                        m = ( String[] ) value;
                for ( int i = 0; i < m.length; i++ ) {
                    if ( m[i] != null && m[i].startsWith( "/" ) && m[i].endsWith( "/" ) && m[i].length() > 2 ) {
                        logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "Found regexp at: " + aPath + cursor.getKey() + "[" + i + "]: " + m[i] );
                        each.put( aPath + cursor.getKey() + '[' + i + ']', m[i] );
                    }
                }
            }
            else if ( value instanceof String ) {
                final String
                        v = ( String ) value;
                if ( v.startsWith( "/" ) && v.endsWith( "/" ) && v.length() > 2 ) {
                    logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "Found regexp at: " + aPath + cursor.getKey() + ": " + v );
                    each.put( aPath + cursor.getKey(), v );
                }
            }
        }
    }

    /**
     * Checks the immediate subdirectories of baseDir in listFiles order, which has no defined
     * ordering, and stores in "dir" the name of the first one whose meta.xml decodes to the same
     * id, then stops. It returns silently when the id is missing, baseDir does not exist or the
     * listing fails.
     */
    private static void findTestCaseDir( IData testCase, String baseDir ) {
        IDataMap
                testCaseMap;
        String
                testCaseId = (testCaseMap = new IDataMap( testCase )).getAsNonEmptyString( "id" );
        File
                fBaseDir;
        File[]
                children;
        File[]
                files;
        // listFiles returns null when the path cannot be listed, and that ends the search.
        if ( testCaseId == null || ( fBaseDir = new File( baseDir ) ).exists() == false || ( children = fBaseDir.listFiles( new DirectoryFilter() ) ) == null ) return;
        for ( final File child: children )
            if ( ( files = child.listFiles( new MetaXmlFileFilter() ) ) != null && files.length == 1 )
                try {
                    IDataXMLCoder
                            decoder = new IDataXMLCoder();
                    IDataMap
                            metaMap;
                    // Compares ids exactly; a meta.xml without a non-empty id never matches.
                    if ( testCaseId.equals( ( metaMap = new IDataMap( decoder.readFromFile( files[0] ) ) ).getAsNonEmptyString( "id" ) ) ) {
                        testCaseMap.put( "dir", child.getName() );
                        return;
                    }
                } catch ( IOException ioe ) {
                    // unreadable meta.xml: try the next directory
                }
    }

    /**
     * Builds an IData holding "stub-files" and, unless isTestRunner is true, "stub-data".
     * stub-files begins with "stub-base-dir", followed by one entry per case subfolder that maps
     * input/output/error to paths relative to the base dir; stub-data maps the same keys to each
     * file's parsed "$document". Example: stubBaseDir "stubs" with folder "case1" holding
     * test-input.xml gives stub-files/case1/input = "stubs" + separator + "case1" + separator +
     * "test-input.xml".
     */
    private static IData buildStubData( String baseDir, String stubBaseDir, boolean isTestRunner ) {
        IDataMap
                returnMap = new IDataMap();
        IData
                stubFiles = IDataFactory.create(),
                stubData = IDataFactory.create();
        IDataCursor
                stubDataCursor = stubData.getCursor(),
                stubFileCursor;
        if ( isTestRunner == false ) returnMap.put( "stub-data", stubData );
        returnMap.put( "stub-files", stubFiles );
        if ( stubBaseDir == null ) return returnMap.getIData();
        ( stubFileCursor = stubFiles.getCursor() ).insertAfter( "stub-base-dir", stubBaseDir );
        File testCaseDir;
        File packageDir;
        String tcdStr;
        File[]
                testCaseDirs;
        // Tries baseDir/stubBaseDir first; if it is missing, retries under packages/<calling
        // package>/ joined with that same path, relative to the working directory. Example:
        // "tests/stubs" falls back to "packages/Pkg/tests/stubs".
        if ( ( testCaseDir = new File( baseDir, stubBaseDir ) ).exists() == false ) {
            Vector
                    callStack;
            // A call stack of size one is rejected before it is indexed, since the lookup below
            // needs a calling service.
            if ( ( callStack = InvokeState.getCurrentState().getCallStack() ).size() == 1 ) throw new ServiceException( "Cannot read stub data from: '" + testCaseDir + "' does not exist: Are you running a debug session?" ); //only this service is on the call stack
            // The first call-stack entry is taken as the caller; when the second is util:invoke,
            // the third replaces it, so the package comes from the service that invoke ran.
            NSService
                    callingService = ( NSService ) InvokeState.getCurrentState().getCallStack().firstElement();
            String
                    callingPackage = null;
            //when called through util:invoke, use the service that it invoked
            if ( callStack.size() > 2 && ( ( NSService ) callStack.get( 1 ) ).getNSName().toString().equals( "iw.test.execution.util:invoke" ) ) callingService = ( NSService ) InvokeState.getCurrentState().getCallStack().get( 2 );
            // With no calling service, the current service's package name is used.
            callingPackage = callingService == null ? Service.getPackageName() : callingService.getPackage().getName();
            tcdStr = "packages" + File.separator + callingPackage;
            // The else binds to the inner if: when the package folder is also missing, a test
            // runner gets an error log and a map whose stub-files holds only stub-base-dir, while
            // any other caller gets a ServiceException. If the folder exists, the code falls
            // through and switches to it.
            if ( ( packageDir = new File( tcdStr + File.separator + testCaseDir ) ).exists() == false ) if ( isTestRunner ) {
                logging.writeLog( "iw.test.suite.executor", Level.ERROR, "[get-stub-data] Test suite is misconfigured: " + testCaseDir + " nor " + packageDir + " exists" );
                return returnMap.getIData();
            }
            else throw new ServiceException( "Cannot read stub data from disk: " + testCaseDir + " nor " + packageDir + " exists" );
            testCaseDir = packageDir;
        }
        // When the folder cannot be listed, the result keeps only stub-base-dir in stub-files.
        if ( ( testCaseDirs = testCaseDir.listFiles( new SubdirectoryFilter() ) ) != null ) {
            // Sorting makes the case entries appear in a stable order by path.
            Arrays.sort( testCaseDirs );
            for ( File caseDir: testCaseDirs ) {
                IDataMap
                        testCaseFilesMap = new IDataMap(),
                        testCaseMap = new IDataMap();
                String[]
                        fileList = caseDir.list();
                IData
                        caseFileData;
                IDataMap
                        caseFileDataMap;
                for ( String file: fileList ) {
                    // In files-only mode nothing is parsed; otherwise every file in the case
                    // folder is read, including those the branches below ignore.
                    if ( isTestRunner == true ) caseFileData = null;
                    else {
                        caseFileDataMap = new IDataMap( pub.readPipelineFromFile( caseDir.getPath(), file ) );
                        caseFileData = caseFileDataMap.getAsIData( "$document" );
                    }
                    if ( file.equals( "test-input.xml" ) ) {
                        // Recorded paths are always built from stubBaseDir, not from the resolved
                        // folder, even when the package fallback was used.
                        testCaseFilesMap.put( "input", stubBaseDir + File.separator + caseDir.getName() + File.separator + file );
                        if ( caseFileData != null ) testCaseMap.put( "input", caseFileData );
                    }
                    else if ( file.equals( "test-output.xml" ) ) {
                        testCaseFilesMap.put( "output", stubBaseDir + File.separator + caseDir.getName() + File.separator + file );
                        if ( caseFileData != null ) testCaseMap.put( "output", caseFileData );
                    }
                    else if ( file.equals( "test-error.xml" ) ) {
                        testCaseFilesMap.put( "error", stubBaseDir + File.separator + caseDir.getName() + File.separator + file );
                        if ( caseFileData != null ) testCaseMap.put( "error", caseFileData );
                    }
                }
                // Each case folder adds an entry, which is empty when it holds none of the three
                // files.
                stubFileCursor.insertAfter( caseDir.getName(), testCaseFilesMap.getIData() );
                stubDataCursor.insertAfter( caseDir.getName(), testCaseMap.getIData() );
            }
        }
        return returnMap.getIData();
    }
}
