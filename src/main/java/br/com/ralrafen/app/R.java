package br.com.ralrafen.app;

public final class R {
	public static final class style {
		public static final int AppTheme = 0x7f030000;
	}
	public static final class mipmap {
		public static final int ic_launcher = 0x7f020000;
		public static final int ic_launcher_round = 0x7f020001;
	}
	public static final class color {
		public static final int fundo = 0x7f010000;
	}
}
