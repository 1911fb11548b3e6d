/*
 * Runs the selected cases of a test suite document. execute publishes the suite name through
 * iw.test.context.pub and passes each chosen case to executeTestCase. executeTestCase reads the
 * case's input pipeline from a file, invokes the service through iw.test.execution.util:invoke,
 * and judges the outcome itself or through iw.test.assertion.pub:compare. The suite and case names
 * are cleared in a finally block. Each case's time is opened with iw.test.time:get and closed with
 * iw.test.time:set.
 */
package iw.test.execution;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import iw.test.logging;
import iw.test.util.idata;

import java.util.Arrays;
import java.util.List;

public final class pub {

    static {
        new pub();
    }

    /**
     * Runs the test cases of 'test-suite' (all, or those at the comma-separated positions in 'index'), reading their
     * files below 'base-dir', against this server or the one 'remote-alias' points to; the assertions go to the
     * results that iw.test.results.pub:get answers. With 'definition-only' = true it only leaves 'test-suite' and
     * 'base-dir' in the pipeline.
     */
    public static final void execute( IData pipeline ) {
        IDataMap
                pipelineMap;
        IData
                testSuite = (pipelineMap = new IDataMap( pipeline )).getAsIData( "test-suite" );
        IDataMap
                testSuiteMap = new IDataMap( testSuite );
        String
                testSuiteName = testSuiteMap.getAsNonEmptyString( "name" ),
                baseDir = pipelineMap.getAsNonEmptyString( "base-dir" ),
                index = pipelineMap.getAsNonEmptyString( "index" ),
                remoteAlias = pipelineMap.getAsNonEmptyString( "remote-alias" );
        IData[]
                testCases;
        List<String>
                selected = index == null ? null : Arrays.asList( index.trim().split( "\\s*,\\s*" ) );
        // In definition-only mode this returns before the null check and before any service runs.
        if ( "true".equals( pipelineMap.getAsNonEmptyString( "definition-only" ) ) ) return;
        if ( testSuite == null ) throw new ServiceException( logging.getMessage( "ts17" ) );
        logging.writeLog( "iw.test.suite.executor", Level.INFO, "Executing test suite '" + testSuiteName + "' in " + baseDir );
        invoke( "iw.test.context.pub:setTestSuite", new IDataMap( IDataFactory.create( new Object[][] { { "$name", testSuiteName } } ) ) );
        try {
            // A suite without test-cases runs nothing. Read, invoke and compare errors are caught
            // inside executeTestCase, so they don't end this loop.
            if ( ( testCases = testSuiteMap.getAsIDataArray( "test-cases" ) ) != null )
                for ( int i = 0; i < testCases.length; i++ )
                    if ( selected == null || selected.contains( String.valueOf( i ) ) ) executeTestCase( testCases[i], baseDir, remoteAlias );
        } finally {
            invoke( "iw.test.context.pub:setTestCase", new IDataMap() );
            invoke( "iw.test.context.pub:setTestSuite", new IDataMap() );
        }
    }

    private static void executeTestCase( IData testCase, String baseDir, String remoteAlias ) {
        IDataMap
                testCaseMap = new IDataMap( testCase ),
                invokeMap = new IDataMap(),
                compareMap = new IDataMap(),
                timeMap = new IDataMap();
        String
                name = testCaseMap.getAsNonEmptyString( "name" ),
                serviceName = testCaseMap.getAsNonEmptyString( "service" ),
                inputFile = ( String ) idata.getValue( testCase, "input/file-name" ),
                expectedFile = ( String ) idata.getValue( testCase, "expected/file-name" );
        IData
                output = IDataFactory.create();
        String
                error = null;
        // Decided only by the name's ending, so 'mytest-error.xml' counts too. Such a file is
        // never read or compared.
        boolean
                errorExpected = expectedFile != null && expectedFile.endsWith( "test-error.xml" );
        invoke( "iw.test.context.pub:setTestCase", new IDataMap( IDataFactory.create( new Object[][] { { "$name", name } } ) ) );
        logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "Executing test case '" + name + "': " + serviceName + ( remoteAlias == null ? "" : " on " + remoteAlias ) );
        // timeMap is handed to iw.test.time:set on each path below, once the outcome is known.
        invoke( "iw.test.time:get", timeMap );
        try {
            // Without an input file the service gets an empty pipeline. A read failure skips the
            // call.
            if ( inputFile != null ) output = new IDataMap( iw.test.util.pub.readPipelineFromFile( baseDir, inputFile ) ).getAsIData( "$document" );
        } catch ( RuntimeException e ) {
            record( false, "Cannot read input " + inputFile + ": " + e.getMessage(), output, timeMap );
            return;
        }
        try {
            // $alias goes into the same pipeline the service gets. It is removed after a
            // successful call, before any comparing.
            if ( remoteAlias != null ) new IDataMap( output ).put( "$alias", remoteAlias );
            invokeMap.put( "service", serviceName );
            invokeMap.put( "pipeline", output );
            invoke( "iw.test.execution.util:invoke", invokeMap );
            new IDataMap( output ).remove( "$alias" );
        } catch ( RuntimeException e ) {
            error = e.getMessage();
            logging.writeLog( "iw.test.suite.executor", Level.DEBUG, "Test case '" + name + "': " + serviceName + " failed: " + error );
        }
        // Judged without comparing: an expected error passes if one occurred and fails if not.
        // Otherwise any error fails, for example 'boom' gives 'Failed: boom', and success with no
        // expected file passes.
        if ( errorExpected ) record( error != null, error != null ? "Failed as expected (" + expectedFile + "): " + error : "Expected to fail (" + expectedFile + ") but succeeded", output, timeMap );
        else if ( error != null || expectedFile == null ) record( error == null, error != null ? "Failed: " + error : "Succeeded", output, timeMap );
        else try {
            // Reached only after a successful call with a non-error expected file. $value1 is the
            // actual output and $value2 is the file's '$document'.
            compareMap.put( "$description", "Output equals " + expectedFile );
            compareMap.put( "$value2", IDataFactory.create( new Object[][] { { "object", new IDataMap( iw.test.util.pub.readPipelineFromFile( baseDir, expectedFile ) ).getAsIData( "$document" ) } } ) );
            compareMap.put( "$value1", IDataFactory.create( new Object[][] { { "object", output } } ) );
            compareMap.put( "$lax", Boolean.FALSE );
            compareMap.put( "pipeline", output );
            invoke( "iw.test.assertion.pub:compare", compareMap );
            invoke( "iw.test.time:set", timeMap );
        } catch ( RuntimeException e ) {
            // The expected file could not be read, or the comparison threw.
            record( false, "Cannot compare with " + expectedFile + ": " + e.getMessage(), output, timeMap );
        }
    }

    /** Records a passed or failed assertion of the current test case, then its time. */
    private static void record( boolean passed, String description, IData pipeline, IDataMap timeMap ) {
        invoke( passed ? "iw.test.assertion.pub:pass" : "iw.test.assertion.pub:fail", new IDataMap( IDataFactory.create( new Object[][] { { "$description", description }, { "pipeline", pipeline } } ) ) );
        invoke( "iw.test.time:set", timeMap );
    }

    private static void invoke( String serviceName, IDataMap pipelineMap ) {
        // The IData that doInvoke returns is discarded, so callers read results from the map they
        // passed in.
        Service.doInvoke( NSName.create( serviceName ), pipelineMap.getIData() );
    }
}
