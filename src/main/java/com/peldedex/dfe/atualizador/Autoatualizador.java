/*
 * Compares a remote file list with local checksums, downloads each differing file as a ".tmp" file
 * next to its target inside the application directory, and copies verified downloads over the
 * targets. main drives the whole run. It creates a process lock file, fetches and parses the list,
 * queues files whose hash differs, and downloads them with one retry on a hash mismatch. Before
 * replacing files it waits while the communicator lock file exists, unless that lock is older than
 * MAXIMO_TEMPO_ESPERA. At the end it deletes the process lock. Every destination path goes through
 * caminhoNoDiretorioAplicacao, so files stay under the application directory.
 */
package com.peldedex.dfe.atualizador;

import com.peldedex.dfe.model.ArquivoParaDownload;
import com.peldedex.dfe.model.ParserXmlResposta;
import com.peldedex.dfe.model.RequisicaoDeAtualizacao;
import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.dfe.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Autoatualizador {
    
    private static final Logger LOGGER = PeldedexLogger.instance();
    
    public static void main(String[] args) {
        LOGGER.fine("Iniciando Autoatualizador");
        LOGGER.fine("Path da aplicação: " + PathUtils.getDiretorioAplicacao());
            
        // Two or more arguments override the server address and the API version query. A single
        // argument is ignored, and the Constantes defaults stay.
        if (args.length > 1) {
            Constantes.ENDERECO_APP = args[0];
            Constantes.VERSAO_API = args[1];
            LOGGER.log(Level.FINE, "URL para realizar conexão: {0}{1}", 
                    new Object[]{Constantes.ENDERECO_APP, Constantes.VERSAO_API});
        }
        
        // The process lock is created only if it is missing. A creation failure is logged, and the
        // update goes on anyway.
        File processLock = new File(PathUtils.getDiretorioAplicacao() + File.separator + Constantes.BLOQUEIO_PROCESSANDO);
        
        if (!processLock.exists()) {
            try {
                LOGGER.fine("Criando arquivo lock de processo");
                processLock.createNewFile();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Erro ao criar arquivo lock de processo!", ex);
            }
        }
        
        // This stays null when the request throws. parse then fails on the null and returns null,
        // which the check below turns into an empty list.
        String xmlResponse = null;
        try {
            xmlResponse = RequisicaoDeAtualizacao.checkUpdate();
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOGGER.log(Level.SEVERE, "Erro ao obter lista de arquivos para atualização. Erro: ", ex);
        }
        
        List<ArquivoParaDownload> response = ParserXmlResposta.parse(xmlResponse);
        // parse devolve null quando a resposta falha ou nao e um XML valido
        if (response == null) {
            response = new ArrayList<>();
        }
        
        ArrayList<ArquivoParaDownload> arquivosParaDownload = new ArrayList<>();
        LOGGER.fine("Buscando arquivos a serem atualizados...");
        
        String dest;
        String hash;
        String localChecksum;
        

        for (ArquivoParaDownload responseFile : response) {
            try {
                // Server paths use "/". Converting them to the platform separator lets the same
                // entry work on Windows, e.g. "lib/a.jar" becomes "lib\a.jar".
                dest = responseFile.getDest().replace("/", File.separator);
                hash = responseFile.getHash();
                
                // Any exception here is logged and the entry is skipped without a download. This
                // includes a destination outside the application directory.
                localChecksum = PathUtils.getChecksumDoArquivo(caminhoNoDiretorioAplicacao(dest));

                if (!localChecksum.equals(hash)) {
                    arquivosParaDownload.add(responseFile);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Erro ao calcular checksum. Erro: ", ex);
            }
        }
        
        if (arquivosParaDownload.size() > 0) {
            LOGGER.fine("Encontrado " + arquivosParaDownload.size() + " para baixar");
            LOGGER.fine("Iniciando download dos arquivos...");
            
            String checksumDoArquivoBaixado;
            ArrayList<String> arquivosParaSubstituir = new ArrayList<>();
            String nomeDoArquivoBaixado;
            
            ArquivoParaDownload arquivoParaDownload;
            
            // The list works as a FIFO queue, so a file whose hash mismatched can be appended
            // again and retried after the others.
            while (!arquivosParaDownload.isEmpty()) {
                arquivoParaDownload = arquivosParaDownload.remove(0);
                
                try {
                    nomeDoArquivoBaixado = download(arquivoParaDownload);
                    // The counter goes up only after download returns. If download throws, the
                    // file is logged and dropped without a retry.
                    arquivoParaDownload.incTentativas_download();
                    checksumDoArquivoBaixado = PathUtils.getChecksumDoArquivo(nomeDoArquivoBaixado);
                    if (checksumDoArquivoBaixado.equals(arquivoParaDownload.getHash())) {
                        arquivosParaSubstituir.add(nomeDoArquivoBaixado);
                        LOGGER.fine(nomeDoArquivoBaixado + " salvo com sucesso");
                    } else {
                        File arquivoBaixado = new File(nomeDoArquivoBaixado);
                        arquivoBaixado.delete();
                        // Two attempts are allowed. A first mismatch leaves the count at 1 and the
                        // file is requeued. A second mismatch makes it 2, and the thrown exception
                        // logs the file and drops it.
                        if (arquivoParaDownload.getTentativas_download() > 1) {
                            String msgErro = "Erro ao fazer download de arquivo. Excedeu o número máximo de tentativas";
                            throw new Exception(msgErro);
                        }
                        arquivosParaDownload.add(arquivoParaDownload);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Erro ao fazer download de arquivo. Erro: ", ex);
                }
            }
            
            LOGGER.fine("Checando arquivos de lock");
            
            File bloqueioComunicacao = new File(PathUtils.getDiretorioAplicacao() + File.separator
                    + Constantes.BLOQUEIO_COMUNICANDO
            );
            BasicFileAttributes atributosDoArquivo = null;
            long currentTimeInMillis;
            FileTime dataCriacao;
            
            try {
                if (bloqueioComunicacao.exists()) {
                    LOGGER.fine("Communicator lock existe");
                    // The attributes are read once, so the loop checks the creation time of the
                    // lock present now, even if that lock is later recreated.
                    atributosDoArquivo = Files.readAttributes(bloqueioComunicacao.toPath(), BasicFileAttributes.class);

                    while (bloqueioComunicacao.exists()) {
                        if (atributosDoArquivo != null) {
                            dataCriacao = atributosDoArquivo.creationTime();
                            currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

                            // MAXIMO_TEMPO_ESPERA is 86400000 ms, which is 24 hours. A lock older
                            // than that is deleted and the wait ends. Otherwise the loop polls
                            // every 100 ms.
                            if ((currentTimeInMillis - dataCriacao.toMillis()) > Constantes.MAXIMO_TEMPO_ESPERA) {
                                bloqueioComunicacao.delete();
                                break;
                            }
                        }
                        Thread.sleep(100);
                    }
                }
                LOGGER.fine("Indo dormir por 3s");
                Thread.sleep(3000);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Erro: ", ex);
            }
            
            LOGGER.fine("Substituindo arquivos...");
            // Only downloads whose checksum matched are in this list. A failed copy for one file
            // does not stop the others.
            for (String nomeArquivoTemporario : arquivosParaSubstituir) {
                try {
                    substituirArquivo(nomeArquivoTemporario);
                } catch(IOException ex) {
                    LOGGER.log(Level.SEVERE, "Erro ao substituir arquivo. Erro: ", ex);
                }
            }
            LOGGER.fine("Arquivos substituídos");
        } else {
            LOGGER.fine("Nenhum arquivo encontrado");
        }
        
        // This runs on every path through main, including when nothing was downloaded. The boolean
        // result of delete is not used.
        removeLockProcessFile();
        LOGGER.fine("Finalizando Autoupdate");
    }
    
    private static Boolean removeLockProcessFile() {
        File bloqueioProcesso = new File(PathUtils.getDiretorioAplicacao() + File.separator
                    + Constantes.BLOQUEIO_PROCESSANDO
        );
        return bloqueioProcesso.delete();
    }
    
    private static void substituirArquivo(String nomeArquivoTemporario) throws IOException {
        File fromFile = new File(nomeArquivoTemporario);
        Path from = fromFile.toPath();
        // This cuts the four characters of ".tmp" added by download to get back the real target
        // path, e.g. "lib/a.jar.tmp" becomes "lib/a.jar".
        Path to = Paths.get(nomeArquivoTemporario.substring(0, nomeArquivoTemporario.length() - 4));
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        fromFile.delete();
    }
    
    /**
     * Returns the prefix joined with dest, as given. It first throws IOException if the normalized
     * absolute form is not under the application directory. For example, "../outro/a.jar"
     * normalizes to a sibling of that directory and is rejected.
     */
    private static String caminhoNoDiretorioAplicacao(String dest) throws IOException {
        String prefixo = PathUtils.getDiretorioAplicacao().concat(File.separator);
        String caminho = prefixo.concat(dest);
        Path base = Paths.get(prefixo).toAbsolutePath().normalize();
        Path destino = Paths.get(caminho).toAbsolutePath().normalize();
        if (!destino.startsWith(base)) {
            throw new IOException("Destino fora do diretório da aplicação: " + dest);
        }
        return caminho;
    }
    
    private static String download(ArquivoParaDownload arquivoParaDownload) throws IOException {
        URL url = new URL(arquivoParaDownload.getUrl());

        String tmpFilename = caminhoNoDiretorioAplicacao(arquivoParaDownload.getDest().replace("/", File.separator))
                .concat(".tmp");
        
        File targetFile = new File(tmpFilename);
        // Creates any missing parent directories. The result of mkdirs is not checked, so a
        // failure shows up as an IOException from Files.copy.
        targetFile.getParentFile().mkdirs();

        Path targetPath = targetFile.toPath();
        // An existing .tmp file from an earlier attempt is overwritten. The stream closes even
        // when the copy fails.
        try (InputStream in = url.openStream()) {
            Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
        
        return tmpFilename;
    }
}
