package com.peldedex.jsign.model;

/**
 * A token or smart card driver library found on this system.
 */
public class Token {

	private final String name;
	private final String description;

	public Token(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
