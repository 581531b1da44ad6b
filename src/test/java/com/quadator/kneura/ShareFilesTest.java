/*
 * Sends a picked document to a paired Receiver. Send opens a bottom sheet, its Document entry
 * starts the system picker, and the test answers with a content URI whose bytes it supplies. One
 * test expects the stored file and the success toast; the other stops the receiver first and
 * expects the failure toast.
 */
package com.quadator.kneura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class ShareFilesTest {
    private static final byte[] NOTES = "meeting at ten".getBytes(StandardCharsets.UTF_8);
    private Receiver receiver;

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** Send, Document in the bottom sheet, and the host's picker answering with a text file. */
    private static void pickDocument(AirFlyMainActivity main) throws InterruptedException {
        // Granted first, so no permission request comes between the click and the sheet.
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.send).performClick();
        // Lets the sheet's dialog show before it is looked up by tag.
        Host.run(100);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment");
        sheet.getDialog().findViewById(R.id.add_photo_document).performClick();
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/notes.txt");
        // The resolver serves these bytes for the URI; no file exists on the phone side.
        shadowOf(main.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(NOTES));
        Intent picker = Host.answer(main, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    }

    @Test
    public void aPickedDocumentReachesTheReceiver() throws Exception {
        // No out setting is given, so the output folder is a temporary directory made by
        // Host.receiver.
        receiver = Host.receiver("type=Board", "name=Room 101", "files=1");
        AirFlyMainActivity main = CastScreenTest.pairWithReceiver();
        pickDocument(main);
        File stored = new File(receiver.outputFolder(), "notes.txt");
        Host.runUntil(stored::exists, 5000);
        Host.runUntil(() -> "File sent: notes.txt".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertArrayEquals(NOTES, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void aReceiverGoneGivesTheFailureToast() throws Exception {
        receiver = Host.receiver("type=Board", "name=Room 101", "files=1");
        AirFlyMainActivity main = CastScreenTest.pairWithReceiver();
        receiver.stop();
        pickDocument(main);
        // Only the prefix is checked; String.valueOf turns a missing toast into "null" instead of
        // throwing.
        Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("File could not be sent"), 8000);
    }
}
