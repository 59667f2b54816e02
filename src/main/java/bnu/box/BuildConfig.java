package bnu.box;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
