// Stand-in for the Baronesa signage server (api.php and its uploads folder), which can't be had here: a small
// working replacement with only the calls that MainActivity makes, plus "activate", the web panel's part.
// Run: java stubs/SignageApi.java <port> <folder>
// The folder holds timeline.json ({"orientation":"...","playlist":[...]}, read on every get_timeline) and the
// media files, served under /uploads/. JDK only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignageApi {
    private static final SecureRandom aleatorio = new SecureRandom();
    // Código de ativação -> token ("" enquanto o código não foi ativado no painel)
    private static final Map<String, String> codigos = new ConcurrentHashMap<>();
    private static Path pasta;

    public static void main(String[] args) throws IOException {
        pasta = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api.php", SignageApi::api);
        server.createContext("/uploads/", SignageApi::arquivo);
        server.start();
        System.out.println("SignageApi: http://127.0.0.1:" + server.getAddress().getPort() + "/api.php, pasta " + pasta);
    }

    private static void api(HttpExchange troca) throws IOException {
        Map<String, String> p = parametros(troca.getRequestURI().getRawQuery());
        String acao = p.getOrDefault("action", "");
        String codigo = p.getOrDefault("code", "");
        String resposta;
        switch (acao) {
            case "request_code":
                codigo = String.format("%06d", aleatorio.nextInt(1_000_000));
                codigos.put(codigo, "");
                resposta = "{\"success\":true,\"activation_code\":\"" + codigo + "\"}";
                break;
            case "check_activation":
                String token = codigos.getOrDefault(codigo, "");
                resposta = token.isEmpty() ? "{\"activated\":false}"
                        : "{\"activated\":true,\"access_token\":\"" + token + "\"}";
                break;
            case "activate":
                if (codigos.replace(codigo, "", UUID.randomUUID().toString())) {
                    resposta = "{\"success\":true}";
                    System.out.println("SignageApi: código " + codigo + " ativado");
                } else {
                    resposta = "{\"success\":false,\"error\":\"Código inválido ou já ativado\"}";
                }
                break;
            case "get_timeline":
                if (p.getOrDefault("token", "").isEmpty() || !codigos.containsValue(p.get("token"))) {
                    resposta = "{\"success\":false,\"error\":\"Token inválido\"}";
                    break;
                }
                // The file's own fields (playlist, orientation) follow success and base_url_uploads.
                String linhaDoTempo = Files.readString(pasta.resolve("timeline.json")).trim();
                String uploads = "http://" + troca.getRequestHeaders().getFirst("Host") + "/uploads/";
                resposta = "{\"success\":true,\"base_url_uploads\":\"" + uploads + "\","
                        + linhaDoTempo.substring(linhaDoTempo.indexOf('{') + 1);
                break;
            default:
                resposta = "{\"success\":false,\"error\":\"Ação desconhecida\"}";
        }
        enviar(troca, 200, resposta.getBytes(StandardCharsets.UTF_8));
    }

    private static void arquivo(HttpExchange troca) throws IOException {
        String nome = URLDecoder.decode(troca.getRequestURI().getRawPath().substring("/uploads/".length()), StandardCharsets.UTF_8);
        Path arquivo = pasta.resolve(nome).normalize();
        if (arquivo.startsWith(pasta) && Files.isRegularFile(arquivo)) {
            enviar(troca, 200, Files.readAllBytes(arquivo));
        } else {
            enviar(troca, 404, new byte[0]);
        }
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String par : query.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) p.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void enviar(HttpExchange troca, int status, byte[] corpo) throws IOException {
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }
}
