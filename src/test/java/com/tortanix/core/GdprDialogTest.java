/*
 * Tests the GDPR dialog built by two entry points: Utils.showSystemGdpr reports to a
 * UtilsListener, while MyUtils.showSystemGDPR sends the choices to Unity as log messages. In both,
 * the positive button opens the privacy link and leaves the dialog up, the neutral button agrees
 * and the negative button cancels, each closing it. Each test clears the static dialog fields
 * first. The tests check that a later call builds the dialog on the current activity with new
 * texts, that a null text or agree label shows nothing, and that a blank cancel label hides that
 * button.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tortanix.GameHost;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class GdprDialogTest extends GameHost {
    private static final String URL = "https://example.com/privacy";

    /** A dialog that is left open stays kept across tests; each test starts a new game. */
    @Before
    public void forgetDialogs() {
        // Each entry point keeps its own field, so both are cleared.
        ReflectionHelpers.setStaticField(Utils.class, "m_gdprDialog", null);
        ReflectionHelpers.setStaticField(MyUtils.class, "gdprDialog", null);
    }

    private static MaterialDialog shown() {
        // The latest dialog Robolectric saw is taken as the GDPR dialog; it must be a
        // MaterialDialog and still showing.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(DialogAction action) {
        shown().getActionButton(action).performClick();
    }

    @Test
    public void dialogPassesAgreeLinkAndCancelToTheListener() throws Exception {
        Recorder listener = new Recorder();
        Utils.showSystemGdpr("Privacy", "We use data.", "Read more", URL, "Agree", "Cancel", listener);
        assertEquals("Privacy", shown().getTitleView().getText().toString());

        // Positive is the link button: it reports the link and starts a VIEW of the URL, while the
        // dialog stays up.
        click(DialogAction.POSITIVE);
        assertEquals("gdpr:link", listener.next());
        assertEquals(URL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shown().isShowing());

        // Neutral is agree, and it closes the dialog.
        click(DialogAction.NEUTRAL);
        assertEquals("gdpr:agree", listener.next());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Agreeing closed the dialog, so it is shown again for the cancel path.
        Utils.showSystemGdpr("Privacy", "We use data.", "Read more", URL, "Agree", "Cancel", listener);
        click(DialogAction.NEGATIVE);
        assertEquals("gdpr:cancel", listener.next());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unityDialogSendsTheChoicesToUnity() {
        MyUtils.showSystemGDPR("Privacy", "We use data.", "Read more", URL, "Agree", "Cancel");
        // Here the link is reported to Unity as GDPROpenUrl, and the VIEW intent still starts.
        click(DialogAction.POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(DialogAction.NEGATIVE);
        // Cancel closed the first dialog, so a new call is needed before agreeing; the expected
        // list keeps the order link, cancel, agree.
        MyUtils.showSystemGDPR("Privacy", "We use data.", "Read more", URL, "Agree", "Cancel");
        click(DialogAction.NEUTRAL);
        assertEquals(Arrays.asList("GameRuntime.TortaNix_GDPROpenUrl()", "GameRuntime.TortaNix_GDPRCancel()",
                "GameRuntime.TortaNix_GDPRAgree()"), unityMessages());
    }

    @Test
    public void eachShowingIsBuiltOnTheCurrentActivityWithItsOwnTexts() throws Exception {
        Utils.showSystemGdpr("Privacy", "We use data.", "Read more", URL, "Agree", "Cancel", new Recorder());
        // Both dialogs are first shown and closed on the first activity, so the checks below prove
        // that a kept dialog is not reused.
        click(DialogAction.NEUTRAL);
        MyUtils.showSystemGDPR("Privacy", "We use data.", "Read more", URL, "Agree", "Cancel");
        click(DialogAction.NEGATIVE);

        UnityPlayerActivity next = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Points Utils at a second activity, on which later dialogs must be built.
        Utils.setActivity(next);
        Recorder listener = new Recorder();
        // An empty cancel label is accepted; only the title and the owning activity are checked
        // here.
        Utils.showSystemGdpr("Datenschutz", "Wir nutzen Daten.", "Mehr", URL, "Zustimmen", "", listener);
        assertEquals("Datenschutz", shown().getTitleView().getText().toString());
        // MaterialDialog wraps its context, so the base context is the one compared with the new
        // activity.
        assertSame(next, ((ContextWrapper) shown().getContext()).getBaseContext());
        click(DialogAction.NEUTRAL);
        assertEquals("gdpr:agree", listener.next());

        MyUtils.showSystemGDPR("Datenschutz", "Wir nutzen Daten.", "Mehr", URL, "Zustimmen", "");
        assertEquals("Datenschutz", shown().getTitleView().getText().toString());
        assertSame(next, ((ContextWrapper) shown().getContext()).getBaseContext());
    }

    @Test
    public void missingTextShowsNothingAndBlankCancelHasNoButton() {
        // A null content text in Utils, or a null agree label in MyUtils, shows no dialog at all.
        Utils.showSystemGdpr("Privacy", null, "Read more", URL, "Agree", "Cancel", new Recorder());
        MyUtils.showSystemGDPR("Privacy", "We use data.", "Read more", URL, null, "Cancel");
        assertNull(ShadowDialog.getLatestDialog());

        // A cancel label of a single space counts as blank, so the negative button is hidden.
        Utils.showSystemGdpr("Privacy", "We use data.", "Read more", URL, "Agree", " ", new Recorder());
        assertEquals(View.GONE, shown().getActionButton(DialogAction.NEGATIVE).getVisibility());
        shown().dismiss();
        MyUtils.showSystemGDPR("Privacy", "We use data.", "Read more", URL, "Agree", null);
        assertEquals(View.GONE, shown().getActionButton(DialogAction.NEGATIVE).getVisibility());
        // Hiding cancel leaves the agree button visible.
        assertEquals(View.VISIBLE, shown().getActionButton(DialogAction.NEUTRAL).getVisibility());
    }
}
