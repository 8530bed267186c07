/*
 * Keeps a properties file that maps each CNPJ to its tenant, and walks those pairs one at a time
 * to start new transactions through PeldedexConnection. Every method is static, and they share one
 * iterator that is created lazily from the file on first use. temEmpresasParaConsultar checks that
 * iterator and getParametrosProximaConsulta consumes one entry, so callers should check before
 * each fetch. salvarConsultaAutomatica rewrites the file with one pair added or replaced. Pairs
 * saved after the iterator exists are not seen by it, because it walks a copy loaded once.
 */
package com.peldedex.dfe.model;

import com.peldedex.dfe.exception.PeldedexErroDeConexaoException;
import com.peldedex.dfe.exception.PeldedexErroNaRespostaException;
import com.peldedex.dfe.exception.PeldedexRespostaInesperadaException;
import com.peldedex.dfe.model.peldedex.PeldedexConnection;
import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.dfe.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ConsultaAutomaticaManager {

    private static char SEP = File.separatorChar;
    
    /**
     * Shared by all callers and never reset here, so once exhausted, temEmpresasParaConsultar
     * stays false for the life of the class.
     */
    private static Iterator<Map.Entry<Object, Object>> iterator;

    private static Iterator<Map.Entry<Object, Object>> getIterator() {
        // Built on the first call only; if reading the file fails, the error is logged and the
        // field stays null.
        if(iterator == null){
            try {
                iterator = obterConsultaAutomatica().entrySet().iterator();
            } catch (IOException e) {
                PeldedexLogger.instance().log(Level.SEVERE,
                        "Falha ao criar/ler arquivo com a configuração das empresas", e);
            }
        }
        return iterator;
    }

    public static boolean temEmpresasParaConsultar() {
        return getIterator().hasNext();
    }

    public static String getParametrosProximaConsulta() throws PeldedexErroDeConexaoException,
            PeldedexRespostaInesperadaException, PeldedexErroNaRespostaException {
        // Keys are CNPJs and values are tenants, as written by salvarConsultaAutomatica; for
        // example, the entry 123=abc becomes novaTransacao("abc", "123").
        Map.Entry<Object, Object> next = getIterator().next();
        String cnpj = (String) next.getKey();
        String tenant = (String) next.getValue();
        String stringDeParametros = PeldedexConnection.novaTransacao(tenant, cnpj);
        return stringDeParametros;
    }

    public static void salvarConsultaAutomatica(String tenant, String cnpj)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        
        PeldedexLogger.instance().fine("Salvando consulta automática");
        
        String nomeDoArquivoDeEmpresas = ConsultaAutomaticaManager.getNomeDoArquivoDeEmpresas();

        // The existing file is loaded first so the put adds or replaces one entry instead of
        // discarding the others; a CNPJ saved twice keeps only its latest tenant.
        Properties prop = new Properties();
        InputStream in = new FileInputStream(nomeDoArquivoDeEmpresas);
        try {
            prop.load(in);
            prop.put(cnpj, tenant);
        } finally {
            in.close();
        }

        File arquivoDeEmpresas = new File(nomeDoArquivoDeEmpresas);

        // Opening this stream truncates the file, which is why loading must finish before it.
        OutputStream out = new FileOutputStream(arquivoDeEmpresas);
        try {
            // With a null comment, store writes only its date line before the entries.
            prop.store(out, null);
        } finally {
            out.close();
        }

        PeldedexLogger.instance().fine("Arquivo de truststore salvo com sucesso.");
    }

    private static String getNomeDoArquivoDeEmpresas() {
        // Resolves consulta/empresas.bin under the configuration directory and creates the parent
        // folders and an empty file on first use, so later reads always find a file. Returns null
        // if that creation fails.
        File file = new File(PathUtils.getDiretorioDeConfiguracao(SEP + "consulta") + SEP + "empresas.bin");
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
                PeldedexLogger.instance().log(Level.INFO,
                        "Criando arquivo de truststore para conexão.");
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.SEVERE,
                    "Falha ao criar/ler arquivo de truststore para conexão", e);
        }
        return null;
    }

    private static Properties obterConsultaAutomatica() throws IOException {
        String nomeDoArquivoDeEmpresas = ConsultaAutomaticaManager.getNomeDoArquivoDeEmpresas();
        InputStream in = new FileInputStream(nomeDoArquivoDeEmpresas);
        Properties prop;
        try {
            prop = new Properties();
            prop.load(in);
        } finally {
            in.close();
        }
        return prop;
    }
}
