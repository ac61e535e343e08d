/*
 * Tests MainActivity end to end through Host: each test builds a fresh activity, with AppTest
 * resetting the service's static state, and acts as the WebView engine and the system would,
 * loading pages, clicking links, answering permission prompts and delivering chooser results and
 * download callbacks. It then checks the intents, toasts, dialogs, files and notifications
 * Robolectric recorded. Started activities sit in one queue that prompt and aberta consume in
 * order, so a test drains earlier entries, such as the startup permission prompt, before checking
 * the screen it expects. The version tests write app-versao.json into the site folder and wait for
 * the app to request it.
 */
package br.com.ralrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test public void abreOSiteComOTemaDoApp() {
        host = new Host(null);
        // Pins the resource ids to exact values, so any change in resource numbering fails here.
        assertEquals(0x7f030000, R.style.AppTheme);
        assertEquals(0x7f010000, R.color.fundo);
        assertEquals(0x7f020000, R.mipmap.ic_launcher);
        assertEquals(0x7f020001, R.mipmap.ic_launcher_round);
        assertEquals(R.style.AppTheme, Host.app().getApplicationInfo().theme);
        TypedArray a = host.activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowBackground, android.R.attr.windowActionBar});
        assertEquals(R.color.fundo, a.getResourceId(0, 0));
        assertFalse(a.getBoolean(1, true));
        assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(SITE, shadowOf(host.web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(host.web.getSettings().getJavaScriptEnabled());

        host.carregar(SITE + "musicas");
        // With SITE and SITE/musicas in the history, the first back returns to SITE and the
        // second, with nothing left, finishes the activity.
        host.activity.onBackPressed();
        assertEquals(SITE, host.web.getUrl());
        assertFalse(host.activity.isFinishing());
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());

        // The restored WebView keeps both history entries, because Host does not push a restored
        // URL again, so back returns to SITE.
        Bundle salvo = new Bundle();
        host.carregar(SITE + "musicas");
        host.controle.saveInstanceState(salvo);
        Host outro = new Host(salvo);
        assertEquals(SITE + "musicas", outro.web.getUrl());
        outro.activity.onBackPressed();
        assertEquals(SITE, outro.web.getUrl());
    }

    /** The next permission prompt that the app opened. */
    private Intent prompt() {
        // Expects a prompt still queued: when the queue runs out, it is null and getAction fails.
        Intent it;
        do it = shadowOf(Host.app()).getNextStartedActivity();
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(it.getAction()));
        return it;
    }

    /** The next screen that the app opened, past the system's permission prompts. */
    private Intent aberta() {
        // Skips, and so consumes, every permission prompt, and returns null once the queue is
        // empty.
        Intent it;
        do it = shadowOf(Host.app()).getNextStartedActivity();
        while (it != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(it.getAction()));
        return it;
    }

    @Test public void linksDeForaAbremForaDoApp() {
        host = new Host(null);
        // false means the WebView loads the link itself: the www host and the payment page stay in
        // the app, and only another host opens an ACTION_VIEW intent.
        assertFalse(host.clicar("https://www.auralis.example/musicas"));
        assertFalse(host.clicar("https://checkout.infinitepay.io/pagar"));
        assertNull(aberta());
        assertTrue(host.clicar("https://example.org/noticia"));
        Intent fora = aberta();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals("https://example.org/noticia", fora.getDataString());
        shadowOf(Host.app()).checkActivities(true);
        assertTrue(host.clicar("intent://nada"));
        assertEquals("Não foi possível abrir este link.", ShadowToast.getTextOfLatestToast());
    }

    private void verificarVersao(String json) throws Exception {
        SiteStub.iniciar();
        // The marker property is cleared first, so the assertion below sees a request made by this
        // Host only.
        Files.writeString(site.getRoot().toPath().resolve("app-versao.json"), json);
        System.clearProperty("site.stub.pedido/app-versao.json");
        host = new Host(null);
        // Runs the looper and real time together, giving the app's background check the time to
        // fetch the file and post the dialog.
        host.esperar(9000);
        assertNotNull(System.getProperty("site.stub.pedido/app-versao.json"));
    }

    private boolean avisoDeVersao() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && "Nova versão disponível".equals(shadowOf(d).getTitle().toString());
    }

    @Test public void versaoMaiorMostraOAviso() throws Exception {
        verificarVersao("{\"versao\":20}");
        assertTrue(avisoDeVersao());
        // Drains the startup prompt, so the next aberta returns the screen the button opens.
        aberta();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.esperar(0);
        // The JSON held no url, and the button still opens SITE + "app".
        assertEquals(SITE + "app", aberta().getDataString());
    }

    @Test public void versaoIgualOuIlegivelNaoAvisa() throws Exception {
        // A version of 20 shows the dialog while 19 does not, and a non-numeric version shows
        // nothing.
        verificarVersao("{\"versao\":19,\"url\":\"https://auralis.example/app\"}");
        assertFalse(avisoDeVersao());
        verificarVersao("{\"versao\":\"nova\"}");
        assertFalse(avisoDeVersao());
    }

    @Test public void avisoDeVersaoSoNaTelaQueFicou() throws Exception {
        SiteStub.iniciar();
        Files.writeString(site.getRoot().toPath().resolve("app-versao.json"), "{\"versao\":20}");
        host = new Host(null);
        Activity fechada = host.activity;
        Bundle salvo = new Bundle();
        // The first activity is destroyed before the check ends; the dialog must show on the
        // recreated one, and no dialog with that title may belong to the closed activity.
        host.controle.pause().saveInstanceState(salvo).stop().destroy();
        host = new Host(salvo);
        host.esperar(9000);
        assertTrue(avisoDeVersao());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && ((ContextWrapper) d.getContext()).getBaseContext() == fechada
                && "Nova versão disponível".equals(shadowOf((AlertDialog) d).getTitle().toString())));
    }

    private static WebChromeClient.FileChooserParams seletor(int modo, String... tipos) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return modo; }
            public String[] getAcceptTypes() { return tipos; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * The chooser asks for any type and lists the MIME types: the ".pdf,application/pdf" entry
     * ends as application/pdf alone. A two-item ClipData reaches the page as two URIs in order.
     */
    @Test public void arquivosEscolhidosVaoParaAPagina() {
        host = new Host(null);
        WebChromeClient chrome = shadowOf(host.web).getWebChromeClient();
        Uri[][] recebido = new Uri[2][];
        boolean[] respondido = new boolean[2];
        ValueCallback<Uri[]> primeiro = uris -> { respondido[0] = true; recebido[0] = uris; };
        assertTrue(chrome.onShowFileChooser(host.web, primeiro,
                seletor(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".pdf,application/pdf")));
        Intent escolha = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        Intent pedido = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", pedido.getType());
        assertArrayEquals(new String[] {"image/*", "application/pdf"}, pedido.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pedido.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent dados = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://fotos/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://fotos/2")));
        dados.setClipData(clip);
        shadowOf(host.activity).receiveResult(escolha, Activity.RESULT_OK, dados);
        assertEquals(2, recebido[0].length);
        assertEquals("content://fotos/2", recebido[0][1].toString());

        // A cancelled chooser still calls the page's callback, with null, so the page is not left
        // waiting.
        chrome.onShowFileChooser(host.web, uris -> { respondido[1] = true; recebido[1] = uris; },
                seletor(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        escolha = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());
        shadowOf(host.activity).receiveResult(escolha, Activity.RESULT_CANCELED, null);
        assertTrue(respondido[1]);
        assertNull(recebido[1]);
    }

    /**
     * Asks for video and audio, and records whether the app granted something or denied the
     * request.
     */
    private static class PedidoCamera extends PermissionRequest {
        String[] dado;
        boolean negado;
        public Uri getOrigin() { return Uri.parse(SITE); }
        public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] recursos) { dado = recursos; }
        public void deny() { negado = true; }
    }

    @Test public void cameraSoParaOSite() {
        host = new Host(null);
        // The startup notification prompt is answered first, so the next prompt in the queue is
        // the camera's.
        host.responder(prompt(), false);
        WebChromeClient chrome = shadowOf(host.web).getWebChromeClient();
        PedidoCamera pedido = new PedidoCamera();
        chrome.onPermissionRequest(pedido);
        assertEquals(2003, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        Intent camera = prompt();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                camera.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertFalse(pedido.negado);
        // Denying CAMERA denies the page's request and points to the gallery with a toast.
        host.responder(camera, false);
        assertTrue(pedido.negado);
        assertEquals("Sem permissão da câmera, use Escolher da galeria.", ShadowToast.getTextOfLatestToast());

        pedido = new PedidoCamera();
        chrome.onPermissionRequest(pedido);
        // Once granted, only video capture goes to the page and audio is left out; the next
        // request is granted at once, with no prompt.
        host.responder(prompt(), true);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, pedido.dado);
        pedido = new PedidoCamera();
        chrome.onPermissionRequest(pedido);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, pedido.dado);

        host.carregar("https://example.org/");
        // PedidoCamera still reports SITE as origin, so the denial follows the page the WebView
        // now shows.
        pedido = new PedidoCamera();
        chrome.onPermissionRequest(pedido);
        assertTrue(pedido.negado);
        assertNull(pedido.dado);
    }

    @Test public void downloadsVaoParaOSistema() {
        host = new Host(null);
        // A blob URL is not downloaded: a toast asks for the page's button and no intent is sent,
        // while an ordinary URL opens with the file name in the toast.
        shadowOf(host.web).getDownloadListener().onDownloadStart("blob:https://auralis.example/1", "", "", "application/pdf", 10);
        assertEquals("Use o botão de baixar da página para salvar o arquivo.", ShadowToast.getTextOfLatestToast());
        assertNull(aberta());
        shadowOf(host.web).getDownloadListener().onDownloadStart(SITE + "docs/r.pdf", "", "", "application/pdf", 10);
        assertEquals(SITE + "docs/r.pdf", aberta().getDataString());
        assertEquals("Baixando r.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test public void notificacaoPedidaUmaVezEDepoisConfiguracoes() {
        host = new Host(null);
        // The notification permission is asked once, at startup, and a flag in preferences records
        // it; a denial leads to the dialog whose button opens the app's notification settings.
        assertEquals(2002, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertTrue(Host.app().getSharedPreferences("ralrafen_app", 0).getBoolean("notificacao_ja_pedida", false));
        host.responder(prompt(), false);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ative as notificações da música", shadowOf(d).getTitle().toString());
        aberta();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.esperar(0);
        Intent app = aberta();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.getAction());
        assertEquals(Host.app().getPackageName(), app.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Host outro = new Host(null);
        // A second launch finds the flag and does not ask again; with the permission granted, the
        // bridge opens the channel's settings instead.
        assertNull(shadowOf(outro.activity).getLastRequestedPermission());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(outro.ponte().openNotificationSettings());
        outro.esperar(0);
        Intent canal = aberta();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, canal.getAction());
        assertEquals("ralrafen_music_v3", canal.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test public void pdfSalvoEmDownloads() throws Exception {
        host = new Host(null);
        byte[] pdf = "%PDF-1.4 teste".getBytes();
        assertTrue(host.ponte().iniciarPdf("relatório 1.pdf"));
        // The PDF arrives in two base64 parts split at byte 5, and the provider holds the entry as
        // pending until concluirPdf.
        assertTrue(host.ponte().partePdf(Base64.encodeToString(pdf, 0, 5, Base64.NO_WRAP)));
        assertTrue(host.ponte().partePdf(Base64.encodeToString(pdf, 5, pdf.length - 5, Base64.NO_WRAP)));
        assertTrue(host.downloads.pendentes.containsValue(true));
        assertTrue(host.ponte().concluirPdf());
        host.esperar(0);
        // The name is cleaned: "relatório 1.pdf" becomes "relat-rio-1.pdf", the ó and the space
        // each giving a dash.
        File salvo = new File(System.getProperty("downloads.dir"), "relat-rio-1.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(salvo.toPath()));
        assertFalse(host.downloads.pendentes.containsValue(true));
        assertEquals("Download concluído", host.notificacao(7102).extras.getString("android.title"));
        assertEquals("PDF salvo em Downloads: relat-rio-1.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pdfNomeCancelamentoEParteRuim() throws Exception {
        host = new Host(null);
        assertTrue(host.ponte().iniciarPdf("scan.png"));
        // A part that is not valid base64 is refused; after cancelarPdf no session is open, so
        // later parts and concluirPdf return false.
        assertFalse(host.ponte().partePdf("A"));
        assertTrue(host.ponte().cancelarPdf());
        assertFalse(host.ponte().partePdf("JVBERg=="));
        assertFalse(host.ponte().concluirPdf());
        // A null name saves under the default name checked below.
        assertTrue(host.ponte().iniciarPdf(null));
        assertTrue(host.ponte().concluirPdf());
        assertTrue(new File(System.getProperty("downloads.dir"), "digitalizado-auralis.pdf").exists());
    }

    @Test public void soOSiteUsaAPonte() throws Exception {
        host = new Host(null);
        // The bridge is refused on another host, on http, and on a host that only begins with the
        // site's name: setQueue fails with origem_nao_permitida, getState is "{}", and no PDF
        // starts.
        for (String fora : new String[] {"https://evil.example/", "http://auralis.example/", "https://auralis.example.evil.com/"}) {
            host.carregar(fora);
            assertFalse(host.ponte().setQueue(fila("A")));
            assertEquals("origem_nao_permitida", MusicService.erroComando);
            assertEquals("{}", host.ponte().getState());
            assertFalse(host.ponte().iniciarPdf("a.pdf"));
        }
        host.carregar("https://www.auralis.example/");
        // An outside link opens outside the app and leaves the WebView on the site, so the bridge
        // still answers afterwards.
        assertTrue(host.clicar("https://example.org/noticia"));
        assertTrue(host.ponte().setQueue(fila("A")));
        assertEquals(1, estado().getInt("fila_tamanho"));
    }
}
