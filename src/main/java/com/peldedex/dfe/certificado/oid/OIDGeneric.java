package com.peldedex.dfe.certificado.oid;

/**
 * Valor de um otherName ICP-Brasil do certificado
 */
public abstract class OIDGeneric {

    private String data;

    /**
     * Cria a classe do OID informado com o seu valor, ou null para um OID desconhecido.
     */
    public static OIDGeneric getInstance(String oid, String data) {
        OIDGeneric oidGeneric;
        if (OID_2_16_76_1_3_1.OID.equals(oid)) {
            oidGeneric = new OID_2_16_76_1_3_1();
        } else if (OID_2_16_76_1_3_2.OID.equals(oid)) {
            oidGeneric = new OID_2_16_76_1_3_2();
        } else if (OID_2_16_76_1_3_3.OID.equals(oid)) {
            oidGeneric = new OID_2_16_76_1_3_3();
        } else {
            return null;
        }
        oidGeneric.data = data;
        oidGeneric.initialize();
        return oidGeneric;
    }

    public abstract void initialize();

    public String getData() {
        return data;
    }
}
