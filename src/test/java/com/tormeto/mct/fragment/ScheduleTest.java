package com.tormeto.mct.fragment;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.amazonaws.services.s3.AmazonS3Client;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tormeto.mct.ActivityMain;
import com.tormeto.mct.Host;
import com.tormeto.mct.R;
import com.tormeto.mct.view.Progress;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.apptik.widget.MultiSlider;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A channel's daily schedule edited from ActivityMain's cards and sent to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * The gateway whose settings, sensors and songs the asserts read from StandIns, and whose MQTT
     * pull and push topics the tests publish to.
     */
    private static final String MAC = "A1B2C3D4E5F6";
    /**
     * Built anew by setUp for each test; the offline test replaces it with an activity built while
     * no network is active.
     */
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // Runs before signing in and building the activity, so the account lands in fresh StandIns
        // state and the activity's bind finds MqttService already bound.
        Host.start();
        Host.signedIn("one@example.com");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The cards count as ready once the valve values have arrived and the progress overlay is
        // gone.
        Host.waitFor("the cards", new Callable<Boolean>() {
            public Boolean call() {
                return main.getValveValues() != null && !Progress.isShow();
            }
        });
    }

    @After
    public void tearDown() {
        // Destroys the MqttService and stops StandIns, so the next test's Host.start begins again.
        Host.stop();
    }

    @Test
    public void audioScheduleIsEditedAndSent() throws Exception {
        // Opens the audio card's first channel, then backs out to the channel list, where row 0 is
        // tapped again below.
        firstChannel(R.id.audio);
        main.onBackPressed();
        rows(RecyclerView.class).getChildAt(0).performClick();
        // Rows 0 and 1 hold the channel's timers and row 2 adds one. The new 7:30 timer sorts
        // first, so afterwards row 1 is the 8:00 timer and row 2 is the one removed.
        ListView timers = rows(ListView.class);
        timers.getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "0730" becomes milestone 450. Spinner position 1 and volume 70 give the song2.mp3 entry
        // seen in the first JSON item.
        pickTime(dialog.findViewById(R.id.timeSet), "0730");
        ((Spinner) dialog.findViewById(R.id.name)).setSelection(1);
        ((SeekBar) dialog.findViewById(R.id.volume)).setProgress(70);
        dialog.findViewById(R.id.done).performClick();
        // Lets the list re-sort and redraw before its rows are addressed by position again.
        Host.idle();
        timers.getChildAt(1).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.volume)).setProgress(40);
        dialog.findViewById(R.id.done).performClick();
        Host.idle();
        timers.getChildAt(2).findViewById(R.id.remove).performClick();
        // The removal takes effect only once the confirmation dialog is answered.
        confirm();
        main.findViewById(R.id.submit).performClick();

        // rows() waits for the list screen and for the progress to end, so StandIns is read after
        // the send finished.
        String cell = Host.texts(rows(RecyclerView.class).getChildAt(0));
        // Two entries remain, sorted by milestone: 450 (7:30, song2, volume 70) and 480 (8:00,
        // song1, volume 40).
        assertEquals("[{\"song\":\"song2.mp3\",\"volume\":70,\"milestone\":450,\"action\":1},{\"song\":\"song1.mp3\",\"volume\":40,\"milestone\":480,\"action\":1}]",
                StandIns.state().settings(MAC, "audio").get(0).getAsJsonObject().get("timer").toString());
        assertTrue(cell, cell.contains("8:00\n7:30\n") && !cell.contains("22:00"));
        // One back from the channel list closes the schedule area, leaving R.id.fragment GONE.
        main.onBackPressed();
        Host.idle();
        assertEquals(View.GONE, main.findViewById(R.id.fragment).getVisibility());
    }

    @Test
    public void relayScheduleIsEditedNamedAndSent() throws Exception {
        // On the relay channel, rows 0 and 1 are timers and row 2 is the add row.
        ListView timers = firstChannel(R.id.relay);
        timers.getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        pickTime(dialog.findViewById(R.id.timeSet), "1200");
        dialog.findViewById(R.id.done).performClick();
        Host.idle();
        // Row 0's action toggle leaves the 7:00 timer at action 0. Row 1, the new 12:00 timer, is
        // retimed in place to 12:30 through its own time button.
        timers.getChildAt(0).findViewById(R.id.action).performClick();
        pickTime(timers.getChildAt(1).findViewById(R.id.timeSet), "1230");
        timers.getChildAt(2).findViewById(R.id.remove).performClick();
        confirm();
        ((EditText) main.findViewById(R.id.name)).setText("Pump");
        main.findViewById(R.id.submit).performClick();

        // The channel row shows the new name, then its remaining times.
        assertEquals("Pump\n7:00\n12:30\n", Host.texts(rows(RecyclerView.class).getChildAt(0)));
        // 420 = 7*60 for 7:00 and 750 = 12*60+30 for 12:30.
        assertEquals("[{\"milestone\":420,\"action\":0},{\"milestone\":750,\"action\":1}]",
                StandIns.state().settings(MAC, "relay").get(0).getAsJsonObject().get("timer").toString());
    }

    @Test
    public void environmentSettingsAreSentAndItsModeSwitchesAtOnce() throws Exception {
        main.findViewById(R.id.valve).performClick();
        RecyclerView list = rows(RecyclerView.class);
        // Both valve channels as the card lists them before editing; channel 2 is the one edited.
        assertEquals("Chanel 1\nAUTO\nLOW: 20\nHIGH: 30\nHẹn giờ:\n1\nChanel 2\nON\nLOW: 18\nHIGH: 28\nHẹn giờ:\n0\n", Host.texts(list));
        list.getChildAt(1).performClick();
        ListView timers = rows(ListView.class);
        MultiSlider range = (MultiSlider) main.findViewById(R.id.range);
        // Moves the low thumb from 18 to 22 and the high thumb from 28 to 33, channel 2's values
        // before and after.
        drag(range, 18, 22);
        drag(range, 28, 33);
        // 8:00–9:30 becomes milestones 480 and 570, and 10:00–11:00 becomes 600 and 660. A radio
        // of 0 keeps the dialog's default choice.
        addRange(timers, "0800", "0930", R.id.rad3);
        addRange(timers, "1000", "1100", 0);
        timers.getChildAt(0).findViewById(R.id.rad2).performClick();
        main.findViewById(R.id.submit).performClick();

        list = rows(RecyclerView.class);
        // Channel 2 now reports LOW 22, HIGH 33 and two timers.
        assertEquals("Chanel 2\nON\nLOW: 22\nHIGH: 33\nHẹn giờ:\n2\n", Host.texts(list.getChildAt(1)));
        assertEquals("{\"chanel\":2,\"temperature_high\":33,\"temperature_low\":22,\"mode\":2,\"timer\":[{\"milestone_first\":480,\"milestone_second\":570,\"action\":1},{\"milestone_first\":600,\"milestone_second\":660,\"action\":2}]}",
                StandIns.state().settings(MAC, "valve").get(1).toString());

        // Before the switch, channel 2's status uses the online background.
        assertEquals(R.drawable.bg_status_online, valveStatus());
        list.getChildAt(1).performClick();
        rows(ListView.class);
        // Tapping rad3 here switches the valve at once, without submit. The wait ends when valve
        // value 1 reads 0 and the progress is gone.
        main.findViewById(R.id.rad3).performClick();
        Host.waitFor("the valve off", new Callable<Boolean>() {
            public Boolean call() {
                return main.getValveValues()[1] == 0 && !Progress.isShow();
            }
        });
        // Both valve sensor values in StandIns read 0, and channel 2's status shows the disabled
        // background.
        assertEquals("[0,0]", StandIns.state().sensors(MAC).get("valve").toString());
        assertEquals(R.drawable.bg_status_disable, valveStatus());
    }

    @Test
    public void audioTimersStayAtMostEightSortedAndNeedASong() throws Exception {
        ListView timers = firstChannel(R.id.audio);
        // Six added times plus the channel's two existing ones make eight.
        for (String time : new String[]{"2300", "0100", "1200", "0600", "1500", "0900"}) {
            // Scrolls to the end so that the last attached child is the add row before each tap.
            timers.setSelection(timers.getCount() - 1);
            Host.idle();
            timers.getChildAt(timers.getChildCount() - 1).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            pickTime(dialog.findViewById(R.id.timeSet), time);
            dialog.findViewById(R.id.done).performClick();
            Host.idle();
        }
        // All eight are sorted by time, and the add row is no longer listed.
        assertEquals("1:00 6:00 8:00 9:00 12:00 15:00 22:00 23:00 ", rowTitles(timers));
        timers.setSelection(0);
        Host.idle();
        timers.getChildAt(0).findViewById(R.id.remove).performClick();
        confirm();
        // Back at seven timers, the add row returns at the end.
        assertEquals("6:00 8:00 9:00 12:00 15:00 22:00 23:00 + Thêm hẹn giờ ", rowTitles(timers));

        // An NH107 command on the gateway's pull topic deletes both songs; the wait ends once
        // StandIns lists none for the MAC.
        main.getMqttAndroidClient().publish("nh/iotc/" + MAC + "/pull/", new MqttMessage("{\"cmd\":\"NH107\",\"del_music\":{\"music\":[\"song1.mp3\",\"song2.mp3\"]}}".getBytes()));
        Host.waitFor("the songs deleted", new Callable<Boolean>() {
            public Boolean call() {
                return StandIns.state().songs(MAC).isEmpty();
            }
        });
        // Reopens the channel so the add row is tapped with the now empty song list.
        main.onBackPressed();
        rows(RecyclerView.class).getChildAt(0).performClick();
        timers = rows(ListView.class);
        timers.getChildAt(2).performClick();
        // With no songs, adding a timer only toasts list_musics_is_empty and leaves no dialog
        // showing.
        assertEquals(main.getString(R.string.list_musics_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rangesStartAfterTheLastEndNoEarlierThanStartAndLowBelowHigh() throws Exception {
        ListView timers = firstChannel(R.id.valve);
        // Channel 1 has one range, so row 1 is its add row.
        timers.getChildAt(1).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Done with the picker's untouched start is refused; the toast gives 7:00 as the earliest
        // allowed start.
        dialog.findViewById(R.id.done).performClick();
        assertEquals("The start time must be greater than or equal 7:00!", ShadowToast.getTextOfLatestToast());
        pickTime(dialog.findViewById(R.id.timeSet), "0800");
        // The end picker itself opens no earlier than the start, so its listener is told 7:30 directly.
        dialog.findViewById(R.id.timeSet2).performClick();
        Host.idle();
        // The end picker is found by its fragment tag, like every picker pickTime opens.
        TimePickerDialog picker = (TimePickerDialog) main.getFragmentManager().findFragmentByTag("TimerSet");
        // Arguments are hour, minute and second, giving an end of 7:30, before the 8:00 start.
        picker.getOnTimeSetListener().onTimeSet(picker, 7, 30, 0);
        picker.dismiss();
        dialog.findViewById(R.id.done).performClick();
        assertEquals("The end time must be greater than or equal to the start time!", ShadowToast.getTextOfLatestToast());
        // A refused Done keeps the dialog open for correction.
        assertTrue(dialog.isShowing());
        pickTime(dialog.findViewById(R.id.timeSet2), "0800");
        dialog.findViewById(R.id.done).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        // The new 8:00 range sorts after the existing 6:00 one.
        assertEquals("6:00 8:00 + Thêm hẹn giờ ", rowTitles(timers));

        // Drags channel 1's low thumb from 20 up to 30, its high value, so low equals high.
        drag((MultiSlider) main.findViewById(R.id.range), 20, 30);
        main.findViewById(R.id.submit).performClick();
        assertEquals("High humidity should not be less than or equal to the low humidity!", ShadowToast.getTextOfLatestToast());
        assertFalse(Progress.isShow());
        // The stored low stays at 20, so the refused submit sent nothing.
        assertEquals(20, StandIns.state().settings(MAC, "valve").get(0).getAsJsonObject().get("temperature_low").getAsInt());
    }

    @Test
    public void anOverlongSongShowsAndSendsTheFirstSong() throws Exception {
        final String name = "a song whose name is longer than fifty characters.mp3";
        // Places a one-byte file under getObjectFile for "music" and "long", the path the NH106
        // message's direction ends with.
        File song = new File(new AmazonS3Client(null).getObjectFile("music", "long"), name);
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[]{1});
        // An NH106 add_music command on the pull topic; the wait ends once StandIns lists the long
        // name for the MAC.
        main.getMqttAndroidClient().publish("nh/iotc/" + MAC + "/pull/", new MqttMessage(("{\"cmd\":\"NH106\",\"add_music\":{\"direction\":\"https://s3/music/long\",\"music\":[\"" + name + "\"]}}").getBytes()));
        Host.waitFor("the song added", new Callable<Boolean>() {
            public Boolean call() {
                return StandIns.state().songs(MAC).contains(name);
            }
        });
        firstChannel(R.id.audio).getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.name)).setSelection(2);
        Host.idle();
        dialog.findViewById(R.id.done).performClick();
        main.findViewById(R.id.submit).performClick();
        rows(RecyclerView.class);
        assertEquals("song1.mp3", StandIns.state().settings(MAC, "audio").get(0).getAsJsonObject().get("timer").getAsJsonArray().get(0).getAsJsonObject().get("song").getAsString());
    }

    @Test
    public void environmentSettingsAreSentWithoutValveValues() throws Exception {
        firstChannel(R.id.valve);
        // An empty sensors object on the push topic leaves ActivityMain with null valve values.
        main.getMqttAndroidClient().publish("nh/iotc/" + MAC + "/push/device/sensors/", new MqttMessage("{\"sensors\":{}}".getBytes()));
        Host.waitFor("no valve values", new Callable<Boolean>() {
            public Boolean call() {
                return main.getValveValues() == null;
            }
        });
        // Moves channel 1's low thumb from 20 to 25; the assert shows the send still goes out
        // without valve values.
        drag((MultiSlider) main.findViewById(R.id.range), 20, 25);
        main.findViewById(R.id.submit).performClick();
        rows(RecyclerView.class);
        assertEquals(25, StandIns.state().settings(MAC, "valve").get(0).getAsJsonObject().get("temperature_low").getAsInt());
    }

    @Test
    public void settingsOpenedBeforeTheFirstConnectionFillAndReportWhatCantBeSent() throws Exception {
        // The activity is built while no network is active, so it starts without a first
        // connection. The saved network info is put back right after.
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(manager).setActiveNetworkInfo(network);
        for (int card : new int[]{R.id.relay, R.id.valve}) {
            firstChannel(card);
            // Clears any earlier toast, so Host.toast waits for the one this submit raises.
            ShadowToast.reset();
            main.findViewById(R.id.submit).performClick();
            assertFalse(Progress.isShow());
            Host.toast();
            // Two backs leave the setting screen and then the channel list, so the next card can
            // be tapped.
            main.onBackPressed();
            main.onBackPressed();
        }
    }

    /** Taps a card, then its first channel, and returns that channel's timer list once loaded. */
    private ListView firstChannel(int card) throws Exception {
        main.findViewById(card).performClick();
        rows(RecyclerView.class).getChildAt(0).performClick();
        return rows(ListView.class);
    }

    /** The first text of every row the list's adapter gives. */
    private static String rowTitles(ListView list) {
        // getView with a null convertView inflates each row afresh, so rows scrolled off screen
        // are included, unlike getChildAt.
        Adapter adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        // Keeps only each row's first text line, e.g. "8:00", or the add row's label.
        for (int i = 0; i < adapter.getCount(); i++) out.append(Host.texts(adapter.getView(i, null, list)).split("\n")[0]).append(' ');
        return out.toString();
    }

    /** The open screen's list once loaded: a RecyclerView on a list screen, a ListView on a setting screen. */
    private <T extends ViewGroup> T rows(final Class<T> type) throws Exception {
        // Ready when R.id.listView inside R.id.fragment has the wanted type, holds at least one
        // row and no progress shows.
        Host.waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                View list = main.findViewById(R.id.fragment).findViewById(R.id.listView);
                return type.isInstance(list) && ((ViewGroup) list).getChildCount() > 0 && !Progress.isShow();
            }
        });
        return type.cast(main.findViewById(R.id.fragment).findViewById(R.id.listView));
    }

    /** Taps a set-time button, types the time into the picker from a keyboard, then taps OK. */
    private void pickTime(View button, String hhmm) {
        button.performClick();
        Host.idle();
        // The picker is looked up by its fragment tag, TimerSet.
        View picker = ((TimePickerDialog) main.getFragmentManager().findFragmentByTag("TimerSet")).getView();
        for (char c : hhmm.toCharArray()) {
            // KEYCODE_0 + c - '0' maps each digit to its key, e.g. '7' to KEYCODE_7, so "0730"
            // types 07:30.
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + c - '0'));
        }
        picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        Host.idle();
    }

    private void addRange(ListView timers, String start, String end, int radio) {
        // The last attached child is the add row while the range list fits on screen.
        timers.getChildAt(timers.getChildCount() - 1).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        pickTime(dialog.findViewById(R.id.timeSet), start);
        pickTime(dialog.findViewById(R.id.timeSet2), end);
        // 0 means no radio is tapped and the dialog's default stays.
        if (radio != 0) dialog.findViewById(radio).performClick();
        dialog.findViewById(R.id.done).performClick();
        Host.idle();
    }

    /** Drags a thumb of the 0-100 slider from one value to another. */
    private static void drag(MultiSlider slider, int from, int to) {
        // Pixels per slider unit across the padded track. For example, a 1000-px slider with 50-px
        // paddings gives 9 px, so value 18 sits at 50 + 162 = 212.
        float width = (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 100f;
        float x0 = slider.getPaddingLeft() + width * from;
        float x1 = slider.getPaddingLeft() + width * to;
        float y = slider.getHeight() / 2f;
        // Press at the thumb's value, move halfway, move to the target, then release, with event
        // times 0 to 30 ms.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x1, y, 0));
        Host.idle();
    }

    /** The background of channel 2's status on the environment card. */
    private int valveStatus() {
        // Child 1 of the environment card holds the channel rows, and child 1 of those is channel
        // 2.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.valve)).getChildAt(1);
        // getCreatedFromResId returns the drawable resource the background was loaded from,
        // compared against R.drawable ids.
        return shadowOf(rows.getChildAt(1).findViewById(R.id.status).getBackground()).getCreatedFromResId();
    }

    private static void confirm() {
        // Idles first so the confirmation dialog is the latest one; its negative action is the one
        // that carries out the removal.
        Host.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Host.idle();
    }
}
