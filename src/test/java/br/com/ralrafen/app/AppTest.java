package br.com.ralrafen.app;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on a fresh app: the service's static state back to a new process's. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SITE = "https://auralis.example/";
    Host host;

    @Before public void processoNovo() {
        esquecerServico();
        MusicService.contextoApp = null;
        MusicService.restaurado = false;
    }

    @After public void fim() {
        esquecerServico();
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
