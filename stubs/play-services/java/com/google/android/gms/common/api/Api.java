// Stand-in for Google Play services' Api, which needs the Play services app of a device. Only
// what the SDK uses is here.
package com.google.android.gms.common.api;

/**
 * Names a service that a GoogleApiClient connects to.
 */
public final class Api<O extends Api.ApiOptions> {
	/**
	 * Options of an Api.
	 */
	public interface ApiOptions {
		/**
		 * An Api that takes no options.
		 */
		interface NoOptions extends ApiOptions {
		}
	}
}
