// Stand-in for the ksoap2 library's SoapObject: a named element with ordered properties (text or nested objects).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ksoap2's SoapObject, this stub keeps no attributes and no per-property types, only names
 * and values.
 */
public class SoapObject {

	private final String mNamespace;

	private final String mName;

	private final List<String> mNames = new ArrayList<String>();

	private final List<Object> mValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getName() {
		return mName;
	}

	public SoapObject addProperty(String name, Object value) {
		mNames.add(name);
		mValues.add(value);
		return this;
	}

	public String getPropertyName(int index) {
		return mNames.get(index);
	}

	public Object getProperty(int index) {
		return mValues.get(index);
	}

	public Object getProperty(String name) {
		int index = mNames.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return mValues.get(index);
	}

	public int getPropertyCount() {
		return mValues.size();
	}

	public String getPropertyAsString(String name) {
		Object value = getProperty(name);
		return value == null ? null : value.toString();
	}

	/** "" when the property is missing or has no value. */
	public String getPropertySafelyAsString(String name) {
		int index = mNames.indexOf(name);
		if (index < 0 || mValues.get(index) == null) {
			return "";
		}
		return mValues.get(index).toString();
	}

	/** An element without content reads as "anyType{}". */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(mName).append('{');
		for (int i = 0; i < mValues.size(); i++) {
			buf.append(mNames.get(i)).append('=').append(mValues.get(i)).append("; ");
		}
		return buf.append('}').toString();
	}
}
