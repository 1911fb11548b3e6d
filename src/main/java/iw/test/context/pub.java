/*
 * Keeps the current test suite and test case names per thread. Each setter reads the "$name" entry
 * from the pipeline, removes it there, releases the cursor and stores the value in its own
 * ThreadLocal, so concurrent executions on different threads each see only the names they set.
 */
package iw.test.context;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class pub {
    public static ThreadLocal<String> testSuiteName;
    public static ThreadLocal<String> testCaseName;

    static {
        new pub();
        testSuiteName = new ThreadLocal<String>();
        testCaseName = new ThreadLocal<String>();
    }

    public static final void setTestCase(IData pipeline) {
        IDataCursor pipelineCursor;
        // A missing "$name" stores null, which clears the name for this thread.
        String name = (String) (IDataUtil.get(pipelineCursor = pipeline.getCursor(), "$name"));
        IDataUtil.remove(pipelineCursor, "$name");
        pipelineCursor.destroy();
        pub.testCaseName.set(name);
    }

    public static final void setTestSuite(IData pipeline) {
        IDataCursor pipelineCursor;
        String name = (String) (IDataUtil.get(pipelineCursor = pipeline.getCursor(), "$name"));
        IDataUtil.remove(pipelineCursor, "$name");
        pipelineCursor.destroy();
        pub.testSuiteName.set(name);
    }

}
