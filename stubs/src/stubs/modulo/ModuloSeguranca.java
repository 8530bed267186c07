// Stand-in for ModuloSeguranca.exe, the Windows helper that the MCC runs (Runtime.exec, found on
// PATH) to ask the Windows certificate store about one certificate: it reads
// {"method":"CERTIFICADO", "serial":"<decimal serial>"} from standard input (closed by the
// MCC after it; read up to the closing brace) and answers on standard output with the XML read by
// CertificadoXml(Document): mensagem, HardwareDevice, ProviderName, Protected. The answers come
// from the stand-in store's records, windows-my.properties (argument 1, else
// $STUBS_WORK/windows-my.properties): <serial>.ProviderName, <serial>.HardwareDevice,
// <serial>.Protected. An unknown serial or method is answered with mensagem ERRO.
package stubs.modulo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModuloSeguranca {

    public static void main(String[] args) throws IOException {
        String arquivo = args.length > 0 ? args[0] : System.getenv("STUBS_WORK") + "/windows-my.properties";
        String pedido = lerPedido(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        String metodo = campo(pedido, "method");
        String serial = campo(pedido, "serial");

        Properties registros = new Properties();
        try (InputStream in = new FileInputStream(arquivo)) {
            registros.load(in);
        } catch (IOException e) {
            System.err.println("ModuloSeguranca stand-in: cannot read " + arquivo + ": " + e.getMessage());
        }

        String providerName = serial == null ? null : registros.getProperty(serial + ".ProviderName");
        boolean encontrado = "CERTIFICADO".equals(metodo) && providerName != null;

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><certificado>");
        xml.append("<mensagem>").append(encontrado ? "OK" : "ERRO").append("</mensagem>");
        xml.append("<HardwareDevice>").append(encontrado && booleano(registros, serial + ".HardwareDevice")).append("</HardwareDevice>");
        xml.append("<ProviderName>").append(encontrado ? escapar(providerName) : "").append("</ProviderName>");
        xml.append("<Protected>").append(encontrado && booleano(registros, serial + ".Protected")).append("</Protected>");
        xml.append("</certificado>");

        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        out.println(xml);
        out.close();
        System.exit(0);
    }

    /** Reads one JSON object: from the first '{' to its matching '}', strings taken into account. */
    static String lerPedido(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int profundidade = 0;
        boolean emTexto = false;
        boolean escape = false;
        int c;
        while ((c = in.read()) != -1) {
            char ch = (char) c;
            if (profundidade == 0 && ch != '{') {
                continue;
            }
            sb.append(ch);
            if (emTexto) {
                if (escape) {
                    escape = false;
                } else if (ch == '\\') {
                    escape = true;
                } else if (ch == '"') {
                    emTexto = false;
                }
            } else if (ch == '"') {
                emTexto = true;
            } else if (ch == '{') {
                profundidade++;
            } else if (ch == '}' && --profundidade == 0) {
                break;
            }
        }
        return sb.toString();
    }

    static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(nome) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1").trim() : null;
    }

    private static boolean booleano(Properties p, String chave) {
        return Boolean.parseBoolean(p.getProperty(chave, "false").trim());
    }

    private static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
