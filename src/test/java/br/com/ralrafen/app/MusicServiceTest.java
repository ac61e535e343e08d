/*
 * Drives the playback service through the page bridge under Robolectric, then checks the outcome
 * through the JSON returned by estado(), the shadowed MediaPlayer, the notification and the audio
 * manager. Each test opens a new host with abrir(), sends commands, and calls host.esperar so
 * queued and timed work runs before anything is read. The tests cover input checks on the queue
 * and modes, play order, history, state restored in a new process, announcements, cover art, audio
 * focus and player-error retries. SiteStub serves cover files over HTTPS and records each
 * request's Cookie header in a system property that the cover tests read.
 */
package br.com.ralrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.webkit.CookieManager;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MusicServiceTest extends AppTest {
    /**
     * Every MediaPlayer the service creates, in creation order, filled by the listener that
     * abrir() installs; errosDoPlayerSaoRetentados compares its size to see that a retry built a
     * new player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * The create listener is set before the Host is built so the first player is captured too;
     * each call replaces the shared host field, which estadoVoltaNumProcessoNovo relies on to
     * reopen.
     */
    private MainActivity.PonteMusica abrir() {
        ShadowMediaPlayer.setCreateListener((player, sombra) -> players.add(player));
        host = new Host(null);
        return host.ponte();
    }

    /**
     * The most recently created player, which after a retry is the new one; it throws if no player
     * has been made yet.
     */
    private MediaPlayer player() { return players.get(players.size() - 1); }

    @Test public void filaEModosDaPagina() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        assertTrue(ponte.setQueue(fila("Aurora", "Brisa")));
        assertTrue(ponte.setModos(0, 2));
        assertTrue(ponte.setVolume(0.5f));
        assertEquals("2.8", ponte.appVersion());
        assertEquals(8, ponte.bridgeVersion());
        // Indexes are zero-based while the ids from fila() start at 1, so index 1 gives id "2" and
        // title "Brisa".
        assertTrue(ponte.playIndex(1));
        host.esperar(500);
        assertTrue(ponte.seekTo(60_000));
        host.esperar(100);
        JSONObject e = estado();
        assertEquals(2, e.getInt("fila_tamanho"));
        assertEquals(2, e.getInt("repetir"));
        assertEquals(0, e.getInt("aleatorio"));
        assertEquals(0.5, e.getDouble("volume"), 0.001);
        assertEquals("2", e.getString("id"));
        assertEquals("Brisa", e.getString("titulo"));
        assertEquals("tocando", e.getString("estado"));
        assertEquals(Host.DURACAO_MS, e.getInt("duracao_ms"));
        assertTrue(e.getInt("posicao_ms") >= 60_000);
        // The bridge volume of 0.5 is expected to reach the player's left channel unchanged.
        assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0.001f);
    }

    @Test public void filaEModosInvalidosSaoRecusados() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        // next() on an empty queue fails and leaves the reason in erro_comando, which estado()
        // exposes.
        assertFalse(ponte.next());
        assertEquals("fila_vazia", estado().getString("erro_comando"));
        assertFalse(ponte.setQueue("[]"));
        assertEquals("fila_invalida", estado().getString("erro_comando"));

        assertTrue(ponte.setQueue("[{\"id\":7,\"stream_url\":\"https://auralis.example/a.mp3\"}]"));
        // An http stream URL and, on the next line, a missing id each reject the whole queue, and
        // the earlier one-entry queue stays, so fila_tamanho is still 1.
        assertFalse(ponte.setQueue("[{\"id\":8,\"titulo\":\"B\",\"stream_url\":\"http://auralis.example/b.mp3\"}]"));
        assertFalse(ponte.setQueue("[{\"titulo\":\"B\",\"stream_url\":\"https://auralis.example/b.mp3\"}]"));
        assertEquals(1, estado().getInt("fila_tamanho"));
        // A one-entry queue only has index 0, so index 1 is refused.
        assertFalse(ponte.playIndex(1));
        assertEquals("indice_invalido", estado().getString("erro_comando"));
        assertTrue(ponte.playIndex(0));
        host.esperar(500);
        assertEquals("7", estado().getString("id"));
        assertEquals("Radio Aurora", estado().getString("titulo"));

        // The first argument is the shuffle flag (0 or 1) and the second the repeat mode (0 to 2),
        // as the state reads in filaEModosDaPagina show; (2,1) fails on shuffle 2 and (1,3) on
        // repeat 3.
        assertFalse(ponte.setModos(2, 1));
        assertFalse(ponte.setModos(1, 3));
        assertEquals("modos_invalidos", estado().getString("erro_comando"));
        assertEquals(1, estado().getInt("repetir"));
        assertEquals(1, estado().getInt("aleatorio"));
    }

    @Test public void controlesDaPaginaDaNotificacaoEDaSessao() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila("Aurora", "Brisa", "Chuva"));
        ponte.setModos(0, 1);
        assertTrue(ponte.playIndex(0));
        host.esperar(500);
        assertEquals("tocando", estado().getString("estado"));
        assertTrue(ponte.pause());
        host.esperar(0);
        assertEquals("pausado", estado().getString("estado"));
        // Fires the action labelled "Tocar" on notification 731; the page, the notification and
        // the media session must all end in the same playing state.
        host.tocarAcao(731, "Tocar");
        assertTrue(estado().getBoolean("tocando"));
        assertTrue(ponte.toggle());
        host.esperar(0);
        assertFalse(estado().getBoolean("tocando"));
        assertTrue(ponte.play());
        host.esperar(0);
        assertTrue(estado().getBoolean("tocando"));
        assertTrue(ponte.next());
        host.esperar(500);
        assertEquals("2", estado().getString("id"));
        host.tocarAcao(731, "Próxima");
        host.esperar(500);
        assertEquals("3", estado().getString("id"));
        host.tocarAcao(731, "Anterior");
        host.esperar(500);
        assertEquals("2", estado().getString("id"));
        host.sessao("Pause");
        assertFalse(estado().getBoolean("tocando"));
        host.sessao("Play");
        assertTrue(estado().getBoolean("tocando"));
        host.sessao("Next");
        host.esperar(500);
        assertEquals("3", estado().getString("id"));
        host.sessao("Previous");
        host.esperar(500);
        assertEquals("2", estado().getString("id"));

        // Stopping is expected to end the service and leave the foreground state.
        assertTrue(ponte.stop());
        host.esperar(0);
        assertNull(host.servico);
        assertFalse(estado().getBoolean("foreground_ativo"));
    }

    @Test public void ordemExataERepeticoes() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        JSONArray fila = new JSONArray(fila("Aurora", "Brisa", "Chuva"));
        // With the first entry marked ordem_exata, the expected ordem is [1,2] and next() walks
        // ids 2, 3 and then back to 1.
        fila.getJSONObject(0).put("ordem_exata", 1);
        ponte.setQueue(fila.toString());
        ponte.playIndex(0);
        host.esperar(500);
        assertEquals("[1,2]", estado().getJSONArray("ordem").toString());
        for (String esperado : new String[] {"2", "3", "1"}) {
            ponte.next();
            host.esperar(500);
            assertEquals(esperado, estado().getString("id"));
        }

        // Shuffle on and repeat off: from the last entry, next() stays on id "3" and pauses.
        ponte.setModos(1, 0);
        ponte.playIndex(2);
        host.esperar(500);
        ponte.next();
        host.esperar(0);
        assertEquals("3", estado().getString("id"));
        assertEquals("pausado", estado().getString("estado"));

        // Repeat mode 2 replays the current track: seeking to 500 ms before the end and waiting
        // 1500 ms restarts id "3" near position 0.
        ponte.setModos(1, 2);
        ponte.play();
        host.esperar(0);
        ponte.seekTo(Host.DURACAO_MS - 500);
        host.esperar(1500);
        JSONObject e = estado();
        assertEquals("3", e.getString("id"));
        assertTrue(e.getBoolean("tocando"));
        assertTrue(e.getInt("posicao_ms") < 5_000);
    }

    @Test public void aleatorioSeparaAsVersoesDoMesmoTitulo() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila("Aurora", "Aurora (versão 2)", "Brisa"));
        ponte.playIndex(0);
        host.esperar(500);
        // Shuffling with the first entry playing puts "Aurora (versão 2)", index 1, after Brisa,
        // index 2, instead of right after the other Aurora.
        assertEquals("[2,1]", estado().getJSONArray("ordem").toString());
    }

    @Test public void anteriorSegueOHistorico() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila("Aurora", "Brisa", "Chuva", "Dia"));
        ponte.playIndex(1);
        host.esperar(500);
        ponte.playIndex(3);
        host.esperar(500);
        // previous() follows the play history (2 then 4) and returns to id 2, not the neighbouring
        // id 3; a second previous() then gives id 1.
        ponte.previous();
        host.esperar(500);
        assertEquals("2", estado().getString("id"));
        ponte.previous();
        host.esperar(500);
        assertEquals("1", estado().getString("id"));
    }

    @Test public void estadoVoltaNumProcessoNovo() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila("Aurora", "Brisa", "Chuva", "Dia"));
        ponte.setModos(1, 0);
        ponte.playIndex(1);
        host.esperar(500);
        ponte.seekTo(30_000);
        ponte.pause();
        host.esperar(0);
        JSONArray ordem = estado().getJSONArray("ordem");
        // The activity and the service are torn down, and the static flags on MusicService are
        // cleared, so the next abrir() has to load everything from saved state.
        host.controle.pause().stop().destroy();
        host.servico.destroy();
        esquecerServico();
        MusicService.restaurado = false;
        MusicService.contextoApp = null;

        ponte = abrir();
        JSONObject e = estado();
        assertEquals("2", e.getString("id"));
        assertEquals(4, e.getInt("fila_tamanho"));
        assertEquals(0, e.getInt("repetir"));
        assertEquals(1, e.getInt("aleatorio"));
        assertEquals("pausado", e.getString("estado"));
        assertTrue(ponte.play());
        host.esperar(500);
        e = estado();
        assertTrue(e.getBoolean("tocando"));
        // The saved position of 30 s, the modes, the queue and the shuffle order must all survive
        // the new process.
        assertTrue(e.getInt("posicao_ms") >= 30_000);
        assertEquals(ordem.toString(), e.getJSONArray("ordem").toString());
    }

    @Test public void anuncioTocaEAMusicaVoltaOndeEstava() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila("Aurora", "Brisa"));
        ponte.playIndex(0);
        host.esperar(500);
        ponte.seekTo(50_000);
        host.esperar(100);
        // The announcement is not part of the queue; after it ends, the interrupted track resumes
        // at the position it had reached (50 s or more).
        assertTrue(ponte.playAnnouncement("{\"id\":\"aviso\",\"titulo\":\"Aviso\",\"stream_url\":\"https://auralis.example/aviso.mp3\"}"));
        host.esperar(500);
        assertTrue(estado().getBoolean("anuncio"));
        assertEquals("aviso", estado().getString("id"));
        ponte.seekTo(Host.DURACAO_MS - 500);
        host.esperar(1500);
        JSONObject e = estado();
        assertFalse(e.getBoolean("anuncio"));
        assertEquals("1", e.getString("id"));
        assertTrue(e.getBoolean("tocando"));
        assertTrue(e.getInt("posicao_ms") >= 50_000);
    }

    @Test public void escolhaDuranteOAnuncioVoltaAFilaDaPagina() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila("Aurora", "Brisa", "Cais"));
        ponte.setModos(0, 1);
        ponte.playIndex(0);
        host.esperar(500);
        ponte.next();
        host.esperar(500);
        String aviso = "{\"id\":\"aviso\",\"titulo\":\"Aviso\",\"stream_url\":\"https://auralis.example/aviso.mp3\"}";
        ponte.playAnnouncement(aviso);
        host.esperar(500);
        // Choosing a queue entry during an announcement ends the announcement, and the queue keeps
        // its three entries.
        assertTrue(ponte.playIndex(2));
        host.esperar(500);
        JSONObject e = estado();
        assertFalse(e.getBoolean("anuncio"));
        assertEquals("3", e.getString("id"));
        assertEquals(3, e.getInt("fila_tamanho"));

        ponte.playAnnouncement(aviso);
        host.esperar(500);
        assertTrue(ponte.previous());
        host.esperar(500);
        assertEquals("2", estado().getString("id"));

        ponte.playAnnouncement(aviso);
        host.esperar(500);
        assertTrue(ponte.stop());
        host.esperar(500);
        e = estado();
        assertEquals("2", e.getString("id"));
        assertEquals(3, e.getInt("fila_tamanho"));
        // After stop() during an announcement, the saved fila_json still has the three page
        // entries, so the announcement was not stored as the queue.
        assertEquals(3, new JSONArray(Host.app().getSharedPreferences("ralrafen_music_estado", 0).getString("fila_json", "")).length());
    }

    /** One song whose cover is the given file on the site stand-in, played until the notification is up. */
    private void tocarComCapa(String arquivo) throws Exception {
        JSONArray fila = new JSONArray(fila("Aurora"));
        fila.getJSONObject(0).put("capa_url", SITE + arquivo);
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila.toString());
        ponte.playIndex(0);
        // The 1500 ms wait gives the cover request time to finish before the notification is read.
        host.esperar(1500);
    }

    @Test public void notificacaoComCapaDoSite() throws Exception {
        SiteStub.iniciar();
        Files.copy(new java.io.File("stubs/site/capa.png").toPath(), site.getRoot().toPath().resolve("capa.png"));
        CookieManager.getInstance().setCookie(SITE, "sessao=abc");
        tocarComCapa("capa.png");
        Notification n = host.notificacao(731);
        assertEquals(MusicService.CANAL, n.getChannelId());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(MusicService.CANAL).getImportance());
        assertEquals("Aurora", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("sessao=abc", System.getProperty("site.stub.pedido/capa.png"));
        assertNotNull(n.getLargeIcon());

        nm.cancel(731);
        // Cancelling the notification and sending its deleteIntent makes the service post it again
        // while music plays.
        host.enviar(n.deleteIntent);
        host.esperar(0);
        assertNotNull(host.notificacao(731));
    }

    @Test public void capaAcimaDe2MiBFicaDeFora() throws Exception {
        SiteStub.iniciar();
        Files.write(site.getRoot().toPath().resolve("grande.png"), new byte[3 * 1024 * 1024]);
        tocarComCapa("grande.png");
        assertNotNull(System.getProperty("site.stub.pedido/grande.png"));
        assertNull(host.notificacao(731).getLargeIcon());
    }

    @Test public void focoDeAudio() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila("Aurora"));
        ponte.playIndex(0);
        host.esperar(500);
        AudioManager am = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener foco = shadowOf(am).getLastAudioFocusRequest().listener;
        // Ducking lowers the player to 0.05, and regaining focus sets it to 0.25.
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.05f, shadowOf(player()).getLeftVolume(), 0.001f);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.25f, shadowOf(player()).getLeftVolume(), 0.001f);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(estado().getBoolean("tocando"));
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(estado().getBoolean("tocando"));
        assertTrue(player().isPlaying());
        // After a permanent loss, a later gain does not resume playback, unlike the transient loss
        // above.
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(estado().getBoolean("tocando"));
        assertFalse(player().isPlaying());
    }

    @Test public void errosDoPlayerSaoRetentados() throws Exception {
        MainActivity.PonteMusica ponte = abrir();
        ponte.setQueue(fila("Aurora", "Brisa"));
        ponte.playIndex(0);
        host.esperar(0);
        ponte.seekTo(40_000);
        host.esperar(500);
        assertTrue(player().getCurrentPosition() >= 40_000);

        // A server-died error is expected to create one new player within 1200 ms that resumes
        // from the same position (40 s or more).
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        int criados = players.size();
        host.esperar(1200);
        assertEquals(criados + 1, players.size());
        assertTrue(estado().getBoolean("tocando"));
        assertTrue(player().getCurrentPosition() >= 40_000);

        // Robolectric now throws this IOException whenever the first entry's stream (SITE +
        // musica1.mp3) is set as the data source, so every retry fails and the state ends as
        // "erro" within 3500 ms.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SITE + "musica1.mp3"), new IOException("sem rede"));
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.esperar(3500);
        assertEquals("erro", estado().getString("estado"));
        assertEquals("reproducao_interrompida", estado().getString("erro"));

        // The shadow answers the next focus request with failure, so playIndex(1) records
        // "foco_de_audio_negado".
        shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ponte.playIndex(1);
        host.esperar(0);
        assertEquals("foco_de_audio_negado", estado().getString("erro"));
    }
}
