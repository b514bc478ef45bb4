/*
 * Stand-in for the GCM client library's GCMRegistrar (gcm-client is not served by any registry).
 * It plays the device's GCM service: registering answers at once by starting the app's
 * GCMIntentService with a REGISTRATION intent that carries a new registration id.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "gcm-" + senderIds[0] + "-" + UUID.randomUUID());
		context.startService(intent);
	}
}
