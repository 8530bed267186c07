package com.peldedex.dfe.atualizador;

public final class Constantes {
    public static final String LOGFILE = "Autoatualizador.%g.html";

    public static final long MAXIMO_TEMPO_ESPERA = 86400000L;

    public static final String URL_CHECK_UPDATE = "/services/rs/sefaz/atualizar-app/v1";

    public static final String BLOQUEIO_PROCESSANDO = "processando.lock";

    // O nome do arquivo lock usado pelo communicator. Verifica se este arquivo existe para saber
    // se pode realizar o update.
    public static final String BLOQUEIO_COMUNICANDO = "comunicando.lock";
    
    public static String ENDERECO_APP = "https://cloud.vendor.example";
    
    public static String VERSAO_API = "?versao=1.1.0";
    
    public static final String TAGNAME_ARQUIVOS = "arquivos";
    public static final String TAGNAME_DEST     = "dest";
    public static final String TAGNAME_URL      = "url";
    public static final String TAGNAME_HASH     = "hash";
}
