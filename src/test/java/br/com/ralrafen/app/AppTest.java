package br.com.ralrafen.app;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on a fresh app: the service's static state back to a new process's. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SITE = "https://auralis.example/";
    Host host;
    /** The site stand-in's folder for this test: empty until a test writes a file in it. */
    @Rule public TemporaryFolder site = new TemporaryFolder();

    @Before public void processoNovo() throws IOException {
        System.setProperty(SiteStub.PASTA, site.getRoot().getPath());
        System.setProperty("downloads.dir", site.newFolder("Download").getPath());
        esquecerServico();
        MusicService.contextoApp = null;
        MusicService.restaurado = false;
    }

    @After public void fim() {
        esquecerServico();
    }

    /** A queue as the page sends it: ids 1.., a stream on the site for each title. */
    static String fila(String... titulos) throws JSONException {
        JSONArray fila = new JSONArray();
        for (int i = 0; i < titulos.length; i++) {
            fila.put(new JSONObject().put("id", i + 1).put("titulo", titulos[i])
                    .put("stream_url", SITE + "musica" + (i + 1) + ".mp3"));
        }
        return fila.toString();
    }

    JSONObject estado() throws JSONException {
        return new JSONObject(host.ponte().getState());
    }

    /** The static state is gone, as when Android ends the process. */
    static void esquecerServico() {
        MusicService.fila = new JSONArray();
        MusicService.atual = -1;
        MusicService.faixaAtual = null;
        MusicService.tocando = false;
        MusicService.preparando = false;
        MusicService.erro = "";
        MusicService.erroCodigo = 0;
        MusicService.erroComando = "";
        MusicService.volume = 0.25f;
        MusicService.repetir = 1;
        MusicService.aleatorio = true;
        MusicService.ordemExata = false;
        MusicService.posicaoCacheMs = 0;
        MusicService.duracaoCacheMs = 0;
        MusicService.posicaoRestauradaMs = 0;
        MusicService.geracaoFila = 0;
        MusicService.instancia = null;
        MusicService.anuncioPendente = null;
    }
}
