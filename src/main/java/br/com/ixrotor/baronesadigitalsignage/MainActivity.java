/*
 * Runs a full-screen signage player that first gets an access token, then downloads and loops a
 * server playlist. Without a stored token it asks the API for an activation code and polls every 4
 * s until the server returns a token, which is saved in SharedPreferences. With a token it fetches
 * the timeline, may rotate the screen, and downloads each missing non-URL file one at a time into
 * a private cache folder. Only then does it save the playlist for offline use and start looping
 * the items on the main thread. Network and file work run on one single-thread executor and post
 * UI changes back through mainHandler, while timerHandler carries the activation poll and a
 * 2-minute check that swaps in a changed playlist without restarting playback.
 */
package br.com.ixrotor.baronesadigitalsignage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields here are shared between the main thread and the executor's single background thread, so
 * each one notes which side writes it.
 */
public class MainActivity extends AppCompatActivity {

    // A propriedade baronesa.api.url aponta o app para outro servidor (ex.: o stand-in de stubs/)
    private final String API_BASE_URL = System.getProperty("baronesa.api.url", "https://signage.example/baronesa-signage/api.php");

    /**
     * Only one of the three player views is visible at a time: reproduzirMidiaAtual shows one and
     * sets the other two to GONE.
     */
    private LinearLayout layoutMensagens;
    private TextView txtStatus;
    private ImageView imageViewPlayer;
    private VideoView videoViewPlayer;
    private WebView webViewPlayer;

    /**
     * Holds two keys: access_token (set by the activation poll) and last_playlist (the JSON saved
     * after a sync walks the whole list).
     */
    private SharedPreferences sharedPreferences;
    // Volatile: the 2-minute check replaces them on the background thread while the main thread plays.
    private volatile JSONArray playlist;
    /**
     * Joined to each item's file_path by plain string concatenation, with no separator added, to
     * build the download URL.
     */
    private volatile String baseUrlUploads = "";
    /**
     * Read and written only on the main thread; it may run past the end of the list and is wrapped
     * to 0 by reproduzirMidiaAtual.
     */
    private int currentIndex = 0;
    /**
     * Assigned only in the token branch of verificarDispositivo, before any timeline work, and
     * every use of arquivoNoCache depends on it.
     */
    private File cacheDir;

    // Gerenciador de tarefas em segundo plano
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Carries UI updates and every media timer; proximaMidia clears all of its callbacks, so
     * anything posted here can be dropped by the next media advance.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Timers independentes para não atrapalhar o looping principal
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so the background check can remove the pending re-post once the device is
     * activated.
     */
    private Runnable checkActivationRunnable;

    /**
     * Views and preferences must be set before verificarDispositivo runs, because both of its
     * branches write to txtStatus and read the token.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Ativa o modo imersivo para esconder botões e barras do sistema Android
        ativarModoKiosk();

        layoutMensagens = findViewById(R.id.layoutMensagens);
        txtStatus = findViewById(R.id.txtStatus);
        imageViewPlayer = findViewById(R.id.imageViewPlayer);
        videoViewPlayer = findViewById(R.id.videoViewPlayer);
        webViewPlayer = findViewById(R.id.webViewPlayer);

        sharedPreferences = getSharedPreferences("BaronesaPrefs", MODE_PRIVATE);
        verificarDispositivo();
    }

    /**
     * Called from onCreate and again by the activation poll after it stores the token, so the
     * second call takes the token branch.
     */
    private void verificarDispositivo() {
        String token = sharedPreferences.getString("access_token", null);
        if (token == null) {
            solicitarCodigoAtivacao();
        } else {
            txtStatus.setText("Dispositivo Autenticado!\nVerificando atualizações na nuvem...");

            // Prepara a pasta de cache física do celular
            cacheDir = new File(getFilesDir(), "baronesa-cache");
            // The folder sits under getFilesDir, so downloaded files survive restarts and later
            // syncs skip anything already there.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            carregarLinhaDoTempo(token);
        }
    }

    /**
     * Makes one request; on success it shows the code and starts polling, while a non-200 reply or
     * success false leaves the status text unchanged.
     */
    private void solicitarCodigoAtivacao() {
        txtStatus.setText("Gerando código de ativação...");

        // Runs on the executor because Android forbids network calls on the main thread.
        executorService.execute(() -> {
            try {
                URL url = new URL(API_BASE_URL + "?action=request_code");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Lines are joined without newlines, which is enough for a JSON body.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) response.append(line);
                    in.close();

                    // getBoolean and getString throw when a key is missing, so such a reply ends
                    // in the catch below.
                    JSONObject json = new JSONObject(response.toString());
                    if (json.getBoolean("success")) {
                        String codigo = json.getString("activation_code");

                        // Posted to the main thread because it changes a view and the polling is
                        // started from there.
                        mainHandler.post(() -> {
                            txtStatus.setText("Insira o código abaixo no seu painel web para ativar esta tela:\n\n" +
                                    codigo + "\n\nAguardando ativação pelo administrador...");

                            iniciarChecagemAtivacao(codigo);
                        });
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> txtStatus.setText("Erro de conexão ao solicitar código.\nTentando novamente..."));
            }
        });
    }

    /**
     * Each run queues one check on the executor and then re-posts itself after 4000 ms, whatever
     * that check returns, so polling continues until activation.
     */
    private void iniciarChecagemAtivacao(String codigo) {
        checkActivationRunnable = new Runnable() {
            @Override
            public void run() {
                executorService.execute(() -> {
                    try {
                        // The code is appended to the query as received.
                        URL url = new URL(API_BASE_URL + "?action=check_activation&code=" + codigo);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder response = new StringBuilder();
                            String line;
                            while ((line = in.readLine()) != null) response.append(line);
                            in.close();

                            JSONObject json = new JSONObject(response.toString());
                            // When activated is false nothing happens here, and the next poll
                            // comes 4 s later.
                            if (json.getBoolean("activated")) {
                                String token = json.getString("access_token");
                                // apply() writes to disk later, but the in-memory value is visible
                                // at once, so verificarDispositivo on the main thread reads the
                                // new token.
                                sharedPreferences.edit().putString("access_token", token).apply();

                                // Drops the re-post that run() queued when it finished, so after
                                // activation no further check is scheduled.
                                timerHandler.removeCallbacks(checkActivationRunnable);
                                mainHandler.post(() -> verificarDispositivo());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                timerHandler.postDelayed(this, 4000);
            }
        };
        // The first check happens 4 s after the code is shown, not immediately.
        timerHandler.postDelayed(checkActivationRunnable, 4000);
    }
    /**
     * Ajusta a orientação da janela física do Android de forma imediata
     */
    private void ajustarOrientacaoTela(String orientacao) {
        // A null value keeps the current orientation; any other value that is not "portrait",
        // ignoring case, gives landscape.
        if (orientacao == null) return;

        if (orientacao.equalsIgnoreCase("portrait")) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    /**
     * Pede ao servidor a Linha do Tempo do dispositivo para inicializar o Loop
     */
    private void carregarLinhaDoTempo(String token) {
        // Fetches the timeline on the executor; success leads to the download walk, and any
        // exception falls back to the last saved playlist.
        executorService.execute(() -> {
            try {
                URL url = new URL(API_BASE_URL + "?action=get_timeline&token=" + token);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) response.append(line);
                    in.close();

                    JSONObject json = new JSONObject(response.toString());
                    if (json.getBoolean("success")) {
                        // The field is replaced before the length check, so an empty reply still
                        // becomes the current playlist.
                        playlist = json.getJSONArray("playlist");
                        // A reply without base_url_uploads throws here and lands in the offline
                        // fallback, like a network failure.
                        baseUrlUploads = json.getString("base_url_uploads");

                        boolean precisouGirar = false;

                        // Força a orientação pedida pelo servidor
                        if (json.has("orientation")) {
                            String orientacao = json.getString("orientation");
                            // Returns SCREEN_ORIENTATION_UNSPECIFIED until the app has requested
                            // one, so on a fresh start either valid value counts as needing a
                            // rotation.
                            int orientacaoAtual = getRequestedOrientation();

                            // Only "portrait" and "landscape" are acted on; any other orientation
                            // string leaves precisouGirar false.
                            if (orientacao.equalsIgnoreCase("portrait") && orientacaoAtual != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                mainHandler.post(() -> ajustarOrientacaoTela("portrait"));
                                precisouGirar = true;
                            }
                            else if (orientacao.equalsIgnoreCase("landscape") && orientacaoAtual != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                mainHandler.post(() -> ajustarOrientacaoTela("landscape"));
                                precisouGirar = true;
                            }
                        }

                        // An empty list stops here: no loop, no 2-minute check and no update of
                        // last_playlist.
                        if (playlist.length() == 0) {
                            mainHandler.post(() -> txtStatus.setText("Esta programação não possui mídias vinculadas."));
                            return;
                        }

                        // Se a tela precisou girar, adia a sincronização em 1 s,
                        // dando tempo para a tela terminar de girar
                        if (precisouGirar) {
                            // Posted on mainHandler, so this walk starts on the main thread;
                            // cached items are skipped there, and downloads still go to the
                            // executor.
                            mainHandler.postDelayed(() -> sincronizarMidiasLocais(0), 1000);
                        } else {
                            // Without a rotation the walk starts directly on the executor thread.
                            sincronizarMidiasLocais(0);
                        }

                    } else {
                        mainHandler.post(() -> txtStatus.setText("Erro na API: " + json.optString("error", "Erro desconhecido")));
                    }
                }
            } catch (Exception erro) {
                // Any exception, including a parse error or a missing key, lands here; the offline
                // path plays only files already in the cache and still starts the 2-minute check.
                mainHandler.post(() -> {
                    String salva = sharedPreferences.getString("last_playlist", null);
                    if (salva != null) {
                        try {
                            // A stored value that is not valid JSON throws and shows the no-cache
                            // message instead.
                            playlist = new JSONArray(salva);
                            txtStatus.setText("Sem conexão. Rodando em Modo Offline...");
                            iniciarLooping();
                        } catch (Exception e) {
                            txtStatus.setText("Sem internet e sem cache prévio disponível.");
                        }
                    } else {
                        txtStatus.setText("Falha de conexão com a nuvem Baronesa.");
                    }
                });
            }
        });
    }

    /**
     * Varre a lista de mídias e faz o download para a memória interna do Android
     */
    private void sincronizarMidiasLocais(int index) {
        // Handles one index per call, and a missing file moves on only after its download task
        // ends, so files download one at a time. For example, with [url, cached image, missing
        // video], indexes 0 and 1 recurse at once, 2 downloads, and 3 saves and starts the loop.
        if (index >= playlist.length()) {
            // Saved only once every index has been handled, even if some downloads failed; if the
            // walk never finishes, the previous last_playlist stays.
            sharedPreferences.edit().putString("last_playlist", playlist.toString()).apply();
            // Posted because this call may be running on the executor thread, and the loop touches
            // views.
            mainHandler.post(() -> iniciarLooping());
            return;
        }

        try {
            JSONObject midia = playlist.getJSONObject(index);
            // URL items are loaded live by the WebView, so there is nothing to download.
            if (midia.getString("type").equalsIgnoreCase("url")) {
                sincronizarMidiasLocais(index + 1);
                return;
            }

            String filePath = midia.getString("file_path");
            // Throws for a path that resolves outside the cache folder; the outer catch then skips
            // the item.
            File localFile = arquivoNoCache(filePath);

            // Se o arquivo já existe no cache local, pula o download
            if (localFile.exists()) {
                // A file is reused by name alone; a changed file on the server under the same
                // file_path is not downloaded again.
                sincronizarMidiasLocais(index + 1);
            } else {
                // Shows a 1-based position: index 2 of a 5-item list reads "Arquivo 3 de 5".
                mainHandler.post(() -> txtStatus.setText("Baixando novos conteúdos...\nArquivo " + (index + 1) + " de " + playlist.length()));

                // The executor has one thread, so when this call already runs on it the task is
                // queued and starts after the current task returns.
                executorService.execute(() -> {
                    HttpURLConnection connection = null;
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        URL url = new URL(baseUrlUploads + filePath);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();

                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            input = connection.getInputStream();
                            // FileOutputStream does not create parent folders, so a file_path in a
                            // folder that does not exist yet throws and the item is skipped.
                            output = new FileOutputStream(localFile);

                            byte[] data = new byte[4096];
                            int count;
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }
                            // Continues the walk on this same background thread.
                            sincronizarMidiasLocais(index + 1);
                        } else {
                            // A non-200 reply writes no file, so playback later skips this item
                            // through its exists check.
                            sincronizarMidiasLocais(index + 1);
                        }
                    } catch (Exception e) {
                        if (localFile.exists()) localFile.delete(); // Evita salvar arquivos corrompidos pela metade
                        sincronizarMidiasLocais(index + 1);
                    } finally {
                        try {
                            if (output != null) output.close();
                            if (input != null) input.close();
                        } catch (Exception ignored) {}
                        // Runs after the next step has been started or queued, because the
                        // recursive call comes before finally.
                        if (connection != null) connection.disconnect();
                    }
                });
            }
        } catch (Exception erro) {
            // Covers a missing type or file_path key and the out-of-folder path, skipping the
            // item.
            sincronizarMidiasLocais(index + 1);
        }
    }
    /**
     * Retira as mensagens de log da tela e dá o start no ciclo infinito visual
     */
    private void iniciarLooping() {
        // Downloads that end after onDestroy still post this; a destroyed screen starts no loop.
        if (isDestroyed()) return;
        // Hiding the status panel reveals the player views beneath it.
        layoutMensagens.setVisibility(View.GONE);
        // Playback always starts from the first item, also in offline mode.
        currentIndex = 0;
        reproduzirMidiaAtual();
        // Started once the loop is running, so the 2-minute check only runs while media is
        // playing.
        iniciarChecagemPeriodica();
    }

    /**
     * Executa o arquivo físico contido na fila atual
     */
    private void reproduzirMidiaAtual() {
        // With no items no timer is set, so the loop simply stops here.
        if (playlist == null || playlist.length() == 0) return;
        // Wraps the index: with 5 items, index 5 becomes 0.
        if (currentIndex >= playlist.length()) currentIndex = 0;

        try {
            JSONObject midia = playlist.getJSONObject(currentIndex);
            String tipo = midia.getString("type");
            // duration is in seconds and defaults to 10, so a missing value gives 10000 ms and 15
            // gives 15000 ms; videos ignore it and advance on completion.
            int duracaoMilis = midia.optInt("duration", 10) * 1000;

            // Efeito de transição de 600ms (Fade In)
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(600);

            if (tipo.equalsIgnoreCase("url")) {
                String urlContent = midia.getString("url_content");

                // Settings are applied every time a URL item plays, before the page loads.
                webViewPlayer.getSettings().setJavaScriptEnabled(true);
                webViewPlayer.getSettings().setDomStorageEnabled(true);
                // A plain WebViewClient keeps link navigation inside this view instead of handing
                // it to another app.
                webViewPlayer.setWebViewClient(new WebViewClient());
                webViewPlayer.loadUrl(urlContent);

                videoViewPlayer.setVisibility(View.GONE);
                imageViewPlayer.setVisibility(View.GONE);
                webViewPlayer.setVisibility(View.VISIBLE);

                // Roda a animação de opacidade suave na camada do site
                webViewPlayer.startAnimation(fadeIn);
                // The page stays for its duration whether or not it has finished loading.
                mainHandler.postDelayed(() -> proximaMidia(), duracaoMilis);

            } else {
                String filePath = midia.getString("file_path");
                // Throws for a path outside the cache folder, which ends in the 100 ms skip at the
                // bottom.
                File localFile = arquivoNoCache(filePath);

                if (!localFile.exists()) {
                    // Skipped 100 ms later, not called at once: with no file cached yet the loop
                    // waits for the downloads instead of recursing until the stack overflows.
                    mainHandler.postDelayed(() -> proximaMidia(), 100);
                    return;
                }

                // Takes the text from the last dot, so "promo/Clip.MP4" gives ".mp4"; a path with
                // no dot makes substring(-1) throw and the item is skipped.
                String extensao = filePath.substring(filePath.lastIndexOf(".")).toLowerCase();
                // Any other extension is shown as an image.
                boolean ehVideo = extensao.equals(".mp4") || extensao.equals(".webm") || extensao.equals(".mov");

                if (ehVideo) {
                    // TOCA VÍDEO
                    webViewPlayer.setVisibility(View.GONE);
                    imageViewPlayer.setVisibility(View.GONE);
                    videoViewPlayer.setVisibility(View.VISIBLE);
                    videoViewPlayer.setVideoPath(localFile.getAbsolutePath());
                    videoViewPlayer.startAnimation(fadeIn);
                    // The listeners are set right after start and replace the ones from the
                    // previous video item.
                    videoViewPlayer.start();

                    // For video the clip's own length sets the timing.
                    videoViewPlayer.setOnCompletionListener(mp -> proximaMidia());
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and advance twice.
                    videoViewPlayer.setOnErrorListener((mp, what, extra) -> {
                        proximaMidia();
                        return true;
                    });
                } else {
                    // EXIBE IMAGEM CARREGADA DO CACHE LOCAL
                    webViewPlayer.setVisibility(View.GONE);
                    videoViewPlayer.setVisibility(View.GONE);
                    imageViewPlayer.setVisibility(View.VISIBLE);

                    // Decodes the cached file directly through a file Uri.
                    imageViewPlayer.setImageURI(android.net.Uri.fromFile(localFile));
                    imageViewPlayer.startAnimation(fadeIn);
                    // The image stays on screen until this timer fires.
                    mainHandler.postDelayed(() -> proximaMidia(), duracaoMilis);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while setting up an item moves on after 100 ms instead of stopping the
            // loop.
            mainHandler.postDelayed(() -> proximaMidia(), 100);
        }
    }

    /**
     * Clearing every mainHandler callback drops the current item's timer, so a video that ends
     * early or an error skip cannot leave a stale timer that would cut the next item short.
     */
    private void proximaMidia() {
        mainHandler.removeCallbacksAndMessages(null);
        currentIndex++;
        reproduzirMidiaAtual();
    }

    /**
     * Resolve o caminho da mídia dentro da pasta de cache local
     */
    private File arquivoNoCache(String filePath) throws IOException {
        // The cache folder is the parent of the relative file_path from the server.
        File localFile = new File(cacheDir, filePath);
        // The trailing separator keeps a sibling folder such as "baronesa-cache2" from passing the
        // prefix test; a path like "../x" resolves outside and is rejected.
        String base = cacheDir.getCanonicalPath() + File.separator;
        if (!localFile.getCanonicalPath().startsWith(base)) {
            throw new IOException("Caminho fora da pasta de cache: " + filePath);
        }
        return localFile;
    }

    /**
     * Vigia contínuo que checa de 2 em 2 minutos se houve mudanças na agenda da nuvem
     */
    private void iniciarChecagemPeriodica() {
        // Roda o vigia a cada 120 segundos (2 minutos em 2 minutos), num timer independente: o
        // removeCallbacksAndMessages de proximaMidia só limpa o mainHandler
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The token is read again on each run; if it is gone, the return skips the re-post
                // below and the check ends for good.
                String token = sharedPreferences.getString("access_token", null);
                if (token == null) return;

                executorService.execute(() -> {
                    try {
                        // Injetamos um timestamp (_cb=) forçando o PHP e o Android a enviarem o dado fresco
                        String urlComAntiCache = API_BASE_URL + "?action=get_timeline&token=" + token + "&_cb=" + System.currentTimeMillis();
                        URL url = new URL(urlComAntiCache);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");

                        // Desativa o cache da conexão
                        conn.setUseCaches(false);
                        conn.setDefaultUseCaches(false);
                        conn.setRequestProperty("Cache-Control", "no-cache");
                        conn.setRequestProperty("Pragma", "no-cache");

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder response = new StringBuilder();
                            String line;
                            while ((line = in.readLine()) != null) response.append(line);
                            in.close();

                            JSONObject json = new JSONObject(response.toString());
                            if (json.getBoolean("success")) {
                                JSONArray novaPlaylist = json.getJSONArray("playlist");

                                // Treated as changed unless both lists have the same length and
                                // the same JSON text; the same items in another order therefore
                                // count as a change.
                                boolean mudouAlgo = true;
                                if (playlist != null && playlist.length() == novaPlaylist.length()) {
                                    if (playlist.toString().equals(novaPlaylist.toString())) {
                                        mudouAlgo = false;
                                    }
                                }

                                if (mudouAlgo) {
                                    android.util.Log.d("BaronesaPlayer", "Nova programação detectada em background!");
                                    // The loop is not restarted, and currentIndex keeps counting
                                    // into the new list. reproduzirMidiaAtual wraps it if the new
                                    // list is shorter, and skips items whose file is still
                                    // downloading.
                                    playlist = novaPlaylist;
                                    // Updated after the playlist, so downloads for the new list
                                    // use the new base URL.
                                    baseUrlUploads = json.getString("base_url_uploads");
                                    // Called on the executor thread; it shows no status and does
                                    // not restart the loop.
                                    sincronizarMidiasLocaisSilencioso(0);
                                } else {
                                    android.util.Log.d("BaronesaPlayer", "Vigia rodou: Nenhuma mudança na timeline.");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Re-posted right after the request is queued, so checks stay 120 s apart whatever
                // the reply.
                timerHandler.postDelayed(this, 120000);
            }
        }, 120000);
    }

    /**
     * Download silencioso em background (não interrompe o vídeo rodando na tela)
     */
    private void sincronizarMidiasLocaisSilencioso(int index) {
        // Walks the same way as sincronizarMidiasLocais but posts nothing to the UI and starts no
        // loop. It reads the field on each step, so if another check swaps the list mid-walk, the
        // remaining indexes refer to the newer list.
        if (index >= playlist.length()) {
            sharedPreferences.edit().putString("last_playlist", playlist.toString()).apply();
            return;
        }

        try {
            JSONObject midia = playlist.getJSONObject(index);

            // Pula mídias do tipo URL ou sem arquivo
            if (midia.getString("type").equalsIgnoreCase("url") || !midia.has("file_path")) {
                sincronizarMidiasLocaisSilencioso(index + 1);
                return;
            }

            String filePath = midia.getString("file_path");
            // A path outside the cache folder throws and is skipped by the outer catch.
            File localFile = arquivoNoCache(filePath);

            if (localFile.exists()) {
                sincronizarMidiasLocaisSilencioso(index + 1);
            } else {
                // Queued behind the current task on the single executor thread, so files still
                // download one at a time.
                executorService.execute(() -> {
                    HttpURLConnection connection = null;
                    try {
                        // getResponseCode below opens the connection, so no explicit connect() is
                        // needed.
                        URL url = new URL(baseUrlUploads + filePath);
                        connection = (HttpURLConnection) url.openConnection();

                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // try-with-resources closes both streams before the walk moves to the
                            // next index.
                            try (InputStream input = connection.getInputStream();
                                 FileOutputStream output = new FileOutputStream(localFile)) {
                                byte[] data = new byte[4096];
                                int count;
                                while ((count = input.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                            }
                        }

                        // Passa para a próxima mídia da lista
                        sincronizarMidiasLocaisSilencioso(index + 1);

                    } catch (Exception e) {
                        // Se ocorrer erro no download, removemos o arquivo corrompido e continuamos
                        if (localFile.exists()) localFile.delete();
                        // The walk continues after a failed item, so one bad file does not block
                        // the rest.
                        sincronizarMidiasLocaisSilencioso(index + 1);
                    } finally {
                        // Runs after the next step was started or queued by the calls above.
                        if (connection != null) connection.disconnect();
                    }
                });
            }
        } catch (Exception erro) {
            // Covers a missing type key or a rejected path.
            sincronizarMidiasLocaisSilencioso(index + 1);
        }
    }

    /**
     * Oculta os botões do Android para travar a tela em Tela Cheia Total
     */
    private void ativarModoKiosk() {
        // Impede que a tela do tablet desligue por inatividade
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // API 30 and later use WindowInsetsController; older versions fall back to the system UI
        // visibility flags below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                // A swipe shows the bars only briefly; they hide again without any action from the
                // app.
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Código retrocompatível para Android 10 e anteriores
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }

    // Se o usuário tentar puxar a barrinha do topo, o sistema volta a esconder
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again each time the window regains focus, so the bars are hidden after a dialog
        // closes or a swipe shows them.
        if (hasFocus) ativarModoKiosk();
    }

    // Limpa os processos de fundo ao fechar o aplicativo para evitar vazamento de memória RAM
    @Override
    protected void onDestroy() {
        // Both handlers must be cleared, since each carries its own repeating runnables.
        super.onDestroy();
        // Para os timers independentes: a checagem de ativação e o vigia de 2 minutos.
        timerHandler.removeCallbacksAndMessages(null);
        // E o looping: os timers das mídias e o que a thread de fundo já postou.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdown() still lets queued tasks finish, and those can post iniciarLooping later,
        // which is why that method checks isDestroyed.
        executorService.shutdown();
    }
}
