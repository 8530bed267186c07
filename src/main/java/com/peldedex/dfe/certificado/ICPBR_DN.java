package com.peldedex.dfe.certificado;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Atributos do nome distinto (DN) de um certificado
 */
public class ICPBR_DN {

    private LdapName nome;

    public ICPBR_DN(String dn) {
        try {
            nome = new LdapName(new X500Principal(dn).getName());
        } catch (InvalidNameException | IllegalArgumentException e) {
            nome = null;
        }
    }

    /**
     * @param attribute por exemplo "CN"
     * @return o valor do primeiro atributo com esse nome, ou null
     */
    public String getProperty(String attribute) {
        if (nome == null) {
            return null;
        }
        for (Rdn rdn : nome.getRdns()) {
            if (rdn.getType().equalsIgnoreCase(attribute)) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }
}
