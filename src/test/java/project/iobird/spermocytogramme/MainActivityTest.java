/*
 * Drives MainActivity under Robolectric through its buttons, options menu, dialogs and back key.
 * It checks the action-bar counts, the button labels, the selection state and which sounds the
 * SoundPool played. Each test starts from a freshly set-up activity, and the helpers below wrap
 * taps, undo and label reads. Time windows such as the mail guard and the back-to-exit delay are
 * crossed by idling the paused main looper for a set duration. The sound pool is read from the
 * activity's private soundPool field by reflection, so renaming that field breaks these tests.
 */
package project.iobird.spermocytogramme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rebuilt before every test, so no counts or selections carry over between tests.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so the options
        // menu and the action-bar custom view exist before any assertion.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A zero duration runs only tasks already due on the main looper, flushing work posted
        // during start-up without moving the clock.
        idle(Duration.ZERO);
    }

    /**
     * Advances the paused main looper's clock by the duration and runs everything that falls due
     * on the way.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Clicks run synchronously in the order given, and that order matters because the selection
     * rules depend on what is already selected.
     */
    private void tap(int... ids) {
        for (int id : ids)
            activity.findViewById(id).performClick();
    }

    private void undo() {
        shadowOf(activity).clickMenuItem(R.id.undo);
    }

    private boolean selected(int id) {
        return activity.findViewById(id).isSelected();
    }

    /**
     * Anomaly labels read as "count (n)". A bare count is used on the others panel, and "-" stands
     * for zero.
     */
    private String quantity(int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.quantity)).getText().toString();
    }

    private String barText(int id) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id))
                .getText().toString();
    }

    /**
     * Reflection reaches the private soundPool field, and its shadow records every play by
     * resource id.
     */
    private ShadowSoundPool sounds() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
    }

    /**
     * The ids belong to the dialog's custom layout, not to the stock AlertDialog buttons.
     */
    private void clickDialog(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static String dialogTitle(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startShowsCountPanelsAndMenu() {
        // A sample starts at zero, with the anomalies panel shown and the others panel hidden.
        assertEquals("0", barText(R.id.analyzed_spz_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_anomalies).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_others).getVisibility());
        View decor = activity.getWindow().getDecorView();
        // Both menu items must be inflated into the decor view; the long-press test reaches undo
        // through it.
        assertNotNull(decor.findViewById(R.id.undo));
        assertNotNull(decor.findViewById(R.id.send_mail));
    }

    @Test
    public void normalIsCountedAndRefusedWhileAnAnomalyIsSelected() {
        // Normal is counted at once, without btn_next.
        tap(R.id.btn_normal);
        assertEquals("1", barText(R.id.analyzed_spz_count));
        assertEquals("1 (0)", quantity(R.id.btn_normal));
        // After normal taps alone the IAM text stays empty.
        assertEquals("", barText(R.id.iam_result));
        assertTrue(sounds().wasResourcePlayed(R.raw.normal));

        // Normal is refused while an anomaly is selected: the count stays the same and the error
        // sound plays.
        tap(R.id.btn_amincie, R.id.btn_normal);
        assertTrue(sounds().wasResourcePlayed(R.raw.error_sound));
        assertEquals("1", barText(R.id.analyzed_spz_count));
        assertEquals("1 (0)", quantity(R.id.btn_normal));
    }

    @Test
    public void nextRecordsTheSelectionWithMultiplesAndIam() {
        tap(R.id.btn_amincie, R.id.btn_acrosome, R.id.btn_reste);
        assertTrue(selected(R.id.btn_reste));
        // A second tap on a selected button deselects it.
        tap(R.id.btn_reste);
        assertFalse(selected(R.id.btn_reste));
        assertEquals(2, sounds().getResourcePlaybacks(R.raw.glockenspiel_c2).size());

        tap(R.id.btn_next);
        assertFalse(selected(R.id.btn_amincie));
        assertEquals("1", barText(R.id.analyzed_spz_count));
        assertEquals("1 (1)", quantity(R.id.btn_amincie));
        assertEquals("1 (1)", quantity(R.id.btn_acrosome));
        // Reste was deselected before next, so it records nothing.
        assertEquals("-", quantity(R.id.btn_reste));
        // Two anomalies on one spermatozoon: IAM = 2 / 1 = 2.0.
        assertEquals("2.0", barText(R.id.iam_result));

        // The last btn_next has nothing selected, so it records nothing: the count reaches 3 with
        // the normal tap, not 4.
        tap(R.id.btn_tete_allonge, R.id.btn_next, R.id.btn_normal, R.id.btn_next);
        assertEquals("1 (0)", quantity(R.id.btn_tete_allonge));
        assertEquals("3", barText(R.id.analyzed_spz_count));
        // Three anomalies over two abnormal spermatozoa gives 3 / 2 = 1.5, so normal ones stay out
        // of the divisor.
        assertEquals("1.5", barText(R.id.iam_result));
    }

    @Test
    public void selectionRulesRefuseAFifthAnomalyAndExcludedPairs() {
        tap(R.id.btn_tete_allonge, R.id.btn_amincie, R.id.btn_acrosome, R.id.btn_reste,
                R.id.btn_base_anormale);
        // Only four anomalies may be selected at once; a fifth is refused with a toast and the
        // error sound.
        assertFalse(selected(R.id.btn_base_anormale));
        assertEquals(activity.getString(R.string.err_selecting_more_than_4),
                ShadowToast.getTextOfLatestToast());
        assertTrue(sounds().wasResourcePlayed(R.raw.error_sound));
        // Deselects the four so the later checks start with nothing selected.
        tap(R.id.btn_tete_allonge, R.id.btn_amincie, R.id.btn_acrosome, R.id.btn_reste);

        // Microcephale and macrocephale exclude each other in both directions: whichever is
        // already selected refuses the other.
        tap(R.id.btn_microcephale, R.id.btn_macrocephale);
        assertFalse(selected(R.id.btn_macrocephale));
        // This deselects microcephale, selects macrocephale, and then microcephale is refused.
        tap(R.id.btn_microcephale, R.id.btn_macrocephale, R.id.btn_microcephale);
        assertTrue(selected(R.id.btn_macrocephale));
        assertFalse(selected(R.id.btn_microcephale));

        int[] tail = {R.id.btn_grele, R.id.btn_angulation, R.id.btn_ecourte, R.id.btn_calibre,
                R.id.btn_enroule, R.id.btn_multiples};
        // While absent is selected, each tail anomaly in the array is refused.
        tap(R.id.btn_absent);
        for (int id : tail) {
            tap(id);
            assertFalse(selected(id));
        }
        tap(R.id.btn_absent);
        // The reverse also holds for grele and ecourte: absent is refused while either one is
        // selected.
        for (int id : new int[]{R.id.btn_grele, R.id.btn_ecourte}) {
            tap(id, R.id.btn_absent);
            assertFalse(selected(R.id.btn_absent));
            tap(id);
        }
    }

    @Test
    public void completedSampleRefusesTapsUntil200IsChosen() {
        // 100 normal taps complete the sample, which plays the completion sound and then refuses
        // anomaly and normal taps alike.
        for (int i = 0; i < 100; i++)
            tap(R.id.btn_normal);
        assertTrue(sounds().wasResourcePlayed(R.raw.completed_sound));
        tap(R.id.btn_amincie, R.id.btn_normal);
        assertFalse(selected(R.id.btn_amincie));
        assertEquals("100", barText(R.id.analyzed_spz_count));

        // Choosing two_hundred lifts the limit, so the next spermatozoon is counted as the 101st.
        tap(R.id.two_hundred, R.id.btn_amincie, R.id.btn_next);
        assertEquals("101", barText(R.id.analyzed_spz_count));
    }

    @Test
    public void othersPanelCountsApartAndLongPressResetsOutOfUndo() {
        tap(R.id.btn_other);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_anomalies).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_others).getVisibility());

        // Taps on the others panel raise only their own labels, never the analyzed count.
        tap(R.id.btn_autres_cellules, R.id.btn_autres_reste, R.id.btn_autres_reste);
        assertEquals("2", quantity(R.id.btn_autres_reste));
        assertEquals("0", barText(R.id.analyzed_spz_count));

        // A long press clears one others counter.
        activity.findViewById(R.id.btn_autres_reste).performLongClick();
        assertEquals("-", quantity(R.id.btn_autres_reste));
        // Undo then removes the autres_cellules tap, so neither the reset nor the cleared
        // counter's taps are left on the undo history.
        undo();
        assertEquals("-", quantity(R.id.btn_autres_cellules));

        tap(R.id.btn_anomalies);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_anomalies).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_others).getVisibility());
    }

    @Test
    public void undoDropsTheSelectionThenTheLastSpermatozoonOrOthersTap() {
        // Two spermatozoa with amincie alone: "2 (0)".
        tap(R.id.btn_amincie, R.id.btn_next, R.id.btn_amincie, R.id.btn_next);
        assertEquals("2 (0)", quantity(R.id.btn_amincie));
        undo();
        assertEquals("1 (0)", quantity(R.id.btn_amincie));
        assertEquals("1", barText(R.id.analyzed_spz_count));

        // Recording amincie with acrosome raises amincie's bracketed count to 1.
        tap(R.id.btn_amincie, R.id.btn_acrosome, R.id.btn_next);
        assertEquals("2 (1)", quantity(R.id.btn_amincie));
        // Undo removes the whole last spermatozoon, both of its anomalies and the bracketed count.
        undo();
        assertEquals("1 (0)", quantity(R.id.btn_amincie));
        assertEquals("-", quantity(R.id.btn_acrosome));
        tap(R.id.btn_acrosome, R.id.btn_next);
        assertEquals("1 (0)", quantity(R.id.btn_acrosome));
        // Two abnormal spermatozoa with one anomaly each: IAM = 2 / 2 = 1.0.
        assertEquals("1.0", barText(R.id.iam_result));

        // With a selection pending, undo only clears the selection and leaves recorded counts
        // alone.
        tap(R.id.btn_amincie);
        undo();
        assertFalse(selected(R.id.btn_amincie));
        assertEquals("2", barText(R.id.analyzed_spz_count));
        // Nothing is selected after that undo, so next records nothing.
        tap(R.id.btn_next);
        assertEquals("2", barText(R.id.analyzed_spz_count));

        tap(R.id.btn_other, R.id.btn_autres_germinales, R.id.btn_autres_germinales);
        // Undo on the others panel takes back one germinales tap and leaves the analyzed count
        // alone.
        undo();
        assertEquals("1", quantity(R.id.btn_autres_germinales));
        assertEquals("2", barText(R.id.analyzed_spz_count));
    }

    @Test
    public void longPressOnUndoResetsEverything() {
        tap(R.id.btn_amincie, R.id.btn_acrosome, R.id.btn_next, R.id.btn_normal, R.id.btn_reste);
        activity.getWindow().getDecorView().findViewById(R.id.undo).performLongClick();

        assertEquals("0", barText(R.id.analyzed_spz_count));
        // After a reset the IAM text is a single space, unlike the empty text seen after normal
        // taps alone.
        assertEquals(" ", barText(R.id.iam_result));
        assertEquals("-", quantity(R.id.btn_amincie));
        assertEquals("-", quantity(R.id.btn_normal));
        assertFalse(selected(R.id.btn_reste));
        assertTrue(sounds().wasResourcePlayed(R.raw.reset_sound));
        // The reset also cleared the selection, so next records nothing.
        tap(R.id.btn_next);
        assertEquals("0", barText(R.id.analyzed_spz_count));
    }

    @Test
    public void mailDialogOpensTheMailAppOnceASecond() {
        // Moves the clock past one second before the first confirm, so the once-a-second guard
        // accepts it.
        idle(Duration.ofMillis(1100));
        shadowOf(activity).clickMenuItem(R.id.send_mail);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.redirected_to_email_app), dialogTitle(dialog));

        clickDialog(dialog, R.id.positive_message);
        assertFalse(dialog.isShowing());
        // Confirming opens a mail composer: ACTION_SENDTO with a bare mailto: URI and the address
        // from R.string.iobird_mail.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        assertArrayEquals(new String[]{activity.getString(R.string.iobird_mail)},
                intent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The same dialog instance is shown again; a confirm within the same second is refused, so
        // it stays open and no intent is sent.
        shadowOf(activity).clickMenuItem(R.id.send_mail);
        clickDialog(dialog, R.id.positive_message);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        idle(Duration.ofMillis(1100));
        // With activity checking on, an intent that no activity resolves makes startActivity fail,
        // and the activity shows email_app_not_found instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        clickDialog(dialog, R.id.positive_message);
        assertEquals(activity.getString(R.string.email_app_not_found),
                ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.send_mail);
        clickDialog(dialog, R.id.negative_message);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backTwiceWithinTwoSecondsAsksBeforeExit() {
        String againToExit = activity.getString(R.string.again_to_exit);
        activity.onBackPressed();
        assertEquals(againToExit, ShadowToast.getTextOfLatestToast());
        // After two seconds the window has closed, so this press counts as a first press again: a
        // second toast and no dialog.
        idle(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
        assertEquals(2, ShadowToast.shownToastCount());

        // A press inside the window opens the exit confirmation; negative only closes it, positive
        // finishes the activity.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_app_exit_title), dialogTitle(dialog));
        clickDialog(dialog, R.id.negative_message);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        clickDialog(dialog, R.id.positive_message);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundsPlayAtTheVolumeSetBeforeTheTouch() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        View amincie = activity.findViewById(R.id.btn_amincie);
        // ACTION_DOWN comes before the click, as in a real tap.
        amincie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        amincie.performClick();

        List<ShadowSoundPool.Playback> plays = sounds().getResourcePlaybacks(R.raw.piano_re);
        // The left volume is the music stream level over its maximum; with a maximum of 15, level
        // 3 would give 0.2. The delta allows for float division.
        assertEquals(3f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                plays.get(plays.size() - 1).leftVolume, 0.0001f);
    }
}
