package mobi.synotor.music.player;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
