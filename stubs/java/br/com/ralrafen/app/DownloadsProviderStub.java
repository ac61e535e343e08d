// Stand-in for Android's media provider (MediaStore Downloads, authority "media"): each inserted
// row is a file in the folder named by the setting "downloads.dir", written through openFile.
package br.com.ralrafen.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class DownloadsProviderStub extends ContentProvider {
    private final Map<Long, File> arquivos = new HashMap<>();
    /** Rows still marked IS_PENDING = 1. */
    public final Map<Long, Boolean> pendentes = new HashMap<>();
    private long proximo = 1;

    public static File pasta() {
        File dir = new File(System.getProperty("downloads.dir", "target/downloads"));
        dir.mkdirs();
        return dir;
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues valores) {
        String nome = valores.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        long id = proximo++;
        arquivos.put(id, new File(pasta(), nome));
        Integer pendente = valores.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        pendentes.put(id, pendente != null && pendente == 1);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        File arquivo = arquivos.get(ContentUris.parseId(uri));
        if (arquivo == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(arquivo, ParcelFileDescriptor.parseMode(modo));
    }

    @Override public synchronized int update(Uri uri, ContentValues valores, String selecao, String[] args) {
        long id = ContentUris.parseId(uri);
        if (!arquivos.containsKey(id)) return 0;
        Integer pendente = valores.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (pendente != null) pendentes.put(id, pendente == 1);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selecao, String[] args) {
        File arquivo = arquivos.remove(ContentUris.parseId(uri));
        pendentes.remove(ContentUris.parseId(uri));
        return arquivo != null && arquivo.delete() ? 1 : 0;
    }

    /**
     * This always returns null, whatever the query; Android's media provider answers a query with
     * a Cursor.
     */
    @Override public Cursor query(Uri uri, String[] colunas, String selecao, String[] args, String ordem) { return null; }

    /**
     * This gives "application/pdf" for every URI, while the platform provider reports each row's
     * own MIME type.
     */
    @Override public String getType(Uri uri) { return "application/pdf"; }
}
