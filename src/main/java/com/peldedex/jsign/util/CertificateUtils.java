package com.peldedex.jsign.util;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Certificate helpers.
 */
public class CertificateUtils {

	/**
	 * The value of the CN attribute of a distinguished name, given in RFC 1779 or RFC 2253 form
	 * (as getSubjectDN().getName() or getIssuerX500Principal().getName() give it). Null when the
	 * name has no CN. A name that cannot be parsed is returned as given.
	 */
	public static String getCertificateCN(String dn) {
		if (dn == null) {
			return null;
		}

		try {
			String rfc2253 = new X500Principal(dn).getName(X500Principal.RFC2253);
			List<Rdn> rdns = new LdapName(rfc2253).getRdns();

			// LdapName keeps the rightmost RDN at index 0, so the search starts at the end to find
			// the leftmost CN, the most specific one.
			for (int i = rdns.size() - 1; i >= 0; i--) {
				Rdn rdn = rdns.get(i);
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return String.valueOf(rdn.getValue());
				}
			}

			return null;
		} catch (IllegalArgumentException | InvalidNameException e) {
			return dn;
		}
	}
}
