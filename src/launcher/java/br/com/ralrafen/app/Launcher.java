/*
 * Runs the app interactively: main runs the single JUnit test under the Robolectric runner, which
 * starts the site server, builds a Host and then reads commands from standard input one line at a
 * time. executarLinha splits each line into a command word and the rest, then hands it to the
 * Host, to the WebView's clients, or, for any other word, to the bridge method of that name
 * through reflection. After every line, mostrarMudancas compares the emulated device with what it
 * last printed and prints only the differences. The fields hold that last-seen state, and
 * promptAberto carries a permission prompt from mostrarMudancas to the next grant or deny.
 */
package br.com.ralrafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the app under Robolectric, its host here, and reads one line per
 * action from standard input (see the README), printing what each returned and what changed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Exit code is 0 only when the test passed; going through JUnitCore is what puts the
     * Robolectric runner, and its Android environment, around executar.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    private Host host;
    /**
     * Starts empty, so the first real URL the WebView shows always differs and gets printed.
     */
    private String urlVista = "";
    private AlertDialog dialogoVisto;
    private Intent promptAberto;
    private int toastsVistos = 0;
    /**
     * Keeps the finishing message to a single print, since isFinishing stays true after the first
     * time.
     */
    private boolean fechando = false;
    private final Map<Integer, String> notificacoesVistas = new HashMap<>();
    /**
     * Maps each Downloads file name to the size last printed, so a file is reported when it first
     * appears or whenever its size changes.
     */
    private final Map<String, Long> arquivosVistos = new TreeMap<>();

    @Test public void executar() throws Exception {
        SiteStub.iniciar();
        System.out.println("Site stand-in: " + System.getProperty("site.stub.ativo") + ", serving " + System.getProperty(SiteStub.PASTA, "stubs/site")
                + "; downloads go to " + DownloadsProviderStub.pasta());
        host = new Host(null);
        System.out.println("MainActivity started.");
        // Prints what the launch itself produced, such as the first page and any permission
        // prompt, before the first command is read.
        mostrarMudancas();
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String linha;
        System.out.print("> ");
        // The loop ends at end of input or on quit; blank lines and lines starting with # only
        // print the prompt again, without a change check.
        while ((linha = entrada.readLine()) != null) {
            linha = linha.trim();
            if (linha.equals("quit")) break;
            if (!linha.isEmpty() && !linha.startsWith("#")) {
                // An exception from one line is printed and the session goes on, so "wait abc" (a
                // NumberFormatException) or a tap without a title does not end it; the changes are
                // still shown.
                try { executarLinha(linha); } catch (Exception e) { System.out.println("error: " + e); }
                mostrarMudancas();
            }
            System.out.print("> ");
        }
        host.controle.pause().stop().destroy();
        System.out.println("MainActivity destroyed.");
    }

    private void executarLinha(String linha) throws Exception {
        String[] p = linha.split("\\s+", 2);
        String comando = p[0], resto = p.length > 1 ? p[1] : "";
        ShadowActivity atividade = shadowOf(host.activity);
        switch (comando) {
            case "load": host.carregar(resto); break;
            case "click": System.out.println("app took the link: " + host.clicar(resto)); break;
            // The argument is in seconds and may be fractional: "wait 1.5" runs the looper and
            // real time for 1500 ms.
            case "wait": host.esperar((long) (Double.parseDouble(resto) * 1000)); break;
            case "back": host.activity.onBackPressed(); break;
            case "recreate": {
                Bundle salvo = new Bundle();
                // State is saved between pause and stop, as Android does, and the old activity is
                // destroyed before the new Host restores from the Bundle.
                host.controle.pause().saveInstanceState(salvo).stop().destroy();
                host = new Host(salvo);
                System.out.println("MainActivity recreated from its saved state.");
                break;
            }
            case "chooser": {
                // Flags are found by substring, in any order: "chooser pdf multi" asks for images
                // and PDFs with several files allowed.
                boolean pdf = resto.contains("pdf"), multi = resto.contains("multi");
                WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
                    public int getMode() { return multi ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                    public String[] getAcceptTypes() { return pdf ? new String[]{"image/*", "application/pdf"} : new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                };
                ValueCallback<Uri[]> retorno = uris -> System.out.println("page receives files: " + Arrays.toString(uris));
                System.out.println("returned " + shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, retorno, params));
                break;
            }
            case "pick": {
                ShadowActivity.IntentForResult pedido = atividade.getNextStartedActivityForResult();
                if (pedido == null) { System.out.println("no chooser is open"); break; }
                Intent dados = null;
                String[] uris = resto.isEmpty() ? new String[0] : resto.split("\\s+");
                if (uris.length == 1) dados = new Intent().setData(Uri.parse(uris[0]));
                else if (uris.length > 1) {
                    ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
                    for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
                    dados = new Intent();
                    dados.setClipData(clip);
                }
                atividade.receiveResult(pedido.intent, uris.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, dados);
                break;
            }
            case "camera": {
                PermissionRequest pedido = new PermissionRequest() {
                    // The request's origin is the URL last printed, so the app decides on the page
                    // currently shown.
                    public Uri getOrigin() { return Uri.parse(urlVista); }
                    public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                    public void grant(String[] r) { System.out.println("page camera: granted " + Arrays.toString(r)); }
                    public void deny() { System.out.println("page camera: denied"); }
                };
                shadowOf(host.web).getWebChromeClient().onPermissionRequest(pedido);
                break;
            }
            case "download": {
                String[] d = resto.split("\\s+");
                // "download URL name" sends Content-Disposition "attachment; filename=name";
                // without a name the disposition is null, and the MIME type is always null with
                // length 0.
                shadowOf(host.web).getDownloadListener().onDownloadStart(d[0], "Mozilla/5.0",
                        d.length > 1 ? "attachment; filename=" + d[1] : null, null, 0);
                break;
            }
            case "grant": case "deny": {
                // The prompt is cleared before answering, so the same prompt cannot be answered
                // twice.
                if (promptAberto == null) { System.out.println("no permission prompt"); break; }
                Intent prompt = promptAberto;
                promptAberto = null;
                host.responder(prompt, comando.equals("grant"));
                break;
            }
            // The rest becomes the callback suffix, e.g. "session Play" calls onPlay; it needs a
            // running service, otherwise the call fails and the error is printed.
            case "session": host.sessao(resto); break;
            case "button": {
                // Clicks the first of the positive, negative and neutral buttons whose text equals
                // the rest exactly, and only on a showing dialog; a line that matches nothing does
                // nothing.
                AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
                for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button botao = dialogo == null ? null : dialogo.getButton(b);
                    if (botao != null && dialogo.isShowing() && botao.getText().toString().equals(resto)) { botao.performClick(); break; }
                }
                break;
            }
            case "tap": {
                String[] t = resto.split("\\s+", 2);
                // "tap 1 Pause" taps the action titled Pause on notification 1; every action with
                // that title is sent.
                host.tocarAcao(Integer.parseInt(t[0]), t[1]);
                break;
            }
            default: System.out.println("returned " + chamarPonte(comando, resto));
        }
        // Idles the looper so that work posted by the command has run before mostrarMudancas
        // looks.
        host.esperar(0);
    }

    /** Calls the bridge method of that name, as the page's JavaScript would. */
    private Object chamarPonte(String nome, String resto) throws Exception {
        // A method is chosen by name and argument count, and the first that fits wins. A
        // one-parameter method gets the whole rest unsplit, so "setQueue" keeps a JSON queue with
        // spaces intact; otherwise the rest is split on whitespace. int and float parameters are
        // parsed, and all others get the String.
        for (Method m : MainActivity.PonteMusica.class.getMethods()) {
            if (!m.getName().equals(nome)) continue;
            Class<?>[] tipos = m.getParameterTypes();
            String[] partes = tipos.length == 1 ? new String[]{resto} : resto.isEmpty() ? new String[0] : resto.split("\\s+");
            if (partes.length != tipos.length) continue;
            Object[] args = new Object[tipos.length];
            for (int i = 0; i < tipos.length; i++) {
                args[i] = tipos[i] == int.class ? (Object) Integer.parseInt(partes[i])
                        : tipos[i] == float.class ? (Object) Float.parseFloat(partes[i]) : partes[i];
            }
            return m.invoke(host.ponte(), args);
        }
        // Reached when no method has that name and argument count; the loop prints it as an error.
        throw new IllegalArgumentException("unknown command " + nome);
    }

    private void mostrarMudancas() {
        // getUrl is null until a page enters the history, so the last loaded URL is used;
        // String.valueOf turns a missing one into "null".
        String url = host.web.getUrl() != null ? host.web.getUrl() : String.valueOf(shadowOf(host.web).getLastLoadedUrl());
        if (!url.equals(urlVista)) System.out.println("WebView shows " + (urlVista = url));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is printed once, and only while showing; the same object is not reprinted on
        // later passes.
        if (dialogo != null && dialogo != dialogoVisto && dialogo.isShowing()) {
            dialogoVisto = dialogo;
            ShadowAlertDialog sd = shadowOf(dialogo);
            StringBuilder botoes = new StringBuilder();
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialogo.getButton(b) != null && dialogo.getButton(b).getText().length() > 0) botoes.append(" [").append(dialogo.getButton(b).getText()).append("]");
            }
            System.out.println("dialog: " + sd.getTitle() + " - " + sd.getMessage() + botoes);
        }
        // Only the count is compared, so when two toasts come in one step only the latest text is
        // printed.
        if (ShadowToast.shownToastCount() > toastsVistos) {
            toastsVistos = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> agora = new HashMap<>();
        // Each pass renders every active notification as text; a line is printed when its id is
        // new or its text changed, and ids missing since the last pass are reported as removed.
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            StringBuilder s = new StringBuilder("notification " + sbn.getId() + " [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) s.append(" (").append(a.title).append(")");
            if (n.getLargeIcon() != null) s.append(" with cover");
            agora.put(sbn.getId(), s.toString());
        }
        for (Map.Entry<Integer, String> e : agora.entrySet()) {
            if (!e.getValue().equals(notificacoesVistas.get(e.getKey()))) System.out.println(e.getValue());
        }
        for (Integer id : notificacoesVistas.keySet()) if (!agora.containsKey(id)) System.out.println("notification " + id + " removed");
        notificacoesVistas.clear();
        notificacoesVistas.putAll(agora);
        Intent fora;
        // Drains every started activity. Permission prompts are kept for grant or deny, only the
        // last one if several come at once, and the rest are printed as leaving the app.
        while ((fora = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(fora.getAction())) {
                promptAberto = fora;
                System.out.println("permission prompt: " + Arrays.toString(fora.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (answer grant or deny)");
                continue;
            }
            System.out.println("intent sent outside: " + fora.getAction() + " " + (fora.getData() != null ? fora.getData() : "") + " " + (fora.getExtras() != null ? fora.getExtras() : ""));
        }
        if (host.activity.isFinishing() && !fechando) {
            fechando = true;
            System.out.println("MainActivity finishes.");
        }
        // listFiles returns null when the folder is missing, and then nothing is checked.
        File[] arquivos = DownloadsProviderStub.pasta().listFiles();
        if (arquivos != null) for (File f : arquivos) {
            // put returns the previous size, so a file is printed when it is new or when its
            // length differs from that size.
            Long antes = arquivosVistos.put(f.getName(), f.length());
            if (antes == null || antes != f.length()) System.out.println("file in Downloads: " + f.getName() + " (" + f.length() + " bytes)");
        }
    }
}
