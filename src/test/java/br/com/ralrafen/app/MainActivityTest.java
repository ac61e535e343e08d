package br.com.ralrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test public void abreOSiteComOTemaDoApp() {
        host = new Host(null);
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
        host.activity.onBackPressed();
        assertEquals(SITE, host.web.getUrl());
        assertFalse(host.activity.isFinishing());
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());

        Bundle salvo = new Bundle();
        host.carregar(SITE + "musicas");
        host.controle.saveInstanceState(salvo);
        Host outro = new Host(salvo);
        assertEquals(SITE + "musicas", outro.web.getUrl());
        assertTrue(outro.web.canGoBack());
    }
}
