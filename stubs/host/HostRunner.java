// Stand-in for the middleware host: runs one operation of EngageUserProvisioning from the command line.
package host;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.wellato.dbp.engageintegration.services.EngageUserProvisioning;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Usage: HostRunner operationId [name=value ...]. The server properties (ENGAGE_URL, ...) are read
 * from the environment variables of the same names.
 */
public class HostRunner {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: HostRunner operationId [name=value ...]");
			System.exit(2);
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);

		Map<String, String> inputParams = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int separator = args[i].indexOf('=');
			if (separator < 0) {
				System.err.println("input parameter is not name=value: " + args[i]);
				System.exit(2);
			}
			inputParams.put(args[i].substring(0, separator), args[i].substring(separator + 1));
		}
		DataControllerRequest request = new DataControllerRequest(
				new ServicesManager(new HashMap<String, String>(System.getenv())));
		Result result = (Result) new EngageUserProvisioning().invoke(args[0],
				new Object[] {null, inputParams}, request, new DataControllerResponse());
		for (Param param : result.getAllParams()) {
			System.out.println(param);
		}
	}
}
