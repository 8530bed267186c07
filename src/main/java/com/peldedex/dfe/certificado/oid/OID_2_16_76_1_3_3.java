package com.peldedex.dfe.certificado.oid;

/**
 * OID 2.16.76.1.3.3 – Número de Inscrição no Cadastro Nacional de Pessoa Jurídica (CNPJ) do estabelecimento matriz da
 * pessoa jurídica, associado ao certificado digital.
 */
public class OID_2_16_76_1_3_3 extends OIDGeneric {
    public static final String OID = "2.16.76.1.3.3";

    @Override
    public void initialize() {
    }

    /**
     * @return o CNPJ
     */
    public String getCNPJ() {
        // The CNPJ is returned exactly as getData holds it, with no formatting or validation.
        return super.getData();
    }

}
