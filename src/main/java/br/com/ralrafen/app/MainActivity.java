package br.com.ralrafen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Start page loaded when there is no saved state. It is also the base of the fallback update
     * link, SITE + "app".
     */
    private static final String SITE = "https://auralis.example/";
    private static final String VERSAO_URL = "https://auralis.example/app-versao.json";
    /**
     * Compared with the remote "versao" field, and the update dialog appears only when the remote
     * value is strictly greater. For example, 20 shows the dialog, while 19 or a missing field
     * (which defaults to this value) does not.
     */
    private static final int VERSAO_ATUAL = 19;
    /**
     * Version name returned to the page by appVersion.
     */
    private static final String VERSAO_NOME = "2.8";
    /**
     * Request code that lets onActivityResult recognise the file chooser's result and ignore any
     * other result.
     */
    private static final int PEDIDO_ARQUIVO = 1001;
    /**
     * Channel for the PDF download notifications, created lazily by garantirCanalDownloads.
     */
    private static final String CANAL_DOWNLOADS = "ralrafen_downloads";
    /**
     * The in-progress and finished PDF notifications share this one id, so the finished one
     * replaces the ongoing one in place. The id is also the PendingIntent request code.
     */
    private static final int NOTIF_DOWNLOAD = 7102;

    private WebView web;
    /**
     * Callback of the open file chooser. It is answered once, in onActivityResult, or with null
     * when a new chooser replaces it, and then cleared.
     */
    private ValueCallback<Uri[]> retornoArquivo;
    /**
     * Open output for the PDF being saved, or null when no save is in progress; partePdf and
     * concluirPdf refuse to work while it is null.
     */
    private OutputStream pdfSaida;
    private String pdfNome;
    /**
     * MediaStore row of the PDF being saved. It is only set on API 29 and later; older devices
     * write a plain file and leave this null.
     */
    private Uri pdfUri;
    /**
     * Volatile because the WebViewClient writes it on the UI thread while the bridge methods read
     * it on the WebView's JavaScript bridge thread for their origin checks.
     */
    private volatile String urlAtual = "";
    /**
     * Set when the settings dialog is shown and cleared once every notification condition holds.
     * While it is set, onResume re-runs the full permission check instead of only reposting.
     */
    private boolean avisoNotificacaoMostrado = false;
    /**
     * WebView camera request parked until the runtime camera prompt (request code 2003) returns.
     */
    private PermissionRequest pedidoCameraPendente;
    /**
     * True while the system notification prompt (request code 2002) is open, so repeated checks
     * neither prompt twice nor show the dialog on top of it.
     */
    private boolean pedidoNotificacaoEmCurso = false;
    /**
     * Reference kept so a second dialog is never stacked and so the dialog can be dismissed once
     * permission is fine.
     */
    private AlertDialog dialogoNotificacao = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // FLAG_SECURE keeps the window out of screenshots, screen recording and the recent-apps
        // thumbnail.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        web = new WebView(this);
        setContentView(web);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        MusicService.restaurarSeNecessario(this);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setGeolocationEnabled(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setSaveFormData(false);
        s.setLoadWithOverviewMode(false);
        // Wide viewport with overview mode off lets the page's viewport meta decide the layout
        // width.
        s.setUseWideViewPort(true);
        // Fixed text zoom stops the system font-size setting from rescaling the page.
        s.setTextZoom(100);
        // An initial scale of 0 leaves the starting zoom to the WebView default.
        web.setInitialScale(0);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Lets the page start audio or video from script without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setLayerType(View.LAYER_TYPE_NONE, null);
        s.setOffscreenPreRaster(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(false);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Keeps the renderer at important priority even while the WebView is not visible, because
        // the false flag means the priority is not waived.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        // Every page loaded in this WebView can reach this object, which is why each bridge method
        // checks urlAtual before doing anything.
        web.addJavascriptInterface(new PonteMusica(), "RalrafenApp");
        // Runs the notification permission check right at startup.
        garantirPermissaoNotificacao();

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Navigations inside subframes load in place without updating urlAtual and without
                // routing through tratarUrl.
                if (!r.isForMainFrame()) return false;
                String url = r.getUrl() == null ? "" : r.getUrl().toString();
                // A link handed to another app leaves the WebView on the current page, so urlAtual
                // keeps that page.
                boolean fora = tratarUrl(url);
                if (!fora) urlAtual = url;
                return fora;
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                boolean fora = tratarUrl(url);
                if (!fora) urlAtual = url == null ? "" : url;
                return fora;
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                urlAtual = url == null ? "" : url;
            }
            @Override public void onPageFinished(WebView v, String url) {
                urlAtual = url == null ? "" : url;
                // Writes the cookies to disk after each page so the session survives if the
                // process is killed.
                CookieManager.getInstance().flush();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Answers any earlier chooser that never got a result with null before replacing
                // it, so the page is not left waiting.
                if (retornoArquivo != null) retornoArquivo.onReceiveValue(null);
                retornoArquivo = cb;
                boolean pdf = false;
                if (p != null && p.getAcceptTypes() != null) {
                    for (String t : p.getAcceptTypes()) {
                        if (t == null) continue;
                        if (t.toLowerCase().contains("pdf")) pdf = true;
                    }
                }
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                if (pdf) {
                    it.setType("*/*");
                    it.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
                } else {
                    it.setType("image/*");
                }
                // Multiple selection is requested only when the page's input asked for it.
                boolean multi = p != null && p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                if (multi) it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(Intent.createChooser(it, pdf ? "Escolha imagens ou PDFs" : "Escolha a foto"), PEDIDO_ARQUIVO);
                    return true;
                } catch (Exception e) {
                    retornoArquivo = null;
                    return false;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override public void onPermissionRequest(PermissionRequest req) {
                runOnUiThread(() -> {
                    String[] recursos = req.getResources();
                    boolean camera = false;
                    // Only video capture counts. A request for camera plus microphone is treated
                    // as camera, but only RESOURCE_VIDEO_CAPTURE is ever granted.
                    for (String r : recursos) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) camera = true;
                    // Só a câmera e só para páginas do próprio site
                    if (!camera || !MusicService.origemRalrafen(urlAtual)) {
                        req.deny(); return;
                    }
                    // With the Android camera permission already held, the request is granted at
                    // once. Otherwise it is parked and finished in onRequestPermissionsResult
                    // under request code 2003.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        pedidoCameraPendente = req;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 2003);
                    }
                });
            }
        });

        web.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url, String ua, String cd, String mt, long len) {
                // blob: and data: URLs exist only inside the page and cannot be handed to another
                // app, so the user is pointed to the page's own save button instead.
                if (url != null && (url.startsWith("blob:") || url.startsWith("data:"))) {
                    Toast.makeText(MainActivity.this, "Use o botão de baixar da página para salvar o arquivo.", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Any other download is handed to whichever app opens the URL. The toast shows
                    // the name URLUtil guesses, for example "r.pdf" for a URL ending in /r.pdf,
                    // although this activity stores nothing itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    String nome = URLUtil.guessFileName(url, cd, mt);
                    Toast.makeText(MainActivity.this, "Baixando " + nome, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Não foi possível baixar agora. Tente de novo.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // After recreation, restores the WebView's back/forward history and current page instead
        // of reloading the start page.
        if (saved != null) web.restoreState(saved);
        else web.loadUrl(SITE);

        // Starts the background update check.
        verificarAtualizacao();
    }

    /**
     * Creates the download channel only once, because an existing channel returns early. Before
     * API 26 there are no channels, so it does nothing.
     */
    private void garantirCanalDownloads() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = nm.getNotificationChannel(CANAL_DOWNLOADS);
        if (ch != null) return;
        ch = new NotificationChannel(CANAL_DOWNLOADS, "Downloads", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Download de PDF concluido");
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder construtorDownload() {
        garantirCanalDownloads();
        // Uses the channel-aware builder on API 26 and later. Private visibility hides the file
        // name on a secure lock screen.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL_DOWNLOADS)
                : new Notification.Builder(this))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
    }

    private void notificarDownloadEmCurso(String nome) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Ongoing with indeterminate progress, so the user cannot swipe it away while the PDF
            // is still being written.
            Notification n = construtorDownload()
                    .setContentTitle("Baixando PDF\u2026")
                    .setContentText(nome)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .build();
            nm.notify(NOTIF_DOWNLOAD, n);
        } catch (Exception ignored) {}
    }

    private void notificarDownloadConcluido(String nome, Uri uri) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent abrir;
            // With a MediaStore uri (API 29 and later), tapping opens a PDF viewer with temporary
            // read access. Without one (the older file path), tapping returns to this activity.
            if (uri != null) {
                abrir = new Intent(Intent.ACTION_VIEW);
                abrir.setDataAndType(uri, "application/pdf");
                abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                abrir = new Intent(this, MainActivity.class);
                abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // FLAG_UPDATE_CURRENT makes the pending intent carry this save's uri rather than the
            // previous one that shared the same request code.
            PendingIntent pendente = PendingIntent.getActivity(this, NOTIF_DOWNLOAD, abrir, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = construtorDownload()
                    .setContentTitle("Download concluído")
                    .setContentText(nome + " \u2014 toque para abrir")
                    .setSubText("Downloads")
                    .setContentIntent(pendente)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setProgress(0, 0, false)
                    .build();
            // Reuses the in-progress notification's id, so the ongoing notification becomes the
            // tappable "done" one.
            nm.notify(NOTIF_DOWNLOAD, n);
        } catch (Exception ignored) {}
    }

    private void cancelarNotificacaoDownload() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_DOWNLOAD);
        } catch (Exception ignored) {}
    }

    /**
     * Shared abort path: it removes the notification, closes the stream and deletes the pending
     * MediaStore row so an incomplete PDF does not stay in Downloads. Bridge callers invoke it
     * while holding the activity monitor. The row is deleted only when pdfUri is set, which
     * happens only on API 29 and later.
     */
    private void cancelarPdfInterno() {
        cancelarNotificacaoDownload();
        try {
            if (pdfSaida != null) pdfSaida.close();
        } catch (Exception ignored) {}
        pdfSaida = null;
        if (pdfUri != null) {
            try { getContentResolver().delete(pdfUri, null, null); } catch (Exception ignored) {}
            pdfUri = null;
        }
    }

    private void garantirPermissaoNotificacao() {
        // Bridge methods call this from the JavaScript thread, so the call is re-posted to the UI
        // thread before it touches dialogs or requests permissions.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(this::garantirPermissaoNotificacao); return; }
        MusicService.garantirCanal(this);
        // All three conditions must hold. The runtime permission is needed only on API 33 and
        // later, the app's notifications must be enabled system-wide, and on API 26 and later the
        // music channel must be at least IMPORTANCE_HIGH. When all hold, any pending dialog is
        // dismissed and the music notification is reposted.
        boolean poste = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean sistema = nm == null || nm.areNotificationsEnabled();
        int importancia = MusicService.importanciaCanal(this);
        // Antes do Android 8 não há importância de canal para checar
        boolean canalBom = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || importancia >= NotificationManager.IMPORTANCE_HIGH;
        if (poste && sistema && canalBom) {
            avisoNotificacaoMostrado = false;
            if (dialogoNotificacao != null && dialogoNotificacao.isShowing()) dialogoNotificacao.dismiss();
            dialogoNotificacao = null;
            MusicService.repostarNotificacao();
            return;
        }

        // Pede a permissão do sistema se ainda não pediu ou se o Android ainda aceita explicar;
        // caso contrário cai no diálogo que leva às configurações.
        if (!poste) {
            // The prefs flag records that the system prompt was shown once. If it was never asked,
            // the prompt is shown. If it was asked and Android still offers a rationale (one plain
            // denial), the prompt is shown again. If it was asked and there is no rationale, the
            // system will not prompt again, so the code falls through to the settings dialog.
            SharedPreferences prefs = getSharedPreferences("ralrafen_app", MODE_PRIVATE);
            boolean jaPediu = prefs.getBoolean("notificacao_ja_pedida", false);
            boolean deveExplicar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            if (!jaPediu || deveExplicar) {
                // While a prompt is already open, the check waits for onRequestPermissionsResult
                // instead of prompting again.
                if (pedidoNotificacaoEmCurso) { return; }
                pedidoNotificacaoEmCurso = true;
                prefs.edit().putBoolean("notificacao_ja_pedida", true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2002);
                return;
            }
            // Also skips the dialog while a prompt is open, so the dialog never covers the system
            // prompt.
            if (pedidoNotificacaoEmCurso) { return; }
        }
        // Reached when the permission cannot be prompted for, or when it is held but notifications
        // are off for the app or the music channel's importance is too low.
        mostrarDialogoNotificacao();
    }

    private void mostrarDialogoNotificacao() {
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(this::mostrarDialogoNotificacao); return; }
        // Nunca empilhar dois diálogos
        if (dialogoNotificacao != null && dialogoNotificacao.isShowing()) return;
        // Marks that the user was sent towards settings, so onResume checks again when they
        // return.
        avisoNotificacaoMostrado = true;
        dialogoNotificacao = new AlertDialog.Builder(this)
                .setTitle("Ative as notificações da música")
                .setMessage("Para o player aparecer na notificação e na tela bloqueada, com capa, título e controles, permita as notificações da Auralis. A música continua tocando; só falta liberar a notificação.")
                .setPositiveButton("Abrir configurações", (d, w) -> {
                    dialogoNotificacao = null;
                    abrirConfiguracoesNotificacao();
                })
                .setNegativeButton("Agora não", (d, w) -> dialogoNotificacao = null)
                .setOnCancelListener(d -> dialogoNotificacao = null)
                .show();
    }

    // Abre a tela do canal da música quando a permissão já existe; senão a das notificações do app.
    private void abrirConfiguracoesNotificacao() {
        // Makes sure the channel exists before opening its settings screen, so there is something
        // to show.
        MusicService.garantirCanal(this);
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            boolean permissao = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            boolean global = nm == null || nm.areNotificationsEnabled();
            Intent intencao;
            // The channel screen is useful only when the app-level permission and switch are
            // already on. Otherwise the app-wide notification screen opens on API 26 and later,
            // and the app details screen opens before API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && permissao && global) {
                intencao = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intencao.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intencao.putExtra(Settings.EXTRA_CHANNEL_ID, MusicService.CANAL);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intencao = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intencao.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intencao = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intencao.setData(Uri.parse("package:" + getPackageName()));
            }
            startActivity(intencao);
            return;
        } catch (Exception e) {
            // If the chosen settings screen cannot be opened, falls back to the app details
            // screen. If that also fails, a toast gives the path to follow by hand.
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.parse("package:" + getPackageName()));
                startActivity(fallback);
            } catch (Exception incompatibilidade) {
                Toast.makeText(this, "Abra Configurações > Aplicativos > Auralis > Notificações.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] grants) {
        super.onRequestPermissionsResult(code, p, grants);
        // Result of the camera prompt, which grants or denies the parked WebView request. The
        // toast on refusal suggests picking from the gallery instead.
        if (code == 2003) {
            boolean ok = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            if (pedidoCameraPendente != null) {
                if (ok) pedidoCameraPendente.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                else pedidoCameraPendente.deny();
                pedidoCameraPendente = null;
            }
            if (!ok) Toast.makeText(this, "Sem permissão da câmera, use Escolher da galeria.", Toast.LENGTH_LONG).show();
            return;
        }
        // Storage result for the pre-API-29 PDF path. iniciarPdf already returned false, so the
        // toast asks the user to tap download again.
        if (code == 2004) {
            boolean ok = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            Toast.makeText(this, ok ? "Permissão liberada: toque em baixar de novo." : "Sem permissão, não consigo salvar em Downloads.", Toast.LENGTH_LONG).show();
            return;
        }
        if (code != 2002) return;
        // The notification prompt has closed, so later checks may prompt or show the dialog again.
        pedidoNotificacaoEmCurso = false;
        boolean ok = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
        // On a grant, the check is re-run because the channel importance may still be too low,
        // which then shows the dialog. On a refusal with a rationale still available, nothing
        // happens until the next check.
        if (ok) {
            MusicService.garantirCanal(this);
            MusicService.repostarNotificacao();
            garantirPermissaoNotificacao();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // O Android não vai perguntar de novo: a saída é pelas configurações
            mostrarDialogoNotificacao();
        }
    }

    private boolean tratarUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        if (u.startsWith("https://auralis.example") || u.startsWith("https://www.auralis.example")) return false;
        if (u.contains("infinitepay.io")) return false;
        // Every other URL, including non-http schemes, goes to an external app. The method returns
        // true even when no app can open it, so the WebView never loads it.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(this, "Não foi possível abrir este link.", Toast.LENGTH_SHORT).show(); }
        return true;
    }

    private void verificarAtualizacao() {
        // Runs off the UI thread because the network cannot be used on the main thread. It waits 8
        // seconds before asking and uses 6-second connect and read timeouts, and any failure, from
        // network to JSON, ends silently.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(8000);
                    HttpURLConnection c = (HttpURLConnection) new URL(VERSAO_URL).openConnection();
                    c.setConnectTimeout(6000); c.setReadTimeout(6000);
                    StringBuilder sb = new StringBuilder(); String l;
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                        while ((l = r.readLine()) != null) sb.append(l);
                    } finally { c.disconnect(); }
                    JSONObject j = new JSONObject(sb.toString());
                    int nova = j.optInt("versao", VERSAO_ATUAL);
                    // A missing "url" field falls back to the start page plus "app".
                    final String link = j.optString("url", SITE + "app");
                    if (nova > VERSAO_ATUAL) {
                        // The dialog must be built on the UI thread, so it is posted there from
                        // the worker.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A closed or recreated activity shows nothing; the new one runs its own check.
                                if (isFinishing() || isDestroyed()) return;
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Nova versão disponível")
                                        .setMessage("Saiu uma versão nova do aplicativo da Auralis. Toque em baixar para atualizar.")
                                        .setPositiveButton("Baixar", (d, w) -> {
                                            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception e) {}
                                        })
                                        .setNegativeButton("Depois", null)
                                        .show();
                            }
                        });
                    }
                } catch (Exception e) { /* sem internet? sem problema */ }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int reqCode, int result, Intent data) {
        super.onActivityResult(reqCode, result, data);
        // Ignores results for other request codes and results that arrive when no chooser is
        // waiting.
        if (reqCode != PEDIDO_ARQUIVO || retornoArquivo == null) return;
        Uri[] uris = null;
        // Several picked files arrive in ClipData and a single file arrives in getData. For
        // example, three picked images give a three-element array. A cancel or an empty result
        // leaves null, which the WebView takes as a cancelled choice.
        if (result == RESULT_OK && data != null) {
            ClipData cd = data.getClipData();
            if (cd != null && cd.getItemCount() > 0) {
                uris = new Uri[cd.getItemCount()];
                for (int i = 0; i < cd.getItemCount(); i++) uris[i] = cd.getItemAt(i).getUri();
            } else if (data.getData() != null) uris = new Uri[]{data.getData()};
        }
        // The callback is answered exactly once and then cleared, so a later chooser can open.
        retornoArquivo.onReceiveValue(uris);
        retornoArquivo = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the WebView history that onCreate restores with restoreState.
        web.saveState(out);
    }

    // Pausa render e timers do WebView em segundo plano; retomados no onResume.
    @Override
    protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one, which is why onResume resumes them.
        if (web != null) { web.onPause(); web.pauseTimers(); }
    }

    @Override
    protected void onDestroy() {
        CookieManager.getInstance().flush();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) { web.resumeTimers(); web.onResume(); }
        // Sem música tocando e sem aviso pendente, só reposta a notificação; senão revê a permissão
        if (!MusicService.estaTocandoOuPreparando() && !avisoNotificacaoMostrado) { MusicService.garantirCanal(this); MusicService.repostarNotificacao(); }
        else garantirPermissaoNotificacao();
    }

    @Override public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * Object exposed to the page as RalrafenApp. Its methods run on the WebView's JavaScript
     * bridge thread, so UI work is posted with runOnUiThread. Most methods report a rejected
     * origin or an empty queue by returning false after recording a reason string through
     * MusicService.registrarErroComando.
     */
    public class PonteMusica {
        private boolean origemPermitida() { return MusicService.origemRalrafen(urlAtual); }

        /**
         * An index of -1 means the intent carries no "indice" extra.
         */
        private boolean servico(String action, int idx) { return servico(action, idx, null); }

        /**
         * Common command path: origin check, a notification check posted to the UI thread, a
         * cookie flush, then an intent with the given action. The index is added only when 0 or
         * more and the track id only when non-empty. On API 26 and later the service is started as
         * a foreground service. Success clears the recorded error and an exception records
         * "servico_indisponivel".
         */
        private boolean servico(String action, int idx, String id) {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            garantirPermissaoNotificacao();
            try {
                CookieManager.getInstance().flush();
                Intent it = new Intent(MainActivity.this, MusicService.class).setAction(action);
                if (idx >= 0) it.putExtra("indice", idx);
                if (id != null && !id.isEmpty()) it.putExtra("faixa_id", id);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it);
                else startService(it);
                MusicService.limparErroComando();
                return true;
            } catch (Exception e) { MusicService.registrarErroComando("servico_indisponivel"); return false; }
        }

        @JavascriptInterface public boolean setQueue(String json) {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            // The queue JSON string is passed to MusicService unchanged, and its result is
            // returned to the page.
            return MusicService.definirFila(MainActivity.this, json);
        }

        @JavascriptInterface public boolean setModos(int aleatorio, int repeat) {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            return MusicService.definirModos(MainActivity.this, repeat, aleatorio);
        }

        @JavascriptInterface public boolean playIndex(int index) {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            // Both the index and the track id found at that index travel in the intent. An invalid
            // index or a missing or empty id returns false without recording a reason.
            if (!MusicService.validarIndice(index)) return false;
            String faixaId = MusicService.idNoIndice(index);
            if (faixaId == null || faixaId.isEmpty()) return false;
            return servico(MusicService.ACAO_TOCAR, index, faixaId);
        }

        @JavascriptInterface public boolean play() {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            // play and toggle need a current track or a queue, while next and previous need a
            // queue.
            if (!MusicService.temFaixaOuFila()) {
                MusicService.registrarErroComando("fila_vazia"); return false;
            }
            return servico(MusicService.ACAO_RETOMAR, -1);
        }

        @JavascriptInterface public boolean pause() {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            // Sem serviço rodando não há o que pausar
            if (!MusicService.servicoRodando()) {
                MusicService.limparErroComando();
                return true;
            }
            return servico(MusicService.ACAO_PAUSAR, -1);
        }

        @JavascriptInterface public boolean toggle() {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            if (!MusicService.temFaixaOuFila()) {
                MusicService.registrarErroComando("fila_vazia"); return false;
            }
            return servico(MusicService.ACAO_ALTERNAR, -1);
        }

        @JavascriptInterface public boolean next() {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            if (!MusicService.temFila()) { MusicService.registrarErroComando("fila_vazia"); return false; }
            return servico(MusicService.ACAO_PROXIMA, -1);
        }

        @JavascriptInterface public boolean previous() {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            if (!MusicService.temFila()) { MusicService.registrarErroComando("fila_vazia"); return false; }
            return servico(MusicService.ACAO_ANTERIOR, -1);
        }

        @JavascriptInterface public boolean stop() {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            if (!MusicService.servicoRodando()) {
                MusicService.limparErroComando();
                return true;
            }
            return servico(MusicService.ACAO_PARAR, -1);
        }

        @JavascriptInterface public boolean setVolume(float volume) {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            return MusicService.definirVolume(MainActivity.this, volume);
        }

        @JavascriptInterface public boolean seekTo(int millis) {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            return MusicService.buscar(MainActivity.this, millis);
        }

        @JavascriptInterface public String getState() {
            // A rejected origin gets an empty JSON object, and no error is recorded.
            if (!origemPermitida()) return "{}";
            return MusicService.estadoJson();
        }

        @JavascriptInterface public boolean playAnnouncement(String json) {
            if (!origemPermitida()) { MusicService.registrarErroComando("origem_nao_permitida"); return false; }
            // Goes straight to MusicService.tocarAnuncio instead of through servico, but still
            // runs the notification check and the cookie flush first.
            garantirPermissaoNotificacao();
            try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
            return MusicService.tocarAnuncio(MainActivity.this, json);
        }

        @JavascriptInterface public boolean ensureNotification() {
            if (!origemPermitida()) return false;
            // When called from the bridge thread, the permission check is only posted, so the
            // returned value reflects the state before any prompt or dialog. The result is true
            // only when notifications are allowed and the music channel is at least
            // IMPORTANCE_HIGH.
            garantirPermissaoNotificacao();
            MusicService.garantirCanal(MainActivity.this);
            MusicService.repostarNotificacao();
            return MusicService.notificacaoPermitida(MainActivity.this)
                    && MusicService.importanciaCanal(MainActivity.this) >= NotificationManager.IMPORTANCE_HIGH;
        }

        @JavascriptInterface public boolean openNotificationSettings() {
            if (!origemPermitida()) return false;
            // Posted to the UI thread so startActivity and any fallback toast happen there. The
            // method returns true as soon as the call is posted.
            runOnUiThread(MainActivity.this::abrirConfiguracoesNotificacao);
            return true;
        }

        @JavascriptInterface public boolean iniciarPdf(String nomeArquivo) {
            // Any unfinished earlier save is aborted first, so only one PDF is written at a time.
            if (!origemPermitida()) return false;
            synchronized (MainActivity.this) {
                cancelarPdfInterno();
                // Each character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '-', so
                // "relatório 1.pdf" becomes "relat-rio-1.pdf". Null, empty or non-.pdf names get
                // the fixed default name.
                String nome = nomeArquivo == null ? "" : nomeArquivo.replaceAll("[^A-Za-z0-9._-]", "-");
                if (!nome.toLowerCase().endsWith(".pdf")) nome = "digitalizado-auralis.pdf";
                pdfNome = nome;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, nome);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                        // IS_PENDING=1 keeps the entry hidden from other apps until concluirPdf
                        // sets it to 0.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        pdfUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        // A failed insert returns false with nothing opened and no notification
                        // shown.
                        if (pdfUri == null) return false;
                        pdfSaida = getContentResolver().openOutputStream(pdfUri);
                    } else {
                        // Before API 29, writing to Downloads needs the storage permission.
                        // Without it, the prompt is posted (request code 2004) and this attempt
                        // fails, so the page must call again after the grant.
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2004));
                            return false;
                        }
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        if (!dir.exists()) dir.mkdirs();
                        // FileOutputStream truncates any existing file of the same name in
                        // Downloads.
                        pdfSaida = new FileOutputStream(new File(dir, nome));
                    }
                    if (pdfSaida != null) notificarDownloadEmCurso(pdfNome);
                    return pdfSaida != null;
                } catch (Exception e) {
                    cancelarPdfInterno();
                    return false;
                }
            }
        }

        /**
         * Each chunk is decoded as standard Base64 and appended in call order, so the page must
         * send chunks one after another after a successful iniciarPdf. A bad chunk returns false
         * but leaves the stream open for cancelarPdf or concluirPdf.
         */
        @JavascriptInterface public boolean partePdf(String base64) {
            if (!origemPermitida() || base64 == null) return false;
            synchronized (MainActivity.this) {
                if (pdfSaida == null) return false;
                try { pdfSaida.write(Base64.decode(base64, Base64.DEFAULT)); return true; }
                catch (Exception e) { return false; }
            }
        }

        @JavascriptInterface public boolean concluirPdf() {
            if (!origemPermitida()) return false;
            synchronized (MainActivity.this) {
                if (pdfSaida == null) return false;
                try {
                    // The stream is closed before IS_PENDING is cleared, so other apps only see
                    // the finished file.
                    pdfSaida.flush();
                    pdfSaida.close();
                    pdfSaida = null;
                    if (pdfUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        getContentResolver().update(pdfUri, values, null, null);
                    }
                    // pdfUri is copied and then cleared so the next iniciarPdf, which calls
                    // cancelarPdfInterno, cannot delete the finished download.
                    Uri uriFinal = pdfUri;
                    pdfUri = null;
                    String nome = pdfNome;
                    notificarDownloadConcluido(nome, uriFinal);
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "PDF salvo em Downloads: " + nome, Toast.LENGTH_LONG).show());
                    return true;
                } catch (Exception e) {
                    // Any failure while finishing goes through the abort path, which deletes the
                    // pending MediaStore row.
                    cancelarPdfInterno();
                    return false;
                }
            }
        }

        @JavascriptInterface public boolean cancelarPdf() {
            if (!origemPermitida()) return false;
            synchronized (MainActivity.this) {
                // Always reports true, whether or not a save was in progress.
                cancelarPdfInterno();
                return true;
            }
        }

        /**
         * These two methods skip the origin check. bridgeVersion returns a fixed number the page
         * can compare against.
         */
        @JavascriptInterface public String appVersion() { return VERSAO_NOME; }
        @JavascriptInterface public int bridgeVersion() { return 8; }
    }
}
