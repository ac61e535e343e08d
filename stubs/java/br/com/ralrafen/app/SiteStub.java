// Stand-in for the site https://auralis.example/: a small HTTPS server on this machine that serves
// the files of a folder (app-versao.json, cover images). The JVM reaches it through settings only:
// stubs/hosts (jdk.net.hosts.file) and the trust store made by the build (javax.net.ssl.trustStore).
package br.com.ralrafen.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStub {
    /** Folder whose files are served, read on each request so that it can be changed. */
    public static final String PASTA = "site.dir";

    private SiteStub() {}

    /** Starts the server on port 443 once per JVM; a second call finds it running. */
    public static synchronized void iniciar() throws Exception {
        if (System.getProperties().containsKey("site.stub.ativo")) return;
        char[] senha = System.getProperty("javax.net.ssl.trustStorePassword", "stubsite").toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            chaves.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer servidor;
        try {
            servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        } catch (BindException emUso) {
            System.getProperties().put("site.stub.ativo", "fora");
            return;
        }
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", troca -> {
            String caminho = troca.getRequestURI().getPath();
            File arquivo = new File(System.getProperty(PASTA, "stubs/site"), caminho.replace("..", ""));
            String cookie = troca.getRequestHeaders().getFirst("Cookie");
            System.getProperties().put("site.stub.pedido" + caminho, cookie != null ? cookie : "");
            if (!arquivo.isFile()) {
                troca.sendResponseHeaders(404, -1);
                troca.close();
                return;
            }
            byte[] dados = Files.readAllBytes(arquivo.toPath());
            troca.getResponseHeaders().set("Content-Type",
                caminho.endsWith(".json") ? "application/json" : caminho.endsWith(".png") ? "image/png" : "application/octet-stream");
            troca.sendResponseHeaders(200, dados.length);
            try (OutputStream out = troca.getResponseBody()) { out.write(dados); }
        });
        servidor.start();
        System.getProperties().put("site.stub.ativo", "sim");
    }
}
