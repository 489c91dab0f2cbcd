/*
 * Maps raw resource file names to resource IDs, so a video can be chosen by a string such as an
 * intent extra. build must run before get: it reads each static field of R.raw by reflection and
 * asks Resources for that ID's entry name. The single shared instance keeps the map.
 */
package com.lantatra.f4.bbm.an;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ResourceIdConverter {
	private HashMap<String, Integer> mapping;
	static ResourceIdConverter instance = new ResourceIdConverter();

	private ResourceIdConverter() {
		mapping = new HashMap<String, Integer>();
	}

	public static ResourceIdConverter get() {
		return instance;
	}

	public void build(Context context) throws Resources.NotFoundException,
			IllegalArgumentException, IllegalAccessException {
		Class<?> klass = R.raw.class;
		for (Field field : klass.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				int resId = field.getInt(null); // static なので、 param = null
				String fileName = context.getResources().getResourceEntryName(resId);
				// Entry names drop the extension, so a file raw/opening.mp4 is stored under the
				// key "opening".
				mapping.put(fileName, resId);
			}
		}
	}

	public Integer get(String fileName) {
		// Returns null for an unknown name or before build has run.
		return mapping.get(fileName);
	}
}
