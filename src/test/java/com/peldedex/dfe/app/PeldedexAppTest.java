/*
 * Checks PeldedexApp.analisarParametros on links made of "peldedex:" followed by the Base64 of a
 * query string.
 */
package com.peldedex.dfe.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PeldedexAppTest {

    @Test
    void analisaLinkPeldedexNaOrdemDecodificandoOsValores() throws Exception {
        // urlBase is percent-encoded and filtro holds a second "=". The asserts therefore show
        // that values are decoded, that only the first "=" splits a pair, and that key order is
        // kept.
        String parametros = "id=42&cnpj=11222333000181&urlBase=http%3A%2F%2F127.0.0.1%3A8085&filtro=a=b";
        String link = "peldedex:" + Base64.getEncoder().encodeToString(parametros.getBytes(StandardCharsets.UTF_8));

        Map<String, Object> mapa = PeldedexApp.analisarParametros(link);

        assertEquals(Arrays.asList("id", "cnpj", "urlBase", "filtro"), new ArrayList<>(mapa.keySet()));
        assertEquals("http://127.0.0.1:8085", mapa.get("urlBase"));
        assertEquals("a=b", mapa.get("filtro"));
    }

    @Test
    void parametroSemPrefixoPeldedexNaoEAnalisado() throws Exception {
        assertNull(PeldedexApp.analisarParametros("foo"));
    }
}
