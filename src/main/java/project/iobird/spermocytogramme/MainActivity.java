/*
 * Counts spermatozoa by anomaly. A click on an anomaly button toggles it in a pending selection,
 * the next button commits that selection as one counted group, and the normal button counts a
 * one-id group at once. Rules cap a pending selection at four anomalies and reject incompatible
 * pairs with an error sound. Groups are kept in order so undo can reverse the last one, and the
 * action bar shows the group count and the mean number of anomalies per abnormal group. The
 * "other" buttons keep separate counts with their own undo history.
 */
package project.iobird.spermocytogramme;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.iobird.spermocytogramme.models.Anomaly;

/**
 * Each view listener is implemented by the activity itself; setupListeners registers it on every
 * anomaly button.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    /**
     * Both dialogs are created on first use and then shown again from the same object.
     */
    private AlertDialog emailDialog;
    private AlertDialog exitDialog;
    private SoundPool soundPool;
    /**
     * These hold the ids returned by SoundPool.load in onResume and are passed to playSound.
     */
    private int errorSoundId, undoSoundId, nextSoundId, normalSoundId, completedSoundId, resetSoundId;
    /**
     * volumeRatio is current over max music stream volume and is used as both left and right play
     * volume, e.g. 6 of 15 gives 0.4.
     */
    private float currentVolume, maxVolume, volumeRatio;
    private LinearLayout anomaliesLayout, othersLayout;
    private TextView analyzedCountView, iamResultView;
    private Toast toast;
    /**
     * Keyed by button view id, created once in createAnomalies, and read by every click handler.
     */
    private Map<Integer, Anomaly> anomalyMap;
    /**
     * Set once the options menu has been inflated, so setupListeners asks for a menu refresh only
     * when a menu exists.
     */
    private boolean menuCreated;

    /**
     * Position matters. Entries 0 to 15, through btn_normal, get the sound at the same position in
     * soundResIds and a multiples count of 0. Entries from btn_next onward get a long click
     * listener.
     */
    private final Integer[] anomalyButtonIds = {
            R.id.btn_tete_allonge,
            R.id.btn_amincie,
            R.id.btn_microcephale,
            R.id.btn_macrocephale,
            R.id.btn_base_anormale,
            R.id.btn_acrosome,
            R.id.btn_tetes_multiples,
            R.id.btn_reste,
            R.id.btn_angulation,
            R.id.btn_grele,
            R.id.btn_absent,
            R.id.btn_ecourte,
            R.id.btn_calibre,
            R.id.btn_enroule,
            R.id.btn_multiples,
            R.id.btn_normal,
            R.id.btn_next,
            R.id.btn_other,
            R.id.btn_autres_reste,
            R.id.btn_autres_polynucleaire,
            R.id.btn_autres_germinales,
            R.id.btn_autres_flagelles,
            R.id.btn_autres_spz_lyse,
            R.id.btn_autres_cellules,
            R.id.btn_anomalies
    };

    /**
     * None of these four can share a selection with btn_absent, and btn_absent is rejected while
     * any of them is selected.
     */
    private final Integer[] exclusiveButtonIds = {
            R.id.btn_ecourte,
            R.id.btn_calibre,
            R.id.btn_enroule,
            R.id.btn_multiples
    };

    /**
     * Paired by position with the first fifteen entries of anomalyButtonIds. btn_normal at
     * position 15 and every later button fall past the end and get sound 0.
     */
    private final Integer[] soundResIds = {
            R.raw.piano_do,
            R.raw.piano_re,
            R.raw.piano_mi,
            R.raw.piano_fa,
            R.raw.piano_sol,
            R.raw.piano_la,
            R.raw.piano_si,
            R.raw.glockenspiel_c2,
            R.raw.glockenspiel_d2,
            R.raw.glockenspiel_e2,
            R.raw.xylophone_note1,
            R.raw.xylophone_note2,
            R.raw.xylophone_note3,
            R.raw.xylophone_note4,
            R.raw.xylophone_note5
    };

    /**
     * Pending selection for the spermatozoon being examined, keyed by button id. The onClick check
     * keeps it at four entries or fewer.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, Anomaly> selectedAnomalies = new HashMap<>();

    /**
     * Holds one entry per counted spermatozoon: either a single btn_normal id or the ids committed
     * together by next. Its size is the analyzed count, and its last entry is what undo reverses.
     */
    private final List<List<Integer>> completedGroups = new ArrayList<>();

    /**
     * Records other-button clicks in order, so undo in the others layout decrements the most
     * recent one.
     */
    private final List<Integer> otherAnomalyIds = new ArrayList<>();

    /**
     * Once completedGroups reaches this target, counting clicks only play the completed sound; the
     * toggle group sets it to 100 or 200.
     */
    private int totalSpermCount = 100;

    /**
     * True for two seconds after a first back press, during which a second press opens the exit
     * dialog.
     */
    private boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupActionBar();

        // The pool must exist before createAnomalies, because each Anomaly is given it.
        if (soundPool == null)
            soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);

        if (anomalyMap == null)
            createAnomalies();

    }

    @Override
    protected void onResume() {

        super.onResume();
        // onClick and the undo menu item read these layouts; they are looked up here, after the
        // content view was set in onCreate.
        if (anomaliesLayout == null)
            anomaliesLayout = findViewById(R.id.layout_anomalies);

        if (othersLayout == null)
            othersLayout = findViewById(R.id.layout_others);

        try {

            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

            if (audio != null) {

                // This refreshes the volume ratio on each resume; onTouch refreshes it again on
                // each press.
                currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volumeRatio = currentVolume / maxVolume;

            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // The hardware volume keys then control the music stream, which is the stream every sound
        // here plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (soundPool != null) {

            // Load Sound Files
            normalSoundId = soundPool.load(this, R.raw.normal, 4);
            errorSoundId = soundPool.load(this, R.raw.error_sound, 1);
            resetSoundId = soundPool.load(this, R.raw.reset_sound, 3);
            undoSoundId = soundPool.load(this, R.raw.undo_sound, 3);
            nextSoundId = soundPool.load(this, R.raw.next_sound, 3);
            completedSoundId = soundPool.load(this, R.raw.completed_sound, 2);

        }

        try {
            // Listeners are set again on each resume, and each set call replaces the previous
            // listener on that view.
            setupListeners();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // The pool made in onCreate holds native audio, and a recreated activity makes its own.
        if (soundPool != null)
            soundPool.release();
        super.onDestroy();
    }

    private void setupActionBar() {

        View view = View.inflate(this, R.layout.actionbar_layout, null);
        analyzedCountView = view.findViewById(R.id.analyzed_spz_count);
        iamResultView = view.findViewById(R.id.iam_result);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            try {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(view);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

    }

    /**
     * Each button id gets an Anomaly bound to its view and the shared pool. When index is past the
     * end of soundResIds, the ArrayIndexOutOfBoundsException falls back to sound 0. E.g. index 15,
     * btn_normal, has no entry, so it gets 0.
     */
    @SuppressLint("UseSparseArrays")
    private void createAnomalies() {

        anomalyMap = new HashMap<>();

        int index = 0;
        for (Integer buttonId : anomalyButtonIds) {

            try {
                anomalyMap.put(buttonId, new Anomaly(this, findViewById(buttonId), soundPool,
                        soundResIds[index]));
            } catch (ArrayIndexOutOfBoundsException e) {
                anomalyMap.put(buttonId, new Anomaly(this, findViewById(buttonId), soundPool, 0));
            }

            // Only the first sixteen buttons, the anomalies and btn_normal, get their multiples
            // count set to 0.
            if (index <= 15) {
                anomalyMap.get(buttonId).setMultiplesCount(0);
            }
            index++;
        }
    }

    private void setupListeners() {

        ((SingleSelectToggleGroup) findViewById(R.id.total_spermatozoid_choice))
                .setOnCheckedChangeListener(
                        (group, checkedId) -> {

                            // Any checked id other than one_hundred sets the target to 200.
                            if (checkedId == R.id.one_hundred) {
                                totalSpermCount = 100;
                            } else {
                                totalSpermCount = 200;
                            }
                        });

        for (Anomaly anomaly : anomalyMap.values()) {
            // Every button gets the touch listener, so the volume ratio is re-read on press before
            // the click plays a sound.
            anomaly.getButton().setOnTouchListener(this);
        }

        for (int i = 0; i < anomalyButtonIds.length; i++) {
            anomalyMap.get(anomalyButtonIds[i]).getButton().setOnClickListener(this);

            // Only buttons after btn_normal get long clicks, and onLongClick acts only on the
            // "other" buttons among them.
            if (i > 15)
                anomalyMap.get(anomalyButtonIds[i]).getButton().setOnLongClickListener(this);
        }

        if (menuCreated)
            invalidateOptionsMenu();
    }

    /**
     * The pool plays the id the Anomaly returns. Any exception, such as a missing map entry, is
     * logged and no sound plays.
     */
    private void playAnomalySound(Integer anomalyId) {

        try {
            soundPool.play(anomalyMap.get(anomalyId).getSoundId(), volumeRatio, volumeRatio,
                    1, 0, 1);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Layout switches and "other" buttons are handled first and are never blocked by the target
     * count. Every remaining id passes the completion check, then the four-item limit, then the
     * per-button rules.
     */
    @Override
    public void onClick(View v) {

        if (toast != null)
            toast.cancel();

        switch (v.getId()) {

            case R.id.btn_anomalies:
                othersLayout.setVisibility(View.GONE);
                anomaliesLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_other:
                anomaliesLayout.setVisibility(View.GONE);
                othersLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_autres_reste:
                addOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_polynucleaire:
                addOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_germinales:
                addOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_flagelles:
                addOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_spz_lyse:
                addOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_cellules:
                addOtherAnomaly(v.getId());
                break;
            default:

                // If we reached the number of required spermatozoids, we should wait first
                // spermocytogramme confirmation
                if (completedGroups.size() >= totalSpermCount) {
                    playSound(completedSoundId);
                } // Don't allow clicking more than 4 buttons at once
                // except the next button
                else if (v.getId() != R.id.btn_next
                        && selectedAnomalies.size() == 4
                        && !selectedAnomalies.containsKey(v.getId())) {

                    playSound(errorSoundId);
                    toast = Toast.makeText(MainActivity.this, R.string.err_selecting_more_than_4, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    switch (v.getId()) {
                        // btn_absent is refused while grele, angulation or any exclusive button is
                        // selected; the reverse checks sit in those buttons' cases. The early
                        // return ends the handler just as break would.
                        case R.id.btn_absent:
                            if (selectedAnomalies.containsKey(R.id.btn_grele) ||
                                    selectedAnomalies.containsKey(R.id.btn_angulation)) {

                                try {
                                    soundPool.play(errorSoundId, volumeRatio, volumeRatio,
                                            1, 0, 1);
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }

                                break;
                            }

                            for (Integer id : exclusiveButtonIds) {
                                if (selectedAnomalies.containsKey(id)) {
                                    try {
                                        soundPool.play(errorSoundId, volumeRatio, volumeRatio,
                                                1, 0, 1);
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }

                                    return;
                                }
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_tete_allonge:
                            toggleSelection(v);
                            break;
                        case R.id.btn_amincie:
                            toggleSelection(v);
                            break;
                        case R.id.btn_microcephale:
                            // Microcephale and macrocephale cannot be selected together; each case
                            // refuses the other.
                            if (selectedAnomalies.containsKey(R.id.btn_macrocephale)) {
                                playSound(errorSoundId);
                                break;
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_macrocephale:
                            if (selectedAnomalies.containsKey(R.id.btn_microcephale)) {
                                playSound(errorSoundId);
                                break;
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_base_anormale:
                            toggleSelection(v);
                            break;
                        case R.id.btn_acrosome:
                            toggleSelection(v);
                            break;
                        case R.id.btn_tetes_multiples:
                            toggleSelection(v);
                            break;
                        case R.id.btn_reste:
                            toggleSelection(v);
                            break;
                        case R.id.btn_angulation:
                            if (selectedAnomalies.containsKey(R.id.btn_absent)) {
                                playSound(errorSoundId);
                                break;
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_grele:
                            if (selectedAnomalies.containsKey(R.id.btn_absent)) {
                                playSound(errorSoundId);
                                break;
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_ecourte:
                            if (selectedAnomalies.containsKey(R.id.btn_absent)) {
                                playSound(errorSoundId);
                                break;
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_calibre:
                            if (selectedAnomalies.containsKey(R.id.btn_absent)) {
                                playSound(errorSoundId);
                                break;
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_enroule:
                            if (selectedAnomalies.containsKey(R.id.btn_absent)) {
                                playSound(errorSoundId);
                                break;
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_multiples:
                            if (selectedAnomalies.containsKey(R.id.btn_absent)) {
                                playSound(errorSoundId);
                                break;
                            }

                            toggleSelection(v);
                            break;
                        case R.id.btn_normal:
                            // Normal is refused while anything is pending. Otherwise it is counted
                            // at once as a one-id group, without pressing next.
                            if (selectedAnomalies.size() > 0) {
                                playSound(errorSoundId);
                            } else {

                                playSound(normalSoundId);
                                try {
                                    anomalyMap.get(v.getId()).increaseCount(false, this);

                                    List<Integer> group = new ArrayList<>();
                                    group.add(v.getId());
                                    completedGroups.add(group);
                                    updateCount();

                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }

                                // if we reached the number of required spermatozoids,
                                // we should wait the spermocytogramme to be confirmed
                                if (completedGroups.size() >= totalSpermCount) {
                                    playSound(completedSoundId);
                                }
                            }
                            break;

                        case R.id.btn_next:

                            playSound(nextSoundId);
                            // Selected button states are cleared before commitSelection, because
                            // that method empties selectedAnomalies and the clear loop walks that
                            // same map.
                            clearSelectionStates();

                            // With nothing pending, next still plays its sound but counts no
                            // group.
                            if (selectedAnomalies != null
                                    && selectedAnomalies.size() > 0) {
                                commitSelection();
                                updateCount();
                            }

                            // If we reached the number of required spermatozoids, we should wait the spermocytogramme to be confirmed
                            if (completedGroups.size() >= totalSpermCount) {
                                playSound(completedSoundId);
                            }

                            break;
                        default:
                            break;
                    }
                }
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Returning true consumes the long press, so no click follows. Ids not listed return
        // false, and their normal click handling runs.
        switch (v.getId()) {

            case R.id.btn_autres_reste:
                removeOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_polynucleaire:
                removeOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_germinales:
                removeOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_flagelles:
                removeOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_spz_lyse:
                removeOtherAnomaly(v.getId());
                break;
            case R.id.btn_autres_cellules:
                removeOtherAnomaly(v.getId());
                break;
            case R.id.undo:
                // A long press on the undo action clears everything, while a plain tap undoes one
                // step.
                resetAll();
                playSound(resetSoundId);
                break;
            default:
                return false;
        }

        return true;
    }

    private void updateCount() {

        // The analyzed count is the number of groups, both normal and abnormal.
        analyzedCountView.setText(String.valueOf(completedGroups.size()));
        updateResult();
    }

    /**
     * Worked example: groups [normal], [a, b], [c] give normalCount 1 and anomalyCount 3, so iam =
     * 3 / (3 - 1) = 1.5. A null group counts as normal.
     */
    private void updateResult() {

        try {

            int normalCount = 0, anomalyCount = 0;
            for (List<Integer> group : completedGroups) {
                try {
                    if (group == null || group.get(0) == R.id.btn_normal)
                        normalCount++;
                    else
                        anomalyCount += group.size();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            // With no groups or only normal ones this is 0/0, which is NaN. roundTo then throws,
            // and the catch below blanks the result.
            double iam = (double) anomalyCount / (completedGroups.size() - normalCount);
            iamResultView.setText(String.valueOf(DialogHelper.roundTo(iam, 2)));

        } catch (Exception e) {
            Crashlytics.logException(e);
            iamResultView.setText("");
        }
    }

    /**
     * The sound plays on both select and deselect. The view's selected flag is flipped first and
     * then decides whether the map gains or loses the entry.
     */
    private void toggleSelection(View view) {

        playAnomalySound(view.getId());
        view.setSelected(!view.isSelected());

        if (view.isSelected()) {

            try {
                selectedAnomalies.put(view.getId(), anomalyMap.get(view.getId()));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            try {
                selectedAnomalies.remove(view.getId());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * The multiple flag is true only when more than one anomaly is committed together;
     * undoLastGroup passes the same flag back. The order of ids follows HashMap iteration, not
     * click order.
     */
    private void commitSelection() {

        List<Integer> selectedIds = new ArrayList<>();
        for (Integer id : selectedAnomalies.keySet()) {
            selectedIds.add(id);
            anomalyMap.get(id).increaseCount(selectedAnomalies.size() > 1, this);
        }
        completedGroups.add(selectedIds);
        selectedAnomalies.clear();
    }

    /**
     * This changes only the visual state; callers clear or commit the map themselves.
     */
    private void clearSelectionStates() {
        try {
            for (Anomaly anomaly : selectedAnomalies.values()) {
                anomaly.getButton().setSelected(false);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Each click increments the count and appends to the history, so repeated clicks on one button
     * create repeated history entries.
     */
    private void addOtherAnomaly(Integer anomalyId) {
        anomalyMap.get(anomalyId).increaseCount(false, this);
        otherAnomalyIds.add(anomalyId);
    }

    /**
     * A long press zeroes that button's count and removes every history entry for it, so a later
     * undo cannot decrement it below the reset.
     */
    private void removeOtherAnomaly(Integer anomalyId) {

        anomalyMap.get(anomalyId).resetAllValues();

        List<Integer> toDeleteIds = new ArrayList<>();
        for (int i = 0; i < otherAnomalyIds.size(); i++) {
            if (otherAnomalyIds.get(i).equals(anomalyId)) {
                toDeleteIds.add(i);
            }
        }

        // Remove by position, from the last one so earlier positions stay valid
        for (int i = toDeleteIds.size() - 1; i >= 0; i--)
            otherAnomalyIds.remove((int) toDeleteIds.get(i));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_buttons, menu);
        // After this, setupListeners refreshes the menu so onPrepareOptionsMenu attaches the undo
        // long click.
        menuCreated = true;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem undoButton = menu.findItem(R.id.undo);
        if (undoButton != null) {

            // The action view, when present, is the view that receives the long click that
            // triggers resetAll.
            View view = undoButton.getActionView();
            if (view == null) {

                // The undo view isn't available yet: attach the long click
                // listener once a layout pass has created it
                int id = undoButton.getItemId();
                getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        // Undo button
                        View undoButton = v.getRootView().findViewById(id);

                        if (undoButton != null) {
                            undoButton.setOnLongClickListener(MainActivity.this);
                            // The listener is no longer needed
                            v.removeOnLayoutChangeListener(this);
                        }
                    }
                });
            } else
                view.setOnLongClickListener(this);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.undo:

                // In the anomalies layout, undo first discards a pending selection; only when
                // nothing is pending does it reverse the last counted group.
                if (anomaliesLayout.getVisibility() == View.VISIBLE) {
                    if (selectedAnomalies != null
                            && selectedAnomalies.size() > 0) {
                        clearSelectionStates();
                        selectedAnomalies.clear();
                        playSound(undoSoundId);
                    } else if (completedGroups != null
                            && completedGroups.size() > 0) {
                        undoLastGroup();
                        updateCount();
                        playSound(undoSoundId);
                    }
                } else if (othersLayout.getVisibility() == View.VISIBLE) {

                    // Remove last added anomaly
                    if (otherAnomalyIds != null && otherAnomalyIds.size() > 0) {
                        // The most recent "other" click is decremented with a non-multiple flag,
                        // matching addOtherAnomaly, and then dropped from the history.
                        anomalyMap.get(otherAnomalyIds.get(otherAnomalyIds.size() - 1))
                                .decreaseCount(false, this);
                        otherAnomalyIds.remove(otherAnomalyIds.size() - 1);
                    }
                }

                return true;

            case R.id.send_mail:

                // If we already initialized the dialog
                // just show it, else, initialize it first
                if (emailDialog == null) {
                    emailDialog = DialogHelper.createEmailDialog(this);
                    emailDialog.show();
                } else
                    emailDialog.show();

                break;
            default:
                break;
        }

        // Both handled items fall through to the superclass here, except undo, which returned true
        // above.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Each id of the last group is decremented with the same multiple flag commitSelection used,
     * which is true when the group held more than one id.
     */
    private void undoLastGroup() {

        if (completedGroups.size() > 0) {

            List<Integer> group = completedGroups.get(completedGroups.size() - 1);
            for (Integer anomalyId : group) {
                anomalyMap.get(anomalyId).decreaseCount(group.size() > 1, this);
            }

            completedGroups.remove(completedGroups.size() - 1);
        }
    }

    /**
     * Clears pending, counted and "other" history. It resets every Anomaly except next and other,
     * then shows 0 and a blank result.
     */
    private void resetAll() {

        clearSelectionStates();
        selectedAnomalies.clear();
        completedGroups.clear();
        otherAnomalyIds.clear();

        for (Integer id : anomalyMap.keySet()) {
            if (id == R.id.btn_next ||
                    id == R.id.btn_other)
                continue;

            anomalyMap.get(id).resetAllValues();
        }

        analyzedCountView.setText(String.valueOf(0));
        iamResultView.setText(" ");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN refreshes the volume. Returning false leaves the event unconsumed, so
        // clicks and long clicks still fire.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {

                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

                if (audio != null) {

                    currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volumeRatio = currentVolume / maxVolume;
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return false;
    }

    /**
     * playSound logs any pool failure and continues without sound.
     */
    private void playSound(int soundId) {

        try {
            soundPool.play(soundId, volumeRatio, volumeRatio,
                    1, 0, 1);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onBackPressed() {

        if (toast != null)
            toast.cancel();

        // A first press shows a toast and arms exitPending. A second press within 2000 ms shows
        // the exit dialog, which is created once and reused.
        if (exitPending) {
            if (exitDialog == null) {
                exitDialog = DialogHelper.createExitDialog(this);
                exitDialog.show();
            } else
                exitDialog.show();
        } else {
            toast = Toast.makeText(MainActivity.this, R.string.again_to_exit, Toast.LENGTH_SHORT);
            toast.show();
            exitPending = true;
            // The handler clears the flag after 2000 ms whether or not the dialog was shown.
            new Handler().postDelayed(
                    () -> exitPending = false,
                    2000L);
        }
    }
}
