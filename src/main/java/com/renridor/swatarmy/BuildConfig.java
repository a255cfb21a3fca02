package com.renridor.swatarmy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
