package iw.test.context;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class pub {
    public static ThreadLocal testSuiteName;
    public static ThreadLocal testCaseName;

    static {
        new pub();
        testSuiteName = new ThreadLocal();
        testCaseName = new ThreadLocal();
    }

    public static final void setTestCase(IData pipeline) {
        IDataCursor pipelineCursor;
        String name = (String) (IDataUtil.get(pipelineCursor = pipeline.getCursor(), "$name"));
        IDataUtil.remove(pipelineCursor, "$name");
        pub.testCaseName.set(name);
    }

    public static final void setTestSuite(IData pipeline) {
        IDataCursor pipelineCursor;
        String name = (String) (IDataUtil.get(pipelineCursor = pipeline.getCursor(), "$name"));
        IDataUtil.remove(pipelineCursor, "$name");
        pub.testSuiteName.set(name);
    }

}
