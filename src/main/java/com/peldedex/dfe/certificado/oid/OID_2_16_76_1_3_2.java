package com.peldedex.dfe.certificado.oid;

/**
 * OID 	2.16.76.1.3.2 TAG 	[2] 	nome do responsável (ASN. 1 Universal TAG = " 12" Strings UTF-8)
 */
public class OID_2_16_76_1_3_2 extends OIDGeneric {
    public static final String OID = "2.16.76.1.3.2";

    /**
     * No parsing is done; getNome returns the raw value from getData.
     */
    @Override
    public void initialize() {

    }

    /**
     *
     * @return nome do representante
     */
    public String getNome() {
        return super.getData();
    }

}
