package br.com.ralrafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does Android's part around the app under Robolectric: builds MainActivity through its
 * lifecycle, plays the WebView engine's callbacks, hands each started service intent and each
 * tapped notification action to MusicService, and lets MediaPlayer's shadow prepare and play
 * each stream (the device's stand-in, every track lasting DURACAO_MS).
 */
public class Host {
    public static final int DURACAO_MS = 180_000;

    public ActivityController<MainActivity> controle;
    public MainActivity activity;
    public WebView web;
    public ServiceController<MusicService> servico;
    public DownloadsProviderStub downloads;
    private int startId = 0;

    public Host(Bundle salvo) {
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(DURACAO_MS, 300));
        downloads = Robolectric.setupContentProvider(DownloadsProviderStub.class, "media");
        controle = Robolectric.buildActivity(MainActivity.class).create(salvo).start();
        if (salvo != null) controle.restoreInstanceState(salvo);
        controle.postCreate(salvo).resume().visible();
        activity = controle.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        if (url != null) paginaCarregada(url, salvo == null);
        esperar(0);
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    public MainActivity.PonteMusica ponte() {
        return (MainActivity.PonteMusica) shadowOf(web).getJavascriptInterface("RalrafenApp");
    }

    /** The page at url loads: it enters the history and the WebView's client hears its start and its end. */
    public void carregar(String url) {
        web.loadUrl(url);
        paginaCarregada(url, true);
    }

    /** A restored page loads again but keeps the history that the WebView restored. */
    private void paginaCarregada(String url, boolean nova) {
        if (nova) shadowOf(web).pushEntryToHistory(url);
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        cliente.onPageStarted(web, url, null);
        cliente.onPageFinished(web, url);
    }

    /** A link is clicked in the main frame; the WebView loads it unless the app takes it. */
    public boolean clicar(String url) {
        WebResourceRequest pedido = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
        boolean tomado = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pedido);
        if (!tomado) carregar(url);
        return tomado;
    }

    /** Runs the main looper for ms of clock time, real time passing too for the app's threads. */
    public void esperar(long ms) {
        long fim = System.currentTimeMillis() + ms;
        entregarServicos();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms)));
            entregarServicos();
            if (ms > 0) try { Thread.sleep(Math.min(100, ms)); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < fim);
    }

    /** Each intent started for MusicService reaches it: created once, then onStartCommand. */
    public void entregarServicos() {
        Intent it;
        while ((it = shadowOf(app()).getNextStartedService()) != null) {
            if (it.getComponent() == null
                    || !MusicService.class.getName().equals(it.getComponent().getClassName())) continue;
            if (servico == null) servico = Robolectric.buildService(MusicService.class, it).create();
            servico.withIntent(it).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(servico.get()).isStoppedBySelf()) {
                servico.destroy();
                servico = null;
            }
        }
    }

    /**
     * The person answers the permission prompt: Android hands the answer back through the
     * activity's result, which closes the prompt and calls onRequestPermissionsResult.
     */
    public void responder(Intent prompt, boolean concedida) {
        String[] nomes = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] respostas = new int[nomes.length];
        Arrays.fill(respostas, concedida ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (concedida) shadowOf(app()).grantPermissions(nomes);
        else shadowOf(app()).denyPermissions(nomes);
        Intent resultado = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nomes)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, respostas);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, resultado);
        esperar(0);
    }

    /** The system's media controls send Play, Pause, Next, Previous or Stop to the service's session. */
    public void sessao(String comando) throws ReflectiveOperationException {
        Field campo = MusicService.class.getDeclaredField("sessao");
        campo.setAccessible(true);
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object chamada = stub.get(campo.get(servico.get()));
        chamada.getClass().getMethod("on" + comando, String.class, int.class, int.class)
                .invoke(chamada, "com.android.systemui", 0, Process.SYSTEM_UID);
        esperar(0);
    }

    public Notification notificacao(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** The person taps the notification's action with this title. */
    public void tocarAcao(int id, String titulo) {
        for (Notification.Action acao : notificacao(id).actions) {
            if (acao.title.toString().equals(titulo)) enviar(acao.actionIntent);
        }
        esperar(0);
    }

    /** Android sends a PendingIntent: services get it through their start, others are recorded. */
    public void enviar(PendingIntent pendente) {
        Intent it = shadowOf(pendente).getSavedIntent();
        if (shadowOf(pendente).isServiceIntent() || shadowOf(pendente).isForegroundServiceIntent()) app().startService(it);
        else app().startActivity(it);
    }
}
