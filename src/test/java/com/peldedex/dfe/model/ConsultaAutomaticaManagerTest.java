/*
 * Saves four tenant and CNPJ pairs for automatic queries under a temp user.home and then drains
 * the queue. Each call to getParametrosProximaConsulta either returns a link or throws with the
 * message the server sent back. The links are then parsed to check their parameters.
 */
package com.peldedex.dfe.model;

import static com.peldedex.dfe.StandIns.peldedex;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldedex.dfe.app.PeldedexApp;
import com.peldedex.dfe.defaults.Constantes;
import com.peldedex.dfe.exception.PeldedexErroNaRespostaException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsultaAutomaticaManagerTest {

    @Test
    void empresasSalvasSaoLidasDeVoltaEADesconhecidaTrazAMensagemDoServidor(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // This static field keeps pointing at the StandIns.peldedex() server after the test.
        Constantes.ENDERECO_APP = peldedex();
        List<String> links = new ArrayList<>(), erros = new ArrayList<>();
        try {
            ConsultaAutomaticaManager.salvarConsultaAutomatica("outro", "11222333000181");
            ConsultaAutomaticaManager.salvarConsultaAutomatica("demo", "44555666000199");
            ConsultaAutomaticaManager.salvarConsultaAutomatica("demo", "11222333000181");
            ConsultaAutomaticaManager.salvarConsultaAutomatica("outro", "99888777000111");
            // The loop only ends when temEmpresasParaConsultar turns false, so every call, whether
            // it succeeds or throws, must use up one entry.
            while (ConsultaAutomaticaManager.temEmpresasParaConsultar()) {
                try {
                    links.add(ConsultaAutomaticaManager.getParametrosProximaConsulta());
                } catch (PeldedexErroNaRespostaException e) {
                    erros.add(e.getMessage());
                }
            }
        } finally {
            // Restored in finally so later tests see the original home even if a save throws.
            System.setProperty("user.home", userHome);
        }

        // Four saves give three results, one error and two links, because the two saves of
        // 11222333000181 under different tenants end up as one entry.
        assertEquals(List.of("Empresa 99888777000111 nao encontrada para o tenant outro"), erros);
        assertEquals(2, links.size());
        List<String> cnpjs = new ArrayList<>();
        for (String link : links) {
            Map<String, Object> parametros = PeldedexApp.analisarParametros(link);
            assertEquals("true", parametros.get("consultaAutomatica"));
            cnpjs.add((String) parametros.get("cnpj"));
        }
        // The links are sorted by CNPJ because the order the queue returns is not part of what is
        // checked.
        cnpjs.sort(null);
        assertEquals(List.of("11222333000181", "44555666000199"), cnpjs);
    }
}
