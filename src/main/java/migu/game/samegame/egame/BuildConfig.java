package migu.game.samegame.egame;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
