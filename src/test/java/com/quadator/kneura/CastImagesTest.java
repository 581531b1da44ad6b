/*
 * These Robolectric tests cast images from the image list to a test receiver. A content provider
 * stands in for the media store with three temp files. openList reaches the list through the main
 * screen's button, and castImage taps a row, picks the receiver and waits for its output file. The
 * first test also covers the no-receiver dialog, swiping and closing. The second covers losing the
 * receiver mid-cast.
 */
package com.quadator.kneura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.liyi.viewer.widget.ImageViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class CastImagesTest {
    /**
     * This is set in each test before castImage, which reads its name and output folder.
     */
    private Receiver receiver;

    /** The device's media store, as the host holds it: three images. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The array is static, so openList can fill it before the provider is built and query
         * reads the same array. Each openList overwrites all three entries.
         */
        static final String[] paths = new String[3];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection, a single DATA column, and ignores selection
            // and order. The rows come in array order, so position 0 is image0.png.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining overrides are minimal stubs: only query is exercised.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    private static void tapImage(RecyclerView list, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition is null until the row is laid out, so this waits up to
        // 3 s. The 300 ms run afterwards lets the click's effects happen.
        Host.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 3000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        Host.run(300);
    }

    /** The image list opened from the main screen's image button, with three images in the media store. */
    private static ImageViewListActivity openList() throws Exception {
        // Each file holds the text "picture i", which the first test compares byte for byte with
        // what the receiver stored.
        File folder = Files.createTempDirectory("images").toFile();
        for (int i = 0; i < 3; i++) {
            File image = new File(folder, "image" + i + ".png");
            Files.write(image.toPath(), ("picture " + i).getBytes(StandardCharsets.UTF_8));
            MediaStoreProvider.paths[i] = image.getPath();
        }
        // "media" is the MediaStore authority, so the query in Utils.getExternalImagePaths reaches
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Host.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        AirFlyMainActivity main = Host.launch();
        main.findViewById(R.id.imageButtonCastImage).performClick();
        // Under Robolectric the click only records the intent, so the test builds the list
        // activity from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        ImageViewListActivity activity = Robolectric.buildActivity(ImageViewListActivity.class, started).setup().get();
        return activity;
    }

    /** Taps an image, picks the receiver and waits until that image is stored. */
    private File castImage(ImageViewListActivity activity, int position) throws Exception {
        tapImage(activity.findViewById(R.id.recyclerview), position);
        // The receiver dialog's first item must be the receiver's full name string.
        ListView receivers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(receiver.receiverName(), receivers.getItemAtPosition(0));
        receivers.performItemClick(receivers.getChildAt(0), 0, 0);
        // The stored file is named after the tapped position, so position 1 gives "image-1".
        File image = new File(receiver.outputFolder(), "image-" + position);
        Host.runUntil(image::exists, 5000);
        return image;
    }

    private static void swipeTo(ImageViewListActivity activity, int position) {
        ImageViewer preview = activity.findViewById(R.id.imagePreview);
        ((ViewPager) ((ViewGroup) preview).getChildAt(0)).setCurrentItem(position);
    }

    @Test
    public void theTappedAndSwipedImagesReachTheReceiver() throws Exception {
        ImageViewListActivity activity = openList();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        assertEquals(3, list.getAdapter().getItemCount());

        // This tap comes before any receiver is started, so the latest dialog is titled with
        // no_receive_devices.
        tapImage(list, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_receive_devices),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.dismiss();

        receiver = Host.receiver("type=Board", "name=Room 101");
        // This gives the new receiver 1.5 s to be found before the next tap.
        Host.run(1500);
        File image = castImage(activity, 1);
        assertArrayEquals("picture 1".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(image.toPath()));
        ViewGroup pages = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.imagePreview)).getChildAt(0);
        // It waits until the last page has a drawable so the swipe lands on a loaded pager.
        // Reaching "image-2" shows that a swipe alone casts the new page.
        Host.runUntil(() -> ((ImageView) pages.getChildAt(pages.getChildCount() - 1)).getDrawable() != null, 5000);
        swipeTo(activity, 2);
        Host.runUntil(() -> new File(receiver.outputFolder(), "image-2").exists(), 5000);
        // The back key ends the cast, which the receiver logs as a disconnect.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.runUntil(() -> receiver.events().contains("disconnected Acme Screen"), 5000);
        assertEquals(8, ((ImageViewer) activity.findViewById(R.id.imagePreview)).getViewState());
    }

    @Test
    public void aReceiverGoneStopsTheCastOnceAndClosingSendsNoSecondStop() throws Exception {
        receiver = Host.receiver("type=Board", "name=Room 101");
        ImageViewListActivity activity = openList();
        castImage(activity, 0);
        receiver.stop();
        Host.run(500);
        swipeTo(activity, 1);
        Host.runUntil(() -> "Connect fail.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The extra second lets any repeated failure broadcast arrive before the count, which must
        // be exactly 1.
        Host.run(1000);
        assertEquals(1, broadcasts(Common.Action.NOTICE_CONNECT_FAIL));
        assertFalse(Host.sender().isRunning());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.run(500);
        // After the failure already stopped the sender, closing must broadcast no disconnect.
        assertEquals(0, broadcasts(Common.Action.NOTICE_DISCONNECT));
    }

    private static long broadcasts(String action) {
        // This counts every broadcast recorded by the shadow application that has the given
        // action.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).count();
    }
}
