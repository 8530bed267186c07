/*
 * Callbacks registered with PeldedexApp; only novaInstanciaCriada is called there, with forwarded
 * maps.
 */
package com.peldedex.dfe.app;

import java.util.Map;

public interface PeldedexAppListener {

    public void novaInstanciaCriada(Map<String, Object> parametros);

    public void finalizarAplicacao(int codigo);

    public void executarProcessamento();

    public void setAguardando();

}
