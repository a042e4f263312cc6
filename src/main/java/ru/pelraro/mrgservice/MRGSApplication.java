package ru.pelraro.mrgservice;

/** The game's application as the game services know it: its app id, set by MRGService.service. */
public class MRGSApplication {
    private static final MRGSApplication instance = new MRGSApplication();

    public volatile String _appId;

    private MRGSApplication() {
    }

    public static MRGSApplication instance() {
        return instance;
    }
}
