/*
 * Drives MainActivity under Robolectric against a signage API server that runs as a separate JVM,
 * started once per class from stubs/SignageApi.java. That server serves a temp folder holding the
 * media and a timeline.json, which each test rewrites through linhaDoTempo. Before the activity
 * starts, each test sets baronesa.api.url and seeds the "BaronesaPrefs" preferences (access_token,
 * last_playlist). Tokens come from real request_code, activate and check_activation calls. Network
 * work lands on a background thread, so checks go through esperar, which alternates moving the
 * paused main looper's clock and sleeping in real time until a condition holds. imagemMostrada
 * reads the ImageView's URI to name the cached file on screen.
 */
package br.com.ixrotor.baronesadigitalsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Runs MainActivity as Android starts it, against the signage server stand-in of stubs/ in its own process.
 * Native graphics decode the cached PNGs that the ImageView shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * One server process shared by every test; only pararServidor ends it.
     */
    private static Process servidor;
    /**
     * Full api.php URL, including the port the OS picked because the server was given port 0.
     */
    private static String api;
    /**
     * Not reset between tests, so timeline.json keeps whatever the previous test wrote until
     * linhaDoTempo rewrites it.
     */
    private static Path pasta;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        pasta = Files.createTempDirectory("signage");
        Files.copy(Path.of("stubs/demo/azul.png"), pasta.resolve("a.png"));
        Files.copy(Path.of("stubs/demo/laranja.png"), pasta.resolve("b.png"));
        // The video only has to exist so it can be downloaded and cached; the tests check just the
        // path handed to the VideoView, never its content.
        Files.write(pasta.resolve("v.mp4"), new byte[] {1, 2, 3});
        // Starts the running JDK's java in single-file source mode; the arguments are port 0 (any
        // free port) and the folder. Stderr is merged into stdout so a startup error also reaches
        // the reader below.
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SignageApi.java", "0", pasta.toString())
                .redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, which it does after
        // server.start(), so no test runs before the port is listening.
        String linha = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
        api = linha.replaceAll(".*(http://\\S+/api\\.php).*", "$1");
    }

    @AfterClass
    public static void pararServidor() {
        servidor.destroy();
    }

    @Before
    public void apontarParaServidor() {
        // System properties outlive a test in the same JVM, and some tests point this at a closed
        // port, so it is restored before each test.
        System.setProperty("baronesa.api.url", api);
    }

    @Test
    public void inicioEmModoKiosk() {
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView status = activity.findViewById(R.id.txtStatus);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMensagens).getVisibility());
        // Either text passes because the background code request may or may not have been answered
        // yet; (?s) lets . cross the newlines of the multi-line prompt.
        assertTrue(status.getText().toString().matches("(?s)(Gerando código de ativação|Insira o código).*"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WindowInsetsController barras = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, barras.getSystemBarsBehavior());

        // When the bars come back and focus returns, they are hidden again.
        barras.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        // Called directly, since Robolectric gives no real focus change.
        activity.onWindowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, barras.getSystemBarsBehavior());
    }

    @Test
    public void ativacaoSalvaOTokenECarregaALinhaDoTempo() throws Exception {
        // Written before launch so the first get_timeline after activation returns a single image.
        linhaDoTempo("landscape", "[{\"type\":\"image\",\"file_path\":\"a.png\"}]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.txtStatus);
        esperar(() -> status.getText().toString().startsWith("Insira o código"));

        // The code shown is the one the server made: activating it in the panel succeeds.
        String codigo = status.getText().toString().split("\n")[2];
        assertTrue(new JSONObject(get("?action=activate&code=" + codigo)).getBoolean("success"));
        // Activation in the panel does not reach the device by itself; the token appears only
        // after the activity polls.
        assertNull(prefs().getString("access_token", null));

        // Moves the clock past the activity's next activation check; esperar then waits for the
        // background reply to be saved.
        avancar(Duration.ofSeconds(4));
        esperar(() -> prefs().getString("access_token", null) != null);
        assertEquals(new JSONObject(get("?action=check_activation&code=" + codigo)).getString("access_token"),
                prefs().getString("access_token", null));
        // The timeline asks for landscape, so playback starts only after the rotation pause.
        aguardarRotacao(activity);
        esperar(() -> "a.png".equals(imagemMostrada(activity)));
    }

    @Test
    public void erroDeConexaoAoSolicitarCodigo() throws Exception {
        // Nothing listens on that port, so the code request fails with a refused connection.
        System.setProperty("baronesa.api.url", servidorFora());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.txtStatus);
        esperar(() -> status.getText().toString().equals("Erro de conexão ao solicitar código.\nTentando novamente..."));
    }

    @Test
    public void linhaDoTempoBaixaAsMidiasESalvaAPlaylist() throws Exception {
        String playlist = "[{\"type\":\"image\",\"file_path\":\"a.png\",\"duration\":5},{\"type\":\"url\",\"url_content\":\"https://example.com/\"}]";
        // The timeline must be in place before iniciar, because the activity fetches it at start.
        linhaDoTempo("landscape", playlist);
        // A valid token is saved before launch, so the activity skips the activation step and goes
        // straight to the timeline.
        MainActivity activity = iniciar(tokenAtivado());

        aguardarRotacao(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        esperar(() -> prefs().getString("last_playlist", null) != null);
        // The expected string goes through the same org.json serializer, so escaping such as the
        // slashes in the URL matches what the activity stores, not the literal above.
        assertEquals(new JSONArray(playlist).toString(), prefs().getString("last_playlist", null));
        File cache = new File(activity.getFilesDir(), "baronesa-cache");
        // Files.mismatch returns -1 only when both files have identical bytes, so the cached copy
        // is complete.
        assertEquals(-1, Files.mismatch(pasta.resolve("a.png"), new File(cache, "a.png").toPath()));
        esperar(() -> "a.png".equals(imagemMostrada(activity)));
    }

    @Test
    public void linhaDoTempoVaziaOuTokenDesconhecidoMostramAMensagem() throws Exception {
        linhaDoTempo("landscape", "[]");
        TextView vazia = iniciar(tokenAtivado()).findViewById(R.id.txtStatus);
        esperar(() -> vazia.getText().toString().equals("Esta programação não possui mídias vinculadas."));
        // An empty playlist is not saved as the offline fallback.
        assertNull(prefs().getString("last_playlist", null));

        // The server answers an unknown token with the error "Token inválido", and the activity
        // shows it after its "Erro na API: " prefix.
        TextView recusada = iniciar("token-desconhecido").findViewById(R.id.txtStatus);
        esperar(() -> recusada.getText().toString().equals("Erro na API: Token inválido"));
    }

    @Test
    public void loopTocaImagemVideoEPaginaPulandoArquivosInvalidos() throws Exception {
        // Five items: a 3 s image, a video with no duration, a 2 s page, a file the server lacks
        // and a path that climbs out of the cache folder.
        linhaDoTempo("portrait", "[{\"type\":\"image\",\"file_path\":\"a.png\",\"duration\":3},"
                + "{\"type\":\"video\",\"file_path\":\"v.mp4\"},"
                + "{\"type\":\"url\",\"url_content\":\"https://example.com/painel\",\"duration\":2},"
                + "{\"type\":\"image\",\"file_path\":\"faltando.png\"},"
                + "{\"type\":\"image\",\"file_path\":\"../fora.png\"}]");
        String token = tokenAtivado();
        // A real fora.png sits in filesDir, the parent of baronesa-cache, so "../fora.png" would
        // resolve to an existing file; the test expects it skipped all the same.
        Files.copy(pasta.resolve("a.png"), RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("fora.png"));
        MainActivity activity = iniciar(token);
        aguardarRotacao(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        esperar(() -> "a.png".equals(imagemMostrada(activity)));

        VideoView video = activity.findViewById(R.id.videoViewPlayer);
        WebView pagina = activity.findViewById(R.id.webViewPlayer);
        // Robolectric runs the 600 ms fade-in at once, moving the clock with it.
        avancar(Duration.ofSeconds(2));
        // Two seconds into the image's 3 s it is still shown; the next second reaches 3 s and
        // brings up the video.
        assertEquals("a.png", imagemMostrada(activity));
        avancar(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoPath().endsWith("/baronesa-cache/v.mp4"));

        // Robolectric plays no media, so the end of the video is simulated by calling the listener
        // the activity registered.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, pagina.getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals("https://example.com/painel", shadowOf(pagina).getLastLoadedUrl());

        // The missing file and the path that leaves the cache are skipped 100 ms each, and the list wraps.
        avancar(Duration.ofMillis(2200));
        assertEquals("a.png", imagemMostrada(activity));
        assertEquals(View.GONE, pagina.getVisibility());
    }

    @Test
    public void semConexaoTocaAUltimaPlaylistOuAvisa() throws Exception {
        System.setProperty("baronesa.api.url", servidorFora());
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "baronesa-cache");
        cache.mkdirs();
        Files.copy(pasta.resolve("a.png"), cache.toPath().resolve("a.png"));
        // commit() writes synchronously, so the saved playlist exists before the activity reads it
        // in onCreate.
        prefs().edit().putString("last_playlist", "[{\"type\":\"image\",\"file_path\":\"a.png\"}]").commit();
        // Any token will do, since the server cannot be reached.
        MainActivity offline = iniciar("token");
        esperar(() -> "a.png".equals(imagemMostrada(offline)));
        assertEquals("Sem conexão. Rodando em Modo Offline...", ((TextView) offline.findViewById(R.id.txtStatus)).getText().toString());

        prefs().edit().remove("last_playlist").commit();
        TextView status = iniciar("token").findViewById(R.id.txtStatus);
        // Without a saved playlist there is nothing to play offline, only this message.
        esperar(() -> status.getText().toString().equals("Falha de conexão com a nuvem Baronesa."));
    }

    @Test
    public void vigiaDe2MinutosTrocaAPlaylistEBaixaOsNovosArquivos() throws Exception {
        String itens = "{\"type\":\"image\",\"file_path\":\"a.png\",\"duration\":3},{\"type\":\"url\",\"url_content\":\"https://example.com/\",\"duration\":3}";
        linhaDoTempo("landscape", "[" + itens + "]");
        MainActivity activity = iniciar(tokenAtivado());
        aguardarRotacao(activity);
        esperar(() -> "a.png".equals(imagemMostrada(activity)));
        File cache = new File(activity.getFilesDir(), "baronesa-cache");

        // An unchanged timeline downloads nothing: a.png, taken from the cache, stays missing.
        new File(cache, "a.png").delete();
        // Two minutes fires the activity's periodic timeline check.
        avancar(Duration.ofMinutes(2));
        // The expected result is that nothing happens, so esperar has no condition to wait for; a
        // real second lets the background fetch finish first.
        Thread.sleep(1000);
        assertFalse(new File(cache, "a.png").exists());

        String nova = "[" + itens + ",{\"type\":\"image\",\"file_path\":\"b.png\",\"duration\":3}]";
        // A third item makes the timeline differ from the saved one, so the next check must
        // replace it and download b.png.
        linhaDoTempo("landscape", nova);
        avancar(Duration.ofMinutes(2));
        String esperada = new JSONArray(nova).toString();
        esperar(() -> esperada.equals(prefs().getString("last_playlist", null)));
        assertTrue(new File(cache, "b.png").exists());
        // b.png comes up after the 3 s image and the 3 s page.
        esperar(() -> "b.png".equals(imagemMostrada(activity)));
    }

    @Test
    public void semNenhumArquivoNoCacheOLoopEsperaSemEstourarAPilha() throws Exception {
        System.setProperty("baronesa.api.url", servidorFora());
        prefs().edit().putString("last_playlist", "[{\"type\":\"image\",\"file_path\":\"a.png\"}]").commit();
        MainActivity offline = iniciar("token");
        View mensagens = offline.findViewById(R.id.layoutMensagens);
        // The loop goes round the list whose only file is missing until the file arrives.
        esperar(() -> mensagens.getVisibility() == View.GONE);
        // Ten seconds of empty rounds through the list must neither throw nor stop the loop from
        // picking up the file once it appears.
        avancar(Duration.ofSeconds(10));
        File cache = new File(offline.getFilesDir(), "baronesa-cache");
        Files.copy(pasta.resolve("a.png"), cache.toPath().resolve("a.png"));
        esperar(() -> "a.png".equals(imagemMostrada(offline)));
    }

    @Test
    public void onDestroyParaOLoopOVigiaEAThreadDeFundo() throws Exception {
        linhaDoTempo("landscape", "[{\"type\":\"image\",\"file_path\":\"a.png\",\"duration\":3},{\"type\":\"url\",\"url_content\":\"https://example.com/\"}]");
        prefs().edit().putString("access_token", tokenAtivado()).commit();
        ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
        aguardarRotacao(tela.get());
        esperar(() -> "a.png".equals(imagemMostrada(tela.get())));
        String salva = prefs().getString("last_playlist", null);

        // The clock still moves after destroy; 5 s is past the image's 3 s, so a still image shows
        // the loop stopped.
        tela.pause().stop().destroy();
        avancar(Duration.ofSeconds(5));
        assertEquals("a.png", imagemMostrada(tela.get()));
        linhaDoTempo("landscape", "[{\"type\":\"image\",\"file_path\":\"b.png\",\"duration\":3}]");
        // Three minutes passes the 2-minute check; the unchanged last_playlist shows the check
        // stopped as well.
        avancar(Duration.ofMinutes(3));
        assertEquals(salva, prefs().getString("last_playlist", null));

        // Destroyed while the files download, it starts no loop when the downloads end.
        linhaDoTempo("", "[{\"type\":\"image\",\"file_path\":\"a.png\"},{\"type\":\"image\",\"file_path\":\"b.png\"}]");
        // With no saved playlist, the save below signals that the background fetch and its
        // downloads finished.
        prefs().edit().remove("last_playlist").commit();
        ActivityController<MainActivity> baixando = Robolectric.buildActivity(MainActivity.class).setup();
        // Destroyed at once, while the timeline fetch is still under way.
        baixando.pause().stop().destroy();
        esperar(() -> prefs().getString("last_playlist", null) != null);
        avancar(Duration.ofMinutes(3));
        // The messages still show, so no playback began after the late downloads ended.
        assertEquals(View.VISIBLE, baixando.get().findViewById(R.id.layoutMensagens).getVisibility());
    }

    // --- helpers ---

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name must match the one MainActivity reads. Robolectric
        // gives each test a fresh application, so these start empty.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BaronesaPrefs", 0);
    }

    private static MainActivity iniciar(String token) {
        // commit() rather than apply() so the token is written before onCreate reads it.
        prefs().edit().putString("access_token", token).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void linhaDoTempo(String orientacao, String playlist) throws Exception {
        // The JSON is built by concatenation, so orientacao must not contain quotes. The server
        // rereads the file on every get_timeline, so a change counts from the activity's next
        // fetch.
        Files.writeString(pasta.resolve("timeline.json"), "{\"orientation\":\"" + orientacao + "\",\"playlist\":" + playlist + "}");
    }

    private static String get(String consulta) throws Exception {
        try (Scanner leitor = new Scanner(new URL(api + consulta).openStream(), "UTF-8")) {
            // The "\A" delimiter (start of input) makes next() return the whole response body as
            // one token.
            return leitor.useDelimiter("\\A").next();
        }
    }

    /** A token the stand-in made for a code activated in its panel. */
    private static String tokenAtivado() throws Exception {
        String codigo = new JSONObject(get("?action=request_code")).getString("activation_code");
        get("?action=activate&code=" + codigo);
        // Only after activate does check_activation return a token, and get_timeline accepts only
        // tokens made this way.
        return new JSONObject(get("?action=check_activation&code=" + codigo)).getString("access_token");
    }

    /** An address where no server listens. */
    private static String servidorFora() throws Exception {
        // Binding port 0 yields a free port, and closing the socket on leaving the try leaves
        // nothing listening there.
        try (ServerSocket livre = new ServerSocket(0)) {
            return "http://127.0.0.1:" + livre.getLocalPort() + "/api.php";
        }
    }

    /** Runs what the background thread posts, the main looper's clock moving 50 ms a turn, until the condition holds. */
    private static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // Real-time limit. At 20 ms of sleep per turn that is at most about 1000 turns, so up to
        // about 50 s of looper time.
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            // The clock moves before each check so that tasks the background thread posted, and
            // timers now due, run first.
            avancar(Duration.ofMillis(50));
            if (condicao.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) throw new AssertionError("condição não atingida em 20 s");
            // Real time for the background thread to progress; the looper's clock is separate and
            // moves only through avancar.
            Thread.sleep(20);
        }
    }

    private static void avancar(Duration tempo) {
        // In paused looper mode, idleFor runs every task due within the span and leaves the clock
        // advanced by it.
        shadowOf(Looper.getMainLooper()).idleFor(tempo);
    }

    /** The activity turns the screen when the timeline asks, then waits 1 s before going on. */
    private static void aguardarRotacao(MainActivity activity) throws InterruptedException {
        // Stays UNSPECIFIED until the activity applies the orientation from the fetched timeline.
        esperar(() -> activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        avancar(Duration.ofSeconds(1));
    }

    /** The cached file the ImageView shows, or null when the image player is hidden. */
    private static String imagemMostrada(MainActivity activity) {
        ImageView imagem = activity.findViewById(R.id.imageViewPlayer);
        if (imagem.getVisibility() != View.VISIBLE) return null;
        // ImageView keeps the URI from setImageURI in the private field mUri, so this works only
        // for images shown by URI.
        Uri uri = ReflectionHelpers.getField(imagem, "mUri");
        return new File(uri.getPath()).getName();
    }
}
