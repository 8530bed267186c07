package com.peldedex.jsign.model;

/**
 * The Windows certificate store (Windows-MY through SunMSCAPI).
 */
public class MSCAPIAvailableProvider extends AvailableProvider {

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.MSCAPI;
	}

	@Override
	public String getDescription() {
		return "Repositório de certificados do Windows";
	}
}
