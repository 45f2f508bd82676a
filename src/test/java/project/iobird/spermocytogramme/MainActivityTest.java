package project.iobird.spermocytogramme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String barText(int id) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id))
                .getText().toString();
    }

    @Test
    public void startShowsCountPanelsAndMenu() {
        assertEquals("0", barText(R.id.analyzed_spz_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_anomalies).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_others).getVisibility());
        View decor = activity.getWindow().getDecorView();
        assertNotNull(decor.findViewById(R.id.undo));
        assertNotNull(decor.findViewById(R.id.send_mail));
    }
}
