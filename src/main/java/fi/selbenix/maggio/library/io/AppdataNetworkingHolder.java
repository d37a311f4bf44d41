/*
 * Holds a single networking instance that may be set once: configuring a second time throws, and
 * reading before any configuration throws. Passing null leaves it unconfigured.
 */
package fi.selbenix.maggio.library.io;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

public enum AppdataNetworkingHolder {

	INSTANCE;

	private IAppdataNetworking mAppdataNetworking;

	public final void configure(IAppdataNetworking appdataNetworking) {
		if (mAppdataNetworking != null) {
			throw new IllegalStateException("Instance has been configured");
		}
		mAppdataNetworking = appdataNetworking;
	}

	public final IAppdataNetworking getAppdataNetworking() {
		if (mAppdataNetworking == null) {
			throw new IllegalStateException("Instance has not been configured");
		}
		return mAppdataNetworking;
	}
}
