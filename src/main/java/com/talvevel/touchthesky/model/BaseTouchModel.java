/*
 * Base for models saved as one serialized string under a key in the shared "TouchTheSky"
 * preferences. The constructor records the key and hands the context to SharedPrefsUtils, and the
 * static save and restore then use that key, so a model must be constructed before either is
 * called.
 */
package com.talvevel.touchthesky.model;

import android.content.Context;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.utils.SerializeUtils;
import com.talvevel.podgate.common.utils.SharedPrefsUtils;

import java.io.Serializable;

public abstract class BaseTouchModel implements Serializable {
		private static final long	serialVersionUID	= 1L;
		/**
		 * Static, so each construction of any subclass overwrites it, and save and restore use the
		 * key from the most recent constructor call.
		 */
		protected static String		KEY_NAME;
		protected transient Context	context;
		static final String			PREF_NAME			= "TouchTheSky";

		public BaseTouchModel(String key_name, Context context) {
			KEY_NAME = key_name;
			this.context = context;

			SharedPrefsUtils.setContext(context);
		}

		public static void save(BaseTouchModel obj) {
			String str_model = SerializeUtils.objectToString(obj);
			SharedPrefsUtils.addDataToPrefs(PREF_NAME, KEY_NAME, str_model);
			OLog.i(BaseTouchModel.class.getSimpleName() + "::save " + str_model);
		}

		public static BaseTouchModel restore(Context context) {
			BaseTouchModel obj = null;

			// Returns null when nothing is stored under the key.
			if (SharedPrefsUtils.checkPrefs(PREF_NAME, KEY_NAME)) {
				String str_model = SharedPrefsUtils.getStringFromPrefs(PREF_NAME, KEY_NAME);
				obj = (BaseTouchModel) SerializeUtils.stringToObject(str_model);
				OLog.i(BaseTouchModel.class.getSimpleName() + "::restore " + str_model);
			}
			return obj;
		}

	}
