// Stand-in for the middleware host's operation result: its params by name, a param set again replaces the old one.
package com.konylabs.middleware.dataobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Result {

	private final Map<String, Param> params = new LinkedHashMap<String, Param>();

	public void addParam(Param param) {
		params.put(param.getName(), param);
	}

	public Param getParamByName(String name) {
		return params.get(name);
	}

	public List<Param> getAllParams() {
		return new ArrayList<Param>(params.values());
	}
}
