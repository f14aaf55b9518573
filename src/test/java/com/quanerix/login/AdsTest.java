/*
 * Checks the plugin's consent and rewarded-ad methods, reading each outcome as the ad_event text
 * that Example.next returns.
 */
package com.quanerix.login;

import static org.junit.Assert.assertEquals;

import com.google.android.ump.ConsentInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 9: consent, then rewarded ads. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Example game;

    @Before
    public void setUp() throws Exception {
        // ConsentInformation keeps its state in one static INSTANCE, so each test resets it;
        // (false, true) means privacy options are not required and ads are allowed.
        ConsentInformation.answerForTest(false, true);
        game = new Example();
    }

    @Test
    public void consentThenReady() throws Throwable {
        game.call("ads_init");
        assertEquals("ad_event(ready, ok)", game.next());
        assertEquals(false, game.call("ads_privacy_required"));
        game.call("ads_privacy_form");
        assertEquals("ad_event(privacy, Privacy options form is not required.)", game.next());
    }

    @Test
    public void consentRefusedOrPrivacyRequired() throws Throwable {
        // Overrides setUp's answer before ads_init runs, so the update reports privacy options
        // required and ads refused.
        ConsentInformation.answerForTest(true, false);
        game.call("ads_init");
        // Even with ads refused, ready still arrives, but its second argument is no longer ok.
        assertEquals("ad_event(ready, sem consentimento)", game.next());
        assertEquals(true, game.call("ads_privacy_required"));
        game.call("ads_privacy_form");
        assertEquals("ad_event(privacy, ok)", game.next());
    }

    @Test
    public void rewardedAdIsShownOnce() throws Throwable {
        game.call("ad_load", "ca-app-pub-unit", "player-1", "level-3");
        // The load answers through a main-looper post, which next runs by idling, so loaded
        // arrives with an empty second argument.
        assertEquals("ad_event(loaded, )", game.next());
        game.call("ad_show");
        assertEquals("ad_event(reward, 1)", game.next());
        assertEquals("ad_event(closed, )", game.next());
        // The test expects the first show to use up the loaded ad, so a second show fails without
        // a new load.
        game.call("ad_show");
        assertEquals("ad_event(show_failed, sem vídeo carregado)", game.next());
    }

    @Test
    public void failedLoadDropsTheLoadedAd() throws Throwable {
        game.call("ad_load", "ca-app-pub-unit", "player-1", "");
        assertEquals("ad_event(loaded, )", game.next());
        // A blank unit id makes the load report error 1; the test expects the failed load to also
        // discard the ad loaded just before.
        game.call("ad_load", " ", "player-1", "");
        assertEquals("ad_event(load_failed, 1: Invalid ad unit id)", game.next());
        game.call("ad_show");
        assertEquals("ad_event(show_failed, sem vídeo carregado)", game.next());
    }
}
