// Stand-in for the IS built-in service pub.remote:invoke (package WmPublic). The alias must exist in
// config/remote.cnf; the stand-in has no other server to call, so $service runs here, on a copy of the pipeline.
package pub;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class remote {
	public static void invoke(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String alias = p.getAsNonEmptyString("$alias");
		String service = p.getAsNonEmptyString("$service");
		if (alias == null || wm.server.remote.aliases().getProperty(alias + ".host") == null)
			throw new ServiceException(ServiceException.class.getName(), "Remote server alias '" + alias + "' does not exist");
		IDataMap input = new IDataMap(IDataUtil.deepClone(pipeline));
		input.remove("$alias");
		input.remove("$service");
		input.remove("$scope");
		try {
			IDataUtil.merge(Service.doInvoke(NSName.create(service), input.getIData()), pipeline);
		} catch (RuntimeException e) {
			String type = String.valueOf(e.getMessage()).contains("UnknownServiceException")
					? "com.wm.app.b2b.server.UnknownServiceException" : e.getClass().getName();
			throw new ServiceException(type, e.getMessage());
		}
	}
}
