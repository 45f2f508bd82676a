package project.iobird.spermocytogramme.models;

import android.app.Activity;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import project.iobird.spermocytogramme.R;

public class Anomaly {

    private View button; // Bouton

    private Integer currentCount; // Quantité totale d'anomalies

    private Integer multiplesCount; // Quantité d'anomalies multiples

    private int soundId = -1;

    public Anomaly(Activity activity, View button, SoundPool soundPool, int soundResId) {
        this.button = button;
        // A sound resource id of 0 means no sound, so soundId stays -1.
        if (soundResId != 0) { this.soundId = soundPool.load(activity, soundResId, 4); }
    }


    public View getButton() { return button; }

    public void setMultiplesCount(Integer multiplesCount) {
        this.multiplesCount = multiplesCount;
    }

    public int getSoundId() { return  soundId; }

    public void increaseCount(boolean isMulti, Activity activityContext) {

        // Incrémenter le compte
        if (this.currentCount == null) { this.currentCount = 1; }
        else { this.currentCount++; }

        if (isMulti) {
            if (this.multiplesCount == null) { this.multiplesCount = 1; }
            else { this.multiplesCount++; }
        }

        displayCurrentCount(activityContext);
    }

    public void decreaseCount(boolean isMulti, Activity activityContext) {

        // Nothing to remove, so show "-" and leave both counts unchanged.
        if (this.currentCount == null || this.currentCount <= 0) {
            displayCountAsNone();
            return;
        }

        // Décrémenter le compte
        this.currentCount--;

        // Only a spermatozoon with more than one anomaly raised the multiples count, so only its
        // undo lowers it, before the total may reach 0.
        if (isMulti && multiplesCount != null) { this.multiplesCount--; }

        // Si le compte est à 0 après la décrémentation, remplacer par un '-' et arrêter la fonction
        if (this.currentCount == 0) {
            displayCountAsNone();
            return;
        }

        displayCurrentCount(activityContext);
    }

    private void displayCurrentCount(Activity activityContext) {

        if (this.currentCount != null) {

            // A null or negative multiples count shows only the total.
            if (this.multiplesCount == null || this.multiplesCount < 0) {
                ((TextView) this.button.findViewById(R.id.quantity)).setText(activityContext.getString(R.string.total_only, this.currentCount));
            }

            else {
                ((TextView) this.button.findViewById(R.id.quantity)).setText(
                        activityContext.getString(R.string.total_multiple, this.currentCount, this.multiplesCount));
            }

        } else { displayCountAsNone(); }
    }

    private void displayCountAsNone() {
        // Guard against a button without a quantity view, since displayCurrentCount does not check
        // this.
        if (this.button.findViewById(R.id.quantity) != null) {
            ((TextView) this.button.findViewById(R.id.quantity)).setText("-");
        }
    }

    public void resetAllValues() {
        // Null counts display as "-", and the next increase restarts from 1.
        this.currentCount = null;
        this.multiplesCount = null;
        displayCountAsNone();
    }

}
