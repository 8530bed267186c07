/*
 * Declares the contract a signing key provider offers: its keystore type and a description.
 */
package com.peldedex.jsign.model;

public abstract class AvailableProvider {

	public abstract KeyStoreType getType();
	public abstract String getDescription();
}
