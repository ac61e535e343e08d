/*
 * Runs background audio playback as an Android foreground service: it plays a queue of HTTPS audio
 * items with MediaPlayer, mirrors state into a MediaSession and a media-style notification, and
 * persists queue, position and modes in SharedPreferences. Static entry points validate input,
 * change the shared static state while holding TRAVA, save it, and post follow-up work to the
 * service's main-thread Handler. Intent actions arrive through onStartCommand, and media-button
 * callbacks arrive through the session; both end in tocarIndice, retomar, pausar, proxima,
 * anterior or parar. Generation counters let stale player, retry and cover-download callbacks
 * detect that they are outdated and return. A 500 ms tick refreshes cached positions, retries
 * unconfirmed seeks and saves every 5 s. An ad temporarily replaces the queue and is swapped back
 * when it completes or fails.
 */
package br.com.ralrafen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service responsável pela reprodução em segundo plano.
 *
 * Os cookies do WebView são lidos via CookieManager.getCookie() e enviados
 * junto ao stream_url quando a origem é do próprio site.
 */
public class MusicService extends Service {

    /**
     * Notification channel id used by garantirCanal, importanciaCanal and the Notification.Builder
     * on API 26 and later.
     */
    public static final String CANAL = "ralrafen_music_v3";
    /**
     * The same id is passed to both startForeground and NotificationManager.notify, so every
     * refresh replaces one notification instead of adding another.
     */
    private static final int NOTIF_ID = 731;

    /**
     * onStartCommand dispatches on these action strings. The notification's PendingIntents use
     * ANTERIOR, PAUSAR or RETOMAR, PROXIMA, PARAR and NOTIFICACAO_REMOVIDA; ANUNCIO is sent only
     * by tocarAnuncio.
     */
    public static final String ACAO_TOCAR = "br.com.ralrafen.app.TOCAR";
    public static final String ACAO_PAUSAR = "br.com.ralrafen.app.PAUSAR";
    public static final String ACAO_RETOMAR = "br.com.ralrafen.app.RETOMAR";
    public static final String ACAO_ALTERNAR = "br.com.ralrafen.app.ALTERNAR";
    public static final String ACAO_PROXIMA = "br.com.ralrafen.app.PROXIMA";
    public static final String ACAO_ANTERIOR = "br.com.ralrafen.app.ANTERIOR";
    public static final String ACAO_PARAR = "br.com.ralrafen.app.PARAR";
    public static final String ACAO_ANUNCIO = "br.com.ralrafen.app.ANUNCIO";
    public static final String ACAO_NOTIFICACAO_REMOVIDA =
        "br.com.ralrafen.app.NOTIFICACAO_REMOVIDA";

    /**
     * SharedPreferences file written by salvarEstado and salvarOrdem. The two methods write
     * disjoint keys in it.
     */
    private static final String PREFS = "ralrafen_music_estado";
    /**
     * normalizarFila rejects a longer array outright instead of truncating it.
     */
    private static final int MAX_FILA = 1000;
    /**
     * Limit on the raw JSON text length, in chars, checked before parsing in definirFila: 2 * 1024
     * * 1024 = 2097152.
     */
    private static final int MAX_JSON_FILA = 2 * 1024 * 1024;
    /**
     * One monitor guards every static field below and the instance's playback fields. Bridge
     * calls, intents, the tick, player listeners and focus callbacks all take it before touching
     * state.
     */
    static final Object TRAVA = new Object();

    /**
     * The validated queue. This class replaces it as a whole instead of editing items, so a
     * reference saved elsewhere, such as filaAntesAnuncio, keeps its contents.
     */
    static JSONArray fila = new JSONArray();
    /**
     * Index of the current item in fila, or -1. It can be -1 while faixaAtual is still set, which
     * happens when the current item was removed from a new queue.
     */
    static int atual = -1;
    /**
     * A deep copy of the current item, made with copia, so it stays valid when fila is replaced.
     */
    static JSONObject faixaAtual = null;
    /**
     * True while playback is wanted and running, and also during preparation, which lets the UI
     * and notification show the pause state immediately.
     */
    static boolean tocando = false;
    static boolean preparando = false;
    /**
     * erro holds a playback failure code, erroCodigo holds the MediaPlayer "what" value when it
     * came from onError, and erroComando holds the last rejected command code. All three appear in
     * estadoJson.
     */
    static String erro = "";
    static int erroCodigo = 0;
    static String erroComando = "";

    /**
     * Range 0..1, applied equally to both channels. Incoming values are clamped by definirVolume
     * and aplicarVolume.
     */
    static float volume = 0.25f;

    /**
     * Read by reconstruirOrdem (wrap or not), proxima (pause at the end when 0) and
     * proximaAutomatica (restart the same item when 2).
     */
    static int repetir = 1; // 0=none, 1=playlist, 2=faixa
    /**
     * Shuffle takes effect only when ordemExata is false.
     */
    static boolean aleatorio = true;
    // Copiado do primeiro item da fila atual.
    static boolean ordemExata = false;

    /**
     * posicaoCacheMs is the last known position. posicaoRestauradaMs keeps the restored or highest
     * seen position, so a newly created player that still reports 0 does not erase progress.
     */
    static int posicaoCacheMs = 0;
    static int duracaoCacheMs = 0;
    static int posicaoRestauradaMs = 0;
    /**
     * Incremented in definirFila when item ids or their order change. ordem and historico record
     * the generation they were built for and are dropped when it no longer matches.
     */
    static long geracaoFila = 0;

    /**
     * Set before the preferences are read, so a failed restore is not attempted again in the same
     * process.
     */
    static boolean restaurado = false;
    static Context contextoApp = null;
    /**
     * The running service, or null. Static methods reach instance fields only through this
     * reference.
     */
    static MusicService instancia = null;
    /**
     * Hands one normalized ad item from tocarAnuncio to iniciarAnuncio, which consumes it and sets
     * it back to null. A second call before the service handles the first one overwrites it.
     */
    static JSONObject anuncioPendente = null;

    /**
     * Recreated by iniciarFaixa for every start and released by liberarPlayer. The flags below
     * describe the current player: playerInvalido means it was discarded after an error,
     * playerPreparado means onPrepared has run, and playerConcluido means onCompletion has run.
     */
    private MediaPlayer player;
    private MediaSession sessao;
    private AudioManager audioManager;
    private AudioFocusRequest pedidoFoco;
    /** The one focus listener before API 26, so the focus it asked for can be abandoned. */
    private final AudioManager.OnAudioFocusChangeListener ouvinteFoco = this::tratarFoco;
    private boolean playerInvalido = false;
    private boolean playerPreparado = false;
    private boolean playerConcluido = false;
    /**
     * Recovery attempts count per item id. The counter resets when a different id starts and when
     * onPrepared or onCompletion succeeds.
     */
    private int tentativasRecuperacao = 0;
    private String recuperacaoFaixaId = "";
    /**
     * capaUrlAtual is the URL being fetched or already shown. capa stays null until that download
     * lands.
     */
    private Bitmap capa;
    private String capaUrlAtual = "";
    /**
     * Pending indices to play next, head first.
     */
    private final List<Integer> ordem = new ArrayList<>();
    /**
     * Previously played indices, newest last, capped at 100 entries. anterior pops from here.
     */
    private final List<Integer> historico = new ArrayList<>();
    /**
     * The geracaoFila value each list was built for. Setting ordemGeracao to -1 forces proxima or
     * tocarIndice to rebuild the order.
     */
    private long ordemGeracao = -1;
    private long historicoGeracao = -1;
    /**
     * Main-looper handler for the tick, delayed retries and work posted from static methods.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * True between start and parar or onDestroy. atualizar, the tick and every async callback
     * return early when it is false.
     */
    private boolean servicoAtivo = false;
    /**
     * The user's wish to play. onPrepared calls start only when it is set, so a pause during
     * preparation is honoured once preparation ends.
     */
    private boolean intencaoTocar = false;
    /**
     * retomarAposFoco is set on a transient focus loss so that regaining focus resumes playback.
     * focoDuck records that the volume was lowered for ducking.
     */
    private boolean retomarAposFoco = false;
    private boolean focoDuck = false;
    /**
     * seekPendenteMs is applied in onPrepared. alvoPosicaoMs stays set until the player reports a
     * position within 2500 ms of it. alvoPosicaoDesdeMs and alvoTentativas pace the tick's
     * re-seeks: at most 3, at least 3 s apart.
     */
    private int seekPendenteMs = -1;
    private int alvoPosicaoMs = -1;
    private long alvoPosicaoDesdeMs = 0;
    private int alvoTentativas = 0;
    /**
     * Snapshot fields taken by iniciarAnuncio and restored by terminarAnuncio.
     */
    private boolean anuncioAtivo = false;
    private JSONArray filaAntesAnuncio = null;
    private int atualAntesAnuncio = -1;
    private JSONObject faixaAntesAnuncio = null;
    private int posAntesAnuncioMs = 0;
    private List<Integer> ordemAntesAnuncio = null;
    // historicoAntesAnuncio volta aos mesmos índices da fila: o anúncio não é
    // uma faixa real e não deve ser inserido no histórico de reprodução.
    private List<Integer> historicoAntesAnuncio = null;
    /**
     * Bumped to invalidate callbacks from earlier cover downloads and earlier players. Each
     * callback compares the value it captured with the current one.
     */
    private long geracaoCapa = 0;
    private long geracaoFaixa = 0;
    // Anti-loop para stream curto: se a reprodução "termina" rápido
    // várias vezes seguidas do início, para em vez de continuar avançando.
    private long inicioReproducaoMs = 0;
    /**
     * Consecutive completions that arrived within 1500 ms of start().
     */
    private int conclusoesRapidas = 0;
    /**
     * elapsedRealtime of the tick's last periodic save.
     */
    private long ultimoSalvarMs = 0;
    /**
     * Runs every 500 ms on the main looper. Once servicoAtivo is false it returns before
     * reposting, so the chain ends by itself.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (TRAVA) {
                if (!servicoAtivo) return;
                atualizarCachesPosicao();
                long agora = SystemClock.elapsedRealtime();
                // Re-issues an unconfirmed seek. Example: a seek to 90000 at t=0 while the player
                // still reports 1000 at t=3000 causes retry 1, then retries at t=6000 and t=9000,
                // then no more.
                if (alvoPosicaoMs > 0 && player != null && !playerInvalido
                    && playerPreparado && !preparando
                    && alvoTentativas < 3 && agora - alvoPosicaoDesdeMs >= 3000) {
                    alvoTentativas++;
                    alvoPosicaoDesdeMs = agora;
                    try { player.seekTo(alvoPosicaoMs); } catch (Exception ignored) {}
                }
                // Salva o estado no máximo a cada 5s.
                if (agora - ultimoSalvarMs >= 5000) {
                    ultimoSalvarMs = agora;
                    salvarEstado(false);
                    salvarOrdem();
                    // Refreshes the session and notification only while playing or preparing, so
                    // the reported position keeps moving without rebuilding an idle notification.
                    if (tocando || preparando) atualizar();
                }
            }
            // Posted outside the lock so that the lock is never held across the handler queue.
            principal.postDelayed(this, 500);
        }
    };

    /**
     * Keeps the application context rather than the caller's, so the static field does not hold an
     * Activity.
     */
    public static void registrarContexto(Context contexto) {
        if (contexto == null) return;
        synchronized (TRAVA) {
            contextoApp = contexto.getApplicationContext();
        }
    }

    /**
     * Loads persisted state once per process and also registers the context. Called at the start
     * of every static command and in onCreate, so later calls return after the restaurado check.
     */
    public static void restaurarSeNecessario(Context contexto) {
        registrarContexto(contexto);
        synchronized (TRAVA) {
            if (restaurado || contextoApp == null) return;
            restaurado = true;
            try {
                SharedPreferences prefs = contextoApp.getSharedPreferences(PREFS, MODE_PRIVATE);
                JSONArray lida = null;
                // Unparseable JSON leaves lida null, and an invalid queue makes normalizarFila
                // return null. In both cases fila keeps its current value.
                try { lida = new JSONArray(prefs.getString("fila_json", "[]")); } catch (Exception ignored) {}
                JSONArray normalizada = lida != null ? normalizarFila(lida) : null;
                if (normalizada != null) fila = normalizada;
                atual = prefs.getInt("atual", -1);
                // A saved index outside the restored queue becomes -1. Example: atual 7 with 5
                // items gives -1.
                if (atual < 0 || atual >= fila.length()) atual = -1;
                try {
                    String texto = prefs.getString("faixa_json", "");
                    if (!texto.isEmpty()) faixaAtual = new JSONObject(texto);
                } catch (Exception e) { faixaAtual = null; }
                // With no saved item JSON, the item at the saved index is used as the current
                // item.
                if (faixaAtual == null && atual >= 0) {
                    faixaAtual = copia(fila.optJSONObject(atual));
                }
                // Looks the current item up again by id, because the saved index and the saved
                // item can disagree after a queue change.
                if (faixaAtual != null) {
                    int idx = indiceDoId(faixaAtual.optString("id", ""));
                    if (idx >= 0) {
                        atual = idx;
                        faixaAtual = copia(fila.optJSONObject(atual));
                    } else {
                        // A faixa salva não está mais na fila: o índice salvo
                        // não pode apontar para outra música.
                        atual = -1;
                    }
                }
                // The same value seeds both caches. Negative stored values are raised to 0.
                posicaoCacheMs = posicaoRestauradaMs = Math.max(0, prefs.getInt("posicao_ms", 0));
                duracaoCacheMs = Math.max(0, prefs.getInt("duracao_ms", 0));
                // Out-of-range stored values fall back to defaults: NaN volume becomes 0.25, and
                // repetir 5 becomes 1.
                volume = limitarVolume(prefs.getFloat("volume", 0.25f));
                repetir = limitarRepetir(prefs.getInt("repetir", 1));
                aleatorio = prefs.getBoolean("aleatorio", true);
                ordemExata = prefs.getBoolean("ordem_exata", false);
                // Processo novo sempre começa pausado, mas preserva o contexto.
                tocando = false;
                preparando = false;
                erro = "";
                erroCodigo = 0;
            } catch (Exception e) {
                fila = new JSONArray();
                atual = -1;
                faixaAtual = null;
                tocando = false;
                preparando = false;
            }
        }
    }

    /**
     * Builds the editor while holding TRAVA so the snapshot is consistent, then writes after
     * releasing it. commit blocks until the write is done, while apply returns at once.
     */
    static void salvarEstado(boolean sincrono) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        synchronized (TRAVA) {
            if (contextoApp == null) return;
            prefs = contextoApp.getSharedPreferences(PREFS, MODE_PRIVATE);
            editor = prefs.edit();
            MusicService servico = instancia;
            // True only while an ad plays and a pre-ad queue was captured. In that case the saved
            // queue, index and item are the pre-ad ones, so a restart never resumes the ad.
            boolean anuncio = servico != null && servico.anuncioAtivo
                && servico.filaAntesAnuncio != null;
            // Anúncio é efêmero: durante a exibição, o estado salvo é o da
            // faixa que tocava antes dele.
            editor.putString("fila_json",
                (anuncio ? servico.filaAntesAnuncio : fila).toString());
            editor.putInt("atual", anuncio ? servico.atualAntesAnuncio : atual);
            JSONObject persistida = anuncio ? servico.faixaAntesAnuncio : faixaAtual;
            editor.putString("faixa_json", persistida != null ? persistida.toString() : "");
            // The saved position is the highest known one. Example: cache 12000, restored 0 and
            // pending target 45000 save 45000. During an ad the pre-ad position also counts.
            int posicaoAtual = Math.max(posicaoCacheMs, posicaoRestauradaMs);
            if (servico != null && servico.alvoPosicaoMs > posicaoAtual) {
                posicaoAtual = servico.alvoPosicaoMs;
            }
            if (anuncio) {
                posicaoAtual = Math.max(posicaoAtual, servico.posAntesAnuncioMs);
            }
            // After a natural completion, only the player's reported end position is saved,
            // ignoring older targets.
            if (servico != null && servico.playerConcluido) posicaoAtual = posicaoCacheMs;
            editor.putInt("posicao_ms", Math.max(0, posicaoAtual));
            editor.putInt("duracao_ms", Math.max(0, duracaoCacheMs));
            editor.putFloat("volume", volume);
            editor.putInt("repetir", repetir);
            editor.putBoolean("aleatorio", aleatorio);
            editor.putBoolean("ordem_exata", ordemExata);
            // apply() grava em segundo plano; commit() só quando se pede
            // gravação síncrona.
        }
        if (sincrono) editor.commit();
        else editor.apply();
    }

    /**
     * Saves the pending order and history together with a signature of the queue's ids. Every
     * caller in this file holds TRAVA while calling it, and the write is asynchronous through
     * apply.
     */
    private void salvarOrdem() {
        if (contextoApp == null) return;
        JSONArray manter = new JSONArray();
        for (Integer indice : ordem) manter.put(indice.intValue());
        JSONArray passadas = new JSONArray();
        for (Integer indice : historico) passadas.put(indice.intValue());
        contextoApp.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("ordem_json", manter.toString())
            .putString("historico_json", passadas.toString())
            .putString("ordem_assinatura", assinaturaFila())
            .apply();
    }

    /**
     * Rebuilds ordem and historico from storage, tagged with the current geracaoFila. A signature
     * mismatch leaves both empty, so the next track change rebuilds the order.
     */
    private void restaurarOrdem() {
        synchronized (TRAVA) {
            ordem.clear();
            historico.clear();
            ordemGeracao = geracaoFila;
            historicoGeracao = geracaoFila;
            if (contextoApp == null) return;
            try {
                SharedPreferences prefs = contextoApp.getSharedPreferences(PREFS, MODE_PRIVATE);
                // Saved indices are meaningful only for the exact same id sequence. Example: ids
                // a,b,c saved and a,c,b now means nothing is reloaded.
                if (!assinaturaFila().equals(prefs.getString("ordem_assinatura", ""))) return;
                JSONArray lida = new JSONArray(prefs.getString("ordem_json", "[]"));
                for (int i = 0; i < lida.length(); i++) {
                    int indice = lida.optInt(i, -1);
                    // Out-of-range entries, the current index and duplicates are skipped in ordem.
                    // historico accepts repeats because the same item can be played more than
                    // once.
                    if (indice >= 0 && indice < fila.length()
                        && indice != atual && !ordem.contains(indice)) {
                        ordem.add(indice);
                    }
                }
                JSONArray lidoHistorico = new JSONArray(prefs.getString("historico_json", "[]"));
                for (int i = 0; i < lidoHistorico.length(); i++) {
                    int indice = lidoHistorico.optInt(i, -1);
                    if (indice >= 0 && indice < fila.length()) historico.add(indice);
                }
            } catch (Exception ignored) {
                ordem.clear();
                historico.clear();
            }
        }
    }

    /**
     * Concatenates each item's id followed by a comma. Example: ids "4" and "9" give "4,9,". A
     * non-object item adds just ",".
     */
    private static String assinaturaFila() {
        StringBuilder assinatura = new StringBuilder();
        for (int i = 0; i < fila.length(); i++) {
            JSONObject faixa = fila.optJSONObject(i);
            assinatura.append(faixa != null ? faixa.optString("id", "") : "")
                .append(',');
        }
        return assinatura.toString();
    }

    /**
     * Returns the first index whose id matches. A null or empty id gives -1, so items without an
     * id never match.
     */
    private static int indiceDoId(String id) {
        if (id == null || id.isEmpty()) return -1;
        for (int i = 0; i < fila.length(); i++) {
            JSONObject faixa = fila.optJSONObject(i);
            if (faixa != null && id.equals(faixa.optString("id", ""))) return i;
        }
        return -1;
    }

    /**
     * Deep copy through a serialize-and-parse round trip. Returns null if the round trip fails.
     */
    private static JSONObject copia(JSONObject o) {
        if (o == null) return null;
        try { return new JSONObject(o.toString()); }
        catch (Exception e) { return null; }
    }

    /**
     * Example: 1.7 becomes 1, -0.2 becomes 0, and NaN or infinity becomes the default 0.25.
     */
    private static float limitarVolume(float valor) {
        if (Float.isNaN(valor) || Float.isInfinite(valor)) return 0.25f;
        return Math.max(0f, Math.min(1f, valor));
    }

    /**
     * Maps anything outside 0..2 to 1.
     */
    private static int limitarRepetir(int valor) {
        return valor < 0 || valor > 2 ? 1 : valor;
    }

    /**
     * Accepts only https URLs with a non-empty host, at most 4096 chars, and no space, control
     * character or DEL anywhere in the text.
     */
    private static boolean urlHttpsValida(String texto) {
        if (texto == null || texto.isEmpty() || texto.length() > 4096) return false;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c <= 0x20 || c == 0x7f) return false;
        }
        try {
            URL url = new URL(texto);
            return "https".equalsIgnoreCase(url.getProtocol()) && url.getHost() != null
                && !url.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * All-or-nothing validation. One bad item, an empty array or more than MAX_FILA items returns
     * null. Valid items are rebuilt with exactly six keys, so any other keys in the input are
     * dropped.
     */
    private static JSONArray normalizarFila(JSONArray entrada) {
        if (entrada == null || entrada.length() == 0 || entrada.length() > MAX_FILA) return null;
        JSONArray saida = new JSONArray();
        for (int i = 0; i < entrada.length(); i++) {
            JSONObject origem = entrada.optJSONObject(i);
            if (origem == null) return null;
            Object rawId = origem.opt("id");
            // A numeric id is truncated to a long: 42 becomes "42" and 3.9 becomes "3". String ids
            // are trimmed. Any other type gives "", which rejects the whole queue, as does an id
            // longer than 128 chars.
            String id = rawId instanceof Number ? String.valueOf(((Number) rawId).longValue())
                : rawId instanceof String ? ((String) rawId).trim() : "";
            if (id.isEmpty() || id.length() > 128) return null;
            String stream = origem.optString("stream_url", "").trim();
            // A bad stream URL rejects the whole queue, but a bad cover URL only blanks the cover.
            if (!urlHttpsValida(stream)) return null;
            String capa = origem.optString("capa_url", "").trim();
            if (!capa.isEmpty() && !urlHttpsValida(capa)) capa = "";
            String titulo = origem.optString("titulo", "").trim();
            // An empty title gets a fixed default, and long titles are cut to 300 chars.
            if (titulo.isEmpty()) titulo = "Radio Aurora";
            if (titulo.length() > 300) titulo = titulo.substring(0, 300);
            String estilo = origem.optString("estilo", "").trim();
            if (estilo.length() > 100) estilo = estilo.substring(0, 100);
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("titulo", titulo);
                item.put("estilo", estilo);
                item.put("stream_url", stream);
                item.put("capa_url", capa);
                // Any value other than exactly 1 is stored as 0.
                item.put("ordem_exata", origem.optInt("ordem_exata", 0) == 1 ? 1 : 0);
            } catch (Exception e) {
                return null;
            }
            saida.put(item);
        }
        return saida;
    }

    /**
     * Replaces the queue from JSON text and returns false with erroComando set on rejection. It
     * keeps the current item when its id is still present, and it invalidates the play order only
     * when the id sequence changed.
     */
    public static boolean definirFila(Context contexto, String json) {
        restaurarSeNecessario(contexto);
        if (json == null || json.isEmpty() || json.length() > MAX_JSON_FILA) {
            registrarErroComando("fila_invalida");
            return false;
        }
        JSONArray nova;
        try { nova = new JSONArray(json); } catch (Exception e) {
            registrarErroComando("fila_invalida");
            return false;
        }
        nova = normalizarFila(nova);
        if (nova == null) {
            registrarErroComando("fila_invalida");
            return false;
        }
        MusicService servico;
        synchronized (TRAVA) {
            // During an ad, the live fila is the ad itself, so only the saved pre-ad queue is
            // replaced. A changed id sequence bumps geracaoFila as below, and the pre-ad item is
            // remapped by id; if it is missing, atualAntesAnuncio becomes -1.
            if (instancia != null && instancia.anuncioAtivo) {
                if (!mesmaOrdemDeIds(instancia.filaAntesAnuncio, nova)) geracaoFila++;
                instancia.filaAntesAnuncio = nova;
                String idDestino = instancia.faixaAntesAnuncio != null
                    ? instancia.faixaAntesAnuncio.optString("id", "") : "";
                int destino = indiceDoIdNa(nova, idDestino);
                if (destino >= 0) {
                    instancia.atualAntesAnuncio = destino;
                    instancia.faixaAntesAnuncio = copia(nova.optJSONObject(destino));
                } else instancia.atualAntesAnuncio = -1;
                erroComando = "";
                salvarEstado(false);
                return true;
            }
            // Same length and the same id at every position counts as the same order. Titles or
            // URLs can then change without discarding the pending order or history.
            boolean mesmaOrdem = mesmaOrdemDeIds(fila, nova);
            // normalizarFila has already rejected empty arrays, so item 0 exists. The first item
            // decides exact-order mode for the whole queue.
            boolean novoOrdemExata = nova.optJSONObject(0).optInt("ordem_exata", 0) == 1;
            // Se o marcador de ordem exata mudou, a ordem atual deixa de valer.
            if (novoOrdemExata != ordemExata && instancia != null) {
                instancia.ordemGeracao = -1;
            }
            ordemExata = novoOrdemExata;
            // The order is unchanged, so the index stays. faixaAtual is refreshed to pick up
            // edited fields.
            if (mesmaOrdem) {
                fila = nova;
                if (atual >= 0 && atual < nova.length()) {
                    faixaAtual = copia(fila.optJSONObject(atual));
                } else if (faixaAtual != null) {
                    int novoIndice = indiceDoId(faixaAtual.optString("id", ""));
                    if (novoIndice >= 0) {
                        atual = novoIndice;
                        faixaAtual = copia(fila.optJSONObject(atual));
                    }
                }
            } else {
                // The order changed: geracaoFila is bumped, which discards ordem and historico,
                // and the current item is found again by id. If it is gone, atual becomes -1 but
                // faixaAtual remains, so the current item can keep playing.
                String idAtual = faixaAtual != null ? faixaAtual.optString("id", "") : "";
                fila = nova;
                geracaoFila++;
                int idx = indiceDoId(idAtual);
                if (idx >= 0) {
                    atual = idx;
                    faixaAtual = copia(fila.optJSONObject(atual));
                } else {
                    atual = -1;
                }
            }
            erroComando = "";
            servico = instancia;
        }
        // Saved outside the lock. The cover check and notification refresh run on the main thread
        // only if the service is still active.
        salvarEstado(false);
        if (servico != null) {
            servico.principal.post(() -> {
                synchronized (TRAVA) {
                    if (!servico.servicoAtivo) return;
                    servico.baixarCapaSeMudou();
                    servico.atualizar();
                }
            });
        }
        return true;
    }

    /**
     * True when nova holds the same ids as antes, in the same order. A null antes never matches.
     */
    private static boolean mesmaOrdemDeIds(JSONArray antes, JSONArray nova) {
        if (antes == null || nova.length() != antes.length()) return false;
        for (int i = 0; i < nova.length(); i++) {
            String novaId = nova.optJSONObject(i).optString("id", "");
            JSONObject atualItem = antes.optJSONObject(i);
            String antigaId = atualItem != null ? atualItem.optString("id", "") : "";
            if (!novaId.equals(antigaId)) return false;
        }
        return true;
    }

    /**
     * novoRepetir must be 0..2 and novoAleatorio must be 0 or 1. Any other value is rejected
     * without changing state.
     */
    public static boolean definirModos(Context contexto, int novoRepetir, int novoAleatorio) {
        restaurarSeNecessario(contexto);
        if (novoRepetir < 0 || novoRepetir > 2 || (novoAleatorio != 0 && novoAleatorio != 1)) {
            registrarErroComando("modos_invalidos");
            return false;
        }
        MusicService servico;
        synchronized (TRAVA) {
            // The pending order is invalidated only when a mode actually changed, so repeating the
            // same call keeps the order.
            boolean alterouOrdem = novoRepetir != repetir || (novoAleatorio == 1) != aleatorio;
            repetir = novoRepetir;
            aleatorio = novoAleatorio == 1;
            erroComando = "";
            servico = instancia;
            // Modo alterado: a ordem é refeita na próxima troca de faixa.
            if (alterouOrdem && servico != null) servico.ordemGeracao = -1;
        }
        salvarEstado(false);
        if (servico != null) {
            servico.principal.post(() -> {
                synchronized (TRAVA) {
                    if (servico.servicoAtivo) servico.atualizar();
                }
            });
        }
        return true;
    }

    /**
     * NaN and infinity are rejected. Other values are clamped, so 1.5 stores 1.0, and
     * aplicarVolume clamps again on the main thread.
     */
    public static boolean definirVolume(Context contexto, float novoVolume) {
        restaurarSeNecessario(contexto);
        if (Float.isNaN(novoVolume) || Float.isInfinite(novoVolume)) {
            registrarErroComando("volume_invalido");
            return false;
        }
        MusicService servico;
        synchronized (TRAVA) {
            volume = Math.max(0f, Math.min(1f, novoVolume));
            erroComando = "";
            servico = instancia;
        }
        salvarEstado(false);
        if (servico != null) servico.aplicarVolume(novoVolume);
        return true;
    }

    /**
     * Seeks the current item. Without a current item, or with a negative position, it returns
     * false.
     */
    public static boolean buscar(Context contexto, int posicaoMs) {
        restaurarSeNecessario(contexto);
        if (posicaoMs < 0) {
            registrarErroComando("seek_invalido");
            return false;
        }
        MusicService servico;
        synchronized (TRAVA) {
            if (faixaAtual == null && atual < 0) {
                erroComando = "sem_faixa";
                return false;
            }
            // Clamped to the known duration. Example: 400000 with a duration of 180000 gives
            // 180000. Before the duration is known, the value passes unchanged.
            int limitada = duracaoCacheMs > 0 ? Math.min(posicaoMs, duracaoCacheMs) : posicaoMs;
            posicaoCacheMs = limitada;
            posicaoRestauradaMs = limitada;
            if (instancia != null) {
                // A target of 0 is stored as -1, meaning no pending seek.
                instancia.alvoPosicaoMs = limitada > 0 ? limitada : -1;
                instancia.alvoPosicaoDesdeMs = SystemClock.elapsedRealtime();
                instancia.alvoTentativas = 0;
                instancia.seekPendenteMs = limitada > 0 ? limitada : -1;
            }
            erroComando = "";
            servico = instancia;
        }
        salvarEstado(false);
        if (servico != null) servico.buscarNaPrincipal(posicaoMs);
        return true;
    }

    /**
     * Same lookup as indiceDoId, but on an explicit array. definirFila uses it on the new queue
     * before assigning it.
     */
    private static int indiceDoIdNa(JSONArray origem, String id) {
        if (origem == null || id == null || id.isEmpty()) return -1;
        for (int i = 0; i < origem.length(); i++) {
            JSONObject faixa = origem.optJSONObject(i);
            if (faixa != null && id.equals(faixa.optString("id", ""))) return i;
        }
        return -1;
    }

    /**
     * Creates the silent, high-importance playback channel on API 26 and later, without sound,
     * vibration or a badge and with public lockscreen visibility. It also deletes two older
     * channel ids. atualizar calls it on every refresh.
     */
    public static void garantirCanal(Context contexto) {
        if (contexto == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager gerenciador = (NotificationManager) contexto.getSystemService(
                Context.NOTIFICATION_SERVICE);
            if (gerenciador == null) return;
            NotificationChannel canal = new NotificationChannel(
                CANAL, "Radio Aurora", NotificationManager.IMPORTANCE_HIGH);
            canal.setDescription("Player da Radio Aurora");
            canal.setShowBadge(false);
            canal.setSound(null, null);
            canal.enableVibration(false);
            canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            gerenciador.createNotificationChannel(canal);
            // Remove os canais de versões anteriores.
            try { gerenciador.deleteNotificationChannel("ralrafen_music"); } catch (Exception ignored) {}
            try { gerenciador.deleteNotificationChannel("ralrafen_music_v2"); } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /**
     * Returns -1 for a null context, a missing manager or any exception, and 0 when the channel
     * does not exist. Below API 26, where channels do not exist, it reports IMPORTANCE_HIGH.
     */
    public static int importanciaCanal(Context contexto) {
        if (contexto == null) return -1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NotificationManager.IMPORTANCE_HIGH;
        }
        try {
            NotificationManager gerenciador = (NotificationManager) contexto.getSystemService(
                Context.NOTIFICATION_SERVICE);
            if (gerenciador == null) return -1;
            NotificationChannel canal = gerenciador.getNotificationChannel(CANAL);
            return canal != null ? canal.getImportance() : 0;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Requires both the runtime POST_NOTIFICATIONS grant on API 33 and later and the system-wide
     * toggle. A missing NotificationManager counts as allowed.
     */
    public static boolean notificacaoPermitida(Context contexto) {
        if (contexto == null) return false;
        try {
            boolean permitidaNoApp =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || contexto.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            NotificationManager gerenciador =
                (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean permitidaNoSistema =
                gerenciador == null
                    || gerenciador.areNotificationsEnabled();
            return permitidaNoApp && permitidaNoSistema;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean estaTocandoOuPreparando() {
        synchronized (TRAVA) {
            return tocando || preparando;
        }
    }

    /**
     * Rebuilds the notification on the main thread if a running service exists.
     */
    public static void repostarNotificacao() {
        MusicService servico;
        synchronized (TRAVA) {
            servico = instancia;
        }
        if (servico == null) return;
        servico.principal.post(() -> {
            synchronized (TRAVA) {
                if (servico.servicoAtivo) servico.atualizar();
            }
        });
    }

    /**
     * Validates one ad item by wrapping it in an array and running normalizarFila, so it meets the
     * same rules as queue items. The JSON text is limited to 64 * 1024 = 65536 chars.
     */
    public static boolean tocarAnuncio(Context contexto, String json) {
        restaurarSeNecessario(contexto);
        if (json == null || json.isEmpty() || json.length() > 64 * 1024) {
            registrarErroComando("anuncio_invalido");
            return false;
        }
        try {
            JSONArray unico = new JSONArray();
            unico.put(new JSONObject(json));
            unico = normalizarFila(unico);
            if (unico == null) {
                registrarErroComando("anuncio_invalido");
                return false;
            }
            synchronized (TRAVA) { anuncioPendente = unico.optJSONObject(0); }
            // On API 26 and later the service is started as a foreground service. onStartCommand
            // calls atualizar first, which calls startForeground.
            Intent intent = new Intent(contexto, MusicService.class).setAction(ACAO_ANUNCIO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                contexto.startForegroundService(intent);
            } else {
                contexto.startService(intent);
            }
            limparErroComando();
            return true;
        } catch (Exception ignored) {
            registrarErroComando("anuncio_indisponivel");
            return false;
        }
    }

    /**
     * Sets erroComando to fila_vazia or indice_invalido on failure and clears it on success.
     */
    public static boolean validarIndice(int candidato) {
        synchronized (TRAVA) {
            if (filaDaPagina().length() == 0) { erroComando = "fila_vazia"; return false; }
            if (candidato < 0 || candidato >= filaDaPagina().length()) {
                erroComando = "indice_invalido";
                return false;
            }
            erroComando = "";
            return true;
        }
    }

    /**
     * Returns null for an out-of-range index or an item without an id, never an empty string.
     */
    public static String idNoIndice(int candidato) {
        synchronized (TRAVA) {
            if (candidato < 0 || candidato >= filaDaPagina().length()) return null;
            JSONObject faixa = filaDaPagina().optJSONObject(candidato);
            String id = faixa != null ? faixa.optString("id", "") : "";
            return id.isEmpty() ? null : id;
        }
    }

    /** The queue that the page set and indexes: during an ad, the saved pre-ad queue. */
    private static JSONArray filaDaPagina() {
        return instancia != null && instancia.anuncioAtivo && instancia.filaAntesAnuncio != null
            ? instancia.filaAntesAnuncio : fila;
    }

    public static boolean temFila() {
        synchronized (TRAVA) { return fila.length() > 0; }
    }

    /**
     * True if anything can be resumed: a current item, an index or a non-empty queue.
     */
    public static boolean temFaixaOuFila() {
        synchronized (TRAVA) {
            return faixaAtual != null || atual >= 0 || fila.length() > 0;
        }
    }

    public static boolean servicoRodando() {
        synchronized (TRAVA) { return instancia != null && instancia.servicoAtivo; }
    }

    /**
     * A null code stores "", which clears the error.
     */
    public static void registrarErroComando(String codigo) {
        synchronized (TRAVA) { erroComando = codigo != null ? codigo : ""; }
    }

    public static void limparErroComando() {
        synchronized (TRAVA) { erroComando = ""; }
    }

    // Snapshot do estado do tocador em JSON.
    public static String estadoJson() {
        // Builds a JSON snapshot for the caller while holding TRAVA. Any exception returns "{}".
        synchronized (TRAVA) {
            try {
                JSONObject out = new JSONObject();
                out.put("atual", atual);
                out.put("id", faixaAtual != null ? faixaAtual.optString("id", "") : "");
                out.put("titulo", faixaAtual != null ? faixaAtual.optString("titulo", "") : "");
                out.put("tocando", tocando);
                out.put("preparando", preparando);
                // Precedence: an error while not playing, then preparing, then playing, then
                // paused when an item exists, then stopped.
                String estado;
                if (!erro.isEmpty() && !tocando) estado = "erro";
                else if (preparando && tocando) estado = "preparando";
                else if (tocando) estado = "tocando";
                else estado = faixaAtual != null ? "pausado" : "parado";
                out.put("estado", estado);
                // Uses the same position rule as salvarEstado, so a seek still in flight is
                // already reported.
                int posicao = Math.max(posicaoCacheMs, posicaoRestauradaMs);
                if (instancia != null && instancia.alvoPosicaoMs > posicao) {
                    posicao = instancia.alvoPosicaoMs;
                }
                out.put("posicao_ms", Math.max(0, posicao));
                out.put("anuncio", instancia != null && instancia.anuncioAtivo);
                out.put("notificacao_permitida", notificacaoPermitida(contextoApp));
                out.put("canal_importancia", importanciaCanal(contextoApp));
                out.put("foreground_ativo", instancia != null && instancia.servicoAtivo);
                out.put("versao_app", "2.8");
                out.put("versao_codigo", 19);
                out.put("versao_ponte", 8);
                out.put("duracao_ms", Math.max(0, duracaoCacheMs));
                out.put("volume", volume);
                out.put("repetir", repetir);
                out.put("aleatorio", aleatorio ? 1 : 0);
                out.put("fila_tamanho", fila.length());
                out.put("erro", erro);
                out.put("erro_codigo", erroCodigo);
                out.put("erro_comando", erroComando);
                JSONArray ordemEstado = new JSONArray();
                // The pending order is exposed only when it was built for the current queue
                // generation. Otherwise an empty array is sent.
                if (instancia != null && instancia.ordemGeracao == geracaoFila) {
                    for (Integer item : instancia.ordem) ordemEstado.put(item.intValue());
                }
                out.put("ordem", ordemEstado);
                return out.toString();
            } catch (Exception e) {
                return "{}";
            }
        }
    }

    /**
     * Binding is not supported. Control goes through intents and the static methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Restores state, registers this instance, creates the media session, reloads the saved order
     * and publishes the first notification, then starts the tick. Playback flags are cleared, so
     * creating the service never starts audio by itself.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        restaurarSeNecessario(this);
        synchronized (TRAVA) {
            instancia = this;
            servicoAtivo = true;
            intencaoTocar = false;
            tocando = false;
            preparando = false;
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        garantirCanal(this);

        // Session callbacks can arrive off the main thread. Each one is routed through naPrincipal
        // to the same handlers the intents use.
        sessao = new MediaSession(this, "RadioAurora");
        sessao.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { naPrincipal(MusicService.this::retomar); }
            @Override public void onPause() { naPrincipal(MusicService.this::pausar); }
            @Override public void onSkipToNext() { naPrincipal(MusicService.this::proxima); }
            @Override public void onSkipToPrevious() { naPrincipal(MusicService.this::anterior); }
            @Override public void onStop() { naPrincipal(MusicService.this::parar); }
            @Override public void onSeekTo(long posicaoMs) {
                // The session's long position is cast to int for MediaPlayer.
                naPrincipal(() -> buscarInterno((int) posicaoMs));
            }
        });
        sessao.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
            | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent abrir = new Intent(this, MainActivity.class).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 10 keeps this PendingIntent apart from the notification's content intent,
        // which uses code 0.
        sessao.setSessionActivity(PendingIntent.getActivity(
            this, 10, abrir, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        sessao.setActive(true);

        // Runs after restaurarSeNecessario so the signature check compares against the restored
        // queue.
        restaurarOrdem();
        synchronized (TRAVA) { baixarCapaSeMudou(); atualizar(); }
        // removeCallbacks first, so at most one tick chain exists.
        principal.removeCallbacks(tick);
        principal.postDelayed(tick, 500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (TRAVA) {
            servicoAtivo = true;
            atualizar();
        }
        String acao = intent != null ? intent.getAction() : null;
        if (acao == null) {
            // START_STICKY relança o serviço com Intent nulo. Isso mostra a
            // notificação, mas nunca retoma o áudio por decisão própria.
            synchronized (TRAVA) {
                // A null intent after a sticky restart only republishes the notification in a
                // paused state.
                intencaoTocar = false;
                tocando = false;
                preparando = false;
                atualizar();
            }
            return START_STICKY;
        }
        switch (acao) {
            case ACAO_TOCAR: {
                String idExtra = intent.getStringExtra("faixa_id");
                int indice = intent.getIntExtra("indice", -1);
                // A non-empty faixa_id takes precedence over the indice extra.
                if (idExtra != null && !idExtra.isEmpty()) {
                    // O id tem precedência sobre o índice; se a faixa não está
                    // na fila, nenhuma outra música é tocada no lugar.
                    synchronized (TRAVA) { indice = indiceDoIdNa(filaDaPagina(), idExtra); }
                    // An unknown id records faixa_fora_da_fila and plays nothing.
                    if (indice < 0) {
                        registrarErroComando("faixa_fora_da_fila");
                        synchronized (TRAVA) { atualizar(); }
                        break;
                    }
                }
                // validarIndice records fila_vazia or indice_invalido, and only the notification
                // is refreshed.
                if (!validarIndice(indice)) {
                    synchronized (TRAVA) { atualizar(); }
                } else {
                    tocarIndice(indice, true);
                }
                break;
            }
            case ACAO_ANUNCIO:
                iniciarAnuncio();
                break;
            case ACAO_PAUSAR:
                pausar();
                break;
            case ACAO_RETOMAR:
                retomar();
                break;
            case ACAO_ALTERNAR:
                // A toggle while playback is suspended for a transient focus loss counts as
                // playing, so it pauses. With no current item at all it advances to the next one.
                synchronized (TRAVA) {
                    if (tocando || preparando || retomarAposFoco) pausar();
                    else if (faixaAtual == null && atual < 0) proxima();
                    else retomar();
                }
                break;
            case ACAO_PROXIMA:
                proxima();
                break;
            case ACAO_ANTERIOR:
                anterior();
                break;
            case ACAO_PARAR:
                parar();
                break;
            case ACAO_NOTIFICACAO_REMOVIDA:
                // Remover a notificação não encerra a sessão: ela é publicada
                // de novo.
                synchronized (TRAVA) {
                    // Swiping the ongoing notification away republishes it while the service is
                    // active.
                    if (servicoAtivo) atualizar();
                }
                break;
            default:
                // Um nome inválido nunca pode cair na ação padrão e tocar.
                registrarErroComando("acao_desconhecida");
                synchronized (TRAVA) { atualizar(); }
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Saves synchronously with commit so the latest position and order are on disk before the
        // task goes away. The notification is kept.
        synchronized (TRAVA) {
            atualizarCachesPosicao();
            salvarEstado(true);
            salvarOrdem();
            if (servicoAtivo) atualizar();
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stops the tick and bumps both generations so pending listeners, retries and downloads
     * return. It releases the player and session and clears instancia only if it still points
     * here, then saves synchronously.
     */
    @Override
    public void onDestroy() {
        principal.removeCallbacks(tick);
        synchronized (TRAVA) {
            atualizarCachesPosicao();
            servicoAtivo = false;
            intencaoTocar = false;
            tocando = false;
            preparando = false;
            geracaoCapa++;
            geracaoFaixa++;
            liberarPlayer();
            if (sessao != null) {
                sessao.setActive(false);
                sessao.release();
                sessao = null;
            }
            if (instancia == this) instancia = null;
            salvarEstado(true);
        }
        super.onDestroy();
    }

    /**
     * Runs the task inline when already on the main thread and posts it otherwise. Callers that
     * hold TRAVA can use it inline because synchronized is reentrant.
     */
    private void naPrincipal(Runnable tarefa) {
        if (Looper.myLooper() == Looper.getMainLooper()) tarefa.run();
        else principal.post(tarefa);
    }

    /**
     * A missing item yields an empty object, so optString calls return their defaults instead of
     * throwing.
     */
    private JSONObject faixa(int indice) {
        JSONObject objeto = fila.optJSONObject(indice);
        return objeto != null ? objeto : new JSONObject();
    }

    /**
     * The grouping key is the title lowercased and trimmed, without a trailing "(versão N)" or
     * "(versao N)". Example: "Noite Clara (Versão 2)" gives "noite clara", the same key as "Noite
     * Clara".
     */
    private String chaveTitulo(int indice) {
        return faixa(indice).optString("titulo", "").toLowerCase().trim()
            .replaceAll("\\s*\\(vers[aã]o\\s+\\d+\\)$", "");
    }

    /**
     * Same key rule, applied to faixaAtual instead of a queue index, so it works even when atual
     * is -1.
     */
    private String chaveTituloAtual() {
        return (faixaAtual != null ? faixaAtual.optString("titulo", "") : "")
            .toLowerCase().trim().replaceAll("\\s*\\(vers[aã]o\\s+\\d+\\)$", "");
    }

    /**
     * Drops lists built for an older queue generation. It returns true only when ordem was reset,
     * telling the caller to rebuild it. historico is cleared silently.
     */
    private boolean garantirOrdemAtual() {
        boolean reset = false;
        if (historicoGeracao != geracaoFila) {
            historico.clear();
            historicoGeracao = geracaoFila;
        }
        if (ordemGeracao != geracaoFila) {
            ordem.clear();
            ordemGeracao = geracaoFila;
            reset = true;
        }
        return reset;
    }

    /**
     * Rebuilds ordem for the current queue and tags it with geracaoFila. With paraAleatorio true,
     * the current index is removed so the current item is not queued again.
     */
    private void reconstruirOrdem(boolean paraAleatorio) {
        ordem.clear();
        ordemGeracao = geracaoFila;
        // Shuffle groups all versions of a song under one title key, so different versions of the
        // same song are spread across rounds.
        if (aleatorio && !ordemExata) {
            Map<String, List<Integer>> porFaixa = new HashMap<>();
            List<String> chaves = new ArrayList<>();
            for (int i = 0; i < fila.length(); i++) {
                // Agrupa as versões da mesma música pela chave do título.
                String chave = chaveTitulo(i);
                if (!porFaixa.containsKey(chave)) {
                    porFaixa.put(chave, new ArrayList<Integer>());
                    chaves.add(chave);
                }
                porFaixa.get(chave).add(i);
            }
            // Shuffles each group's indices, then builds rounds: each round takes one index from
            // every group that still has items, in a freshly shuffled key order. Example: A has 2
            // versions, and B and C have 1 each. Round 1 might give B, A, C and round 2 gives A.
            for (List<Integer> lista : porFaixa.values()) Collections.shuffle(lista);
            // Cada rodada pega uma versão de cada música, em ordem embaralhada.
            for (int restantes = fila.length(); restantes > 0; ) {
                List<String> vivas = new ArrayList<>();
                for (String chave : chaves) if (!porFaixa.get(chave).isEmpty()) vivas.add(chave);
                // If the new round would start with the key that ended the previous round, the
                // first two keys swap. This only applies when the round has at least two keys.
                Collections.shuffle(vivas);
                // Evita repetir a mesma música na virada entre rodadas.
                if (!ordem.isEmpty() && vivas.size() > 1
                    && vivas.get(0).equals(chaveTitulo(ordem.get(ordem.size() - 1)))) {
                    Collections.swap(vivas, 0, 1);
                }
                for (String chave : vivas) {
                    List<Integer> restantesDaFaixa = porFaixa.get(chave);
                    ordem.add(restantesDaFaixa.remove(restantesDaFaixa.size() - 1));
                    restantes--;
                }
            }
            // Avoids starting the new order with the song that is currently playing by swapping in
            // the first entry with a different key. If every entry shares that key, nothing
            // changes.
            String atualChave = chaveTituloAtual();
            if (ordem.size() > 1 && !atualChave.isEmpty()
                && chaveTitulo(ordem.get(0)).equals(atualChave)) {
                for (int i = 1; i < ordem.size(); i++) {
                    if (!chaveTitulo(ordem.get(i)).equals(atualChave)) {
                        Collections.swap(ordem, 0, i);
                        break;
                    }
                }
            }
            if (paraAleatorio && atual >= 0) ordem.remove(Integer.valueOf(atual));
            return;
        }
        // Linear order starts after the current index and wraps unless repetir is 0. Example with
        // 5 items and atual 2: repetir 1 gives [3,4,0,1] and repetir 0 gives [3,4]; without
        // paraAleatorio the wrap ends with the current index too, [3,4,0,1,2]. With atual -1 it
        // gives [0..4].
        if (atual < 0) {
            for (int i = 0; i < fila.length(); i++) ordem.add(i);
        } else {
            for (int i = atual + 1; i < fila.length(); i++) ordem.add(i);
            // repeat: playlist volta ao início quando chegar ao fim.
            if (repetir != 0) {
                for (int i = 0; i < atual || (!paraAleatorio && i == atual); i++) ordem.add(i);
            }
        }
        if (paraAleatorio) ordem.remove(Integer.valueOf(atual));
    }

    /**
     * Plays a chosen index. Picking the current item again keeps its position or live player. A
     * different item starts at 0 and, when registrarHistorico is set, pushes the previous index to
     * historico.
     */
    private void tocarIndice(int indice, boolean registrarHistorico) {
        synchronized (TRAVA) {
            if (indice < 0 || indice >= filaDaPagina().length()) {
                erroComando = "indice_invalido";
                atualizar();
                return;
            }
            // Choosing an item ends ad mode and puts back the pre-ad queue, which indice refers to.
            if (anuncioAtivo) restaurarAntesAnuncio();
            String idDestino = faixa(indice).optString("id", "");
            String idAtual = faixaAtual != null ? faixaAtual.optString("id", "") : "";
            boolean mesmaFaixa = !idDestino.isEmpty() && idDestino.equals(idAtual);
            // Same item, but no usable player and not finished: restart at the best known position
            // instead of at 0.
            if (mesmaFaixa && (player == null || playerInvalido) && !playerConcluido) {
                atual = indice;
                faixaAtual = copia(faixa(indice));
                if (garantirOrdemAtual() || ordem.isEmpty()) {
                    reconstruirOrdem(true);
                } else {
                    ordem.remove(Integer.valueOf(atual));
                }
                iniciarFaixa(Math.max(Math.max(posicaoCacheMs, posicaoRestauradaMs), alvoPosicaoMs));
                return;
            }
            // Same item with a healthy player and no error: nothing is recreated. It keeps playing
            // or resumes from where it is.
            if (mesmaFaixa && player != null && !playerInvalido && !playerConcluido && erro.isEmpty()) {
                atual = indice;
                faixaAtual = copia(faixa(indice));
                if (garantirOrdemAtual() || ordem.isEmpty()) {
                    reconstruirOrdem(true);
                } else {
                    ordem.remove(Integer.valueOf(atual));
                }
                if (tocando || preparando) {
                    intencaoTocar = true;
                    atualizar();
                    salvarEstado(false);
                } else {
                    retomar();
                }
                return;
            }
            // History keeps the last 100 entries. The 101st add drops the oldest.
            if (registrarHistorico && atual >= 0 && atual != indice) {
                historico.add(atual);
                if (historico.size() > 100) historico.remove(0);
            }
            // A new item resets the fast-completion counter so the previous item's short runs do
            // not count against it.
            conclusoesRapidas = 0;
            atual = indice;
            faixaAtual = copia(faixa(indice));
            // Tira a faixa escolhida da ordem pendente, ou refaz a ordem se ela
            // não vale mais.
            if (garantirOrdemAtual() || ordem.isEmpty()) {
                reconstruirOrdem(true);
            } else {
                ordem.remove(Integer.valueOf(atual));
            }
            // Starting the item removed from ordem, or rebuilding ordem when it was stale or
            // empty, keeps the current index out of the pending order.
            iniciarFaixa(0);
        }
    }

    /**
     * Creates a fresh MediaPlayer for faixaAtual and prepares it asynchronously, optionally
     * seeking to posicaoInicial once prepared. An invalid URL or denied audio focus stops with
     * erro set. Setup failures go to recuperarPlayer.
     */
    private void iniciarFaixa(int posicaoInicial) {
        synchronized (TRAVA) {
            if (faixaAtual == null) {
                if (atual < 0 || atual >= fila.length()) {
                    erro = "sem_faixa";
                    tocando = false;
                    preparando = false;
                    intencaoTocar = false;
                    atualizar();
                    return;
                }
                // faixaAtual may be null after a restore or a queue change. It is filled from
                // atual when atual is valid.
                faixaAtual = copia(faixa(atual));
            }
            String stream = faixaAtual.optString("stream_url", "");
            if (!urlHttpsValida(stream)) {
                erro = "stream_invalido";
                erroCodigo = 0;
                tocando = false;
                preparando = false;
                intencaoTocar = false;
                atualizar();
                salvarEstado(false);
                return;
            }
            if (!pedirFoco()) {
                erro = "foco_de_audio_negado";
                erroCodigo = 0;
                tocando = false;
                preparando = false;
                intencaoTocar = false;
                atualizar();
                salvarEstado(false);
                return;
            }
            // The listeners below capture this generation. Any later iniciarFaixa, parar or
            // onDestroy bumps it, and older listeners return without touching state.
            long geracao = ++geracaoFaixa;
            intencaoTocar = true;
            preparando = true;
            tocando = true;
            erro = "";
            erroCodigo = 0;
            erroComando = "";
            // A start position of 0 means no seek. Both the one-shot pending seek and the
            // tick-verified target are set.
            seekPendenteMs = posicaoInicial > 0 ? posicaoInicial : -1;
            // Mantém a intenção de seek durante prepareAsync e recuperação.
            alvoPosicaoMs = posicaoInicial > 0 ? posicaoInicial : -1;
            alvoPosicaoDesdeMs = SystemClock.elapsedRealtime();
            alvoTentativas = 0;
            posicaoCacheMs = Math.max(0, posicaoInicial);
            posicaoRestauradaMs = Math.max(0, posicaoInicial);
            duracaoCacheMs = 0;
            playerInvalido = false;
            playerPreparado = false;
            playerConcluido = false;
            String faixaId = faixaAtual.optString("id", "");
            // The retry budget is kept across recoveries of the same id and restarts only when a
            // different id is started.
            if (!faixaId.equals(recuperacaoFaixaId)) {
                recuperacaoFaixaId = faixaId;
                tentativasRecuperacao = 0;
            }
            // Releases the previous player before creating the next one, so at most one player
            // exists.
            liberarPlayer();

            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            player.setVolume(volume, volume);
            player.setOnPreparedListener(mp -> {
                synchronized (TRAVA) {
                    if (geracao != geracaoFaixa || !servicoAtivo) return;
                    preparando = false;
                    playerPreparado = true;
                    tentativasRecuperacao = 0;
                    try { duracaoCacheMs = Math.max(0, mp.getDuration()); } catch (Exception ignored) {}
                    // The seek is applied before start, and the caches jump to it so the UI does
                    // not flash position 0.
                    if (seekPendenteMs > 0) {
                        try { mp.seekTo(seekPendenteMs); } catch (Exception ignored) {}
                        posicaoRestauradaMs = posicaoCacheMs = seekPendenteMs;
                        alvoPosicaoDesdeMs = SystemClock.elapsedRealtime();
                    }
                    // Starts only if the user still wants playback and no transient focus loss is
                    // pending. Otherwise the player stays prepared and paused.
                    if (intencaoTocar && !retomarAposFoco) {
                        try {
                            mp.start();
                            tocando = true;
                            inicioReproducaoMs = SystemClock.elapsedRealtime();
                        } catch (Exception e) {
                            recuperarPlayer(posicaoCacheMs);
                            return;
                        }
                    } else {
                        tocando = false;
                    }
                    atualizar();
                    salvarEstado(false);
                }
            });
            // A natural end marks the player finished, so retomar restarts from 0. It then
            // advances with proximaAutomatica unless the fast-completion guard trips.
            player.setOnCompletionListener(mp -> {
                synchronized (TRAVA) {
                    if (geracao != geracaoFaixa || !servicoAtivo) return;
                    preparando = false;
                    playerPreparado = true;
                    tentativasRecuperacao = 0;
                    playerConcluido = true;
                    atualizarCachesPosicao();
                    // Streams inválidos podem "terminar" imediatamente em
                    // loop. Interrompe o ciclo depois de cinco fins curtos.
                    long decorrido = SystemClock.elapsedRealtime() - inicioReproducaoMs;
                    if (decorrido < 1500) conclusoesRapidas++;
                    else conclusoesRapidas = 0;
                    if (conclusoesRapidas >= 5) {
                        conclusoesRapidas = 0;
                        tocando = false;
                        intencaoTocar = false;
                        erro = "reproducao_interrompida";
                        atualizar();
                        salvarEstado(true);
                        return;
                    }
                    proximaAutomatica();
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> {
                synchronized (TRAVA) {
                    if (geracao != geracaoFaixa || !servicoAtivo) return true;
                    // A failing ad is not retried. The previous content comes back through
                    // terminarAnuncio.
                    if (anuncioAtivo) {
                        playerInvalido = true;
                        playerPreparado = false;
                        terminarAnuncio();
                    } else {
                        erroCodigo = what;
                        // Other errors retry from the best known position.
                        recuperarPlayer(Math.max(posicaoCacheMs, posicaoRestauradaMs));
                    }
                    return true;
                }
            });

            try {
                // A Cookie header is added only for the site's own HTTPS origin. Otherwise the
                // plain URL source is used.
                Map<String, String> cabecalhos = cabecalhosCookie(stream);
                if (cabecalhos.isEmpty()) player.setDataSource(stream);
                else player.setDataSource(this, Uri.parse(stream), cabecalhos);
                player.prepareAsync();
            } catch (Exception e) {
                recuperarPlayer(posicaoInicial);
                return;
            }
            baixarCapaSeMudou();
            atualizar();
            salvarEstado(false);
            salvarOrdem();
        }
    }

    /**
     * Discards the failed player and schedules a restart at the best known position, up to two
     * times per item id. Example: first failure waits 800 ms, second waits 2000 ms, and a third
     * sets reproducao_interrompida and stops.
     */
    private void recuperarPlayer(int posicaoMs) {
        synchronized (TRAVA) {
            int posicao = Math.max(0, posicaoMs);
            // A seek target ahead of the failure point wins, so recovery does not lose a requested
            // jump.
            if (alvoPosicaoMs > posicao) posicao = alvoPosicaoMs;
            posicaoCacheMs = Math.max(posicaoCacheMs, posicao);
            posicaoRestauradaMs = Math.max(posicaoRestauradaMs, posicao);
            liberarPlayer();
            playerInvalido = true;
            playerPreparado = false;
            playerConcluido = false;
            // Without an active service or a current item, the player is released but no retry is
            // scheduled.
            if (!servicoAtivo || faixaAtual == null) return;
            if (tentativasRecuperacao >= 2) {
                preparando = false;
                tocando = false;
                intencaoTocar = false;
                erro = "reproducao_interrompida";
                atualizar();
                salvarEstado(true);
                return;
            }
            tentativasRecuperacao++;
            erro = "";
            preparando = true;
            tocando = true;
            intencaoTocar = true;
            atualizar();
            long geracao = geracaoFaixa;
            int alvo = posicao;
            principal.postDelayed(() -> {
                synchronized (TRAVA) {
                    // The retry is skipped if the service stopped, another item started, or the
                    // user paused while waiting.
                    if (!servicoAtivo || geracao != geracaoFaixa || !intencaoTocar) return;
                    playerInvalido = false;
                    iniciarFaixa(alvo);
                }
            }, tentativasRecuperacao == 1 ? 800 : 2000);
        }
    }

    /**
     * Resumes playback. A prepared player is started in place, and a finished one restarts from 0.
     * Otherwise the current item is rebuilt at the best known position, or the next item is chosen
     * when there is no current item.
     */
    private void retomar() {
        synchronized (TRAVA) {
            retomarAposFoco = false;
            focoDuck = false;
            erro = "";
            erroCodigo = 0;
            if (player != null && !playerInvalido && playerPreparado) {
                // Audio focus is requested before every start. Denial sets erro and leaves
                // playback stopped.
                if (!pedirFoco()) {
                    erro = "foco_de_audio_negado";
                    atualizar();
                    return;
                }
                intencaoTocar = true;
                // While preparation is still running, only the intent is recorded. onPrepared
                // performs the start.
                if (preparando) {
                    tocando = true;
                    atualizar();
                    return;
                }
                try {
                    if (playerConcluido) {
                        player.seekTo(0);
                        posicaoCacheMs = 0;
                        posicaoRestauradaMs = 0;
                        playerConcluido = false;
                    }
                    player.start();
                    tocando = true;
                    inicioReproducaoMs = SystemClock.elapsedRealtime();
                    atualizar();
                    salvarEstado(false);
                } catch (Exception e) {
                    // If start throws, the whole player is recreated at the cached position.
                    iniciarFaixa(posicaoCacheMs);
                }
                return;
            }
            if (faixaAtual == null && atual < 0) {
                if (fila.length() > 0) {
                    proxima();
                } else {
                    erroComando = "fila_vazia";
                    tocando = false;
                    intencaoTocar = false;
                    atualizar();
                }
            } else {
                iniciarFaixa(Math.max(Math.max(posicaoCacheMs, posicaoRestauradaMs), alvoPosicaoMs));
            }
        }
    }

    /**
     * Pauses immediately if the player is prepared. Otherwise clearing intencaoTocar makes
     * onPrepared leave the player paused. It saves synchronously.
     */
    private void pausar() {
        synchronized (TRAVA) {
            retomarAposFoco = false;
            focoDuck = false;
            intencaoTocar = false;
            tocando = false;
            if (player != null && playerPreparado && !preparando) {
                try { player.pause(); } catch (Exception ignored) {}
            }
            atualizarCachesPosicao();
            atualizar();
            salvarEstado(true);
            salvarOrdem();
        }
    }

    /**
     * Called on natural completion. Repeat-one restarts the same item at 0, and an ad's end
     * returns to the previous content instead of advancing.
     */
    private void proximaAutomatica() {
        synchronized (TRAVA) {
            if (anuncioAtivo) { terminarAnuncio(); return; }
            if (repetir == 2 && faixaAtual != null) iniciarFaixa(0);
            else proxima();
        }
    }

    /**
     * Advances to the head of ordem, first rebuilding it when the queue generation changed. An
     * empty order either pauses at the end with repeat none or rebuilds a full cycle.
     */
    private void proxima() {
        synchronized (TRAVA) {
            if (anuncioAtivo) { terminarAnuncio(); return; }
            if (fila.length() == 0) {
                erroComando = "fila_vazia";
                tocando = false;
                intencaoTocar = false;
                atualizar();
                return;
            }
            // Removes stale entries at the head, such as indices beyond a shortened queue, before
            // using the head.
            if (garantirOrdemAtual()) reconstruirOrdem(true);
            while (!ordem.isEmpty() && (ordem.get(0) < 0 || ordem.get(0) >= fila.length())) ordem.remove(0);
            if (ordem.isEmpty()) {
                // With repeat none and a current item, reaching the end pauses and keeps that item
                // as the resumable context instead of clearing it.
                if (repetir == 0 && (atual >= 0 || faixaAtual != null)) {
                    // repeat none preserva a última faixa como contexto
                    // persistente e troca a transição por pausa.
                    tocando = false;
                    intencaoTocar = false;
                    if (player != null && !preparando) {
                        try { player.pause(); } catch (Exception ignored) {}
                    }
                    atualizarCachesPosicao();
                    atualizar();
                    salvarEstado(true);
                    salvarOrdem();
                    return;
                }
                // Rebuilds without removing the current index, so a new cycle can include the item
                // that just played.
                reconstruirOrdem(false);
                if (ordem.isEmpty()) {
                    tocando = false;
                    intencaoTocar = false;
                    atualizar();
                    return;
                }
            }
            // Takes the head of the order and records the previous index in history, keeping at
            // most 100 entries.
            int destino = ordem.remove(0);
            if (atual >= 0 && atual != destino) {
                historico.add(atual);
                if (historico.size() > 100) historico.remove(0);
            }
            atual = destino;
            faixaAtual = copia(faixa(destino));
            iniciarFaixa(0);
        }
    }

    /**
     * Goes back through history, skipping entries now outside the queue or equal to the current
     * one. The current index is put back at the front of ordem so the next skip returns to it.
     */
    private void anterior() {
        synchronized (TRAVA) {
            if (anuncioAtivo) restaurarAntesAnuncio();
            if (fila.length() == 0) {
                erroComando = "fila_vazia";
                atualizar();
                return;
            }
            // A changed queue generation clears history here, so old indices are not replayed.
            garantirOrdemAtual();
            while (!historico.isEmpty()) {
                int passada = historico.remove(historico.size() - 1);
                // Ignora índices que não existem mais na fila.
                if (passada >= 0 && passada < fila.length() && passada != atual) {
                    if (atual >= 0) ordem.add(0, atual);
                    tocarIndice(passada, false);
                    return;
                }
            }
            // Without usable history it steps back one index and wraps. Example with 5 items:
            // atual 3 gives 2, and atual 0 or -1 gives 4.
            int destino = atual > 0 ? atual - 1 : fila.length() - 1;
            tocarIndice(destino, false);
        }
    }

    /**
     * Full stop: invalidates callbacks, ends any ad (putting back the pre-ad queue), releases the
     * player and focus, deactivates the session, removes the foreground notification, saves
     * synchronously and calls stopSelf.
     * servicoAtivo is cleared first, so later atualizar calls and tick passes do nothing.
     */
    private void parar() {
        synchronized (TRAVA) {
            // Captura a posição enquanto o MediaPlayer ainda responde.
            atualizarCachesPosicao();
            retomarAposFoco = false;
            focoDuck = false;
            intencaoTocar = false;
            tocando = false;
            preparando = false;
            geracaoCapa++;
            geracaoFaixa++;
            if (anuncioAtivo) restaurarAntesAnuncio();
            liberarPlayer();
            playerInvalido = false;
            playerConcluido = false;
            abandonarFoco();
            if (sessao != null) sessao.setActive(false);
            servicoAtivo = false;
            stopForeground(true);
            salvarEstado(true);
            salvarOrdem();
            stopSelf();
        }
    }

    /**
     * Clamps again on the main thread and applies the value to the current player, if any.
     */
    public void aplicarVolume(float novoVolume) {
        naPrincipal(() -> {
            synchronized (TRAVA) {
                volume = Math.max(0f, Math.min(1f, novoVolume));
                if (player != null) {
                    try { player.setVolume(volume, volume); } catch (Exception ignored) {}
                }
            }
        });
    }

    public void buscarNaPrincipal(int posicaoMs) {
        naPrincipal(() -> buscarInterno(posicaoMs));
    }

    /**
     * Clamps like buscar, records the target for the tick's verification and seeks at once if the
     * player is prepared. Otherwise onPrepared applies seekPendenteMs.
     */
    private void buscarInterno(int posicaoMs) {
        synchronized (TRAVA) {
            int limitada = duracaoCacheMs > 0
                ? Math.min(posicaoMs, duracaoCacheMs) : posicaoMs;
            posicaoCacheMs = posicaoRestauradaMs = limitada;
            alvoPosicaoMs = limitada > 0 ? limitada : -1;
            alvoPosicaoDesdeMs = SystemClock.elapsedRealtime();
            alvoTentativas = 0;
            seekPendenteMs = limitada > 0 ? limitada : -1;
            if (player != null && !playerInvalido && playerPreparado) {
                if (preparando) {
                    seekPendenteMs = limitada;
                } else {
                    // A successful seek clears playerConcluido, so a later retomar keeps this
                    // position instead of restarting from 0.
                    try { player.seekTo(limitada); playerConcluido = false; }
                    catch (Exception ignored) { seekPendenteMs = limitada; }
                }
            }
            atualizar();
            salvarEstado(false);
        }
    }

    /**
     * Reads position and duration from a prepared player into the caches. Without a usable player
     * the caches keep their last values.
     */
    private void atualizarCachesPosicao() {
        if (player == null || playerInvalido || !playerPreparado) return;
        try {
            int atualMs = Math.max(0, player.getCurrentPosition());
            // The target counts as reached when the player is within 2500 ms of it. Example:
            // target 60000 with a reported 59000 clears the target and sets the caches to 59000. A
            // report of 1000 keeps both caches at least 60000.
            if (alvoPosicaoMs > 0) {
                // O seek conta como aplicado quando a posição real chega
                // perto do alvo; até lá, o alvo vale como posição.
                if (Math.abs(atualMs - alvoPosicaoMs) <= 2500) {
                    alvoPosicaoMs = -1;
                    seekPendenteMs = -1;
                    posicaoRestauradaMs = posicaoCacheMs = Math.max(atualMs,
                        posicaoCacheMs - 2500);
                } else {
                    posicaoCacheMs = Math.max(posicaoCacheMs, alvoPosicaoMs);
                    posicaoRestauradaMs = Math.max(posicaoRestauradaMs, alvoPosicaoMs);
                }
            } else if (playerConcluido) {
                // After completion, the reported position is taken as is, even if it is lower.
                posicaoCacheMs = atualMs;
            } else {
                // In normal play the caches only grow, so a brief lower report does not move the
                // position backwards.
                posicaoCacheMs = Math.max(posicaoCacheMs, atualMs);
                posicaoRestauradaMs = Math.max(posicaoRestauradaMs, posicaoCacheMs);
            }
        } catch (Exception ignored) {}
        try {
            int duracao = player.getDuration();
            // Only positive durations are stored, so an unknown duration does not erase a known
            // one.
            if (duracao > 0) duracaoCacheMs = duracao;
        } catch (Exception ignored) {}
    }

    /**
     * Suspends the queue for one ad: snapshots queue, index, item, best position (including a
     * pending seek), order and history. It then installs a one-item queue and plays it from 0. A
     * second ad while one is active is ignored.
     */
    private void iniciarAnuncio() {
        synchronized (TRAVA) {
            if (anuncioAtivo) { atualizar(); return; }
            JSONObject anuncio = anuncioPendente;
            anuncioPendente = null;
            if (anuncio == null) {
                erroComando = "anuncio_invalido";
                atualizar();
                return;
            }
            atualizarCachesPosicao();
            filaAntesAnuncio = fila;
            atualAntesAnuncio = atual;
            faixaAntesAnuncio = copia(faixaAtual);
            posAntesAnuncioMs = Math.max(posicaoCacheMs, posicaoRestauradaMs);
            if (alvoPosicaoMs > posAntesAnuncioMs) posAntesAnuncioMs = alvoPosicaoMs;
            ordemAntesAnuncio = new ArrayList<>(ordem);
            historicoAntesAnuncio = new ArrayList<>(historico);
            anuncioAtivo = true;
            JSONArray unico = new JSONArray();
            unico.put(anuncio);
            fila = unico;
            atual = 0;
            faixaAtual = copia(anuncio);
            ordem.clear();
            iniciarFaixa(0);
        }
    }

    /**
     * Undoes iniciarAnuncio: puts back the snapshots and resumes the previous item at its saved
     * position. With no previous item it advances, or goes idle when the restored queue is empty.
     */
    private void terminarAnuncio() {
        synchronized (TRAVA) {
            if (!anuncioAtivo) return;
            reporFilaAntesAnuncio();
            erro = "";
            erroCodigo = 0;
            if (faixaAtual == null && atual < 0) {
                if (fila.length() > 0) {
                    proxima();
                } else {
                    tocando = false;
                    intencaoTocar = false;
                    atualizar();
                }
            } else {
                iniciarFaixa(posAntesAnuncioMs);
            }
        }
    }

    /**
     * Leaves ad mode without playing anything: puts back what iniciarAnuncio saved and releases
     * the ad's player, so the pre-ad item starts again at its saved position.
     */
    private void restaurarAntesAnuncio() {
        reporFilaAntesAnuncio();
        posicaoCacheMs = posicaoRestauradaMs = posAntesAnuncioMs;
        alvoPosicaoMs = seekPendenteMs = -1;
        duracaoCacheMs = 0;
        liberarPlayer();
    }

    /**
     * Leaves ad mode and puts back the queue, index, item, order and history that iniciarAnuncio
     * saved. The pre-ad position stays in posAntesAnuncioMs.
     */
    private void reporFilaAntesAnuncio() {
        anuncioAtivo = false;
        if (filaAntesAnuncio != null) fila = filaAntesAnuncio;
        atual = atualAntesAnuncio;
        faixaAtual = faixaAntesAnuncio;
        filaAntesAnuncio = null;
        faixaAntesAnuncio = null;
        if (ordemAntesAnuncio != null) {
            ordem.clear();
            ordem.addAll(ordemAntesAnuncio);
            ordemAntesAnuncio = null;
        }
        if (historicoAntesAnuncio != null) {
            historico.clear();
            historico.addAll(historicoAntesAnuncio);
            historicoAntesAnuncio = null;
        }
    }

    /**
     * playerPreparado is cleared even when no player exists. reset and release are each guarded,
     * so a failing reset still lets release run.
     */
    private void liberarPlayer() {
        playerPreparado = false;
        if (player != null) {
            try { player.reset(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    /**
     * Focus changes can arrive on any thread and are handled on the main thread. A transient loss
     * pauses but keeps intencaoTocar, so regaining focus resumes. A permanent loss goes through
     * pausar, which clears the intent.
     */
    private void tratarFoco(int foco) {
        naPrincipal(() -> {
            synchronized (TRAVA) {
                if (!servicoAtivo) return;
                if (foco == AudioManager.AUDIOFOCUS_GAIN) {
                    if (focoDuck) {
                        focoDuck = false;
                        if (player != null) {
                            try { player.setVolume(volume, volume); } catch (Exception ignored) {}
                        }
                    }
                    if (retomarAposFoco && intencaoTocar) {
                        retomarAposFoco = false;
                        retomar();
                    }
                } else if (foco == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (tocando || preparando || intencaoTocar) {
                        retomarAposFoco = true;
                        tocando = false;
                        if (player != null && playerPreparado && !preparando) {
                            try { player.pause(); } catch (Exception ignored) {}
                        }
                        atualizarCachesPosicao();
                        atualizar();
                        salvarEstado(true);
                    }
                } else if (foco == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Ducking plays at 20% of the user volume. Example: 0.25 becomes 0.05. Full
                    // volume comes back on focus gain.
                    focoDuck = true;
                    if (player != null) {
                        float baixo = volume * 0.2f;
                        try { player.setVolume(baixo, baixo); } catch (Exception ignored) {}
                    }
                } else if (foco == AudioManager.AUDIOFOCUS_LOSS) {
                    pausar();
                }
            }
        });
    }

    /**
     * On API 26 and later, one AudioFocusRequest is built once and reused. A missing AudioManager
     * or an exception is treated as granted, so playback is not blocked.
     */
    private boolean pedirFoco() {
        if (audioManager == null) return true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (pedidoFoco == null) {
                    pedidoFoco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                        .setOnAudioFocusChangeListener(this::tratarFoco)
                        .build();
                }
                return audioManager.requestAudioFocus(pedidoFoco)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            return audioManager.requestAudioFocus(ouvinteFoco,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Releases focus: on API 26 and later only when a request object exists.
     */
    private void abandonarFoco() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (pedidoFoco != null) audioManager.abandonAudioFocusRequest(pedidoFoco);
            } else audioManager.abandonAudioFocus(ouvinteFoco);
        } catch (Exception ignored) {}
    }

    /**
     * True only for an https URL whose lowercased host is exactly one of the two listed names.
     * Other hosts, subdomains and unparseable text give false.
     */
    static boolean origemRalrafen(String urlTexto) {
        try {
            URL url = new URL(urlTexto);
            if (!"https".equalsIgnoreCase(url.getProtocol())) return false;
            String host = url.getHost() != null ? url.getHost().toLowerCase() : "";
            return host.equals("auralis.example") || host.equals("www.auralis.example");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns an empty map for foreign origins, so the caller uses the plain setDataSource
     * overload and cookies stay with their own site.
     */
    private Map<String, String> cabecalhosCookie(String url) {
        Map<String, String> cabecalhos = new HashMap<>();
        if (!origemRalrafen(url)) return cabecalhos;
        try {
            // A Cookie header is added only when the WebView store has a non-blank value for this
            // URL.
            CookieManager cookies = CookieManager.getInstance();
            // Força persistência antes de ler os cookies de sessão do WebView.
            cookies.flush();
            String valor = cookies.getCookie(url);
            if (valor != null && !valor.trim().isEmpty()) cabecalhos.put("Cookie", valor);
        } catch (Exception ignored) {}
        return cabecalhos;
    }

    /**
     * Called with TRAVA held. No cover URL clears the bitmap. The same URL with a loaded bitmap
     * does nothing. A new URL clears the old bitmap, bumps the generation and starts a download.
     */
    private void baixarCapaSeMudou() {
        String url = faixaAtual != null ? faixaAtual.optString("capa_url", "") : "";
        if (url.isEmpty()) {
            if (!capaUrlAtual.isEmpty()) {
                capa = null;
                capaUrlAtual = "";
                geracaoCapa++;
            }
            return;
        }
        // A matching URL with a null bitmap falls through, so a cover that failed to load is
        // requested again.
        if (url.equals(capaUrlAtual) && capa != null) return;
        // Evita reutilizar visualmente a capa da faixa anterior.
        capa = null;
        capaUrlAtual = url;
        long geracao = ++geracaoCapa;
        baixarCapaTentativa(url, geracao, 0);
    }

    /**
     * Downloads on a new thread and schedules retries on the main thread after 3 s and then 8 s,
     * for three attempts in total. Each retry and the final assignment check the generation, the
     * current URL and the item's own cover URL, so a late bitmap never lands on a different item.
     */
    private void baixarCapaTentativa(String url, long geracao, int tentativa) {
        new Thread(() -> {
            Bitmap baixado = baixarBitmap(url);
            if (baixado == null) {
                if (tentativa < 2) {
                    principal.postDelayed(() -> {
                        synchronized (TRAVA) {
                            if (!servicoAtivo || geracao != geracaoCapa || !url.equals(capaUrlAtual)) return;
                            baixarCapaTentativa(url, geracao, tentativa + 1);
                        }
                    }, tentativa == 0 ? 3000 : 8000);
                }
                return;
            }
            principal.post(() -> {
                synchronized (TRAVA) {
                    if (!servicoAtivo || geracao != geracaoCapa || !url.equals(capaUrlAtual)) return;
                    if (!url.equals(faixaAtual != null ? faixaAtual.optString("capa_url", "") : "")) return;
                    capa = baixado;
                    atualizar();
                }
            });
        }).start();
    }

    /**
     * Fetches a cover with 6 s connect and read timeouts, forwarding cookies for the site's own
     * origin. Only HTTP 200 bodies of at most 2 MiB are decoded, and any exception gives null.
     */
    private Bitmap baixarBitmap(String url) {
        HttpURLConnection conexao = null;
        try {
            conexao = (HttpURLConnection) new URL(url).openConnection();
            conexao.setConnectTimeout(6000);
            conexao.setReadTimeout(6000);
            conexao.setInstanceFollowRedirects(true);
            String cookie = cabecalhosCookie(url).get("Cookie");
            if (cookie != null) conexao.setRequestProperty("Cookie", cookie);
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream entrada = conexao.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] bloco = new byte[8192];
            int lidos;
            while ((lidos = entrada.read(bloco)) > 0) {
                // Reading stops with null once the buffer passes 2 * 1024 * 1024 bytes.
                bytes.write(bloco, 0, lidos);
                // Limite simples para capas; notificação não exige original 4K.
                if (bytes.size() > 2 * 1024 * 1024) {
                    entrada.close();
                    return null;
                }
            }
            entrada.close();
            byte[] dados = bytes.toByteArray();
            BitmapFactory.Options medidas = new BitmapFactory.Options();
            medidas.inJustDecodeBounds = true;
            // A bounds-only decode reads the image size without allocating pixels.
            BitmapFactory.decodeByteArray(dados, 0, dados.length, medidas);
            // Doubles the sample size until both sides fit in 384. Example: 1500x1000 goes 1, 2,
            // 4, and at 4 the decode is 375x250.
            int escala = 1;
            while (medidas.outWidth / escala > 384 || medidas.outHeight / escala > 384) escala *= 2;
            BitmapFactory.Options opcoes = new BitmapFactory.Options();
            opcoes.inSampleSize = escala;
            return BitmapFactory.decodeByteArray(dados, 0, dados.length, opcoes);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conexao != null) conexao.disconnect();
        }
    }

    /**
     * Builds the notification button intents. On API 26 and later getForegroundService lets a tap
     * start the service as a foreground service. The intents are immutable and updated in place.
     */
    private PendingIntent acaoIntent(String action, int requestCode) {
        Intent i = new Intent(this, MusicService.class).setAction(action);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(this, requestCode, i, flags);
        }
        return PendingIntent.getService(this, requestCode, i, flags);
    }

    /**
     * Republishes the session metadata, playback state and notification from current state. It
     * returns early once the service is inactive. Each call goes through startForeground, so the
     * service stays in the foreground with the latest notification.
     */
    private void atualizar() {
        if (!servicoAtivo) return;
        garantirCanal(this);
        atualizarCachesPosicao();
        String titulo = faixaAtual != null ? faixaAtual.optString("titulo", "Radio Aurora") : "Radio Aurora";
        if (titulo.isEmpty()) titulo = "Radio Aurora";
        String estilo = faixaAtual != null ? faixaAtual.optString("estilo", "") : "";

        if (sessao != null) {
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, titulo)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Radio Aurora")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, estilo)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duracaoCacheMs);
            if (capa != null) metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, capa);
            sessao.setMetadata(metadata.build());
            // Estado mostrado no lockscreen e nos controles de mídia.
            int estadoMedia = !erro.isEmpty() && !tocando
                ? PlaybackState.STATE_ERROR
                : preparando && intencaoTocar ? PlaybackState.STATE_BUFFERING
                : tocando ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            // The session state mirrors estadoJson: an error while not playing, buffering while
            // preparing with intent, then playing or paused. Speed is 1 only during real playback,
            // so clients do not advance the position while buffering or paused.
            PlaybackState.Builder estado = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_SEEK_TO)
                .setState(estadoMedia, posicaoCacheMs,
                    tocando && !preparando ? 1.0f : 0.0f);
            if (estadoMedia == PlaybackState.STATE_ERROR) {
                estado.setErrorMessage("Erro ao tocar esta música. Toque em tocar para tentar de novo.");
            }
            sessao.setPlaybackState(estado.build());
            sessao.setActive(true);
        }

        Intent abrir = new Intent(this, MainActivity.class).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent abrirApp = PendingIntent.getActivity(this, 0, abrir,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
        // An error while not playing replaces the style line with a retry hint.
        String texto = !erro.isEmpty() && !tocando
            ? "Erro ao tocar · toque para abrir"
            : !estilo.isEmpty() ? estilo + " · Radio Aurora" : "Radio Aurora";
        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setContentIntent(abrirApp)
            .setDeleteIntent(acaoIntent(ACAO_NOTIFICACAO_REMOVIDA, 5))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setPriority(Notification.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .addAction(android.R.drawable.ic_media_previous, "Anterior",
                acaoIntent(ACAO_ANTERIOR, 1))
            .addAction(tocando ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                tocando ? "Pausar" : "Tocar",
                acaoIntent(tocando ? ACAO_PAUSAR : ACAO_RETOMAR, 2))
            .addAction(android.R.drawable.ic_media_next, "Próxima",
                acaoIntent(ACAO_PROXIMA, 3))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Parar",
                acaoIntent(ACAO_PARAR, 4))
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(sessao != null ? sessao.getSessionToken() : null)
                .setShowActionsInCompactView(0, 1, 2));
        // On API 31 and later this asks for the notification to appear immediately instead of
        // after the platform's usual delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(
                Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        if (capa != null) builder.setLargeIcon(capa);

        Notification notificacao = builder.build();
        // API 29 and later require the declared media playback foreground type in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notificacao);
        }
        // Publica a notificação também pelo NotificationManager.
        try {
            // The same notification is also posted through NotificationManager under the same id.
            // A failure there is ignored, since startForeground has already been called.
            NotificationManager gerenciador =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (gerenciador != null) {
                gerenciador.notify(NOTIF_ID, notificacao);
            }
        } catch (Exception ignored) {}
    }
}
