package com.peldedex.dfe.certificado.oid;

/**
 * OID 2.16.76.1.3.1 - dados do titular pessoa física: data de nascimento (8), CPF (11), NIS (11),
 * RG (15) e órgão expedidor (6).
 */
public class OID_2_16_76_1_3_1 extends OIDGeneric {
    public static final String OID = "2.16.76.1.3.1";

    private String cpf = "";

    @Override
    public void initialize() {
        String data = getData();
        if (data != null && data.length() >= 19) {
            cpf = data.substring(8, 19);
        }
    }

    /**
     * @return o CPF, ou "" quando o valor não o contém
     */
    public String getCPF() {
        return cpf;
    }
}
