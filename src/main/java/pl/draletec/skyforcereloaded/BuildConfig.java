package pl.draletec.skyforcereloaded;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
