/*
 * Finds the digital certificate to sign with for a given CNPJ and loads related hardware-token
 * settings. Keystore certificates are read through MSCAPIManager into a static list on first need.
 * Certificates that expire by the end of today, or that have no subject alternative names, are
 * dropped. carregarCertificado first tries an automatic match by exact CNPJ, then by the 8-digit
 * CNPJ root, preferring the latest expiry; otherwise it shows a Swing dialog whose chosen index
 * maps back into that same list. PKCS#11 certificates are loaded separately through
 * A3CertificatePkcs11Service, and their connection settings are kept per serial in a properties
 * file under the configuration directory.
 */
package com.peldedex.dfe.certificado;

import com.peldedex.dfe.certificado.oid.OID_2_16_76_1_3_1;
import com.peldedex.dfe.certificado.oid.OID_2_16_76_1_3_2;
import com.peldedex.dfe.certificado.oid.OID_2_16_76_1_3_3;
import com.peldedex.dfe.certificado.pkcs11.A3CertificatePkcs11Service;
import com.peldedex.dfe.dialog.SelecionarCertificadoDialog;
import com.peldedex.dfe.exception.CertificadoException;
import com.peldedex.dfe.exception.CertificadoNaoEncontradoException;
import com.peldedex.dfe.exception.ConnectA3Exception;
import com.peldedex.dfe.exception.PeldedexRespostaInesperadaException;
import com.peldedex.dfe.exception.RepositorioDeCertificadoIndisponivel;
import com.peldedex.dfe.model.XmlDocument;
import com.peldedex.dfe.model.peldedex.CertificadoPeldedex;
import com.peldedex.dfe.model.peldedex.CertificadoXml;
import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.dfe.util.DateUtils;
import com.peldedex.dfe.util.PathUtils;
import com.peldedex.jsign.manager.MSCAPIManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.security.cert.CertificateException;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Esta classe deve conter operações referente à certificado digital.
 * - Obter certificados
 * - Seleciona certificados
 * - Carregar o certificado selecionado
 * - Obter informações referente ao certificado (Emitido para, emitido por, CNPJ, validade).
 *
 */
public class RepositorioDeCertificado {

    /**
     * Platform path separator, used only to build the location of the certificate settings file.
     */
    private static char SEP = File.separatorChar;

    /**
     * Shared cache for both the automatic search and the dialog; null means not loaded yet, and
     * once loaded it is reused for the rest of the process. The dialog's selected index is an
     * index into this list.
     */
    private static List<CertificadoPeldedex> certificados;

    /**
     * Carrega um certificado para determinada empresa em execução
     *
     * @param cnpj
     * @return
     * @throws com.peldedex.dfe.exception.RepositorioDeCertificadoIndisponivel
     * @throws
     * com.peldedex.dfe.exception.CertificadoNaoEncontradoException
     */
    public static CertificadoPeldedex carregarCertificado(String cnpj) throws RepositorioDeCertificadoIndisponivel, CertificadoNaoEncontradoException {
        // Returns null when there is no match, or when the match has no private key and no smart
        // card appears in time.
        CertificadoPeldedex certificado = buscarCertificadoParaCnpj(cnpj);
        if (certificado != null) {
            PeldedexLogger.instance().info("Certificado selecionado automaticamente: " + certificado.toString());
            return certificado;
        } else {
            // Can still return null if the user closes the dialog without choosing.
            return dialogParaSelecionarCertificado(cnpj);
        }
    }

    /**
     * Perguntar para o usuário qual certificado será utilizado
     *
     * @param cnpjEmpresa
     * @return
     * @throws
     * com.peldedex.dfe.exception.RepositorioDeCertificadoIndisponivel
     * @throws
     * com.peldedex.dfe.exception.CertificadoNaoEncontradoException
     */
    private static CertificadoPeldedex dialogParaSelecionarCertificado(String cnpjEmpresa) throws RepositorioDeCertificadoIndisponivel, CertificadoNaoEncontradoException {
        PeldedexLogger.instance().fine("Nenhum certificado encontrado. Solicitando ao usuário");

        // Same lazy load as in buscarCertificadoParaCnpj, so whichever method runs first fills the
        // cache.
        if (certificados == null) {
            PeldedexLogger.instance().fine("Carregando lista inicial de certificados");
            certificados = obterCertificadosDisponiveis();
        }

        // An empty list raises an exception instead of opening an empty dialog.
        if (certificados.size() == 0) {
            PeldedexLogger.instance().fine("Nenhum certifiado encontrado");
            throw new CertificadoNaoEncontradoException("Nenhum certificado encontrado");
        }

        DefaultListModel<String> listaDeCertificados = new DefaultListModel<>();
        CertificadoPeldedex certificadoSelecionado = null;
        // Adiciona todos os certificados instalados
        for (CertificadoPeldedex certificado : certificados) {
            // Labels are added in list order, so the dialog index lines up with certificados.
            // Example: CNPJ 12345678000190 with alias "abc" shows as "[0001-90] ABC | Validade:
            // …".
            listaDeCertificados.addElement("[" + obterRaizDoCnpj(certificado.getCnpj()) + "] " + certificado.getAlias().toUpperCase() + " | Validade: " + DateUtils.formatarDDMMYYYY(certificado.getValidoAte()));
        }

        try {
            // invokeAndWait blocks until the dialog Runnable has finished on the event thread. A
            // failure is only logged, and the static index is still read afterwards.
            SwingUtilities.invokeAndWait(new SelecionarCertificadoDialog(listaDeCertificados, cnpjEmpresa));
        } catch (Exception ex) {
            PeldedexLogger.instance().info("Falha exibir listagem de certificados" + ex);
        }
        // The dialog reports its result through a static getter; -1 means nothing was selected.
        int index = SelecionarCertificadoDialog.getIndiceDoCertificadoSelecionado();
        if (index != -1) {
            certificadoSelecionado = certificados.get(index);
            PeldedexLogger.instance().info("Certificado selecionado pelo usuário: " + certificadoSelecionado.toString());
        } else {
            PeldedexLogger.instance().info("Nenhum certificado selecionado");
        }

        return certificadoSelecionado;
    }

    /**
     * Busca o certificado específico da empresa.
     *
     * @param cnpj
     * @return
     * @throws
     * com.peldedex.dfe.exception.RepositorioDeCertificadoIndisponivel
     */
    private static CertificadoPeldedex buscarCertificadoParaCnpj(String cnpj) throws RepositorioDeCertificadoIndisponivel {
        // Keeps digits only, so "12.345.678/0001-90" becomes "12345678000190" before it is
        // compared with the stored values.
        cnpj = cnpj.replaceAll("[^0-9]", "");
        // Caso certificado específico não seja encontrato usa o certificado raiz
        PeldedexLogger.instance().fine("Buscando certificados para o cnpj " + cnpj);
        CertificadoPeldedex certificado = null;
        CertificadoPeldedex certificadoRoot = null;

        if (certificados == null) {
            PeldedexLogger.instance().fine("Carregando lista inicial de certificados");
            certificados = obterCertificadosDisponiveis();
        }

        if (cnpj == null || certificados.isEmpty()) {
            return null;
        }
        // At least 8 digits are needed to take the root used for the fallback match.
        if (cnpj.length() < 8) {
            return null;
        }
        // Example: for 12345678000190 the root is "12345678".
        String raizCnpj = cnpj.substring(0, 8);

        for (CertificadoPeldedex objCertificado : certificados) {

            // An exact match on the digits-only CNPJ; several exact matches are narrowed to the
            // one with the latest expiry.
            if (objCertificado.getCnpj().equals(cnpj)) {
                certificado = buscarPorDataDeExpiracao(certificado, objCertificado);

            }
            // Any certificate with the same root competes here, including the exact match itself.
            // For example, branch 12345678000271 qualifies when looking up 12345678000190.
            if (objCertificado.getCnpj().startsWith(raizCnpj)) {
                certificadoRoot = buscarPorDataDeExpiracao(certificadoRoot, objCertificado);
                PeldedexLogger.instance().log(Level.FINE, "Encontrado certificado raiz " + objCertificado.getCnpj() + "para o CNPJ " + cnpj);
            }
        }

        // The root candidate is used only when no exact CNPJ match exists.
        if (certificado == null) {
            certificado = certificadoRoot;
        }

        // A certificate without a private key in the keystore needs a card in a reader. Up to 6000
        // ms per reader is allowed; if no card shows up, null is returned and the caller falls
        // back to the dialog.
        if (certificado != null && certificado.getPrivateKey() == null) {
            if (!esperePeloCartao(6000)) {
                return null;
            }
        }

        return certificado;
    }

    /**
     * Keeps whichever of the two expires later. The first argument is the current best, and null
     * means none yet. Ties, or a missing date on either side, keep the current best. Example: a
     * current best valid to 2 and a candidate valid to 5 returns the candidate.
     */
    private static CertificadoPeldedex buscarPorDataDeExpiracao(CertificadoPeldedex certificadoEmpresa, CertificadoPeldedex certificado) {
        if (certificadoEmpresa == null) {
            return certificado;
        }
        // Sem data de validade para comparar, mantém o encontrado anteriormente
        if (certificadoEmpresa.getValidoAte() == null || certificado.getValidoAte() == null) {
            return certificadoEmpresa;
        }
        // Se a data de validade do certificado encontrado é mais recente, então atualiza o certificado como mais recente
        // Caso contrario mantém o encontrado anteriormente
        if (certificado.getValidoAte().getTime() > certificadoEmpresa.getValidoAte().getTime()) {
            return certificado;
        }

        // senao vai manter o certificado que ja esta no objeto
        return certificadoEmpresa;
    }

    /**
     * Obtem todos os certificados disponíveis para utilizar.
     *
     * @return
     * @throws
     * com.peldedex.dfe.exception.RepositorioDeCertificadoIndisponivel
     */
    private static List<CertificadoPeldedex> obterCertificadosDisponiveis() throws RepositorioDeCertificadoIndisponivel {
        try {
            List<CertificadoPeldedex> listaDeCertificados = new ArrayList<>();

            // Certificates come from the keystore returned by MSCAPIManager; every alias it lists
            // is examined.
            KeyStore keyStore = MSCAPIManager.getNewKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            X509Certificate certificateArmazenado;
            CertificateExtra dadosDoCertificado;
            CertificadoPeldedex certificate;
            // Cutoff is today at 23:59:59. Example: a certificate with notAfter today at 18:00 is
            // not after the cutoff and is skipped, so only certificates still valid tomorrow are
            // offered.
            Calendar c = new GregorianCalendar();
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                if (keyStore.containsAlias(alias)) {
                    certificateArmazenado = (X509Certificate) keyStore.getCertificate(alias);
                    // ignora certificados expirados
                    if (certificateArmazenado != null) {
                        if (!certificateArmazenado.getNotAfter().after(c.getTime())) {
                            PeldedexLogger.instance().log(Level.INFO, "Certificado expirado, continuando");
                            continue;
                        }

                        dadosDoCertificado = obterDadosDoCertificado(certificateArmazenado);

                        // Null means the certificate has no subject alternative names; such
                        // certificates are left out of the list entirely.
                        if (dadosDoCertificado != null) {
                            // The key is requested with a null password; the result may be null,
                            // and later code treats that as needing a smart card.
                            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
                            certificate = parserCertificado(alias, certificateArmazenado, privateKey, dadosDoCertificado);
                            PeldedexLogger.instance().log(Level.FINE, "Encontrado certificado com CNPJ " + certificate.getCnpj() + " e alias " + alias + " expirando em " + certificateArmazenado.getNotAfter());
                            listaDeCertificados.add(certificate);
                        }
                    }
                }
            }

            return listaDeCertificados;
        } catch (Exception ex) {
            PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro durante a leitura dos certificados: {0}", ex.getLocalizedMessage());
            PeldedexLogger.instance().log(Level.FINE, "Ocorreu um erro durante a leitura dos certificados", ex);
            throw new RepositorioDeCertificadoIndisponivel("Ocorreu um erro durante a leitura dos certificados");
        }
    }

    /**
     * Builds the model object from the certificate. A CNPJ from the 1_3_3 data is preferred over a
     * CPF from the 1_3_1 data, and both go into the same cnpj field. When neither is present the
     * field is an empty string: it never matches a search, and the dialog shows "Sem CNPJ".
     */
    private static CertificadoPeldedex parserCertificado(String alias, X509Certificate certificateArmazenado, PrivateKey privateKey, CertificateExtra dadosDoCertificado) throws IOException {
        OID_2_16_76_1_3_3 oID_2_16_76_1_3_3 = dadosDoCertificado.getOID_2_16_76_1_3_3();
        OID_2_16_76_1_3_1 oID_2_16_76_1_3_1 = dadosDoCertificado.getOID_2_16_76_1_3_1();

        boolean is1_3_1 = false;
        boolean is1_3_3 = false;
        String cnpjCpfDoCertificado = "";
        if (oID_2_16_76_1_3_3 != null && !oID_2_16_76_1_3_3.getCNPJ().equals("")) {
            is1_3_3 = true;
            cnpjCpfDoCertificado = oID_2_16_76_1_3_3.getCNPJ();
        } else if (oID_2_16_76_1_3_1 != null && !oID_2_16_76_1_3_1.getCPF().equals("")) {
            is1_3_1 = true;
            cnpjCpfDoCertificado = oID_2_16_76_1_3_1.getCPF();
        }
        if (!is1_3_1 && !is1_3_3) {
            PeldedexLogger.instance().log(Level.FINE, "Certificado sem CNPJ/CPF associado");
        }
        CertificadoPeldedex certificate = new CertificadoPeldedex();
        // The subject DN string is parsed, and its CN entry becomes emitidoPara.
        ICPBR_DN certificadoDe = new ICPBR_DN(certificateArmazenado.getSubjectDN().getName());
        certificate.setEmitidoPara(certificadoDe.getProperty("CN"));
        certificate.setPrivateKey(privateKey);
        certificate.setAlias(alias);
        certificate.setValidoDe(certificateArmazenado.getNotBefore());
        certificate.setValidoAte(certificateArmazenado.getNotAfter());
        certificate.setCnpj(cnpjCpfDoCertificado);
        OID_2_16_76_1_3_2 oID_2_16_76_1_3_2 = dadosDoCertificado.getOID_2_16_76_1_3_2();

        // The responsible person's name is set only when the 1_3_2 data is present; otherwise the
        // field keeps its default.
        if (oID_2_16_76_1_3_2 != null) {
            certificate.setResponsavel(oID_2_16_76_1_3_2.getNome());
        }

        certificate.setConteudo(certificateArmazenado);

        return certificate;
    }

    
    /**
     * Checks the readers one after another, waiting up to timeout milliseconds on each, so two
     * empty readers can take twice the timeout. It returns true at the first card found. With no
     * readers it logs and returns false, and a CardException also yields false. In
     * javax.smartcardio, a timeout of 0 waits with no limit.
     */
    public static boolean esperePeloCartao(int timeout) {
        try {
            List<CardTerminal> terminals = obterTerminaisCartao();
            for (CardTerminal terminal : terminals) {
                if (terminal.waitForCardPresent(timeout)) {
                    if (terminal.isCardPresent()) {
                        PeldedexLogger.instance().log(Level.FINE, "Certificado A3 Presente e conectado na leitora '" + terminal.getName() + "' , continuando...");
                        return true;
                    }
                }
            }
            PeldedexLogger.instance().log(Level.FINE, "Leitora conectada, mas nenhum cartão inserido!");
        } catch (CardException e) {
            PeldedexLogger.instance().log(Level.FINE, "Nenhuma Leitora conectada ao computador");

        }

        return false;
    }

    public static List<CardTerminal> obterTerminaisCartao() throws CardException {
        TerminalFactory terminalFactory;

        // Uses the default smart card provider; list() returns the readers currently attached.
        terminalFactory = TerminalFactory.getDefault();
        List<CardTerminal> terminals = terminalFactory.terminals().list();

        return terminals;
    }

    /**
     * Obtém os dados do certificado
     *
     * @param certificado
     * @return
     * @throws CertificateParsingException
     */
    private static CertificateExtra obterDadosDoCertificado(X509Certificate certificado) throws CertificateParsingException {
        // Returns null for certificates without subject alternative names;
        // obterCertificadosDisponiveis relies on that to skip them.
        if (certificado == null) {
            return null;
        }

        Collection<List<?>> dadosDoCertificado = certificado.getSubjectAlternativeNames();
        if (dadosDoCertificado == null) {
            return null;
        }

        return new CertificateExtra(certificado);
    }

    /**
     * Builds a short label from the branch and check digits. Example: "12.345.678/0001-90" becomes
     * "0001-90". A value that is not 14 digits, such as an 11-digit CPF "12345678901", does not
     * fit the pattern and is returned as digits only.
     */
    private static String obterRaizDoCnpj(String cnpj) {
        if (cnpj == null || cnpj.equals("")) {
            cnpj = "Sem CNPJ";
        } else {
            cnpj = cnpj.replaceAll("[^0-9]+", "").replaceAll("([0-9]{8})([0-9]{4})([0-9]{2})", "$2-$3");
        }

        return cnpj;
    }

    /**
     * Obtem as informações do certificado armazenadas no arquivo de
     * certificados, com chaves no formato "{serial}.{propriedade}", por exemplo:
     * "{serial}.HardwareDevice=TRUE\r\n{serial}.ProviderName=MicrosoftProvider\r\n{serial}.Protected=TRUE\r\n"
     *
     * @param serial
     * @return
     * @throws IOException
     */
    public static CertificadoXml obterInformacoesCertificado(String serial) throws IOException {
        // The settings file is read again from disk on every call.
        Properties properties = obterCertificadosArmazenados();
        Properties info = new Properties();
        for (Object objeto : properties.keySet()) {
            String key = objeto.toString();
            // Keeps only keys prefixed with the serial and a dot, then removes the prefix.
            // Example: with serial "ABC", the entry "ABC.Slot=2" becomes "Slot=2".
            if (key.startsWith(serial.concat("."))) {
                String newKey = key.substring(serial.length() + 1, key.length());
                info.put(newKey, properties.get(key));
            }
        }

        // Null tells the caller that nothing is stored for this serial.
        if (info.isEmpty()) {
            return null;
        }
        CertificadoXml infoCertificado = new CertificadoXml(info);

        // Antes de usar o slot, confirma pelo label que ele não mudou de posição
        if (infoCertificado.getSlot() != null && infoCertificado.getLabel() != null) {
            IaikPkcs11Wrapper.SlotDataInfo slot = new IaikPkcs11Wrapper(infoCertificado.getLib()).obterSlotPorLabel(infoCertificado.getLabel());
            if (slot != null && !infoCertificado.getSlot().equals(slot.getSlotID())) {
                // Atualiza o slot
                infoCertificado.setSlot(slot.getSlotID());
                infoCertificado.setLabel(slot.getLabel());
            }
        }

        return infoCertificado;
    }

    /**
     * Armazena as informações do certificado no arquivo de certificados
     *
     * @param secao - Prefixo das chaves armazenadas no arquivo
     * @param infoCertificado - Objeto {@link CertificadoXml} com as
     * propriedades que serão salvas no arquivo
     * @throws java.security.KeyStoreException
     * @throws java.io.IOException
     * @throws java.security.NoSuchAlgorithmException
     * @throws javax.security.cert.CertificateException
     */
    public static void armazenarInformacoesCertificado(String secao, CertificadoXml infoCertificado) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        PeldedexLogger.instance().log(Level.INFO, "Armazenando informações do certificado " + secao);
        String nomeDoArquivoDeCertificados = getNomeDoArquivoDeCertificados();

        // Loads the whole file, sets this section's keys, and then rewrites the file. Optional
        // keys are written only when non-null, so an earlier stored value for a null field remains
        // in the file.
        Properties prop = new Properties();
        InputStream in = new FileInputStream(nomeDoArquivoDeCertificados);
        try {
            prop.load(in);
            prop.put(secao.concat(".").concat("HardwareDevice"), String.valueOf(infoCertificado.getHardwareDevice()));
            prop.put(secao.concat(".").concat("ProviderName"), infoCertificado.getProviderName());
            prop.put(secao.concat(".").concat("Protected"), String.valueOf(infoCertificado.getRequerSenha()));
            if (infoCertificado.getSenha() != null) {
                prop.put(secao.concat(".").concat("Senha"), infoCertificado.getSenha());
            }
            if (infoCertificado.getLib() != null) {
                prop.put(secao.concat(".").concat("Lib"), infoCertificado.getLib());
            }
            if (infoCertificado.getSlot() != null) {
                prop.put(secao.concat(".").concat("Slot"), infoCertificado.getSlot().toString());
            }
            if (infoCertificado.getLabel() != null) {
                // This key is spelled in lowercase, and removerInformacoesCertificado removes it
                // under the same spelling, so the two must be kept in step.
                prop.put(secao.concat(".").concat("label"), infoCertificado.getLabel());
            }
        } finally {
            in.close();
        }

        File arquivoDeCertificados = new File(nomeDoArquivoDeCertificados);
        // FileOutputStream truncates the file. Properties.store then writes every entry again, for
        // all sections, after a timestamp comment line.
        OutputStream out = new FileOutputStream(arquivoDeCertificados);
        try {
            prop.store(out, null);
        } finally {
            out.close();
        }

        PeldedexLogger.instance().info("Informações do certificado salvas com sucesso.");
    }

    /**
     * Mirror of armazenarInformacoesCertificado: the same load, change and rewrite cycle, dropping
     * all seven keys of the section. Keys that are absent are ignored by remove.
     */
    public static void removerInformacoesCertificado(String secao) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        PeldedexLogger.instance().log(Level.INFO, "Removendo informações do certificado " + secao);
        String nomeDoArquivoDeCertificados = getNomeDoArquivoDeCertificados();

        Properties prop = new Properties();
        InputStream in = new FileInputStream(nomeDoArquivoDeCertificados);
        try {
            prop.load(in);
            prop.remove(secao.concat(".").concat("HardwareDevice"));
            prop.remove(secao.concat(".").concat("ProviderName"));
            prop.remove(secao.concat(".").concat("Protected"));
            prop.remove(secao.concat(".").concat("Senha"));
            prop.remove(secao.concat(".").concat("Lib"));
            prop.remove(secao.concat(".").concat("Slot"));
            prop.remove(secao.concat(".").concat("label"));

        } finally {
            in.close();
        }

        File arquivoDeCertificados = new File(nomeDoArquivoDeCertificados);
        OutputStream out = new FileOutputStream(arquivoDeCertificados);
        try {
            prop.store(out, null);
        } finally {
            out.close();
        }

        PeldedexLogger.instance().info("Informações do certificado salvas com sucesso.");
    }

    /**
     * Resolves consulta/certificados.bin inside the configuration directory. If the file is
     * missing, it is created empty so that later loads see no properties. Any failure while
     * creating it is logged and turned into an IOException.
     */
    private static String getNomeDoArquivoDeCertificados() throws IOException {
        File file = new File(PathUtils.getDiretorioDeConfiguracao(SEP + "consulta") + SEP + "certificados.bin");
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
                PeldedexLogger.instance().log(Level.INFO, "Criando arquivo de certificados.");
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Falha ao criar/ler arquivo de certificados para conexão", e);
        }
        throw new IOException("Falha ao criar/ler arquivo de certificados para conexão");
    }

    /**
     * Loads a fresh Properties snapshot each time; the stream is closed even if load fails.
     */
    private static Properties obterCertificadosArmazenados() throws IOException {
        String nomeDoArquivoDeCertificados = getNomeDoArquivoDeCertificados();
        InputStream in = new FileInputStream(nomeDoArquivoDeCertificados);
        try {
            Properties prop = new Properties();
            prop.load(in);

            return prop;
        } finally {
            in.close();
        }
    }

    /**
     * Connects with the given provider, slot and library, and looks up the key entry by alias
     * first, then with the serial as a second attempt. When both lookups return null, a
     * CertificadoException is thrown. The result is parsed the same way as keystore certificates.
     */
    public static CertificadoPeldedex obterCertificadoHardware(String alias, String provider, String senha, String serial, Long slot, String lib) throws ConnectA3Exception, CertificateParsingException, IOException, CertificadoException {

        A3CertificatePkcs11Service service = new A3CertificatePkcs11Service();
        service.connect(provider, slot, lib);
        KeyStore.PrivateKeyEntry entry = service.loadPrivateKey(senha, alias);
        if (entry == null) {
            entry = service.loadKey(senha, alias, serial);
            if (entry == null) {
                throw new CertificadoException("Não foi encontrado nenhum certificado com o nome " + alias);
            }
        }
        X509Certificate certificateArmazenado = (X509Certificate) entry.getCertificate();
        PrivateKey privateKey = entry.getPrivateKey();
        CertificateExtra dadosDoCertificado = obterDadosDoCertificado(certificateArmazenado);
        CertificadoPeldedex certificado = parserCertificado(alias, certificateArmazenado, privateKey, dadosDoCertificado);
        return certificado;
    }

    /**
     * Runs ModuloSeguranca.exe and sends it a single JSON request with the serial. It reads the
     * whole reply and parses it as XML into a CertificadoXml.
     */
    public static CertificadoXml obterInformacoesHardware(String serial) throws IOException, InterruptedException, ParserConfigurationException, SAXException, PeldedexRespostaInesperadaException {
        Runtime run = Runtime.getRuntime();
        Process pr = run.exec("ModuloSeguranca.exe");
        OutputStream stdin = pr.getOutputStream();
        InputStream stdout = pr.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stdout));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stdin));

        String metodo = "{\"method\":\"CERTIFICADO\", \"serial\":\"" + serial + "\"}";
        writer.write(metodo);
        // Closing the writer flushes the request and ends the process's standard input, so the
        // process sees that input is complete.
        writer.close();

        String line;

        StringBuilder buffer = new StringBuilder();
        // Lines are joined without newlines. Standard output is read to the end before waitFor, so
        // a full output pipe cannot stall the process.
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        reader.close();
        // Standard error is closed without being read.
        pr.getErrorStream().close();
        pr.waitFor();
        String resposta = buffer.toString();
        PeldedexLogger.instance().info("Resposta do processamento de certificado " + resposta);
        Document doc = XmlDocument.parse(resposta);
        return new CertificadoXml(doc);
    }
}
