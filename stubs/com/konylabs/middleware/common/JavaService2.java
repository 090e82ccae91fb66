// Stand-in for the middleware host's Java service interface: the host is not available here.
package com.konylabs.middleware.common;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;

public interface JavaService2 {

	Object invoke(String methodID, Object[] maps, DataControllerRequest request,
			DataControllerResponse response) throws Exception;
}
