/*
 * Checks that ParserXmlResposta.parse turns arquivo elements into ArquivoParaDownload objects with
 * dest, url and hash. It also checks that parse gives null for text that is not XML and for a
 * reply with two arquivos elements.
 */
package com.peldedex.dfe.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ParserXmlRespostaTest {

    @Test
    void listaDeArquivosRespostaQueNaoEXmlEDoisElementosArquivos() {
        String arquivo = "<arquivo><dest>lib/a.jar</dest><url>http://127.0.0.1/a.jar</url><hash>ab12</hash></arquivo>";

        List<ArquivoParaDownload> lista = ParserXmlResposta.parse("<r><arquivos>" + arquivo + "</arquivos></r>");
        assertEquals(1, lista.size());
        assertEquals("lib/a.jar", lista.get(0).getDest());
        assertEquals("http://127.0.0.1/a.jar", lista.get(0).getUrl());
        assertEquals("ab12", lista.get(0).getHash());

        // Text that is not XML gives null, not an empty list and not an exception.
        assertNull(ParserXmlResposta.parse("erro interno"));
        // A second arquivos element, even an empty one, makes the whole result null.
        assertNull(ParserXmlResposta.parse("<r><arquivos>" + arquivo + "</arquivos><arquivos/></r>"));
    }
}
