/*
 * Plays MainActivity as a long run in real time rather than as assertions. Every 100 ms or so it
 * moves the paused main looper's clock by the wall-clock time that actually passed, so the
 * activity's timers fire at their real pace. descrever sums up the visible views as text, and only
 * a change in that text triggers a screenshot through salvar and a printout. Native graphics mode
 * lets the decor view draw real pixels into the saved PNGs.
 */
package br.com.ixrotor.baronesadigitalsignage;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (the host's part, left out of the test run): starts MainActivity as Android would and keeps the main
 * looper's clock running with real time for baronesa.run.seconds (default 60). Each time the screen changes it
 * prints the status text and what the players show, and saves a picture of the screen under target/player-run/.
 * mvn -B test -Dtest=PlayerRun -Dbaronesa.api.url=http://127.0.0.1:8080/api.php -Dbaronesa.run.seconds=300
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerRun {
    @Test
    public void tocar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File pasta = new File("target/player-run");
        pasta.mkdirs();
        long agora = System.currentTimeMillis();
        // Long.getLong reads the system property as a number of seconds; for example 300 gives an
        // end 300000 ms after the start.
        long fim = agora + Long.getLong("baronesa.run.seconds", 60) * 1000;
        // Starts empty, so the first non-empty screen is saved as tela-1.png; a screen that
        // describes as empty is never saved.
        String anterior = "";
        int telas = 0;
        while (agora < fim) {
            Thread.sleep(100);
            long antes = agora;
            agora = System.currentTimeMillis();
            // The step is the measured gap, which is about 100 ms plus the time the previous round
            // took, so looper time keeps pace with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(agora - antes));
            String tela = descrever(activity);
            if (!tela.equals(anterior)) {
                anterior = tela;
                File foto = new File(pasta, "tela-" + (++telas) + ".png");
                salvar(activity.getWindow().getDecorView(), foto);
                System.out.println("[tela " + telas + ", " + foto + "]\n" + tela);
            }
        }
    }

    private static String descrever(MainActivity activity) {
        StringBuilder tela = new StringBuilder();
        if (activity.findViewById(R.id.layoutMensagens).getVisibility() == View.VISIBLE) {
            tela.append(((TextView) activity.findViewById(R.id.txtStatus)).getText()).append('\n');
        }
        ImageView imagem = activity.findViewById(R.id.imageViewPlayer);
        VideoView video = activity.findViewById(R.id.videoViewPlayer);
        WebView pagina = activity.findViewById(R.id.webViewPlayer);
        // getField is generic, so the cast picks append(Object), which prints the Uri's toString.
        if (imagem.getVisibility() == View.VISIBLE) tela.append("imagem: ").append((Object) ReflectionHelpers.getField(imagem, "mUri"));
        if (video.getVisibility() == View.VISIBLE) tela.append("vídeo: ").append(shadowOf(video).getVideoPath());
        if (pagina.getVisibility() == View.VISIBLE) tela.append("página: ").append(shadowOf(pagina).getLastLoadedUrl());
        // trim removes the newline left when only the status text was added.
        return tela.toString().trim();
    }

    private static void salvar(View raiz, File arquivo) throws Exception {
        // Sized from the decor view's current layout, so the picture matches what the window holds
        // at that moment.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
    }
}
