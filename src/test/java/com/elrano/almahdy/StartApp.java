package com.elrano.almahdy;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric as its host would, for example
 * {@code mvn test -Dtest=StartApp -Dextras=almahdy_back_probe,elrano_console_probe}.
 * Robolectric's WebView loads nothing, so this plays the page engine: it reports the first
 * page as committed and finished, then lets the app's clock run.
 */
public class StartApp extends Harness {
    @Test public void start() {
        ShadowLog.stream = System.out;
        String extras = System.getProperty("extras", "");
        launch(extras.isEmpty() ? new String[0] : extras.split(","));
        String url = shadowOf(web).getLastLoadedUrl();
        client().onPageCommitVisible(web, url);
        client().onPageFinished(web, url);
        idle(10000);
    }
}
