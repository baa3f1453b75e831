// Stand-in for xUtils 2 (com.lidroid.xutils), written for this app from its call sites.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Query string parameters (always put on the URL) and body parameters (strings and files). */
public class RequestParams {
	final List<String[]> queryParams = new ArrayList<String[]>();
	final List<BodyParam> bodyParams = new ArrayList<BodyParam>();

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[] { name, value == null ? "" : value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BodyParam(name, value == null ? "" : value, null, null));
	}

	public void addBodyParameter(String name, File file, String mimeType) {
		bodyParams.add(new BodyParam(name, null, file, mimeType));
	}

	boolean hasFile() {
		for (BodyParam p : bodyParams) {
			if (p.file != null) {
				return true;
			}
		}
		return false;
	}

	static final class BodyParam {
		final String name;
		final String value;
		final File file;
		final String mimeType;

		BodyParam(String name, String value, File file, String mimeType) {
			this.name = name;
			this.value = value;
			this.file = file;
			this.mimeType = mimeType;
		}
	}
}
